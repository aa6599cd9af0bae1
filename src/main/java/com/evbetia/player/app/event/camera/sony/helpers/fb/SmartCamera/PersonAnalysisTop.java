/*
 * Reads and writes the top table of a person-analysis buffer. It is the entry point from which a
 * reader reaches the perception result and then the person list. A writer builds everything
 * bottom-up, ends this table last, and finishes the buffer with its offset so
 * getRootAsPersonAnalysisTop can find it.
 */
package com.evbetia.player.app.event.camera.sony.helpers.fb.SmartCamera;

import com.google.flatbuffers.BaseVector;
import com.google.flatbuffers.Constants;
import com.google.flatbuffers.FlatBufferBuilder;
import com.google.flatbuffers.Table;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Root table of one person-analysis frame from the camera: the perception result.
 */
@SuppressWarnings("unused")
public final class PersonAnalysisTop extends Table {
  public static void ValidateVersion() { Constants.FLATBUFFERS_25_2_10(); }
  public static PersonAnalysisTop getRootAsPersonAnalysisTop(ByteBuffer _bb) { return getRootAsPersonAnalysisTop(_bb, new PersonAnalysisTop()); }
  /**
   * Reading starts here. The leading int gives the top table's position relative to the buffer's
   * position, and the buffer's byte order is forced to little-endian.
   */
  public static PersonAnalysisTop getRootAsPersonAnalysisTop(ByteBuffer _bb, PersonAnalysisTop obj) { _bb.order(ByteOrder.LITTLE_ENDIAN); return (obj.__assign(_bb.getInt(_bb.position()) + _bb.position(), _bb)); }
  public void __init(int _i, ByteBuffer _bb) { __reset(_i, _bb); }
  public PersonAnalysisTop __assign(int _i, ByteBuffer _bb) { __init(_i, _bb); return this; }

  public PerceptionResult perception() { return perception(new PerceptionResult()); }
  /**
   * Returns null when the perception field is absent; the person list is then unreachable from
   * this table.
   */
  public PerceptionResult perception(PerceptionResult obj) { int o = __offset(4); return o != 0 ? obj.__assign(__indirect(o + bb_pos), bb) : null; }

  public static int createPersonAnalysisTop(FlatBufferBuilder builder,
      int perceptionOffset) {
    builder.startTable(1);
    PersonAnalysisTop.addPerception(builder, perceptionOffset);
    return PersonAnalysisTop.endPersonAnalysisTop(builder);
  }

  public static void startPersonAnalysisTop(FlatBufferBuilder builder) { builder.startTable(1); }
  public static void addPerception(FlatBufferBuilder builder, int perceptionOffset) { builder.addOffset(0, perceptionOffset, 0); }
  public static int endPersonAnalysisTop(FlatBufferBuilder builder) {
    int o = builder.endTable();
    return o;
  }
  /**
   * finish writes the leading root offset and must be the last step. No file identifier is
   * written, so readers rely on the offset alone.
   */
  public static void finishPersonAnalysisTopBuffer(FlatBufferBuilder builder, int offset) { builder.finish(offset); }

  public static final class Vector extends BaseVector {
    public Vector __assign(int _vector, int _element_size, ByteBuffer _bb) { __reset(_vector, _element_size, _bb); return this; }

    public PersonAnalysisTop get(int j) { return get(new PersonAnalysisTop(), j); }
    public PersonAnalysisTop get(PersonAnalysisTop obj, int j) {  return obj.__assign(__indirect(__element(j), bb), bb); }
  }
}
