/*
 * Holds one slice of laid-out text and draws it onto a Canvas, either as one Layout or as a row of
 * TextRenderBlock pieces placed side by side. Position, scale and the range of text it covers are
 * plain public fields that other code fills in, and the volatile prepared, suspended and data
 * flags can be read across threads. draw chooses its path from renderBlocks: null draws the whole
 * layout, otherwise each block is drawn at its own horizontal offset with the baselines lined up.
 */
package com.evbetia.player.platform.impl.ui.view.render.rollingtext.slice;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.text.Layout;

import java.util.List;

public class TextSlice {
  public int sliceIndex;
  public PointF scale;
  public int textStart;
  public int textEnd;
  public float textOffsetX = 0;
  public float textOffsetY = 0;
  public int totalBaseline = 0;
  public Layout layout;
  /**
   * When this list is set, renderBlockOffsets must hold at least as many entries, since draw reads
   * both lists by the same index.
   */
  public List<TextRenderBlock> renderBlocks = null;
  public List<Float> renderBlockOffsets = null;
  public int nextTextStart;
  public float nextTextOffset;
  public int contentPixelBoundary;
  public boolean isEmpty;
  public boolean isFirstContent;
  public boolean isLastContent;
  public volatile int data;
  public volatile boolean prepared = false;
  public volatile boolean suspended = false;
  public Paint testPaint = new Paint();

  public TextSlice() {
    testPaint.setColor(Color.BLACK);
  }

  /**
   * Copies field by field, so scale, layout and both block lists are the same objects as in src,
   * and changing them in place affects both slices.
   */
  public TextSlice(TextSlice src) {
    testPaint.setColor(Color.BLACK);

    this.sliceIndex = src.sliceIndex;
    this.scale = src.scale;
    this.textStart = src.textStart;
    this.textEnd = src.textEnd;
    this.textOffsetX = src.textOffsetX;
    this.textOffsetY = src.textOffsetY;
    this.totalBaseline = src.totalBaseline;
    this.layout = src.layout;
    this.nextTextStart = src.nextTextStart;
    this.nextTextOffset = src.nextTextOffset;
    this.isEmpty = src.isEmpty;
    this.isFirstContent = src.isFirstContent;
    this.isLastContent = src.isLastContent;
    this.contentPixelBoundary = src.contentPixelBoundary;
    this.renderBlocks = src.renderBlocks;
    this.renderBlockOffsets = src.renderBlockOffsets;
    this.prepared = src.prepared;
    this.suspended = src.suspended;
    this.data = src.data;
  }

  public void clear() {
    this.sliceIndex = 0;
    this.scale = null;
    this.textStart = 0;
    this.textEnd = 0;
    this.textOffsetX = 0;
    this.layout = null;
    this.nextTextStart = 0;
    this.nextTextOffset = 0;
    this.isEmpty = false;
    this.isFirstContent = false;
    this.isLastContent = false;
    this.contentPixelBoundary = 0;
    this.renderBlocks = null;
    this.renderBlockOffsets = null;
    this.prepared = false;
    this.suspended = false;
    this.data = 0;
  }

  /**
   * Scales the canvas first and translates after, so the offsets are multiplied by the scale: with
   * scale 2 and textOffsetX 10 the text moves 20 pixels. The canvas transform stays changed, so a
   * caller that draws more must save and restore around this call, and scale must be non-null
   * whenever there is something to draw.
   */
  public void draw(Canvas drawCanvas) {
    if (!suspended && !isEmpty()) {
      if (renderBlocks == null) {
        if (null != layout) {
          drawCanvas.scale(scale.x, scale.y);
          drawCanvas.translate(textOffsetX, textOffsetY);
          layout.draw(drawCanvas);
        }
      } else {
        if (!isEmpty()) {
          drawCanvas.scale(scale.x, scale.y);
          drawCanvas.translate(0, textOffsetY);

          int ind = 0;
          for (TextRenderBlock renderBlock : renderBlocks) {
            float hOffset = renderBlockOffsets.get(ind).floatValue();
            // Lines each block's baseline up on totalBaseline: with totalBaseline 40 and a block
            // baseline of 30, the block is drawn 10 units lower.
            float vOffset = totalBaseline - (float) renderBlock.getLayoutBaseline();
            renderBlock.draw(hOffset, vOffset, drawCanvas);
            ind++;
          }
        }
      }
    }
  }

  public int getSliceIndex() {
    return sliceIndex;
  }

  public PointF getScale() {
    return scale;
  }

  public int getTextStart() {
    return textStart;
  }

  public int getTextEnd() {
    return textEnd;
  }

  public float getTextOffsetX() {
    return textOffsetX;
  }

  public float getTextOffsetY() {
    return textOffsetY;
  }

  public boolean isEmpty() {
    return isEmpty;
  }

  public int getNextTextStart() {
    return nextTextStart;
  }

  public float getNextTextOffset() {
    return nextTextOffset;
  }

  public boolean isPrepared() {
    return prepared;
  }

  public void setPrepared(boolean prepared) {
    this.prepared = prepared;
  }

  public int getData() {
    return data;
  }

  public void setData(int data) {
    this.data = data;
  }

  /**
   * Only sets the flag, and draw then skips this slice until clear resets it.
   */
  public void suspend() {
    this.suspended = true;
  }

  public boolean isLastContent() {
    return isLastContent;
  }

  public boolean isFirstContent() {
    return isFirstContent;
  }

  public int getContentPixelBoundary() {
    return contentPixelBoundary;
  }


}
