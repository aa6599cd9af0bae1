/*
 * FlatBuffers reader and builder for a table holding three BoundingBox2d sub-tables (first, last,
 * conf) and a float confScore. Reading positions an instance over a ByteBuffer through
 * getRootAsBBoxCords or a Vector, and each accessor looks its field up in the vtable, returning
 * null or 0.0f when the field is absent. Writing requires the three boxes to be built first; their
 * offsets then go to createBBoxCords or to start, add and end calls.
 */
package com.evbetia.player.app.event.camera.sony.helpers.fb.SmartCamera;

import com.google.flatbuffers.BaseVector;
import com.google.flatbuffers.Constants;
import com.google.flatbuffers.FlatBufferBuilder;
import com.google.flatbuffers.Table;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

@SuppressWarnings("unused")
public final class BBoxCords extends Table {
  /**
   * Calling it fails at link time if the FlatBuffers runtime lacks the constant method this code
   * expects.
   */
  public static void ValidateVersion() { Constants.FLATBUFFERS_25_2_10(); }
  public static BBoxCords getRootAsBBoxCords(ByteBuffer _bb) { return getRootAsBBoxCords(_bb, new BBoxCords()); }
  /**
   * The root offset is read relative to the current position: with position 0 and a first int of
   * 12, the table starts at byte 12.
   */
  public static BBoxCords getRootAsBBoxCords(ByteBuffer _bb, BBoxCords obj) { _bb.order(ByteOrder.LITTLE_ENDIAN); return (obj.__assign(_bb.getInt(_bb.position()) + _bb.position(), _bb)); }
  public void __init(int _i, ByteBuffer _bb) { __reset(_i, _bb); }
  public BBoxCords __assign(int _i, ByteBuffer _bb) { __init(_i, _bb); return this; }

  public BoundingBox2d first() { return first(new BoundingBox2d()); }
  /**
   * __offset(4) reads vtable slot 0 and gives 0 when the field was not stored; __indirect follows
   * the stored relative offset to the sub-table. Passing obj reuses it instead of allocating.
   */
  public BoundingBox2d first(BoundingBox2d obj) { int o = __offset(4); return o != 0 ? obj.__assign(__indirect(bb_pos + o), bb) : null; }
  public BoundingBox2d last() { return last(new BoundingBox2d()); }
  public BoundingBox2d last(BoundingBox2d obj) { int o = __offset(6); return o != 0 ? obj.__assign(__indirect(bb_pos + o), bb) : null; }
  public BoundingBox2d conf() { return conf(new BoundingBox2d()); }
  public BoundingBox2d conf(BoundingBox2d obj) { int o = __offset(8); return o != 0 ? obj.__assign(__indirect(bb_pos + o), bb) : null; }
  public float confScore() { int o = __offset(10); return o != 0 ? bb.getFloat(o + bb_pos) : 0.0f; }

  public static int createBBoxCords(FlatBufferBuilder builder,
      int firstOffset,
      int lastOffset,
      int confOffset,
      float confScore) {
    // Reserves four vtable slots, one per field; no other table can be started while this one is
    // open, which is why the boxes must already be built.
    builder.startTable(4);
    BBoxCords.addConfScore(builder, confScore);
    BBoxCords.addConf(builder, confOffset);
    BBoxCords.addLast(builder, lastOffset);
    BBoxCords.addFirst(builder, firstOffset);
    return BBoxCords.endBBoxCords(builder);
  }

  public static void startBBoxCords(FlatBufferBuilder builder) { builder.startTable(4); }
  public static void addFirst(FlatBufferBuilder builder, int firstOffset) { builder.addOffset(0, firstOffset, 0); }
  public static void addLast(FlatBufferBuilder builder, int lastOffset) { builder.addOffset(1, lastOffset, 0); }
  public static void addConf(FlatBufferBuilder builder, int confOffset) { builder.addOffset(2, confOffset, 0); }
  /**
   * A score equal to 0.0 is not written unless the builder forces defaults, and confScore() then
   * returns 0.0f anyway.
   */
  public static void addConfScore(FlatBufferBuilder builder, float confScore) { builder.addFloat(3, confScore, 0.0); }
  public static int endBBoxCords(FlatBufferBuilder builder) {
    int o = builder.endTable();
    return o;
  }

  public static final class Vector extends BaseVector {
    public Vector __assign(int _vector, int _element_size, ByteBuffer _bb) { __reset(_vector, _element_size, _bb); return this; }

    public BBoxCords get(int j) { return get(new BBoxCords(), j); }
    /**
     * __element(j) is the vector start plus j times the element size, and __indirect follows the
     * offset stored there to the table.
     */
    public BBoxCords get(BBoxCords obj, int j) {  return obj.__assign(__indirect(__element(j), bb), bb); }
  }
}
