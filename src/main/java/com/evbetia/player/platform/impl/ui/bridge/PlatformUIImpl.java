/*
 * Android implementation of the platform UI factory. Most create methods build an Android view
 * with a context taken from the parent bridge, or from the application when there is none, and
 * return the view's bridge interface. It also shows notifications through one shared AndroidToast
 * and paints transition backgrounds. It measures the screen, builds slideshow backgrounds as
 * snapshots or fills and releases snapshot bitmaps in destroyBackground. It routes external
 * launches either to the serial event manager or to the application launcher.
 */
package com.evbetia.player.platform.impl.ui.bridge;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import com.evbetia.player.app.conf.AndroidAppContext;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IAndroidAppContext;
import com.evbetia.player.app.serialevents.SerialEventsManager;
import com.evbetia.player.model.base.Loggable;
import com.evbetia.player.model.graphics.IFillData;
import com.evbetia.player.model.widget.base.ScaleTransform;
import com.evbetia.player.model.widget.base.rollingtext.RollingTextWidgetModel;
import com.evbetia.player.model.widget.touch.data.TouchOpenApplicationAdditParamsModel;
import com.evbetia.player.platform.IPlatformUI;
import com.evbetia.player.platform.PlatformImpl;
import com.evbetia.player.platform.impl.ui.PresenterTransitionAndroid;
import com.evbetia.player.platform.impl.ui.animation.AnimationFactoryAndroid;
import com.evbetia.player.platform.impl.ui.view.ContainerView;
import com.evbetia.player.platform.impl.ui.view.ModelLoadingView;
import com.evbetia.player.platform.impl.ui.view.WebVideoPageView;
import com.evbetia.player.platform.impl.ui.view.WebpageView;
import com.evbetia.player.platform.impl.ui.view.YoutubeView;
import com.evbetia.player.platform.impl.ui.view.YoutubeWebView;
import com.evbetia.player.platform.impl.ui.view.capture.CaptureView;
import com.evbetia.player.platform.impl.ui.view.fileimage.DefaultFileImageView;
import com.evbetia.player.platform.impl.ui.view.fileimage.GlideFileImageView;
import com.evbetia.player.platform.impl.ui.view.graphics.AndroidGraphicsFactory;
import com.evbetia.player.platform.impl.ui.view.rollingtext.RollingTextPresenterFactoryKt;
import com.evbetia.player.platform.impl.ui.view.video.VideoPresenterView;
import com.evbetia.player.ui.graphics.PointF;
import com.evbetia.player.ui.graphics.Rect;
import com.evbetia.player.ui.transition.IPresenterTransition;
import com.evbetia.player.ui.transition.animation.IAnimationFactory;
import com.evbetia.player.ui.view.FileImageViewOptions;
import com.evbetia.player.ui.view.IBoxView;
import com.evbetia.player.ui.view.IContainerView;
import com.evbetia.player.ui.view.IFileImageView;
import com.evbetia.player.ui.view.ILoadingView;
import com.evbetia.player.ui.view.IModelLoadingView;
import com.evbetia.player.ui.view.IRollingTextPresenter;
import com.evbetia.player.ui.view.ISizeable;
import com.evbetia.player.ui.view.ITextView;
import com.evbetia.player.ui.view.IVideoPresenterView;
import com.evbetia.player.ui.view.IView;
import com.evbetia.player.ui.view.IWebPageView;
import com.evbetia.player.ui.view.IWebVideoPageView;
import com.evbetia.player.ui.view.IYoutubeView;
import com.evbetia.player.ui.view.InputCapture;
import com.evbetia.player.ui.view.InputCaptureView;
import com.evbetia.player.util.ExternalApplicationUtil;
import com.evbetia.util.OsUtil;

