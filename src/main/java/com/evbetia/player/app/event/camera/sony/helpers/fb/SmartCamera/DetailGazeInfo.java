/*
 * FlatBuffers reader and builder for a table holding a long stayTime, a vector of DetailGazeTime
 * tables and one BBoxCords table. The reader returns 0L, 0 or null for a field that was not
 * stored. To write one, the DetailGazeTime tables, their vector and the BBoxCords table must be
 * finished first, since their offsets are passed in while this table is open. The Vector helper
 * reads lists of these tables.
 */
package com.evbetia.player.app.event.camera.sony.helpers.fb.SmartCamera;

import com.google.flatbuffers.BaseVector;
import com.google.flatbuffers.Constants;
import com.google.flatbuffers.FlatBufferBuilder;
import com.google.flatbuffers.Table;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

@SuppressWarnings("unused")
public final class DetailGazeInfo extends Table {
  public static void ValidateVersion() { Constants.FLATBUFFERS_25_2_10(); }
  public static DetailGazeInfo getRootAsDetailGazeInfo(ByteBuffer _bb) { return getRootAsDetailGazeInfo(_bb, new DetailGazeInfo()); }
  public static DetailGazeInfo getRootAsDetailGazeInfo(ByteBuffer _bb, DetailGazeInfo obj) { _bb.order(ByteOrder.LITTLE_ENDIAN); return (obj.__assign(_bb.getInt(_bb.position()) + _bb.position(), _bb)); }
  public void __init(int _i, ByteBuffer _bb) { __reset(_i, _bb); }
  public DetailGazeInfo __assign(int _i, ByteBuffer _bb) { __init(_i, _bb); return this; }

  /**
   * stayTime is stored as 8 bytes and reads as 0L when absent.
   */
  public long stayTime() { int o = __offset(4); return o != 0 ? bb.getLong(o + bb_pos) : 0L; }
  public DetailGazeTime detailGazeTime(int j) { return detailGazeTime(new DetailGazeTime(), j); }
  /**
   * __vector(o) gives the start of the vector data and each element is a 4-byte offset, so element
   * j sits at j * 4; callers keep j below detailGazeTimeLength().
   */
  public DetailGazeTime detailGazeTime(DetailGazeTime obj, int j) { int o = __offset(6); return o != 0 ? obj.__assign(__indirect(__vector(o) + j * 4), bb) : null; }
  public int detailGazeTimeLength() { int o = __offset(6); return o != 0 ? __vector_len(o) : 0; }
  public DetailGazeTime.Vector detailGazeTimeVector() { return detailGazeTimeVector(new DetailGazeTime.Vector()); }
  /**
   * The element size 4 given here must match the 4-byte offset elements written by
   * createDetailGazeTimeVector.
   */
  public DetailGazeTime.Vector detailGazeTimeVector(DetailGazeTime.Vector obj) { int o = __offset(6); return o != 0 ? obj.__assign(__vector(o), 4, bb) : null; }
  public BBoxCords bboxCords() { return bboxCords(new BBoxCords()); }
  public BBoxCords bboxCords(BBoxCords obj) { int o = __offset(8); return o != 0 ? obj.__assign(__indirect(o + bb_pos), bb) : null; }

  public static int createDetailGazeInfo(FlatBufferBuilder builder,
      long stayTime,
      int detailGazeTimeOffset,
      int bboxCordsOffset) {
    builder.startTable(3);
    // The 8-byte long is added before the 4-byte offsets, which keeps alignment padding small.
    DetailGazeInfo.addStayTime(builder, stayTime);
    DetailGazeInfo.addBboxCords(builder, bboxCordsOffset);
    DetailGazeInfo.addDetailGazeTime(builder, detailGazeTimeOffset);
    return DetailGazeInfo.endDetailGazeInfo(builder);
  }

  public static void startDetailGazeInfo(FlatBufferBuilder builder) { builder.startTable(3); }
  public static void addStayTime(FlatBufferBuilder builder, long stayTime) { builder.addLong(0, stayTime, 0L); }
  public static void addDetailGazeTime(FlatBufferBuilder builder, int detailGazeTimeOffset) { builder.addOffset(1, detailGazeTimeOffset, 0); }
  /**
   * The builder writes toward the front of the buffer, so offsets are added last to first: for
   * data {a, b} it adds b then a, and a ends up as element 0.
   */
  public static int createDetailGazeTimeVector(FlatBufferBuilder builder, int[] data) { builder.startVector(4, data.length, 4); for (int i = data.length - 1; i >= 0; i--) builder.addOffset(data[i]); return builder.endVector(); }
  /**
   * After this, the caller adds numElems offsets in reverse order and calls builder.endVector() to
   * get the vector's offset.
   */
  public static void startDetailGazeTimeVector(FlatBufferBuilder builder, int numElems) { builder.startVector(4, numElems, 4); }
  public static void addBboxCords(FlatBufferBuilder builder, int bboxCordsOffset) { builder.addOffset(2, bboxCordsOffset, 0); }
  public static int endDetailGazeInfo(FlatBufferBuilder builder) {
    int o = builder.endTable();
    return o;
  }

  public static final class Vector extends BaseVector {
    public Vector __assign(int _vector, int _element_size, ByteBuffer _bb) { __reset(_vector, _element_size, _bb); return this; }

    public DetailGazeInfo get(int j) { return get(new DetailGazeInfo(), j); }
    public DetailGazeInfo get(DetailGazeInfo obj, int j) {  return obj.__assign(__indirect(__element(j), bb), bb); }
  }
}
