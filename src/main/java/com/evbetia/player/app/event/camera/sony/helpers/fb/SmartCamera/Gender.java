/*
 * Reads and writes the leaf gender table, whose one field is a single byte rather than a link to
 * another table. Writers store the byte through the builder. Readers get it back as an unsigned
 * int, or 0 when the field is absent.
 */
package com.evbetia.player.app.event.camera.sony.helpers.fb.SmartCamera;

import com.google.flatbuffers.BaseVector;
import com.google.flatbuffers.Constants;
import com.google.flatbuffers.FlatBufferBuilder;
import com.google.flatbuffers.Table;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * FlatBuffers table of the estimated gender; type is 1 male, 2 female, 0 unknown.
 */
@SuppressWarnings("unused")
public final class Gender extends Table {
  public static void ValidateVersion() { Constants.FLATBUFFERS_25_2_10(); }
  public static Gender getRootAsGender(ByteBuffer _bb) { return getRootAsGender(_bb, new Gender()); }
  public static Gender getRootAsGender(ByteBuffer _bb, Gender obj) { _bb.order(ByteOrder.LITTLE_ENDIAN); return (obj.__assign(_bb.getInt(_bb.position()) + _bb.position(), _bb)); }
  public void __init(int _i, ByteBuffer _bb) { __reset(_i, _bb); }
  public Gender __assign(int _i, ByteBuffer _bb) { __init(_i, _bb); return this; }

  /**
   * The byte is masked with 0xFF so it reads as 0 to 255; for example, a stored byte of -1 comes
   * back as 255. A missing field gives the default 0.
   */
  public int type() { int o = __offset(4); return o != 0 ? bb.get(o + bb_pos) & 0xFF : 0; }

  public static int createGender(FlatBufferBuilder builder,
      int type) {
    builder.startTable(1);
    Gender.addType(builder, type);
    return Gender.endGender(builder);
  }

  public static void startGender(FlatBufferBuilder builder) { builder.startTable(1); }
  /**
   * The cast keeps only the low 8 bits, so 257 is stored as 1. A value equal to the default 0 is
   * left out and still reads back as 0.
   */
  public static void addType(FlatBufferBuilder builder, int type) { builder.addByte(0, (byte) type, 0); }
  public static int endGender(FlatBufferBuilder builder) {
    int o = builder.endTable();
    return o;
  }

  public static final class Vector extends BaseVector {
    public Vector __assign(int _vector, int _element_size, ByteBuffer _bb) { __reset(_vector, _element_size, _bb); return this; }

    public Gender get(int j) { return get(new Gender(), j); }
    public Gender get(Gender obj, int j) {  return obj.__assign(__indirect(__element(j), bb), bb); }
  }
}
