/*
 * Builds the Android background for a shape widget. It reads the shape id, size and aspect-ratio
 * flag from the widget model, turns them into a Drawable, and shows that Drawable as the
 * background of a new child View centered in the presenter view. Each shape is either a built-in
 * Shape or a Path laid out in a local box; the path is usually fitted to the target size with
 * applyScale or turned with applyDirection, then wrapped in a PathShape whose standard size equals
 * that box. Fill and frame stroke always come from the model through createShape or
 * createRectShape. getBoundsF sets the target box for every shape except lines, and toRect rounds
 * it into the bounds that updateBackground reads to size the view.
 */
package com.evbetia.player.platform.impl.ui.widget;

import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.shapes.OvalShape;
import android.graphics.drawable.shapes.PathShape;
import android.graphics.drawable.shapes.RectShape;
import android.graphics.drawable.shapes.Shape;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.evbetia.player.model.graphics.IFillData;
import com.evbetia.player.model.graphics.IStrokeData;
import com.evbetia.player.model.widget.ShapeWidgetModel;
import com.evbetia.player.model.widget.base.DirectionType;
import com.evbetia.player.platform.impl.ui.bridge.ViewBridge;
import com.evbetia.player.platform.impl.ui.view.graphics.AndroidGraphicsFactory;
import com.evbetia.player.ui.widget.base.ShapeWidgetBase;

/**
 * getModel, logError, removeView, getPresenterView and the viewBridge field are not declared here
 * and come from ShapeWidgetBase; this subclass supplies the drawing.
 */
public class ShapeWidget extends ShapeWidgetBase {
    @Override
    public void updateBackground() {
        // removeView runs before any check, so a null or unhandled shape id still passes through
        // it before the method returns without adding a view.
        removeView();

        ShapeWidgetModel model = getModel();
        ShapeWidgetModel.ShapeId shapeId = model.getShapeId();
        // A missing shape id is only logged; no drawable or view is built.
        if (shapeId == null) {
            logError("null shape");
            return;
        }

        // Most shapes receive this flag unchanged. Square, circle, rhombus, ellipse speech bubble
        // and crossed-out circle pass true instead, so they are always drawn in a centered square
        // of the smaller side.
        boolean keepAR = model.keepAspectRatio;

        Drawable shape;
        switch (shapeId) {
            case box:
                shape = createBox(keepAR);
                break;
            case square:
                shape = createBox(true);
                break;
            case triangleUp:
                shape = createTriangle(keepAR, DirectionType.UP);
                break;
            case triangleDown:
                shape = createTriangle(keepAR, DirectionType.DOWN);
                break;
            case triangleLeft:
                shape = createTriangle(keepAR, DirectionType.LEFT);
                break;
            case triangleRight:
                shape = createTriangle(keepAR, DirectionType.RIGHT);
                break;
            case oval:
                shape = createCircle(keepAR);
                break;
            case circle:
                shape = createCircle(true);
                break;
            case line:
                shape = createLine(keepAR, DirectionType.RIGHT);
                break;
            case lineLeft:
                shape = createLine(keepAR, DirectionType.LEFT);
                break;
            case lineTop:
                shape = createLine(keepAR, DirectionType.UP);
                break;
            case lineBottom:
                shape = createLine(keepAR, DirectionType.DOWN);
                break;
            case rightArrow:
                shape = createArrow(keepAR, DirectionType.RIGHT);
                break;
            case leftArrow:
                shape = createArrow(keepAR, DirectionType.LEFT);
                break;
            case downArrow:
                shape = createArrow(keepAR, DirectionType.DOWN);
                break;
            case upArrow:
                shape = createArrow(keepAR, DirectionType.UP);
                break;

            case circarrowleftdown:
                shape = createCircArrow(keepAR, DirectionType.LEFT);
                break;
            case circarrowrightdown:
                shape = createCircArrow(keepAR, DirectionType.RIGHT);
                break;
            case thinkSouthEastArrow:
                shape = createThinkSouthEastArrow(keepAR);
                break;
            case rhombus:
                shape = createRhombus(true);
                break;
            case pentagon:
                shape = createPentagon(keepAR);
                break;
            case hexagon:
                shape = createHexagon(keepAR);
                break;
            case ellipseSpeechBubble:
                shape = createEllipseSpeechBubble(true);
                break;
            case rectangleSpeechBubble:
                shape = createRectangleSpeechBubble(keepAR);
                break;
            case balloonSpeechBubble:
                shape = createBalloonSpeechBubble(keepAR);
                break;
            case crossedOutCircle:
                shape = createCrossedOutCircle(true);
                break;
            case roundedRectangle:
                shape = createRoundedRectangle(keepAR);
                break;
            // Any shape id without a case is logged and nothing is added.
            default:
                logError("no shape defined for " + shapeId);
                return;
        }
        // These bounds were set by the chosen factory method from the model size. A zero width or
        // height, for example a model height of 0, skips adding a view. With keepAR on a 200 x 100
        // model the bounds run from 50 to 150, so the view is 100 x 100.
        Rect bounds = shape.getBounds();
        if (bounds.width() != 0 && bounds.height() != 0) {
            View shapeView = new View(((ViewBridge) getPresenterView()).getContext());
            // The view takes only the bounds' size, not their left or top inset. Gravity.CENTER is
            // what centers the square inside the parent.
            FrameLayout.LayoutParams shapeViewParams = new FrameLayout.LayoutParams(bounds.width(), bounds.height());
            shapeViewParams.gravity = Gravity.CENTER;
            shapeView.setLayoutParams(shapeViewParams);
            shapeView.setBackground(shape);
            // The new view is wrapped in a ViewBridge and kept in viewBridge, because the
            // presenter view adds bridges rather than raw views.
            viewBridge = new ViewBridge(shapeView);
            getPresenterView().addView(viewBridge);
        }
    }

