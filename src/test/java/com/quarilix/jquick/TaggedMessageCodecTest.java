/*
 * Checks that a codec built from a tag-to-class map packs and unpacks messages back to equal
 * values, and that unpack gives null for a tag missing from its map.
 */
package com.quarilix.jquick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.protobuf.Int64Value;
import com.google.protobuf.StringValue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class TaggedMessageCodecTest {
  @Test
  public void packThenUnpackGivesTheMessagesAndAnUnknownTagNull() {
    Map<Integer, Class<?>> messageClassByTag = new HashMap<>();
    messageClassByTag.put(1, StringValue.class);
    // Tag 300 doesn't fit in one byte, so this covers a wider tag carrying a negative value.
    messageClassByTag.put(300, Int64Value.class);
    TaggedMessageCodec codec = new TaggedMessageCodec(messageClassByTag);
    assertEquals(StringValue.of("milk"), codec.unpack(codec.pack(StringValue.of("milk"))));
    assertEquals(Int64Value.of(-5), codec.unpack(codec.pack(Int64Value.of(-5))));

    Map<Integer, Class<?>> otherClassByTag = new HashMap<>();
    otherClassByTag.put(2, StringValue.class);
    // These bytes come from a codec using tag 2, which this codec's map lacks.
    assertNull(codec.unpack(new TaggedMessageCodec(otherClassByTag).pack(StringValue.of("milk"))));
  }
}
