/*
 * Pairs a command's packed bytes with its timestamp; FileCommandStorage stamps it with wall-clock
 * milliseconds when storing.
 */
package com.quarilix.jquick;

public class PackedCommand {
  private final byte[] mBytes;
  private final long mTimestamp;

  public PackedCommand(byte[] bytes, long timestamp) {
    mBytes = bytes;
    mTimestamp = timestamp;
  }

  public byte[] getBytes() {
    return mBytes;
  }

  public long getTimestamp() {
    return mTimestamp;
  }
}