    /**
     * Plain rectangle in the getBoundsF box: the centered square with keepAspectRatio, otherwise
     * the full model width by height.
     */
    public Drawable createBox(boolean keepAspectRatio) {
        Drawable result = createRectShape();
        ShapeWidgetModel model = getModel();
        result.setBounds(toRect(getBoundsF(model.width, model.height, keepAspectRatio)));
        return result;
    }

    /**
     * OvalShape fills its bounds, so this gives an ellipse, or a circle when the box is square.
     */
    public Drawable createCircle(boolean keepAspectRatio) {
        Drawable result = createShape(new OvalShape());
        ShapeWidgetModel model = getModel();
        result.setBounds(toRect(getBoundsF(model.width, model.height, keepAspectRatio)));
        return result;
    }

    /**
     * The base triangle has its base along the top edge and its apex at (w/2, h), so it points
     * down. createPolygon turns it for other directions, and DOWN leaves it as drawn. The repeated
     * first point only returns to the start before close.
     */
    public Drawable createTriangle(boolean keepAspectRatio, DirectionType direction) {
        ShapeWidgetModel model = getModel();
        RectF boundsF = getBoundsF(model.width, model.height, keepAspectRatio);
        float w = boundsF.width(), h = boundsF.height();
        return createPolygon(new PointF[]{
                new PointF(0, 0),
                new PointF(w, 0),
                new PointF(w / 2, h),
                new PointF(0, 0)
        }, boundsF, keepAspectRatio, direction, model.getBackgroundFill(), model.getFrameStroke());
    }

    /**
     * Down-pointing arrow in a w x h box. The shaft runs from 0.3w to 0.7w and from the top to
     * 0.6h; the head spans the full width at 0.6h and narrows to the tip at (w/2, h). With w=100
     * and h=50 the shaft covers x 30..70 and y 0..30, and the tip is at (50, 50). applyDirection
     * then turns it.
     */
    public Drawable createArrow(boolean keepAspectRatio, DirectionType direction) {
        ShapeWidgetModel model = getModel();
        RectF boundsF = getBoundsF(model.width, model.height, keepAspectRatio);
        float w = boundsF.width(), h = boundsF.height();
        float wlb = 0.3f * w, wrb = w - wlb, hb = 0.6f * h;
        return createPolygon(new PointF[]{
                new PointF(wlb, 0),
                new PointF(wrb, 0),
                new PointF(wrb, hb),
                new PointF(w, hb),
                new PointF(w/2, h),
                new PointF(0, hb),
                new PointF(wlb, hb),
                new PointF(wlb, 0),
        }, boundsF, keepAspectRatio, direction, model.getBackgroundFill(), model.getFrameStroke());
    }

