/*
 * Model for a drawn shape whose deserialized shapeData carries a shape id as text. getShapeId
 * converts that text lazily into the ShapeId enum and caches it. init installs a notify update
 * handler when none is set.
 */
package com.evbetia.player.model.widget;

import com.google.gson.annotations.Expose;
import com.evbetia.player.model.base.ModelData;
import com.evbetia.player.model.widget.base.WidgetModel;

public class ShapeWidgetModel extends WidgetModel<ShapeWidgetModel> {

    public static enum ShapeId{
        box,
        square,
        triangleUp,

        triangleDown,
        triangleLeft,
        triangleRight,
        oval,
        circle,
        line,
        lineLeft,
        lineTop,
        lineBottom,
        rightArrow,
        leftArrow,
        downArrow,
        upArrow,
        circarrowleftdown,
        circarrowrightdown,
        thinkSouthEastArrow,

        rhombus,
        pentagon,
        hexagon,

        ellipseSpeechBubble,
        rectangleSpeechBubble,
        balloonSpeechBubble,
        crossedOutCircle,
        roundedRectangle,

    }

    /**
     * shapeId must exactly match a ShapeId constant name for the shape to display.
     */
    public static class ShapeData extends ModelData
    {
        @Expose
        public String data;

        @Expose
        public String shapeId;

        @Expose
        public String shapeType;
    }

    @Expose
    private ShapeData shapeData;

    ShapeId shapeId = null;

    public ShapeData getShapeData(){ return this.shapeData;}
    public void setShapeData( ShapeData shapeData){ this.shapeData = shapeData;}

    public ShapeId getShapeId(){
        if(this.shapeId == null){
            try {
                // Enum.valueOf is case-sensitive, so "circle" resolves and "Circle" throws
                // IllegalArgumentException, which is logged here. Only a non-null result is
                // cached, so a failed lookup is retried and logged on every call.
                this.shapeId = shapeData != null && shapeData.shapeId != null ? Enum.valueOf(ShapeId.class, shapeData.shapeId) : null;
            } catch (Exception e) {
                logError("Unknown shape " + (shapeData != null ? shapeData.shapeId : "null.null") +", please update player");
            }
            if (this.shapeId == null)
                logError("no shapeId, wont display");
        }
        return this.shapeId;
    }


    public void init(int order) {
        super.init(order);
        // Checked after super.init, so a handler set during base init is kept.
        if (this.getUpdateHandler() == null) {
            this.setNotifyUpdateHandler();
        }
    }
}
