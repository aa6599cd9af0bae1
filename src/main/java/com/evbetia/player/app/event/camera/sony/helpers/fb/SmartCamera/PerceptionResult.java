/*
 * Reads and writes the table holding a list of person tables. Readers either index into the list
 * with personList(j), bounded by personListLength(), or take a Person.Vector view of it. Writers
 * finish every person table, pack their offsets into a vector, and then pass the vector's offset
 * to this table.
 */
package com.evbetia.player.app.event.camera.sony.helpers.fb.SmartCamera;

import com.google.flatbuffers.BaseVector;
import com.google.flatbuffers.Constants;
import com.google.flatbuffers.FlatBufferBuilder;
import com.google.flatbuffers.Table;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * FlatBuffers table with the vector of persons the camera detected.
 */
@SuppressWarnings("unused")
public final class PerceptionResult extends Table {
  public static void ValidateVersion() { Constants.FLATBUFFERS_25_2_10(); }
  public static PerceptionResult getRootAsPerceptionResult(ByteBuffer _bb) { return getRootAsPerceptionResult(_bb, new PerceptionResult()); }
  public static PerceptionResult getRootAsPerceptionResult(ByteBuffer _bb, PerceptionResult obj) { _bb.order(ByteOrder.LITTLE_ENDIAN); return (obj.__assign(_bb.getInt(_bb.position()) + _bb.position(), _bb)); }
  public void __init(int _i, ByteBuffer _bb) { __reset(_i, _bb); }
  public PerceptionResult __assign(int _i, ByteBuffer _bb) { __init(_i, _bb); return this; }

  public Person personList(int j) { return personList(new Person(), j); }
  /**
   * __vector(o) is where the vector's elements start, and each element is a 4-byte offset, so
   * element 2 sits 8 bytes in. j must be below personListLength().
   */
  public Person personList(Person obj, int j) { int o = __offset(4); return o != 0 ? obj.__assign(__indirect(__vector(o) + j * 4), bb) : null; }
  /**
   * A missing list reports length 0, so a loop up to this length simply does nothing.
   */
  public int personListLength() { int o = __offset(4); return o != 0 ? __vector_len(o) : 0; }
  public Person.Vector personListVector() { return personListVector(new Person.Vector()); }
  public Person.Vector personListVector(Person.Vector obj) { int o = __offset(4); return o != 0 ? obj.__assign(__vector(o), 4, bb) : null; }

  public static int createPerceptionResult(FlatBufferBuilder builder,
      int personListOffset) {
    builder.startTable(1);
    PerceptionResult.addPersonList(builder, personListOffset);
    return PerceptionResult.endPerceptionResult(builder);
  }

  public static void startPerceptionResult(FlatBufferBuilder builder) { builder.startTable(1); }
  public static void addPersonList(FlatBufferBuilder builder, int personListOffset) { builder.addOffset(0, personListOffset, 0); }
  /**
   * The builder fills its buffer from the end backwards, so offsets are added from last to first;
   * this leaves data[0] at index 0. An empty array gives an empty vector.
   */
  public static int createPersonListVector(FlatBufferBuilder builder, int[] data) { builder.startVector(4, data.length, 4); for (int i = data.length - 1; i >= 0; i--) builder.addOffset(data[i]); return builder.endVector(); }
  /**
   * After this call, the caller adds each person offset in reverse order and closes the vector
   * with builder.endVector().
   */
  public static void startPersonListVector(FlatBufferBuilder builder, int numElems) { builder.startVector(4, numElems, 4); }
  public static int endPerceptionResult(FlatBufferBuilder builder) {
    int o = builder.endTable();
    return o;
  }

  public static final class Vector extends BaseVector {
    public Vector __assign(int _vector, int _element_size, ByteBuffer _bb) { __reset(_vector, _element_size, _bb); return this; }

    public PerceptionResult get(int j) { return get(new PerceptionResult(), j); }
    public PerceptionResult get(PerceptionResult obj, int j) {  return obj.__assign(__indirect(__element(j), bb), bb); }
  }
}