    /**
     * Curved arrow with its head pointing right. An outer half-arc, the head and an inner half-arc
     * form one outline, and every coordinate is a fraction of w or h, so it stretches with the
     * box.
     */
    public Drawable createCircArrow(boolean keepAspectRatio, DirectionType direction) {
        ShapeWidgetModel model = getModel();
        RectF boundsF = getBoundsF(model.width, model.height, keepAspectRatio);
        float w = boundsF.width(), h = boundsF.height();
        Path p = new Path();
        p.moveTo(w*0.602f, 0);
        p.lineTo(w*0.600f, 0);
        // The outer oval spans x 0.15w..w and y 0..0.78h. Starting at its top (-90 degrees) and
        // sweeping -180 runs counterclockwise on screen, through the left side to the bottom.
        p.arcTo(new RectF(w*0.150f, 0, w, h*0.78f), -90, -180);
        // These four lines draw the head. It widens from 0.78h down to h, reaches the tip at (w,
        // 0.71h), returns to 0.42h and comes back to the shaft edge at 0.645h.
        p.lineTo(w*0.700f, h*0.78f);
        p.lineTo(w*0.700f, h);
        p.lineTo(w, h*0.71f);
        p.lineTo(w*0.700f, h*0.42f);
        p.lineTo(w*0.700f, h*0.645f);
        p.lineTo(w*0.560f, h*0.645f);
        // -270 degrees is the bottom of the inner oval (x 0.24w..0.9w, y 0.125h..0.645h). The
        // positive 180 sweep runs clockwise through the left side to the top, tracing the inner
        // edge back toward the start.
        p.arcTo(new RectF(w*0.24f, h*0.125f, w*0.90f, h*0.645f), -270, 180);
        p.lineTo(w*0.602f, h*0.125f);
        p.moveTo(w*0.602f, 0);
        p.close();

        // Only LEFT is mirrored. Scaling x by -1 and then shifting by w maps x to w - x, which
        // moves the head to the left edge. Every other direction keeps the right-pointing form.
        if (DirectionType.LEFT.equals(direction)) {
            Matrix transform = new Matrix();
            transform.setScale(-1, 1);
            transform.postTranslate(w, 0);
            p.transform(transform);
        }

        Drawable result = createShape(new PathShape(p, boundsF.width(), boundsF.height()));
        result.setBounds(toRect(boundsF));
        return result;
    }

    /**
     * The path is given in a local box of roughly 0..97 units. A single segment from near the
     * top-left to the lower right forms the shaft, and a closed triangle at the lower-right end
     * forms the head. applyScale stretches the combined box to w x h without moving it to the
     * origin first, so its small starting offset is scaled along with it.
     */
    public Drawable createThinkSouthEastArrow(boolean keepAspectRatio) {
        ShapeWidgetModel model = getModel();
        RectF boundsF = getBoundsF(model.width, model.height, keepAspectRatio);
        float w = boundsF.width(), h = boundsF.height();
        Path p = new Path();
        p.moveTo(0.5647693f, 0.27604535f);
        p.lineTo(90.18046f, 85.10874f);
        p.moveTo(97.02966f, 92.41444f);
        p.lineTo(86.63132f, 88.66837f);
        p.lineTo(92.57200f, 82.30070f);
        p.lineTo(97.02966f, 92.41444f);
        p.close();

        applyScale(p, w, h);
        Drawable result = createShape(new PathShape(p, boundsF.width(), boundsF.height()));
        result.setBounds(toRect(boundsF));
        return result;
    }

    /**
     * The four vertices sit at the middle of each side, with the left and right ones pulled
     * inward. ow is the inset that would center a square of the smaller side, and 0.1445w is added
     * to it. updateBackground passes true, so w equals h whenever a view is added and ow is 0.
     * With w = h = 100 the vertices are (14.45, 50), (50, 0), (85.55, 50) and (50, 100).
     */
    public Drawable createRhombus(boolean keepAspectRatio) {
        ShapeWidgetModel model = getModel();
        RectF boundsF = getBoundsF(model.width, model.height, keepAspectRatio);
        float w = boundsF.width(), h = boundsF.height();
        float sz = Math.min(w, h);
        float ow = (w - sz) / 2;
        float owFixed = ow + w * 0.1445f;
        Path p = new Path();
        p.moveTo(owFixed, h/2);
        p.lineTo(w/2, 0);
        p.lineTo(w - owFixed, h/2);
        p.lineTo(w/2, h);
        p.close();

        Drawable result = createShape(new PathShape(p, boundsF.width(), boundsF.height()));
        // The second getBoundsF call has the same arguments, so it yields the same rect as
        // boundsF.
        result.setBounds(toRect(getBoundsF(model.width, model.height, keepAspectRatio)));
        return result;
    }

    /**
     * The outline lies in a local box of about -0.9..99.4 by -0.9..99.5 units, with its flat side
     * at the bottom. applyScale fits that box to w x h. The shift of 12 and 9 is a fixed pixel
     * amount that does not grow with the shape, so on a 100 x 100 box the left and top edges land
     * near 11.1 and 8.1.
     */
    public Drawable createPentagon(boolean keepAspectRatio) {
        ShapeWidgetModel model = getModel();
        RectF boundsF = getBoundsF(model.width, model.height, keepAspectRatio);
        float w = boundsF.width(), h = boundsF.height();
        Path p = new Path();
        p.moveTo(18.229383f, 99.5f);
        p.lineTo(-0.8999977f, 37.46423f);
        p.lineTo(49.250000f, -.9000015f);
        p.lineTo(99.400000f, 37.46423f);
        p.lineTo(80.270620f, 99.5f);
        p.close();
        applyScale(p, w, h, 12, 9);
        Drawable result = createShape(new PathShape(p, boundsF.width(), boundsF.height()));
        result.setBounds(toRect(boundsF));
        return result;
    }

