/*
 * Stores commands as protobuf records in a single file and reads them back from a byte offset.
 * Each store() appends one length-delimited record and yields the file length, while from() adds
 * each record's full length to the offset it started at, so the two positions agree. Both methods
 * do their file work before returning an already settled promise.
 */
package com.quarilix.jquick;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.WireFormat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jdeferred.Deferred;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;

public class FileCommandStorage implements CommandStorage {
  private final File mFile;

  public FileCommandStorage(File file) {
    mFile = file;
  }

  /**
   * position must fall on a record boundary, such as 0 or a value from store() or a previous
   * revision.
   */
  @Override
  public Promise<List<PackedCommandRevision>, Throwable, Void> from(long position) {
    Deferred<List<PackedCommandRevision>, Throwable, Void> deferred = new DeferredObject<>();
    try (FileInputStream fileInputStream = new FileInputStream(mFile)) {
      CodedInputStream codedInputStream = CodedInputStream.newInstance(fileInputStream);
      codedInputStream.skipRawBytes((int)position);
      long nextPosition = position;
      List<PackedCommandRevision> packedCommandRevisions = new ArrayList<>();
      // Each record is a length-delimited field 1 holding the timestamp (field 1) and the command bytes (field 2).
      while (10 == codedInputStream.readTag()) {
        int size = codedInputStream.readInt32();
        // Bounds the inner reads to this record; readTag returns 0 at the bound, which ends the
        // inner loop.
        int oldLimit = codedInputStream.pushLimit(size);
        long timestamp = 0;
        byte[] bytes = null;
        boolean continueLoop = true;
        while (continueLoop) {
          switch (codedInputStream.readTag()) {
            case 0:
              continueLoop = false;
              break;
            case 8:
              timestamp = codedInputStream.readUInt64();
              break;
            case 18:
              bytes = codedInputStream.readByteArray();
              break;
          }
        }
        codedInputStream.popLimit(oldLimit);
        // bytes stays null if the record has no field 2, and timestamp stays 0 without field 1.
        PackedCommand packedCommand = new PackedCommand(bytes, timestamp);
        // Record length is the outer tag and length prefix plus the payload; a 20-byte payload
        // adds 1 + 1 + 20 = 22.
        nextPosition += size + CodedOutputStream.computeInt32Size(1, size);
        packedCommandRevisions.add(new PackedCommandRevision(packedCommand, nextPosition));
      }
      deferred.resolve(packedCommandRevisions);
    } catch (FileNotFoundException e) {
      deferred.reject(e);
    } catch (IOException e) {
      deferred.reject(e);
    }
    return deferred.promise();
  }

  /**
   * Stamps the command with wall-clock milliseconds and appends it; an IOException rejects the
   * promise.
   */
  @Override
  public synchronized Promise<Long, Throwable, Void> store(byte[] packed) {
    Deferred<Long, Throwable, Void> deferred = new DeferredObject<>();
    PackedCommand packedCommand = new PackedCommand(packed, System.currentTimeMillis());

    try (FileOutputStream fileOutputStream = new FileOutputStream(mFile, true)) {
      CodedOutputStream codedOutputStream = CodedOutputStream.newInstance(fileOutputStream);
      codedOutputStream.writeTag(1, WireFormat.WIRETYPE_LENGTH_DELIMITED);
      // The hand-computed payload length must equal what the two field writes below produce, or
      // from() would misframe every later record.
      codedOutputStream.writeInt32NoTag(computeSizeInBytes(packedCommand));
      codedOutputStream.writeUInt64(1, packedCommand.getTimestamp());
      codedOutputStream.writeByteArray(2, packedCommand.getBytes());
      codedOutputStream.flush();
      fileOutputStream.close();
      // File length after the append is the position just past this record, matching the
      // nextPosition that from() computes. Stores are synchronized, so no other record of this
      // storage is appended in between.
      deferred.resolve(mFile.length());
    } catch (FileNotFoundException e) {
      deferred.reject(e);
    } catch (IOException e) {
      deferred.reject(e);
    }

    return deferred.promise();
  }

  /**
   * One tag byte per field plus the timestamp varint, the length varint and the bytes; a 6-byte
   * timestamp varint and 10 command bytes give 1 + 6 + 1 + 1 + 10 = 19.
   */
  private int computeSizeInBytes(PackedCommand packedCommand) {
    return 1 + sizeVarInt(packedCommand.getTimestamp()) + 1 + sizeVarInt(packedCommand.getBytes().length) + packedCommand.getBytes().length;
  }

  /**
   * Counts 7-bit groups: 0 and 127 need 1 byte, 300 needs 2.
   */
  private int sizeVarInt(long v) {
    int n = 0;
    long x = v;
    do {
      n++;
    } while ((x >>= 7) > 0);
    return n;
  }
}
