/*
 * Checks a file-backed command log. store answers with the file offset just past the record it
 * wrote. from(position) returns only the records starting at that offset, with their bytes,
 * timestamp and end offset. Stores racing from two threads each get their own end offset.
 */
package com.quarilix.jquick;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.jdeferred.DoneCallback;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileCommandStorageTest {
  @Rule
  public TemporaryFolder mFolder = new TemporaryFolder();

  @Test
  public void storeGivesTheNextPositionAndFromReadsOnlyLaterRecords() throws Throwable {
    File file = mFolder.newFile();
    FileCommandStorage storage = new FileCommandStorage(file);
    long first = ContainerTest.await(storage.store(new byte[] {1, 2}));
    // With one record in the file, the reported position equals the file length: the end of that
    // record and the start of the next.
    assertEquals(file.length(), first);
    long before = System.currentTimeMillis();
    // 300 bytes take a two-byte length inside the record.
    byte[] bytes = new byte[300];
    // A nonzero last byte makes a dropped or zeroed final byte fail the array comparison.
    bytes[299] = 7;
    long second = ContainerTest.await(storage.store(bytes));
    assertEquals(file.length(), second);

    // Reading from the first record's end skips that record and returns only the 300-byte one.
    List<CommandStorage.PackedCommandRevision> revisions = ContainerTest.await(storage.from(first));
    assertEquals(1, revisions.size());
    PackedCommand packedCommand = revisions.get(0).getPackedCommand();
    assertArrayEquals(bytes, packedCommand.getBytes());
    assertTrue(packedCommand.getTimestamp() >= before && packedCommand.getTimestamp() <= System.currentTimeMillis());
    assertEquals(second, revisions.get(0).getNextPosition());
  }

  @Test
  public void storesFromTwoThreadsEachGetTheirOwnRecordsPosition() throws Throwable {
    final FileCommandStorage storage = new FileCommandStorage(mFolder.newFile());
    // The set is synchronized because done callbacks may run on several threads at once.
    final Set<Long> positions = Collections.synchronizedSet(new TreeSet<Long>());
    Thread[] threads = new Thread[2];
    for (int t = 0; t < threads.length; t++) {
      threads[t] = new Thread(new Runnable() {
        @Override
        public void run() {
          for (int i = 0; i < 1000; i++) {
            storage.store(new byte[] {1, 2}).then(new DoneCallback<Long>() {
              @Override
              public void onDone(Long position) {
                positions.add(position);
              }
            });
          }
        }
      });
      threads[t].start();
    }
    for (Thread thread : threads) {
      thread.join();
    }
    Set<Long> recordEnds = new TreeSet<>();
    for (CommandStorage.PackedCommandRevision revision : ContainerTest.await(storage.from(0))) {
      recordEnds.add(revision.getNextPosition());
    }
    assertEquals(2000, recordEnds.size());
    assertEquals(2000, positions.size());
    // The 2000 distinct positions match the 2000 record ends read back, so no two stores reported
    // the same record or wrote into each other.
    assertEquals(recordEnds, positions);
  }
}