    /**
     * The outline has eight vertices: a box of about -0.3..98.8 units with all four corners cut at
     * 45 degrees.
     */
    public Drawable createHexagon(boolean keepAspectRatio) {
        ShapeWidgetModel model = getModel();
        RectF boundsF = getBoundsF(model.width, model.height, keepAspectRatio);
        float w = boundsF.width(), h = boundsF.height();
        Path p = new Path();
        p.moveTo(28.714571f, 98.700005f);
        p.lineTo(-.30000195f, 69.714710f);
        p.lineTo(-.30000195f, 28.685295f);
        p.lineTo(28.714571f, -.30000180f);
        p.lineTo(69.785420f, -.30000180f);
        p.lineTo(98.799995f, 28.685295f);
        p.lineTo(98.799995f, 69.714710f);
        p.lineTo(69.785420f, 98.700005f);
        p.close();

        // The margins are proportional to the box. With w = h = 100, hSpace is 2 and vSpace is
        // 2.4, so the outline is fitted to 98 x 97.6 and shifted by about 1.33 on both axes. It
        // ends up at roughly x 1.04..99.04 and y 1.04..98.64.
        float hSpace = 0.02f * w;
        float vSpace = 0.024f * h;
        applyScale(p, w - hSpace, h - vSpace, hSpace/1.5f, vSpace/1.8f);
        Drawable result = createShape(new PathShape(p, boundsF.width(), boundsF.height()));
        result.setBounds(toRect(boundsF));
        return result;
    }

    /**
     * Elliptical bubble built from cubic curves, with a tail whose tip is at the lower left, near
     * (-0.8, 100) in local units. updateBackground passes true, so it is always drawn in a square.
     */
    public Drawable createEllipseSpeechBubble(boolean keepAspectRatio) {
        ShapeWidgetModel model = getModel();
        RectF boundsF = getBoundsF(model.width, model.height, keepAspectRatio);
        float w = boundsF.width(), h = boundsF.height();
        Path p = new Path();
        p.moveTo(-0.819517250000000000f, 99.999985000000000000f);
        p.cubicTo(4.828867000000000000f, 88.387860000000000000f, 10.47725100000000000f, 76.775750000000000000f, 16.12563500000000000f, 65.163630000000000000f);
        p.cubicTo(16.12563500000000000f, 65.163630000000000000f, 16.12563500000000000f, 65.163630000000000000f, 16.12563500000000000f, 65.163630000000000000f);
        p.cubicTo(-3.686742500000000000f, 53.073040000000000000f, -7.290583600000000000f, 32.298737000000000000f, 7.799871400000000000f, 17.169853000000000000f);
        p.cubicTo(22.890327000000000000f, 2.040969800000000000f, 51.736443000000000000f, -2.491293200000000000f, 74.441540000000000000f, 6.699211600000000000f);
        p.cubicTo(97.146645000000000000f, 15.889716000000000000f, 106.28003000000000000f, 35.795227000000000000f, 95.541950000000000000f, 52.685852000000000000f);
        p.cubicTo(84.803860000000000000f, 69.576480000000000000f, 57.708534000000000000f, 77.924450000000000000f, 32.945040000000000000f, 71.971740000000000000f);
        p.cubicTo(21.690190000000000000f, 81.314490000000000000f, 10.435336000000000000f, 90.657234000000000000f, -0.819517250000000000f, 99.999985000000000000f);
        // Moved so its bounds start at the origin, then fitted to w x h.
        RectF area = getAreaFromPath(p);
        // applyScale scales about the origin. Without this offset the fitted outline would keep
        // its scaled negative left and top and would not start at the box corner.
        p.offset(-area.left, -area.top);
        applyScale(p, w, h);
        Drawable result = createShape(new PathShape(p, boundsF.width(), boundsF.height()));
        result.setBounds(toRect(boundsF));
        return result;
    }

