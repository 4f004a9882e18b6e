package com.quarilix.jquick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.google.protobuf.Empty;
import com.google.protobuf.StringValue;
import com.quarilix.jquick.example.NotesExample;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.concurrent.TimeUnit;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.Promise;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ContainerTest {
  @Rule
  public TemporaryFolder mFolder = new TemporaryFolder();

  /**
   * Waits up to ten seconds for the promise, then returns what it resolved with or throws what it rejected with.
   */
  @SuppressWarnings("unchecked")
  static <D> D await(Promise<D, Throwable, Void> promise) throws Throwable {
    final Object[] outcome = new Object[1];
    promise.always(new AlwaysCallback<D, Throwable>() {
      @Override
      public void onAlways(Promise.State state, D resolved, Throwable rejected) {
        outcome[0] = Promise.State.RESOLVED == state ? resolved : rejected;
      }
    }).waitSafely(10000);
    assertFalse("still pending", promise.isPending());
    if (promise.isRejected()) {
      throw (Throwable) outcome[0];
    }
    return (D) outcome[0];
  }

  private static Container notesContainer(File file) {
    TaggedMessageCodec codec = NotesExample.codec();
    JavascriptModel model = new JavascriptModel(NotesExample.RESOURCE_RESOLVER.resolve("notes"), NotesExample.RESOURCE_RESOLVER, -1, null);
    return new Container(model, codec, codec, new FileCommandStorage(file));
  }

  private static String notes(Container container) throws Throwable {
    return ((StringValue) await(container.query(Empty.getDefaultInstance(), StringValue.class))).getValue();
  }

  @Test
  public void commandsAreStoredAndAppliedInOrderAndQueried() throws Throwable {
    Container container = notesContainer(mFolder.newFile());
    await(container.command(StringValue.of("milk")));
    await(container.command(StringValue.of("eggs")));
    assertEquals("1. milk\n2. eggs", notes(container));
  }

  @Test
  public void updateFetchesWhatAnotherContainerStored() throws Throwable {
    File file = mFolder.newFile();
    Container writer = notesContainer(file);
    Container reader = notesContainer(file);
    await(writer.command(StringValue.of("milk")));
    await(writer.command(StringValue.of("eggs")));
    assertEquals("", notes(reader));
    await(reader.update());
    assertEquals("1. milk\n2. eggs", notes(reader));

    await(writer.command(StringValue.of("bread")));
    await(reader.update(TimeUnit.MINUTES.toNanos(1)));
    assertEquals("1. milk\n2. eggs", notes(reader));
    await(reader.update(0));
    assertEquals("1. milk\n2. eggs\n3. bread", notes(reader));
  }

  @Test
  public void updateOfAMissingFileRejectsAndLaterCommandsStillWork() throws Throwable {
    Container container = notesContainer(new File(mFolder.getRoot(), "missing.log"));
    try {
      await(container.update());
      fail("update of a missing file resolved");
    } catch (FileNotFoundException e) {
      // The storage's own exception.
    }
    await(container.command(StringValue.of("milk")));
    assertEquals("1. milk", notes(container));
  }

  @Test(expected = NoSuchMethodException.class)
  public void queryForAClassThatIsNotAMessageRejects() throws Throwable {
    await(notesContainer(mFolder.newFile()).query(Empty.getDefaultInstance(), String.class));
  }
}
