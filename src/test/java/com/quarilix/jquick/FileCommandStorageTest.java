package com.quarilix.jquick;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;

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
    assertEquals(file.length(), first);
    long before = System.currentTimeMillis();
    // 300 bytes take a two-byte length inside the record.
    byte[] bytes = new byte[300];
    bytes[299] = 7;
    long second = ContainerTest.await(storage.store(bytes));
    assertEquals(file.length(), second);

    List<CommandStorage.PackedCommandRevision> revisions = ContainerTest.await(storage.from(first));
    assertEquals(1, revisions.size());
    PackedCommand packedCommand = revisions.get(0).getPackedCommand();
    assertArrayEquals(bytes, packedCommand.getBytes());
    assertTrue(packedCommand.getTimestamp() >= before && packedCommand.getTimestamp() <= System.currentTimeMillis());
    assertEquals(second, revisions.get(0).getNextPosition());
  }
}