    /**
     * Traced through the relative moves, the path is a box from (-1, -1) to (99.5, 61.56). Its
     * bottom edge is broken by a tail that runs from (40.875, 61.56) down to the tip at (0.84,
     * 98.1) and back up to (15.75, 61.56).
     */
    public Drawable createRectangleSpeechBubble(boolean keepAspectRatio) {
        ShapeWidgetModel model = getModel();
        RectF boundsF = getBoundsF(model.width, model.height, keepAspectRatio);
        float w = boundsF.width(), h = boundsF.height();
        Path p = new Path();
        p.moveTo(-.99999900f, -1.0f);
        p.rLineTo(16.7500000f, 0);
        p.rLineTo(0, 0);
        p.rLineTo(25.1250000f, 0);
        p.rLineTo(58.6250000f, 0);
        p.rLineTo(0, 36.4937800f);
        p.rLineTo(0, 0);
        p.rLineTo(0, 15.6401900f);
        p.rLineTo(0, 10.4267920f);
        p.rLineTo(-58.625f, 0);
        p.lineTo(0.83915000f, 98.1000000f);
        p.rLineTo(14.9108490f, -36.5392380f);
        p.rLineTo(-16.75f, 0);
        p.rLineTo(0, -10.4267920f);
        p.rLineTo(0, -15.6401900f);
        p.rLineTo(0, 0);
        p.close();
        // The outline is fitted to a box smaller by 0.98% of w and 2.3% of h, then moved right by
        // 1.5 hSpace and down by half of vSpace. For w = 200, hSpace is 1.96 and the shift right
        // is 2.94.
        float hSpace = 0.0098f * w;
        float vSpace = 0.023f * h;
        applyScale(p, w - hSpace, h - vSpace, 1.5f * hSpace, vSpace/2f);
        Drawable result = createShape(new PathShape(p, boundsF.width(), boundsF.height()));
        result.setBounds(toRect(boundsF));
        return result;
    }

    /**
     * The first contour is a cloud-like outline made of cubic arcs. It is followed by two separate
     * small closed loops near the lower left, one around (14.1, 80.2) and a smaller one around
     * (4.3, 95.7) in local units, trailing toward the corner. The earlier contours end on their
     * own start points, so only the last needs close.
     */
    public Drawable createBalloonSpeechBubble(boolean keepAspectRatio) {
        ShapeWidgetModel model = getModel();
        RectF boundsF = getBoundsF(model.width, model.height, keepAspectRatio);
        float w = boundsF.width(), h = boundsF.height();
        Path p = new Path();
        p.moveTo(59.806374000000000000f, 67.914450000000000000f);
        p.cubicTo(55.482456000000000000f, 74.059370000000000000f, 48.761310000000000000f, 78.007260000000000000f, 41.213200000000000000f, 78.007260000000000000f);
        p.cubicTo(33.602500000000000000f, 78.007260000000000000f, 26.832542000000000000f, 73.993640000000000000f, 22.512964000000000000f, 67.761154000000000000f);
        p.cubicTo(10.700873000000000000f, 66.308250000000000000f, 1.512690100000000000f, 55.143276000000000000f, 1.512690100000000000f, 41.585476000000000000f);
        p.cubicTo(1.512690100000000000f, 32.119728000000000000f, 5.991484000000000000f, 23.820366000000000000f, 12.715067000000000000f, 19.178331000000000000f);
        p.cubicTo(15.201622000000000000f, 7.603757000000000000f, 24.542332000000000000f, -1.000000000000000000f, 35.685280000000000000f, -1.000000000000000000f);
        p.cubicTo(41.534630000000000000f, -1.000000000000000000f, 46.887356000000000000f, 1.370843900000000000f, 51.012690000000000000f, 5.297721000000000000f);
        p.cubicTo(55.138027000000000000f, 1.370843900000000000f, 60.490753000000000000f, -1.000000000000000000f, 66.340100000000000000f, -1.000000000000000000f);
        p.cubicTo(79.384674000000000000f, -1.000000000000000000f, 89.959390000000000000f, 10.790919000000000000f, 89.959390000000000000f, 25.335754000000000000f);
        p.cubicTo(89.959390000000000000f, 26.006120000000000000f, 89.936930000000000000f, 26.670635000000000000f, 89.892790000000000000f, 27.328419000000000000f);
        p.cubicTo(89.959390000000000000f, 26.006120000000000000f, 89.936930000000000000f, 26.670635000000000000f, 89.892790000000000000f, 27.328419000000000000f);
        p.cubicTo(94.860590000000000000f, 32.156425000000000000f, 98.000000000000000000f, 39.263836000000000000f, 98.000000000000000000f, 47.188828000000000000f);
        p.cubicTo(98.000000000000000000f, 61.733660000000000000f, 87.425285000000000000f, 73.524580000000000000f, 74.380714000000000000f, 73.524580000000000000f);
        p.cubicTo(68.881140000000000000f, 73.524580000000000000f, 63.820580000000000000f, 71.428800000000000000f, 59.806374000000000000f, 67.914460000000000000f);
        p.cubicTo(59.806374000000000000f, 67.914460000000000000f, 59.806374000000000000f, 67.914460000000000000f, 59.806374000000000000f, 67.914460000000000000f);
        p.cubicTo(59.806374000000000000f, 67.914460000000000000f, 59.806374000000000000f, 67.914450000000000000f, 59.806374000000000000f, 67.914450000000000000f);
        p.moveTo(4.276649000000000000f, 99.300000000000000000f);
        p.cubicTo(7.190862700000000000f, 99.300000000000000000f, 9.553299000000000000f, 97.669340000000000000f, 9.553299000000000000f, 95.657820000000000000f);
        p.cubicTo(9.553299000000000000f, 93.646300000000000000f, 7.190861700000000000f, 92.015640000000000000f, 4.276649000000000000f, 92.015640000000000000f);
        p.cubicTo(1.362436300000000000f, 92.015640000000000000f, -1.000000000000000000f, 93.646300000000000000f, -1.000000000000000000f, 95.657820000000000000f);
        p.cubicTo(-1.000000000000000000f, 97.669340000000000000f, 1.362437000000000000f, 99.300000000000000000f, 4.276649000000000000f, 99.300000000000000000f);
        p.cubicTo(4.276649000000000000f, 99.300000000000000000f, 4.276649000000000000f, 99.300000000000000000f, 4.276649000000000000f, 99.300000000000000000f);
        p.moveTo(14.076142000000000000f, 86.972626000000000000f);
        p.cubicTo(19.349480000000000000f, 86.972626000000000000f, 23.624365000000000000f, 83.962180000000000000f, 23.624365000000000000f, 80.248604000000000000f);
        p.cubicTo(23.624365000000000000f, 76.535030000000000000f, 19.349480000000000000f, 73.524580000000000000f, 14.076142000000000000f, 73.524580000000000000f);
        p.cubicTo(8.802805000000000000f, 73.524580000000000000f, 4.527919000000000000f, 76.535030000000000000f, 4.527919000000000000f, 80.248604000000000000f);
        p.cubicTo(4.527919000000000000f, 83.962180000000000000f, 8.802804000000000000f, 86.972626000000000000f, 14.076142000000000000f, 86.972626000000000000f);
        p.cubicTo(14.076142000000000000f, 86.972626000000000000f, 14.076142000000000000f, 86.972626000000000000f, 14.076142000000000000f, 86.972626000000000000f);
        p.close();

        // The 13.5 and 6 shifts are fixed pixel amounts added after fitting, so they do not scale
        // with w and h.
        applyScale(p, w, h, 13.5f, 6);

        Drawable result = createShape(new PathShape(p, boundsF.width(), boundsF.height()));
        result.setBounds(toRect(boundsF));
        return result;
    }

