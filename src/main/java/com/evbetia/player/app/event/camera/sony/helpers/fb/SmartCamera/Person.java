/*
 * Reads and writes one person table, which links to a body table in field 0 and a face table in
 * field 1. Either link can be missing, and then it reads as null. Writers finish both child tables
 * before starting this one.
 */
package com.evbetia.player.app.event.camera.sony.helpers.fb.SmartCamera;

import com.google.flatbuffers.BaseVector;
import com.google.flatbuffers.Constants;
import com.google.flatbuffers.FlatBufferBuilder;
import com.google.flatbuffers.Table;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * FlatBuffers table of one detected person: body box and face.
 */
@SuppressWarnings("unused")
public final class Person extends Table {
  public static void ValidateVersion() { Constants.FLATBUFFERS_25_2_10(); }
  public static Person getRootAsPerson(ByteBuffer _bb) { return getRootAsPerson(_bb, new Person()); }
  public static Person getRootAsPerson(ByteBuffer _bb, Person obj) { _bb.order(ByteOrder.LITTLE_ENDIAN); return (obj.__assign(_bb.getInt(_bb.position()) + _bb.position(), _bb)); }
  public void __init(int _i, ByteBuffer _bb) { __reset(_i, _bb); }
  public Person __assign(int _i, ByteBuffer _bb) { __init(_i, _bb); return this; }

  public PersonBody body() { return body(new PersonBody()); }
  /**
   * Vtable entries are two bytes wide after a four-byte header, so offset 4 belongs to field 0 and
   * offset 6 to field 1.
   */
  public PersonBody body(PersonBody obj) { int o = __offset(4); return o != 0 ? obj.__assign(__indirect(o + bb_pos), bb) : null; }
  public Face face() { return face(new Face()); }
  public Face face(Face obj) { int o = __offset(6); return o != 0 ? obj.__assign(__indirect(o + bb_pos), bb) : null; }

  public static int createPerson(FlatBufferBuilder builder,
      int bodyOffset,
      int faceOffset) {
    // startTable(2) reserves vtable entries for both fields. It fails if another table or vector
    // is still open in the builder.
    builder.startTable(2);
    // Face is added before body, yet readers are unaffected: each value is recorded under its
    // field index. An offset of 0 leaves that field absent.
    Person.addFace(builder, faceOffset);
    Person.addBody(builder, bodyOffset);
    return Person.endPerson(builder);
  }

  public static void startPerson(FlatBufferBuilder builder) { builder.startTable(2); }
  public static void addBody(FlatBufferBuilder builder, int bodyOffset) { builder.addOffset(0, bodyOffset, 0); }
  public static void addFace(FlatBufferBuilder builder, int faceOffset) { builder.addOffset(1, faceOffset, 0); }
  public static int endPerson(FlatBufferBuilder builder) {
    int o = builder.endTable();
    return o;
  }

  public static final class Vector extends BaseVector {
    public Vector __assign(int _vector, int _element_size, ByteBuffer _bb) { __reset(_vector, _element_size, _bb); return this; }

    public Person get(int j) { return get(new Person(), j); }
    public Person get(Person obj, int j) {  return obj.__assign(__indirect(__element(j), bb), bb); }
  }
}
