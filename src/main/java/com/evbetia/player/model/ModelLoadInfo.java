/*
 * Captures one model element's load state once, when constructed: status, display label, progress
 * text and byte counts. The status comes from the element's error and completion flags; for an
 * element still loading, updateProgress builds the progress text and switches to QUEUED when
 * progress is negative. Nothing reads the element again afterwards, so fresh state needs a new
 * instance.
 */
package com.evbetia.player.model;

import com.evbetia.player.model.base.ModelElement;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public class ModelLoadInfo {
		
		ModelElement<?>	element;
		String label;
		String progressLabel;
		ModelLoadStatus status;
		long progress = 0;
		/**
		 * -1 marks an unknown size; the constructor always overwrites it from the element.
		 */
		long total = -1;
		boolean isPostProcess;


		public static final String LOADING_PROCESS = "Process";

		public ModelLoadInfo(ModelElement<?> element) {
			this.element = element;
			label = element.getDisplayName();
			
			if (element.hasError()) {
				status = ModelLoadStatus.ERROR;
				progressLabel = "Error";				
			} else
			if (element.isLoadComplete()) {
				status = ModelLoadStatus.COMPLETE;
				progressLabel = "Finished";				
			} else {
				status = ModelLoadStatus.LOADING;
				updateProgress();
			}
			// Copied for every status, after the label was built from the same element values.
			this.progress = element.getLoadProgress();
			this.total = element.getLoadSize();
		}
		
		
		/**
		 * E.g. progress 512 of size 2048 gives "25.0%"; unknown size with progress 3145728 gives
		 * "3.0Mb"; progress 500 gives "500.0" with no suffix. The number is formatted with the
		 * default locale, so the decimal separator can vary. A non-empty post-process label
		 * replaces the number and sets isPostProcess.
		 */
		private void updateProgress() {
			float p = element.getLoadProgress();

			if (p >= 0) {
				String suf = "";
				long t = element.getLoadSize();
				if (t > 0) {
					suf = "%";
					p = (p * 100f) / t;					
				} else {
					if (p > 1024) {
						if (p > 1024 * 1024) {
							suf = "Mb";
							p /= (1024 * 1024);
						} else {
							suf = "Kb";
							p /= 1024;
						}
					}
				}
				
				String processLabel = element.getLoadPostProcessLabel();
				if (StringUtils.isEmpty(processLabel)) {
					progressLabel = new StringBuilder()
						.append(String.format("%.1f", p))
						.append(suf)
						.toString();
				} else {
					// operation in process
					progressLabel = processLabel;
					isPostProcess = true;
				}
				
			} else {
				progressLabel = "Queued";
				status = ModelLoadStatus.QUEUED;
			}		
		}

		public String getLabel() {
			return label;
		}
		
		public void setLabel(String label) {
			this.label = label;
		}

		public long getProgress() {
			return progress;
		}

		/**
		 * Integer division truncates, e.g. 999 of 2048 gives 48; an unknown or zero total gives 0.
		 */
		public int getProgressPercent() {
			if (total > 0) {
				int percent = (int)((progress * 100) / total);
				return percent;
			}
			
			return 0;
		}

		public long getTotal() {
			return total;
		}
		
		public String getProgressLabel() {
			return progressLabel;
		}


		public boolean isPostProcess() {
			return isPostProcess;
		}

		
		public ModelLoadStatus getStatus() {
			return status;
		}

		
		public ModelElement<?> getElement() {
			return element;
		}


		/**
		 * Two entries are equal when progress, total and status match, whatever their element or
		 * labels.
		 */
		@Override
		public boolean equals(Object o) {
			if (o == null || !this.getClass().equals(o.getClass())) {
				return false;
			}

			ModelLoadInfo oo = (ModelLoadInfo) o;
			boolean res =
				progress == oo.progress &&
				total == oo.total &&
				status.equals(oo.status);
				
			return res;
		}

		@Override
		public String toString() {
			return new StringBuilder()
				.append("ModelLoadInfo(")
				.append("label=")
				.append(getLabel())
				.append(" progress=")
				.append(getProgressLabel())
				.append(")")
				.toString();
		}
		
		
		public enum ModelLoadStatus {
			ERROR,
			LOADING,
			QUEUED,
			COMPLETE;
			
			/**
			 * E.g. QUEUED gives "Queued"; the lowercase conversion follows the default locale.
			 */
			public String getLabel() { 
				return name().charAt(0) + name().substring(1).toLowerCase(Locale.getDefault());
			}
		}

		
		
	}