import java.io.File;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class PlatformUIImpl extends Loggable implements IPlatformUI {

    /**
     * A path equal to this value makes openExternalApplication send serial commands instead of
     * launching an application.
     */
    public static final String SERIAL_EVENT = "SERIAL_EVENT";

    /**
     * One static instance, so every notification shares the same merge buffer and previous-toast
     * tracking, whichever showScreenNotification overload is called.
     */
    public static AndroidToast androidToast = new AndroidToast();

    @Override
    public IFileImageView createFileImageView(IView parent, FileImageViewOptions options) {
        // StringUtils.equals is null-safe and case-sensitive: only the exact extension "gif"
        // selects the Glide-backed view, and null options or any other extension get the default
        // view.
        if (options != null && StringUtils.equals(options.getExtension(), "gif")) {
            return new GlideFileImageView(getConext(parent)).getFileImageViewBridge();
        } else {
            return new DefaultFileImageView(getConext(parent)).getFileImageViewBridge();
        }
    }

    @Override
    public IContainerView createContainerView(IView parent) {
        return new ContainerView(getConext(parent)).getContainerBridge();
    }

    @Override
    public IContainerView createContainerView(IView parent, final ISizeable sizeCallback) {
        // Reports the size from each measure spec to sizeCallback, in pixels and whatever the spec
        // mode, before normal measuring runs.
        ContainerView containerView = new ContainerView(getConext(parent)) {
            @Override
            public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                int width = View.MeasureSpec.getSize(widthMeasureSpec);
                int height = View.MeasureSpec.getSize(heightMeasureSpec);
                sizeCallback.setSize(width, height);
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        };
        containerView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return containerView.getContainerBridge();
    }

    @Override
    public ITextView createUITextView(IView parent) {
        // Builds a plain TextView with the same paint settings as createTextDisplay but with fixed
        // options instead of caller-supplied ones.
        TextView textView = new TextView(getConext(parent));
        textView.setPaintFlags(textView.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
        Paint paint = textView.getPaint();
        paint.setSubpixelText(true);
        paint.setHinting(Paint.HINTING_ON);
        paint.setDither(true);
        paint.setLinearText(true);
        paint.setAntiAlias(true);
        return new TextViewBridge(textView, new ITextView.TextViewOptions(true, -1, new ScaleTransform.UniformScaleTransform(1)));
    }

    @Override
    public ITextView createTextDisplay(IView parent, final ITextView.TextViewOptions options) {
        TextView textView;
        // With suppressPadding the canvas is shifted by top minus ascent, which is zero or
        // negative, so the text moves up over the space the font reserves above its ascent. The
        // metrics are read once on the first draw.
        if (options.suppressPadding) {
            textView = new AppCompatTextView(getConext(parent)) {
                public Paint.FontMetricsInt fontMetricsInt;

                @Override
                public void onDraw(Canvas canvas) {
                    if (fontMetricsInt == null) {
                        fontMetricsInt = new Paint.FontMetricsInt();
                        getPaint().getFontMetricsInt(fontMetricsInt);
                    }
                    canvas.translate(0, fontMetricsInt.top - fontMetricsInt.ascent);
                    super.onDraw(canvas);
                }
            };
        } else {
            textView = new TextView(getConext(parent));
        }
        // Turns on subpixel positioning, hinting, dithering, linear text and anti-aliasing to
        // smooth rendering of scaled text.
        textView.setPaintFlags(textView.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
        Paint paint = textView.getPaint();
        paint.setSubpixelText(true);
        paint.setHinting(Paint.HINTING_ON);
        paint.setDither(true);
        paint.setLinearText(true);
        paint.setAntiAlias(true);
        return new TextViewBridge(textView, options);
    }

    @Override
    public void showScreenNotification(IView parent, String message) {
        // Colour 0 makes AndroidToast leave the message uncoloured.
        showScreenNotification(parent, message, 0);
    }

    @Override
    public void showScreenNotification(IView parent, String message, int color) {
        showScreenNotification(AndroidAppContext.getInstance(), getConext(parent), message, color);
    }

    public static void showScreenNotification(IAndroidAppContext appContext, Context context, String message, int color) {
        androidToast.show(appContext, context, message, color);
    }

    @Override
    public ILoadingView createLoadingView(IView view) {
        return LoadingViewBridge.createLoadingView(view);
    }

    @Override
    public IModelLoadingView createModelLoadingView(IView view) {
        return new ModelLoadingView(getConext(view)).getModelLoadingViewBridge();
    }

    @Override
    public IVideoPresenterView createVideoView(IView parent, File contentFile) {
        Context context = ((ViewBridge) parent).getContext();
        return new VideoPresenterView(context, contentFile).getVideoViewBridge();
    }

    @Override
    public IYoutubeView createYoutubeView(IView parent, String youtubeId) {
        // The native YouTube view is used unless the device runs ChromeOS or the
        // disableYoutubeHTML5 setting is false. A missing setting counts as true, so the native
        // view is used by default.
        if (!OsUtil.isChromeOS() && AppContext.getInstance().getEnvConf().getBool("disableYoutubeHTML5", true)) {
            return new YoutubeView(getConext(parent), youtubeId).getYouTubeViewBridge();
        } else {
            return new YoutubeWebView(getConext(parent), youtubeId).getYouTubeViewBridge();
        }
    }

    @Override
    public IWebPageView createWebPageView(IView parent, String url) {
        return new WebpageView(getConext(parent)).getWebPageBridge();
    }

    @Override
    public IWebVideoPageView createWebVideoPageView(IView parent, boolean showDebugBox) {
        return new WebVideoPageView(getConext(parent), showDebugBox).getWebVideoPageBridge();
    }

    @Override
    public IBoxView createVBox(IView parent) {
        LinearLayout boxView = new LinearLayout(getConext(parent));
        boxView.setOrientation(LinearLayout.VERTICAL);
        return new BoxViewBridge(boxView);
    }

    @Override
    public IBoxView createHBox(IView parent) {
        LinearLayout boxView = new LinearLayout(getConext(parent));
        boxView.setOrientation(LinearLayout.HORIZONTAL);
        return new BoxViewBridge(boxView);
    }

    @Override
    public IRollingTextPresenter createRollingTextPresenter(IView parent, RollingTextWidgetModel<?> model, PointF displayScale) {
        return RollingTextPresenterFactoryKt.createRollingTextPresenter(parent, model, displayScale);
    }

    /**
     * Falls back to the application context when the parent is null or its bridge has no context.
     * Any non-null parent must be a ViewBridge.
     */
    public static Context getConext(IView parent) {
        Context context = null;
        if (parent != null) {
            context = ((ViewBridge) parent).getContext();
        }
        if (context == null) {
            context = AndroidAppContext.getInstance().getContext();
        }
        return context;
    }

    @Override
    public void setTransitionBackgound(IView preview, int color) {
        // A solid filled rectangle drawable in the given colour.
        ShapeDrawable d = new ShapeDrawable(new RectShape());
        d.getPaint().setStyle(Paint.Style.FILL);
        d.getPaint().setColor(color);
        View view = PlatformImpl.convertView(preview);
        // A ViewGroup gets a new full-size child at index 0 so the colour draws behind its
        // existing children. Any other view has its background replaced.
        if (view instanceof ViewGroup) {
            View v = new View(PlatformImpl.convertView(preview).getContext());
            v.setBackground(d);
            ((ViewGroup) view).addView(v, 0, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        } else {
            view.setBackground(d);
        }
    }

    @Override
    public Rect getFullScreenPixelRect(IView viewCtx) {
        Rect screenRectOut = new Rect();
        ViewBridge view = (ViewBridge) viewCtx;
        // getRealSize reports the whole display, including areas used by system bars. Without a
        // view a fixed 1280 by 720 rectangle is returned.
        if (viewCtx != null) {
            final Context ctx = view.getContext();
            WindowManager wm;
            if (ctx instanceof Activity) {
                wm = ((Activity) ctx).getWindowManager();
            } else {
                wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
            }
            Point screenSize = new Point();
            wm.getDefaultDisplay().getRealSize(screenSize);
            screenRectOut.set(0, 0, screenSize.x, screenSize.y);

        } else {
            logWarning("getPixelRect should not be called without active view");
            screenRectOut.set(0, 0, 1280, 720);
        }
        return screenRectOut;
    }

    @Override
    public Object createSlideshowItemBackground(IView slideShowView, float ssLeft, float ssTop, float w, float h, IFillData fillData, IView playerView, float scaleX, float scaleY) {
        // Without fill data the background is a snapshot of what the player draws behind the
        // slideshow. For example, w=400, h=300 with scale 1.5 and 2 gives a 600 by 600 bitmap.
        // Scaling before translating maps the point ssLeft, ssTop to the bitmap's origin.
        if (fillData == null) {
            View ssView = ((ViewBridge) slideShowView).getView();
            View rootView = ((ViewBridge) playerView).getView();
            // take a snapshot for proper transparency blending
            int pixelWidth = Math.round(w * scaleX);
            int pixelHeight = Math.round(h * scaleY);
            Bitmap rootBgImage = Bitmap.createBitmap(pixelWidth, pixelHeight, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(rootBgImage);
            c.clipRect(0, 0, pixelWidth, pixelHeight);
            c.scale(scaleX, scaleY);
            c.translate(-ssLeft, -ssTop);
            int oldVisibility = ssView.getVisibility();
            // The slideshow view is hidden during the draw so the snapshot shows only the content
            // behind it, then its old visibility is restored.
            ssView.setVisibility(View.INVISIBLE);
            rootView.draw(c);
            ssView.setVisibility(oldVisibility);
            return new BitmapDrawable(ssView.getContext().getResources(), rootBgImage);
        } else {
            return AndroidGraphicsFactory.instance.createBackground(new RectShape(), fillData);
        }
    }

    @Override
    public void destroyBackground(Object background) {
        // Bitmaps of BitmapDrawable backgrounds are recycled, so the drawable must not be drawn
        // again. Other drawables are left alone, and a non-drawable only triggers an error log in
        // debug mode.
        if (background != null) {
            if (background instanceof BitmapDrawable) {
                BitmapDrawable bd = (BitmapDrawable) background;
                bd.getBitmap().recycle();
            } else if (AppContext.getInstance().getSharedStore().isDebug()) {
                if (!(background instanceof Drawable)) {
                    AppContext.logger().error(this, "destroyBackground is called with non-drawable " + background);
                }
            }
        }
    }

    @Override
    public IPresenterTransition createPresenterTransition() {
        return new PresenterTransitionAndroid();
    }

    @Override
    public IPresenterTransition createPresenterTransition(int backgroundColor) {
        return new PresenterTransitionAndroid(backgroundColor);
    }

    @Override
    public InputCaptureView createVideoCaptureView(IContainerView parent, InputCapture.CaptureViewParams params) {
        // The parent must be a ViewBridge; its Android context creates the capture view.
        View view = ((ViewBridge) parent).getView();
        CaptureView child = CaptureView.createCapture(params, view.getContext(), parent);
        return child.getCaptureBridge();
    }

    @Override
    public IAnimationFactory createAnimationFactory() {
        return new AnimationFactoryAndroid();
    }

    @Override
    public void openExternalApplication(String absolutePath, List<TouchOpenApplicationAdditParamsModel> additinalParameters) {
        // An exact match with SERIAL_EVENT sends the parameters as serial commands. Any other path
        // goes to ExternalApplicationUtil.
        if(SERIAL_EVENT.equals(absolutePath)){
            SerialEventsManager.getInstance(AndroidAppContext.getInstance().getContext()).sendCommand(additinalParameters);
        }else {
            ExternalApplicationUtil.INSTANCE.openExternalApplication(absolutePath, additinalParameters);
        }
    }

}
