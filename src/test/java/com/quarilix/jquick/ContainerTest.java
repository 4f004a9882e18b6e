/*
 * Tests a Container that joins the notes example's JavaScript model, one tagged codec for both
 * commands and queries, and a command log. The tests check that stored commands reach the model in
 * order, and that update pulls in records another container wrote. They also check that a storage
 * or model failure rejects only the promise it affects, and later commands still work. Each step
 * goes through await, so a test can expect the exact exception type. Some tests plug in
 * hand-written Model or CommandStorage implementations that throw on chosen input, or that hold a
 * fetch open until the test settles it.
 */
package com.quarilix.jquick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.google.protobuf.Empty;
import com.google.protobuf.StringValue;
import com.quarilix.jquick.example.NotesExample;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;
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
    // A one-element array is a mutable holder, because the anonymous callback can capture only
    // final locals.
    final Object[] outcome = new Object[1];
    promise.always(new AlwaysCallback<D, Throwable>() {
      @Override
      public void onAlways(Promise.State state, D resolved, Throwable rejected) {
        // Only one of resolved and rejected means anything for a given state. The slot holds
        // whichever applies, and isRejected below tells which.
        outcome[0] = Promise.State.RESOLVED == state ? resolved : rejected;
      }
    }).waitSafely(10000);
    // waitSafely returns after ten seconds even if nothing settled, so this turns a hang into a
    // failure instead of returning null.
    assertFalse("still pending", promise.isPending());
    if (promise.isRejected()) {
      // Rethrowing the rejection itself lets tests catch or expect the storage's or model's own
      // exception type.
      throw (Throwable) outcome[0];
    }
    return (D) outcome[0];
  }

  private static JavascriptModel notesModel() {
    return new JavascriptModel(NotesExample.RESOURCE_RESOLVER.resolve("notes"), NotesExample.RESOURCE_RESOLVER, -1, null);
  }

  private static Container notesContainer(Model model, CommandStorage storage) {
    return new Container(model, NotesExample.codec(), NotesExample.codec(), storage);
  }

  private static Container notesContainer(File file) {
    return notesContainer(notesModel(), new FileCommandStorage(file));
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
    // The reader has applied nothing yet, because commands stored by another container reach it
    // only through update.
    assertEquals("", notes(reader));
    await(reader.update());
    assertEquals("1. milk\n2. eggs", notes(reader));

    await(writer.command(StringValue.of("bread")));
    // Going by the assertions that follow, a one-minute argument right after a full update leaves
    // bread unfetched, while an argument of zero fetches it.
    await(reader.update(TimeUnit.MINUTES.toNanos(1)));
    assertEquals("1. milk\n2. eggs", notes(reader));
    await(reader.update(0));
    assertEquals("1. milk\n2. eggs\n3. bread", notes(reader));
  }

  @Test
  public void updateOfAMissingFileRejectsAndLaterCommandsStillWork() throws Throwable {
    // Nothing creates this path, so the read fails. The command afterwards shows that the failure
    // does not stick.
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
    // String is not a protobuf message class. The expected NoSuchMethodException arrives through
    // await's rethrow.
    await(notesContainer(mFolder.newFile()).query(Empty.getDefaultInstance(), String.class));
  }

  @Test
  public void queryRejectsWhenTheModelThrowsOrAnswersNothing() throws Throwable {
    Model model = new Model() {
      @Override
      public void command(byte[] command, long timestamp) {
      }

      @Override
      public byte[] query(byte[] query, long timestamp) {
        // Empty packs to its tag alone; anything longer is refused.
        if (query.length > 1) {
          // The StringValue query below packs to more than one byte, so it lands here.
          throw new IllegalArgumentException("unknown query");
        }
        return null;
      }
    };
    Container container = notesContainer(model, new FileCommandStorage(mFolder.newFile()));
    try {
      await(container.query(StringValue.of("milk"), StringValue.class));
      fail("query the model threw on resolved");
    } catch (IllegalArgumentException e) {
      // The model's own exception.
    }
    try {
      await(container.query(Empty.getDefaultInstance(), StringValue.class));
      fail("query the model answered with null resolved");
    } catch (NullPointerException e) {
      // No reply to parse.
    }
  }

  @Test
  public void aCommandTheModelThrowsOnRejectsAndLaterCommandsStillApply() throws Throwable {
    final JavascriptModel notes = notesModel();
    Model model = new Model() {
      @Override
      public void command(byte[] command, long timestamp) {
        // An empty note packs to its tag alone.
        if (1 == command.length) {
          // The thrown note leaves nothing in the wrapped notes model, which is why milk is
          // numbered 1 below.
          throw new IllegalArgumentException("empty note");
        }
        notes.command(command, timestamp);
      }

      @Override
      public byte[] query(byte[] query, long timestamp) {
        return notes.query(query, timestamp);
      }
    };
    Container container = notesContainer(model, new FileCommandStorage(mFolder.newFile()));
    try {
      await(container.command(StringValue.of("")));
      fail("command the model threw on resolved");
    } catch (IllegalArgumentException e) {
      // The model's own exception.
    }
    await(container.command(StringValue.of("milk")));
    assertEquals("1. milk", notes(container));
  }

  @Test
  public void aCommandStoredWhileAnEarlierFetchIsInFlightIsSettled() throws Throwable {
    final FileCommandStorage fileStorage = new FileCommandStorage(mFolder.newFile());
    // A fetch put here is handed to the next from() and stays in flight until the test settles it.
    final List<DeferredObject<List<CommandStorage.PackedCommandRevision>, Throwable, Void>> heldFetches = new ArrayList<>();
    CommandStorage storage = new CommandStorage() {
      @Override
      public Promise<List<PackedCommandRevision>, Throwable, Void> from(long position) {
        // Queued fetches are served before the file is read, so the test decides which from() call
        // stays pending.
        return heldFetches.isEmpty() ? fileStorage.from(position) : heldFetches.remove(0).promise();
      }

      @Override
      public Promise<Long, Throwable, Void> store(byte[] packed) {
        return fileStorage.store(packed);
      }
    };
    Container container = notesContainer(notesModel(), storage);
    DeferredObject<List<CommandStorage.PackedCommandRevision>, Throwable, Void> fetch = new DeferredObject<>();
    heldFetches.add(fetch);
    // This update takes the held fetch and stays pending, and its promise is dropped.
    container.update();
    // The command is not awaited yet, because its update waits on the held fetch and would only
    // time out.
    Promise<Void, Throwable, Void> command = container.command(StringValue.of("milk"));
    // Once this query answers, the command's own update has joined the held fetch.
    assertEquals("", notes(container));
    // The held fetch read the file before the note was stored.
    fetch.resolve(new ArrayList<CommandStorage.PackedCommandRevision>());
    // The held fetch returned no records, so the milk the next query sees must come from a later
    // read of the file.
    await(command);
    assertEquals("1. milk", notes(container));

    // A command whose update failed is still applied by a later update, and later commands too.
    fetch = new DeferredObject<>();
    heldFetches.add(fetch);
    container.update();
    command = container.command(StringValue.of("eggs"));
    assertEquals("1. milk", notes(container));
    // The command's update joined this fetch, so the command rejects with this IOException.
    fetch.reject(new IOException("truncated record"));
    try {
      await(command);
      fail("command whose update failed resolved");
    } catch (IOException e) {
      // The failed fetch's exception.
    }
    // The failed fetch applied nothing, so this fresh update reads eggs from the file and the
    // numbering still runs 1 to 3.
    await(container.update());
    await(container.command(StringValue.of("bread")));
    assertEquals("1. milk\n2. eggs\n3. bread", notes(container));
  }
}
