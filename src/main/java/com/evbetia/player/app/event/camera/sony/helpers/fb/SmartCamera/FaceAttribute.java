/*
 * Reads and writes the attribute table that hangs off a face; its one field links to the gender
 * table. Reading can pass an existing object through __assign to avoid a new allocation per
 * access. Writing needs the gender table finished before this table is started.
 */
package com.evbetia.player.app.event.camera.sony.helpers.fb.SmartCamera;

import com.google.flatbuffers.BaseVector;
import com.google.flatbuffers.Constants;
import com.google.flatbuffers.FlatBufferBuilder;
import com.google.flatbuffers.Table;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * FlatBuffers table of the attributes estimated for a face.
 */
@SuppressWarnings("unused")
public final class FaceAttribute extends Table {
  /**
   * Referencing this Constants method ties the class to a FlatBuffers runtime that defines it. A
   * runtime without it fails on linking rather than misreading data.
   */
  public static void ValidateVersion() { Constants.FLATBUFFERS_25_2_10(); }
  public static FaceAttribute getRootAsFaceAttribute(ByteBuffer _bb) { return getRootAsFaceAttribute(_bb, new FaceAttribute()); }
  public static FaceAttribute getRootAsFaceAttribute(ByteBuffer _bb, FaceAttribute obj) { _bb.order(ByteOrder.LITTLE_ENDIAN); return (obj.__assign(_bb.getInt(_bb.position()) + _bb.position(), _bb)); }
  public void __init(int _i, ByteBuffer _bb) { __reset(_i, _bb); }
  public FaceAttribute __assign(int _i, ByteBuffer _bb) { __init(_i, _bb); return this; }

  public Gender gender() { return gender(new Gender()); }
  /**
   * __offset(4) is the vtable entry of field 0. An absent gender yields null, so callers must
   * check before reading its type.
   */
  public Gender gender(Gender obj) { int o = __offset(4); return o != 0 ? obj.__assign(__indirect(o + bb_pos), bb) : null; }

  public static int createFaceAttribute(FlatBufferBuilder builder,
      int genderOffset) {
    builder.startTable(1);
    FaceAttribute.addGender(builder, genderOffset);
    return FaceAttribute.endFaceAttribute(builder);
  }

  public static void startFaceAttribute(FlatBufferBuilder builder) { builder.startTable(1); }
  /**
   * With a default of 0, an offset of 0 is not written, which leaves the field absent.
   */
  public static void addGender(FlatBufferBuilder builder, int genderOffset) { builder.addOffset(0, genderOffset, 0); }
  public static int endFaceAttribute(FlatBufferBuilder builder) {
    int o = builder.endTable();
    return o;
  }

  public static final class Vector extends BaseVector {
    public Vector __assign(int _vector, int _element_size, ByteBuffer _bb) { __reset(_vector, _element_size, _bb); return this; }

    public FaceAttribute get(int j) { return get(new FaceAttribute(), j); }
    public FaceAttribute get(FaceAttribute obj, int j) {  return obj.__assign(__indirect(__element(j), bb), bb); }
  }
}