    /**
     * The outer contour is a circle of four cubic segments spanning about -5.5..104.1 units,
     * including control points.
     */
    public Drawable createCrossedOutCircle(boolean keepAspectRatio) {
        ShapeWidgetModel model = getModel();
        RectF boundsF = getBoundsF(model.width, model.height, keepAspectRatio);
        float w = boundsF.width(), h = boundsF.height();
        Path p = new Path();
        p.moveTo(14.0490000f, 14.002100000f);
        p.cubicTo(33.509300000f, -5.467400000f, 65.090700000f, -5.467400000f, 84.551000000f, 14.002100000f);
        p.cubicTo(104.08300000f, 33.537700000f, 104.08300000f, 65.129500000f, 84.551000000f, 84.599000000f);
        p.cubicTo(65.090700000f, 104.06700000f, 33.509300000f, 104.06700000f, 14.049000000f, 84.599000000f);
        p.cubicTo(-5.483000000f, 65.129500000f, -5.483000000f, 33.537700000f, 14.049000000f, 14.002100000f);
        p.close();
        // These two inner contours are half-discs on either side of a diagonal band from upper
        // left to lower right. They wind opposite to the outer circle, so under Path's default
        // non-zero winding fill they become holes. What remains is a ring with a diagonal bar.
        p.moveTo(28.383900000f, 21.204300000f);
        p.lineTo(77.421500000f, 70.255200000f);
        p.cubicTo(87.600600000f, 56.468900000f, 86.493000000f, 37.002300000f, 74.096100000f, 24.530800000f);
        p.cubicTo(61.631500000f, 12.060800000f, 42.099500000f, 10.954200000f, 28.383900000f, 21.204300000f);
        p.close();
        p.moveTo(70.216100000f, 77.392600000f);
        p.lineTo(21.184000000f, 28.410600000f);
        p.cubicTo(11.000800000f, 42.129300000f, 12.107000000f, 61.666400000f, 24.505300000f, 74.067400000f);
        p.cubicTo(36.974000000f, 86.538900000f, 56.507400000f, 87.646800000f, 70.216100000f, 77.392600000f);
        p.close();

        // Moved so its bounds start at the origin, then fitted to the w x h area the drawable is
        // given.
        RectF area = getAreaFromPath(p);
        // This removes the negative left and top that come from the outer circle's control points,
        // so applyScale fits the outline from the origin.
        p.offset(-area.left, -area.top);
        applyScale(p, w, h);
        Drawable result = createShape(new PathShape(p, boundsF.width(), boundsF.height()));
        result.setBounds(toRect(boundsF));
        return result;
    }

