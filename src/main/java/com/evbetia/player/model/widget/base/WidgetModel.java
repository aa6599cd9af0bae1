/*
 * Base model for a positioned, sized and rotatable widget whose fields are marked with Gson's
 * @Expose. Each widget links to its parent and to a RootWidgetModel, from which it gets the scale,
 * player, playlist item and template parameters. setup scales the geometry from the values
 * captured on its first call. On init, entries in dynamicProperties are evaluated as templates and
 * written into top, left, width or height, and template listeners reapply later changes and
 * dispatch a position update. Expression results can also set or clear a creative-skip reason,
 * which is forwarded through the parent chain to the playlist item.
 */
package com.evbetia.player.model.widget.base;

import com.google.gson.annotations.Expose;
import com.evbetia.player.app.report.ImpressionData;
import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.ScreenPlayerModel;
import com.evbetia.player.model.base.IMediaFile;
import com.evbetia.player.model.base.ImpressionReportConf;
import com.evbetia.player.model.base.ModelElement;
import com.evbetia.player.model.graphics.IFillData;
import com.evbetia.player.model.graphics.IStrokeData;
import com.evbetia.player.model.graphics.SolidFillData;
import com.evbetia.player.model.item.CompositeItem;
import com.evbetia.player.model.script.TemplateEngine;
import com.evbetia.player.model.widget.RootWidgetModel;
import com.evbetia.player.ui.graphics.PointF;
import com.evbetia.player.ui.view.AdjustmentType;
import com.evbetia.player.util.function.Consumer;
import com.evbetia.player.util.function.Function;
import com.evbetia.player.util.function.SupplierEx;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Nullable;

