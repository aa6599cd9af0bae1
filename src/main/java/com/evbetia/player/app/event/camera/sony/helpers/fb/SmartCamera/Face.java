/*
 * Reads and writes the face table of one person record. A reader follows its single offset field
 * to the attribute table. A writer builds that attribute table first and passes its offset in.
 * Objects are reusable cursors over a shared buffer.
 */
package com.evbetia.player.app.event.camera.sony.helpers.fb.SmartCamera;

import com.google.flatbuffers.BaseVector;
import com.google.flatbuffers.Constants;
import com.google.flatbuffers.FlatBufferBuilder;
import com.google.flatbuffers.Table;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * FlatBuffers table of a person's face: its attributes.
 */
@SuppressWarnings("unused")
public final class Face extends Table {
  public static void ValidateVersion() { Constants.FLATBUFFERS_25_2_10(); }
  public static Face getRootAsFace(ByteBuffer _bb) { return getRootAsFace(_bb, new Face()); }
  /**
   * The int at the buffer's position is the root table's offset from that position; for example,
   * 16 at position 0 puts the table at 16. The caller's buffer is switched to little-endian as a
   * side effect.
   */
  public static Face getRootAsFace(ByteBuffer _bb, Face obj) { _bb.order(ByteOrder.LITTLE_ENDIAN); return (obj.__assign(_bb.getInt(_bb.position()) + _bb.position(), _bb)); }
  public void __init(int _i, ByteBuffer _bb) { __reset(_i, _bb); }
  public Face __assign(int _i, ByteBuffer _bb) { __init(_i, _bb); return this; }

  public FaceAttribute attribute() { return attribute(new FaceAttribute()); }
  /**
   * A slot offset of 0 means the field was never written, so the result is null. Otherwise the
   * stored relative offset is followed to the attribute table.
   */
  public FaceAttribute attribute(FaceAttribute obj) { int o = __offset(4); return o != 0 ? obj.__assign(__indirect(o + bb_pos), bb) : null; }

  public static int createFace(FlatBufferBuilder builder,
      int attributeOffset) {
    builder.startTable(1);
    Face.addAttribute(builder, attributeOffset);
    return Face.endFace(builder);
  }

  public static void startFace(FlatBufferBuilder builder) { builder.startTable(1); }
  public static void addAttribute(FlatBufferBuilder builder, int attributeOffset) { builder.addOffset(0, attributeOffset, 0); }
  public static int endFace(FlatBufferBuilder builder) {
    int o = builder.endTable();
    return o;
  }

  public static final class Vector extends BaseVector {
    public Vector __assign(int _vector, int _element_size, ByteBuffer _bb) { __reset(_vector, _element_size, _bb); return this; }

    public Face get(int j) { return get(new Face(), j); }
    public Face get(Face obj, int j) {  return obj.__assign(__indirect(__element(j), bb), bb); }
  }
}
