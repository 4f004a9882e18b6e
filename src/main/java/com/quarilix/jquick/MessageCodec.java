/*
 * Converts protobuf messages to byte arrays and back again for storage.
 */
package com.quarilix.jquick;

import com.google.protobuf.Message;

public interface MessageCodec {
  byte[] pack(Message message);

  Message unpack(byte[] packed);
}
