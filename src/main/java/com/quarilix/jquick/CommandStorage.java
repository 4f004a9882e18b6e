/*
 * Abstracts a command log: store() saves packed bytes and yields a position, and from() returns
 * each record after a position, each paired with the position that follows it.
 */
package com.quarilix.jquick;

import java.util.List;

import org.jdeferred.Promise;

public interface CommandStorage {
  public static class PackedCommandRevision {
    private PackedCommand mPackedCommand;
    private long mNextPosition;

    public PackedCommandRevision(PackedCommand packedCommand, long nextPosition) {
      mPackedCommand = packedCommand;
      mNextPosition = nextPosition;
    }

    public PackedCommand getPackedCommand() {
      return mPackedCommand;
    }

    public long getNextPosition() {
      return mNextPosition;
    }
  }

  Promise<List<PackedCommandRevision>, Throwable, Void> from(long position);

  Promise<Long, Throwable, Void> store(byte[] packed);
}