    /**
     * Only the bottom-right and top-left corners are curved; the top-right and bottom-left corners
     * are square. The local box is x -1.13..99.67 and y 10.78..87.72.
     */
    public Drawable createRoundedRectangle(boolean keepAspectRatio) {
        ShapeWidgetModel model = getModel();
        RectF boundsF = getBoundsF(model.width, model.height, keepAspectRatio);
        float w = boundsF.width(), h = boundsF.height();
        Path p = new Path();
        p.moveTo(8.7137000000f, 10.784100000f);
        p.lineTo(99.670000000f, 10.784100000f);
        p.lineTo(99.670000000f, 75.387100000f);
        p.cubicTo(99.670000000f, 82.196100000f, 95.262800000f, 87.715900000f, 89.826200000f, 87.715900000f);
        p.lineTo(-1.1300000000f, 87.715900000f);
        p.lineTo(-1.1300000000f, 23.112900000f);
        p.cubicTo(-1.1300000000f, 16.303900000f, 3.2772000000f, 10.784100000f, 8.7137000000f, 10.784100000f);
        p.close();

        // vSpace takes 24.2% off the fitted height, but no vertical shift is applied, so the top
        // stays at its scaled local offset. With w = h = 100 the outline is fitted to 99.32 x 75.8
        // and moved right by about 1.5. It spans roughly x 0.38..99.7 and y 10.6..86.4.
        float hSpace = 0.0068f * w;
        float vSpace = 0.242f * h;
        applyScale(p, w - hSpace, h - vSpace, hSpace * 2.2f, 0f);
        Drawable result = createShape(new PathShape(p, boundsF.width(), boundsF.height()));
        result.setBounds(toRect(boundsF));
        return result;
    }

    /**
     * Returns the box around all of the path's points, including curve control points, so for
     * curves it can be larger than the drawn outline. Every fitting step in this class measures
     * paths through this box.
     */
    public static RectF getAreaFromPath(Path sourcePath) {
        RectF rectF = new RectF();
        sourcePath.computeBounds(rectF, true);
        return rectF;
    }

    /**
     * Same fitting with no shift afterward.
     */
    public static void applyScale(Path p, float w, float h) {
        applyScale(p, w, h, 0, 0);
    }

    // Scales the path so its bounding box becomes w x h, then shifts it by (tx, ty).
    public static void applyScale(Path p, float w, float h, float tx, float ty) {
        // The scale is applied about the origin. The box therefore takes on size w x h, but its
        // corner moves to (left * scaleX, top * scaleY) before the shift. A path with zero width
        // or height makes the float division give an infinite or NaN factor. Example: a box of
        // 0..50 by 0..25 fitted to 100 x 100 gives factors 2 and 4.
        RectF area = getAreaFromPath(p);
        float scaleX = w / area.width();
        float scaleY = h / area.height();

        Matrix transform = new Matrix();
        transform.postScale(scaleX, scaleY);
        // postTranslate comes after postScale, so tx and ty are in target pixels and are not
        // themselves scaled.
        transform.postTranslate(tx, ty);
        p.transform(transform);
    }

    /**
     * The box is the full model width by height rather than the getBoundsF box. RIGHT draws the
     * diagonal from top-left to bottom-right, and LEFT the one from bottom-left to top-right. UP
     * draws a vertical line through the middle, and DOWN or any other value a horizontal line
     * through the middle.
     */
    public Drawable createLine(boolean keepAspectRatio, DirectionType direction) {
        Path p = new Path();
        ShapeWidgetModel model = getModel();
        RectF boundsF = new RectF(0, 0, model.width, model.height);

        switch (direction) {
            case UP:
                p.moveTo(boundsF.width()/2, 0);
                p.lineTo(boundsF.width()/2, boundsF.height());
                break;
            case LEFT:
                p.moveTo(0, boundsF.height());
                p.lineTo(boundsF.width(), 0);
                break;
            case RIGHT:
                p.moveTo(0, 0);
                p.lineTo(boundsF.width(), boundsF.height());
                break;
            default:
                p.moveTo(0, boundsF.height()/2);
                p.lineTo(boundsF.width(), boundsF.height()/2);
                break;
        }
        // On a two-point path, close only adds the return segment along the same line, so the
        // shape encloses no area.
        p.close();
        Drawable result = createShape(new PathShape(p, boundsF.width(), boundsF.height()));
        result.setBounds(toRect(boundsF));
        return result;
    }

