/*
 * Reads and writes a body table that holds a link to a bounding box table and a float score for
 * that box. Both fields are optional: a missing box reads as null, and a missing score reads as
 * 0.0.
 */
package com.evbetia.player.app.event.camera.sony.helpers.fb.SmartCamera;

import com.google.flatbuffers.BaseVector;
import com.google.flatbuffers.Constants;
import com.google.flatbuffers.FlatBufferBuilder;
import com.google.flatbuffers.Table;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * FlatBuffers table of a person's body: bounding box and its score.
 */
@SuppressWarnings("unused")
public final class PersonBody extends Table {
  public static void ValidateVersion() { Constants.FLATBUFFERS_25_2_10(); }
  public static PersonBody getRootAsPersonBody(ByteBuffer _bb) { return getRootAsPersonBody(_bb, new PersonBody()); }
  public static PersonBody getRootAsPersonBody(ByteBuffer _bb, PersonBody obj) { _bb.order(ByteOrder.LITTLE_ENDIAN); return (obj.__assign(_bb.getInt(_bb.position()) + _bb.position(), _bb)); }
  public void __init(int _i, ByteBuffer _bb) { __reset(_i, _bb); }
  public PersonBody __assign(int _i, ByteBuffer _bb) { __init(_i, _bb); return this; }

  public BoundingBox2d boundingBox() { return boundingBox(new BoundingBox2d()); }
  public BoundingBox2d boundingBox(BoundingBox2d obj) { int o = __offset(4); return o != 0 ? obj.__assign(__indirect(o + bb_pos), bb) : null; }
  /**
   * __offset(6) selects field 1. The float is read inline at the table position plus the field
   * offset, with no link to follow.
   */
  public float boundingBoxScore() { int o = __offset(6); return o != 0 ? bb.getFloat(o + bb_pos) : 0.0f; }

  public static int createPersonBody(FlatBufferBuilder builder,
      int boundingBoxOffset,
      float boundingBoxScore) {
    builder.startTable(2);
    // Score and box go to their own field indices, so the order of these two calls does not change
    // what readers see.
    PersonBody.addBoundingBoxScore(builder, boundingBoxScore);
    PersonBody.addBoundingBox(builder, boundingBoxOffset);
    return PersonBody.endPersonBody(builder);
  }

  public static void startPersonBody(FlatBufferBuilder builder) { builder.startTable(2); }
  public static void addBoundingBox(FlatBufferBuilder builder, int boundingBoxOffset) { builder.addOffset(0, boundingBoxOffset, 0); }
  /**
   * A score equal to the default 0.0 is not written at all, so readers cannot tell it apart from a
   * missing score.
   */
  public static void addBoundingBoxScore(FlatBufferBuilder builder, float boundingBoxScore) { builder.addFloat(1, boundingBoxScore, 0.0); }
  public static int endPersonBody(FlatBufferBuilder builder) {
    int o = builder.endTable();
    return o;
  }

  public static final class Vector extends BaseVector {
    public Vector __assign(int _vector, int _element_size, ByteBuffer _bb) { __reset(_vector, _element_size, _bb); return this; }

    public PersonBody get(int j) { return get(new PersonBody(), j); }
    public PersonBody get(PersonBody obj, int j) {  return obj.__assign(__indirect(__element(j), bb), bb); }
  }
}
