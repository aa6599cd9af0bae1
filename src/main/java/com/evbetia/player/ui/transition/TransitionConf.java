/*
 * Immutable transition settings made through a mutable Builder; fields still unset when build()
 * runs fall back to TransitionType.DEFAULT, a duration of -1 and skip-video-ready false. from()
 * copies an existing conf into a fresh builder, so a caller can change a single field, as in
 * DEFAULT.from().setDuration(500L).build(), which keeps DEFAULT's type and flag.
 */
package com.evbetia.player.ui.transition;

public class TransitionConf {
	/**
	 * Transition settings with no explicit overrides
 	 */
	public static final TransitionConf DEFAULT = builder().build();

	public final TransitionType defaultType;
	public final long duration;
	public final boolean isSkipVideoReady;

	private TransitionConf(TransitionType defaultType, long duration, boolean isSkipVideoReady) {
		this.defaultType = defaultType;
		this.duration = duration;
		this.isSkipVideoReady = isSkipVideoReady;
	}

	public static class Builder {
		TransitionType transitionType;
		/**
		 * Boxed types let build() tell a field never set (null) from an explicit value.
		 */
		Long duration;
		Boolean isSkipVideoReady;

		public TransitionConf build() {
			TransitionType _type = transitionType != null ? transitionType : TransitionType.DEFAULT;
			// An unset duration becomes -1, which is what DEFAULT carries.
			long _duration = duration != null ? duration : -1;
			boolean _skipVideoReady = isSkipVideoReady != null ? isSkipVideoReady : false;
			return new TransitionConf(_type, _duration, _skipVideoReady);
		}

		public Builder from(TransitionConf src) {
			// A null source leaves the builder's fields as they are.
			if (src != null) {
				this.duration = src.duration;
				this.transitionType = src.defaultType;
				this.isSkipVideoReady = src.isSkipVideoReady;
			}
			return this;
		}

		public TransitionType getTransitionType() {
			return transitionType;
		}

		public Builder setTransitionType(TransitionType transitionType) {
			this.transitionType = transitionType;
			return this;
		}

		public Long getDuration() {
			return duration;
		}

		public Builder setDuration(Long duration) {
			this.duration = duration;
			return this;
		}

		public Boolean getIsSkipVideoReady() {
			return isSkipVideoReady;
		}

		public Builder setIsSkipVideoReady(Boolean isSkipVideoReady) {
			this.isSkipVideoReady = isSkipVideoReady;
			return this;
		}

	}

	public static Builder builder(){
		return new Builder();
	}

	public Builder from() {
		return new Builder().from(this);
	}
}