    /**
     * Joins the points in order into one closed outline in local coordinates 0..w by 0..h and
     * turns it if a direction is given. The PathShape's standard size is the box size, so the
     * outline scales into the drawable bounds. points must hold at least one entry; an empty array
     * throws ArrayIndexOutOfBoundsException at points[0]. A null direction keeps the path as
     * drawn.
     */
    public Drawable createPolygon(final PointF[] points, final RectF boundsF, final boolean keepAspectRatio, final DirectionType direction, final IFillData fill, final IStrokeData stroke) {
        Path p = new Path();
        PointF point = points[0];
        p.moveTo(point.x, point.y);
        for (int i = 1; i < points.length; i++) {
            p.lineTo(points[i].x, points[i].y);
        }
        p.close();

        if (direction != null) {
            applyDirection(p, boundsF, direction);
        }

        Drawable result = createShape(new PathShape(p, boundsF.width(), boundsF.height()));
        result.setBounds(toRect(boundsF));
        return result;
    }

    // Rotates a path drawn pointing down so that it points in the given direction within boundsF.
    public static void applyDirection(final Path p, final RectF boundsF, final DirectionType direction) {
        float angle = 0.f;
        float sx = 1.f;
        float sy = 1.f;

        float w = boundsF.width(), h = boundsF.height();
        float tx = 0.f, ty = 0.f;
        switch (direction) {
            case UP:
                // UP has no break and falls into default's break, keeping these values. Rotating
                // by 180 and adding (w, h) maps (x, y) to (w - x, h - y), so the triangle apex at
                // (w/2, h) moves to (w/2, 0).
                angle = 180.f;
                tx = w;
                ty = h;
            default:
                break;
            case LEFT:
                // Combined, the steps map (x, y) to (w - y*w/h, x*h/w). The apex at (w/2, h) lands
                // at (0, h/2), and the base corners (0, 0) and (w, 0) land on the right edge.
                angle = 90.f;
                sx = w / h;
                sy = h / w;
                tx = w;
                break;
            case RIGHT:
                // Combined, the steps map (x, y) to (y*w/h, h - x*h/w). The apex at (w/2, h) lands
                // at (w, h/2), and the base moves to the left edge.
                angle = -90.f;
                sx = w / h;
                sy = h / w;
                ty = h;
                break;
        }
        Matrix transform = new Matrix();
        // setRotate resets the matrix, and each post call applies after the previous one, so the
        // order is rotate, then scale, then translate in final box units.
        transform.setRotate(angle);
        transform.postScale(sx, sy);
        transform.postTranslate(tx, ty);

        p.transform(transform);
    }

    // With keepAspectRatio, returns a centered square of the smaller side inside width x height.
    public static RectF getBoundsF(float width, float height, boolean keepAspectRatio) {
        RectF bounds = new RectF(0, 0, width, height);
        if (keepAspectRatio) {
            if (width > height && width != 0 && height != 0) {
                bounds.left = (width - height)/2;
                bounds.right = width - bounds.left;
                bounds.top = 0;
                bounds.bottom = height;
            } else if (width < height) {
                bounds.top = (height - width)/2;
                bounds.bottom = height - bounds.top;
            }
        }
        return bounds;
    }

    public static Rect toRect(RectF rectf) {
        // Each edge is rounded on its own, halves upward. Left 0.5 and right 10.4 become 1 and 10,
        // a width of 9, so the integer width can differ by one from the float width.
        return new Rect(Math.round(rectf.left), Math.round(rectf.top), Math.round(rectf.right), Math.round(rectf.bottom));
    }

    public final Drawable createRectShape() {
        // A rectangle drawable styled with the model's background fill and frame stroke by the
        // shared factory instance.
        return AndroidGraphicsFactory.instance.createShapeBackground(new RectShape(), getModel().getBackgroundFill(), getModel().getFrameStroke());
    }

    public final Drawable createShape(final Shape shape) {
        // Same styling as createRectShape for any Shape. The model's fill and stroke are read
        // again on every call, so each drawable reflects the model at the moment it is built.
        return AndroidGraphicsFactory.instance.createShapeBackground(shape, getModel().getBackgroundFill(), getModel().getFrameStroke());
    }
}
