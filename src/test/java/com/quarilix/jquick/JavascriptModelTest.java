/*
 * Tests how JavascriptModel loads scripts, and the protobuf reader and writer it exposes. A
 * define-style script asks for modules by name, and the test checks two things. Built-in protobuf
 * modules never reach the resolver, and a module named twice is resolved once and shared. The
 * reader and writer tests round-trip each value type and check byte layout and read limits.
 */
package com.quarilix.jquick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quarilix.jquick.JavascriptModel.ProtobufReader;
import com.quarilix.jquick.JavascriptModel.ProtobufWriter;
import com.quarilix.jquick.example.NotesExample;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class JavascriptModelTest {
  /**
   * The script writes 'milk' with Writer, reads it back with Reader and formats it as note 1. It
   * then appends whether both notes/format dependencies and a later require are the same object,
   * so a correct run gives "1. milktrue".
   */
  private static final String SCRIPT =
      "define(['protobuf/Reader', 'protobuf/Writer', 'notes/format', 'notes/format'], function (Reader, Writer, format, again) {\n"
      + "  function Model() {}\n"
      + "  Model.prototype.description = function () {\n"
      + "    var writer = Writer.withCapacity(8);\n"
      + "    writer.writeString('milk');\n"
      + "    var text = String(Reader.fromBuffer(writer.toBuffer()).readString());\n"
      + "    return format.note(1, text) + (format === again && format === require('notes/format'));\n"
      + "  };\n"
      + "  return { ModelFactory: function () { return new Model(); } };\n"
      + "})";

  @Test
  public void modulesResolveOnceAndBuiltInsWithoutTheResolver() {
    final List<String> resolved = new ArrayList<>();
    JavascriptModel model = new JavascriptModel(SCRIPT, new ModuleResolver() {
      @Override
      public String resolve(String name) {
        resolved.add(name);
        return NotesExample.RESOURCE_RESOLVER.resolve(name);
      }
    }, -1, null);
    // The second call returns the same text without another resolve, as the single entry in
    // resolved shows.
    assertEquals("1. milktrue", model.toString());
    assertEquals("1. milktrue", model.toString());
    assertEquals(Arrays.asList("notes/format"), resolved);
  }

  @Test
  public void readerReadsWhatTheWriterWrites() {
    ProtobufWriter writer = ProtobufWriter.withCapacity(32);
    writer.writeVarInt(300);
    writer.writeBool(true);
    writer.writeFloat32(1.5f);
    writer.writeFloat64(-2.25);
    writer.writeString("n\u00e9");
    // A character outside the basic plane takes four UTF-8 bytes, and a negative varint ten.
    writer.writeString("\ud83e\udd5b!");
    writer.writeVarInt(-2);
    byte[] bytes = writer.toBuffer();
    // 300 is 2 × 128 + 44. The low seven bits, 0x2C, with the continuation bit set give 0xAC, and
    // the remaining 2 is the second byte.
    assertEquals((byte) 0xAC, bytes[0]);
    assertEquals(0x02, bytes[1]);

    ProtobufReader reader = ProtobufReader.fromBuffer(bytes);
    assertEquals(300, reader.readVarInt());
    assertTrue(reader.readBool());
    assertEquals(1.5f, reader.readFloat32(), 0);
    assertEquals(-2.25, reader.readFloat64(), 0);
    assertEquals("n\u00e9", reader.readString());
    assertEquals("\ud83e\udd5b!", reader.readString());
    assertEquals(-2, reader.readVarInt());
  }

  @Test
  public void fixedIntegersAreLittleEndianAndLimitsStopReads() {
    ProtobufReader reader = ProtobufReader.fromBuffer(new byte[] {1, 2, 3, 4, 1, 0, 0, 0, 0, 0, 0, (byte) 0x80, 5, 6});
    assertEquals(0x04030201, reader.readUInt32());
    // The eight bytes 01 00 00 00 00 00 00 80, least significant first, set only the lowest and
    // highest bits.
    assertEquals(0x8000000000000001L, reader.readUInt64());
    int oldLimit = reader.pushLimit(1);
    assertEquals(5, reader.readByte());
    // At the one-byte limit a read gives 0 rather than the 6 that lies beyond it.
    assertEquals(0, reader.readByte());
    reader.popLimit(oldLimit);
    assertEquals(6, reader.readByte());
  }
}