public abstract class WidgetModel<Model extends WidgetModel<? extends Model>>
		extends ModelElement<Model> implements Cloneable {

	/**
	 * Marks skips raised by expressions, so that they can be cleared when an expression stops
	 * skipping without touching reasons set another way.
	 */
	private static final String CREATIVE_SKIP_EXPR_REASON = "an expression explicitly skipped the creative";
	@Expose
	public String renderId;
	@Expose
	public String modelId;
	@Expose
	public String objectType;
	@Expose
	public float left;
	@Expose
	public float top;
	@Expose
	public float width;

	/**
	 * A value of -1 means not captured yet. setup() records the unscaled size and position once, so
	 * repeated setup calls scale from the original values instead of compounding.
	 */
	private float initialWidth = -1;
	/**
	 * Captured together with initialWidth and meaningful only once initialWidth is no longer
	 * negative.
	 */
	private float initialHeight;
	private float initialLeft;
	private float initialTop;

	@Expose
	public float height;
	@Expose
	public float rotation;
	@Expose
	public Boolean keepAspectRatio = true;
	@Expose
	public String name = "";
	@Expose
	public boolean visible = true;
	@Expose
	public ActionData touch;
	@Expose
	public Map<String, String> dynamicProperties;
	@Expose
	public IFillData backgroundFill;
	@Expose
	public IStrokeData frameStroke;
	@Nullable
	@Expose
	public ActionTriggers actionTriggers;
	@Expose
	private String adjustmentType;
	@Expose
	private long duration;
	@Expose
	private float timelineDuration;

	@Expose
	public int widgetId = -1;

	@Expose
	public String masterId;
	@Expose
	ImpressionReportConf impressionReportConf;

	/**
	 * The setter clamps this value to the range 0 to 3000.
	 */
	long lastSyncLatencyOffset;
	/**
	 * Null means the creative is not skipped; volatile so that a write from a template callback on
	 * another thread is seen by readers.
	 */
	private volatile String creativeSkipReason = null;
	/**
	 * Passed to the template engine on every evaluation made in initDynamicExpressions.
	 */
	List<TemplateEngine.ITemplate> templates = new ArrayList<>(1);

	/**
	 * A missing value defaults to FIT.
	 */
	public AdjustmentType getAdjustmentType() {
		if (adjustmentType == null) {
			return AdjustmentType.FIT;
		}
		return AdjustmentType.fromValue(adjustmentType);
	}

	public String getObjectType() {
		return objectType;
	}

	public void setObjectType(String objectType) {
		this.objectType = objectType;
	}

	public synchronized long getDuration() {
		return duration;
	}

	public synchronized void setDuration(long duration) {
		this.duration = duration;
	}

	public IFillData getBackgroundFill() {
		return backgroundFill;
	}

	public IStrokeData getFrameStroke() {
		return frameStroke;
	}

	public float getTop() {
		return top;
	}

	public void setTop(float top) {
		this.top = top;
	}

	public float getLeft() {
		return left;
	}

	public void setLeft(float left) {
		this.left = left;
	}

	public float getWidth() {
		return width;
	}

	public void setWidth(float width) {
		this.width = width;
	}

	public float getHeight() {
		return height;
	}

	public void setHeight(float height) {
		this.height = height;
	}

	public synchronized float getTimelineDuration() {
		return timelineDuration;
	}

	public synchronized void setTimelineDuration(float timelineDuration) {
		this.timelineDuration = timelineDuration;
	}

	public void setSolidBackgroundColor(int color) {
		this.backgroundFill = new SolidFillData(color);
	}

	public int intWidth() {
		return Math.round(width);
	}

	public int intHeight() {
		return Math.round(height);
	}

	public int intTop() {
		return Math.round(top);
	}

	public int intLeft() {
		return Math.round(left);
	}

	/**
	 * The id is cached on the first call, so later geometry changes do not alter it. abs and max
	 * keep the geometry part at least 1, since abs(Integer.MIN_VALUE) stays negative; the
	 * media-name XOR applies after that clamp, so the final id can be zero or negative. With left
	 * 10, top 20 and width 30 the position terms cancel (10^20^30 = 0), leaving the class-name
	 * hash.
	 */
	public int getWidgetId() {
		if (widgetId == -1) {
			widgetId = Math.max(1, Math.abs(intLeft() ^ intTop() ^ intWidth() ^ getClass().getSimpleName().hashCode()));
			if (this instanceof IMediaFile) {
				IMediaFile mf = (IMediaFile) this;
				File media = mf.getMedia();
				if (media != null) {
					widgetId ^= media.getName().hashCode();
				}
			}
		}
		return widgetId;
	}

	private RootWidgetModel root;

	public RootWidgetModel getRoot() {
		return root;
	}

	public void setRoot(RootWidgetModel root) {
		this.root = root;
	}

	private WidgetModel<?> parent;

	public WidgetModel<?> getParent() {
		return parent;
	}

	/**
	 * The root is taken from the parent only when the parent has one; otherwise the current root
	 * is kept.
	 */
	public void setParent(WidgetModel<?> parent) {
		this.parent = parent;
		if (parent != null && parent.getRoot() != null) {
			this.root = parent.getRoot();
		}
	}

	public ScreenPlayerModel getPlayer() {
		return getRoot() != null ? getRoot().getPlayer() : null;
	}

	public CompositeItem getPlaylistItem() {
		return getRoot() != null ? getRoot().getParentItem() : null;
	}

	public String getModelId() {
		return modelId;
	}

	public void setModelId(String id) {
		this.modelId = id;
	}

	public String getMasterId() {
		return masterId;
	}

	public String getRenderId() {
		return renderId;
	}

	public String getCreativeSkipReason() {
		return creativeSkipReason;
	}

	/**
	 * Mutates and returns the given point, adding this widget's offset and then each ancestor's
	 * until the root, which adds nothing. Example: a widget at (10,5) inside a parent at (100,50)
	 * below the root maps (1,1) to (11,6) and then to (111,56).
	 */
	public PointF localToRoot(PointF position) {
		if (root != this) {
			position.x += left;
			position.y += top;

			if (parent != null) {
				position = parent.localToRoot(position);
			}
		}

		return position;
	}

	/**
	 * If dynamicProperties is non-empty, the root and its parent item must be set, because the
	 * evaluation dereferences both.
	 */
	@Override
	public void init(int order) {
		super.init(order);
		initDynamicExpressions();
	}

	private void initDynamicExpressions() {
		if (dynamicProperties == null || dynamicProperties.isEmpty()) {
			return;
		}

		// Each entry is applied once now, and its listener reapplies later changes. The runnable
		// returned at this point is discarded, so the initial value dispatches no position update.
		for (final Map.Entry<String, String> expression : dynamicProperties.entrySet()) {
			final String newValue = evaluateTemplate(expression.getValue(), new TemplateChangeListener() {
				@Override
				public void onContentChange(CharSequence value) {
					logTrace("onContentChange. " + value.toString() + "; expressionKey: " + expression.getKey());

					Runnable postUpdate = updateProperty(expression.getKey(), value.toString());
					if (postUpdate != null) {
						postUpdate.run();
					}
				}
			}, templates);

			logTrace("evaluateTemplate result: " + newValue + "; expressionKey: " + expression.getKey());

			updateProperty(expression.getKey(), newValue);
		}
	}

	/**
	 * Only top, left, width and height are supported. Unknown keys and unparsable numbers are
	 * logged and yield null, so nothing is dispatched.
	 */
	private Runnable updateProperty(String property, String value) {
		try {
			switch (property) {
				case "top":
					return updatePosProperty(value, this::getTop, this::setTop, getModelScale()::sy);
				case "left":
					return updatePosProperty(value, this::getLeft, this::setLeft, getModelScale()::sx);
				case "width":
					return updatePosProperty(value, this::getWidth, this::setWidth, getModelScale()::sx);
				case "height":
					return updatePosProperty(value, this::getHeight, this::setHeight, getModelScale()::sy);
				default:
					throw new Exception("dynamic property: " + property + " is not implemented");
			}
		} catch (Exception ex) {
			logError("error updating property: " + property + " with value: " + value, ex);
			return null;
		}
	}

	/**
	 * The parsed value is scaled before the comparison. With a scale that maps 50 to 100, "50"
	 * sets 100 unless the value is already 100, in which case null is returned. The runnable lets
	 * the caller decide when to dispatch UPDATE_POSITION.
	 */
	private Runnable updatePosProperty(String value, SupplierEx<Float, RuntimeException> getter, Consumer<Float> setter, Function<Float, Float> updater) {
		float scaledValue = updater.apply(Float.parseFloat(value));
		if (getter.get() != scaledValue) {
			setter.accept(scaledValue);
			return () -> dispatchUpdate(ModelUpdateInfo.UPDATE_POSITION);
		}
		return null;
	}

	/**
	 * An inner class, so that it can reach this widget's skip and warning methods. The skip flag
	 * is applied before the errors are checked and the output is forwarded.
	 */
	public abstract class TemplateChangeListener implements TemplateEngine.ITemplateListener {
		List<String> errors;

		@Override
		public void update(TemplateEngine.ExpressionTemplate observable, TemplateEngine.TemplateEvalResult result) {
			setCreativeSkipFromExpression(result.skipCreative);
			if (!result.errors.isEmpty() && !result.errors.equals(errors)) {// there are errors and they differ from the last reported ones
				onErrorChange(result.errors);
			}
			// Stored even when empty, so an error that returns after a clean evaluation is
			// reported again.
			errors = result.errors;

			onChange(result);
		}

		public void onErrorChange(List<String> errors) {
			// The LinkedHashSet drops repeated messages while keeping them in the order first
			// seen.
			String message = "Errors during expression evaluation: \n" + StringUtils.join(new LinkedHashSet<>(errors), '\n');
			dispatchWarning(message, null);
		}

		public void onChange(TemplateEngine.TemplateEvalResult result) {
			onContentChange(result.output);
		}

		public abstract void onContentChange(CharSequence value);
	}

	/**
	 * The root must be non-null. Without a model init scale the geometry is left as it is;
	 * rotation is never scaled.
	 */
	public void setup(RootWidgetModel root, ContainerWidgetModel<?> parent) {
		this.root = root;
		this.parent = parent;

		if (this.initialWidth < 0) {
			this.initialWidth = width;
			this.initialHeight = height;
			this.initialLeft = left;
			this.initialTop = top;
		}

		if (root.hasModelInitScale()) {
			ScaleTransform scale = root.getModelScale();
			width = scale.sx(this.initialWidth);
			height = scale.sy(this.initialHeight);
			// Like width and height, left and top are scaled from their original values on every
			// setup call.
			left = scale.sx(this.initialLeft);
			top = scale.sy(this.initialTop);
		}
	}

	@Override
	public ScaleTransform getModelScale() {
		return getRoot() != null ? getRoot().getModelScale() : super.getModelScale();
	}

	public long getLastSyncLatencyOffset() {
		return lastSyncLatencyOffset;
	}

	/**
	 * Example: 5000 is stored as 3000 with a warning, -20 becomes 0, and 1200 is kept as it is.
	 */
	public void setLastSyncLatencyOffset(long lastSyncLatencyOffset) {
		if (lastSyncLatencyOffset < 3000L) {
			this.lastSyncLatencyOffset = lastSyncLatencyOffset >= 0 ? lastSyncLatencyOffset : 0;
		} else {
			logWarning("capping latency offset " + lastSyncLatencyOffset + " at 3000");
			this.lastSyncLatencyOffset = 3000L;
		}
	}

	public String evaluateTemplate(String value, final TemplateEngine.ITemplateListener listener, List<TemplateEngine.ITemplate> templates) {
		if (TemplateEngine.instance().mayHaveExpression(value)) {
			// The reason is cleared so that a skip result notifies the parent again; a not-skip
			// result restores an expression reason, so the un-skip reaches the parent. Values with
			// no expression return unchanged, and literal results raise no warnings and do not
			// change the skip flag.
			String previousReason = creativeSkipReason;
			creativeSkipReason = null;

			TemplateEngine.TemplateEvalResult result = evaluateTemplateResult(value, listener, templates);

			if (!result.skipCreative && CREATIVE_SKIP_EXPR_REASON.equals(previousReason)) {
				creativeSkipReason = previousReason;
			}

			if (!result.isLiteral()) {
				if(result.hasWarningsOrErrors()){
					String msg = result.buildErrorMessage("Errors during expression evaluation: ");
					dispatchWarning(msg, null);
				}
				setCreativeSkipFromExpression(result.skipCreative);
			}

			return result.output;
		}

		return value;
	}

	/**
	 * Requires the root and the root's parent item to be non-null; the root's content parameters
	 * and the item's parameter mapping go to the engine.
	 */
	public TemplateEngine.TemplateEvalResult evaluateTemplateResult(String value, final TemplateEngine.ITemplateListener listener, List<TemplateEngine.ITemplate> templates) {
		return TemplateEngine.evaluateTemplate(value, getRoot().getContentParameters(), listener, templates, getRoot().getParentItem().contentParametersMapping);
	}

	/**
	 * Records nothing on intermediate widgets; the topmost ancestor hands the reason to the
	 * playlist item, if there is one.
	 */
	public void onChildSkipCreative(WidgetModel<?> childSource, String reason) {
		if (getParent() != null) {
			getParent().onChildSkipCreative(this, reason);
		} else if (getPlaylistItem() != null) {
			getPlaylistItem().onSkipCreative(reason);
		}
	}

	/**
	 * Only a changed reason is stored and forwarded, and null clears it. A widget without a parent
	 * records the reason without notifying the playlist item.
	 */
	public void onSkipCreative(String reason) {
		if (!StringUtils.equals(reason, creativeSkipReason)) {
			creativeSkipReason = reason;
			if (getParent() != null) {
				getParent().onChildSkipCreative(this, reason);
			}
		}
	}

	/**
	 * A false result clears only a reason that came from an expression and leaves any other reason
	 * in place.
	 */
	private void setCreativeSkipFromExpression(boolean skipCreative) {
		if (skipCreative) {
			onSkipCreative(CREATIVE_SKIP_EXPR_REASON);
		} else if (CREATIVE_SKIP_EXPR_REASON.equals(creativeSkipReason)) {
			onSkipCreative(null);
		}
	}

	private ImpressionData impressionData;
	/**
	 * Created once and cached, with the impression key used only when the reporting configuration
	 * is enabled; later configuration changes do not affect the cached instance.
	 */
	public ImpressionData getImpressionData() {
		if (impressionData == null) {
			if (impressionReportConf != null && impressionReportConf.enabled) {
				impressionData = new ImpressionData(impressionReportConf.impressionKey);
			} else {
				impressionData = new ImpressionData();
			}
		}
		return impressionData;
	}
	public interface DynamicModelMapper {
		Class<? extends WidgetModel<?>> mapModel();
	}
}
