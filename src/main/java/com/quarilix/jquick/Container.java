/*
 * Keeps a model in step with a stored command log and runs queries against it. command() packs and
 * stores a command, then resolves its promise once an update has applied the record at that
 * position. update() fetches records from mPosition, sharing one fetch among concurrent callers,
 * and applies them to the model in order. query() runs the model on the current state and rebuilds
 * the reply through the result class's static newBuilder(). Position, timestamps, the in-flight
 * fetch and pending commands are read and changed inside tasks passed to mExecutor.
 */
package com.quarilix.jquick;

import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import org.jdeferred.Deferred;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;

public class Container {

  private final Model mModel;
  private final MessageCodec mQueryCodec;
  private final MessageCodec mCommandCodec;
  private final CommandStorage mCommandStorage;
  private SerialExecutor mExecutor;
  /**
   * Storage position up to which records have been applied; passed to from() and set to each
   * applied record's next position.
   */
  private long mPosition = 0;
  /**
   * Timestamp.now() of the last finished update or resolved command; update(long) measures the age
   * of the state against it.
   */
  private long mLastUpdatedAt = 0;
  /**
   * Fetch shared by every update call while it runs; null when none is in flight, so the next call
   * starts one.
   */
  private Promise<List<CommandStorage.PackedCommandRevision>, Throwable, Void> mUpdateInProgress;
  /**
   * Pending command promises keyed by the position their store() returned, which is the next
   * position of their own record.
   */
  private Map<Long, Deferred> mResolutionsByPosition = new HashMap<>();

  public Container(Model model, MessageCodec queryCodec, MessageCodec commandCodec, CommandStorage commandStorage) {
    mModel = model;
    mQueryCodec = queryCodec;
    mCommandCodec = commandCodec;
    mCommandStorage = commandStorage;
    mExecutor = new SerialExecutor(Executors.newCachedThreadPool());
  }

  /**
   * With a threshold of 0 the age test never skips, so this always fetches or joins a running
   * fetch.
   */
  public Promise<Void, Throwable, Void> update() {
    return update(0);
  }
  /**
   * The returned promise settles with the fetch; applying the fetched records is queued on
   * mExecutor as a task of its own.
   */
  public Promise<Void, Throwable, Void> update(final long ifOlderThanNanos) {
    final Deferred<Void, Throwable, Void> deferred = new DeferredObject<>();
    mExecutor.execute(new Runnable() {
      @Override
      public void run() {
        if (Timestamp.now() - mLastUpdatedAt < ifOlderThanNanos) {
          deferred.resolve(null);
          return;
        }
        // Only one fetch runs at a time; a later caller skips this block and waits on the same
        // promise below.
        if (null == mUpdateInProgress) {
          final long startedUpdateAt = System.currentTimeMillis();
          mUpdateInProgress = mCommandStorage.from(mPosition)
            .fail(new FailCallback<Throwable>() {
              @Override
              public void onFail(Throwable result) {
                // Clearing the marker lets the next update start a fresh fetch after a failure.
                mExecutor.execute(new Runnable() {
                  @Override
                  public void run() {
                    mUpdateInProgress = null;
                  }
                });
              }
            })
            .then(new DoneCallback<List<CommandStorage.PackedCommandRevision>>() {
              @Override
              public void onDone(final List<CommandStorage.PackedCommandRevision> result) {
                mExecutor.execute(new Runnable() {
                  @Override
                  public void run() {
                    processCommandsRevisions(result, startedUpdateAt);
                  }
                });
              }
            });
        }
        // Every caller, including the one that started the fetch, resolves or rejects with the
        // shared fetch.
        mUpdateInProgress
          .then(new DoneCallback<List<CommandStorage.PackedCommandRevision>>() {
            @Override
            public void onDone(List<CommandStorage.PackedCommandRevision> result) {
              deferred.resolve(null);
            }
          })
          .fail(new FailCallback<Throwable>() {
            @Override
            public void onFail(Throwable result) {
              deferred.reject(result);
            }
          });
      }
    });
    return deferred.promise();
  }

  /**
   * Applies commands in order and advances mPosition after each one. A waiting command resolves as
   * soon as its own record is applied, or rejects with what the model threw on it. For example, a
   * command stored at position 120 resolves when a revision's next position is exactly 120.
   */
  private void processCommandsRevisions(List<CommandStorage.PackedCommandRevision> commandRevisions, long startedUpdateAt) {
    long startedProcessingAt = System.currentTimeMillis();
    int count = 0;
    for (CommandStorage.PackedCommandRevision packedCommandRevision : commandRevisions) {
      PackedCommand packedCommand = packedCommandRevision.getPackedCommand();
      RuntimeException failure = null;
      try {
        mModel.command(packedCommand.getBytes(), packedCommand.getTimestamp());
      } catch (RuntimeException e) {
        // A command the model throws on is passed over, so the ones after it are still applied.
        failure = e;
      }
      // Advancing even past a failed command keeps it from being applied again on the next fetch.
      mPosition = packedCommandRevision.getNextPosition();
      Deferred deferred = mResolutionsByPosition.remove(mPosition);
      // A command whose update failed was already rejected, though its record is applied here.
      if (null != deferred && deferred.isPending()) {
        mLastUpdatedAt = Timestamp.now();
        if (null != failure) {
          deferred.reject(failure);
        } else {
          deferred.resolve(null);
        }
      }
      count++;
    }

    long finishedProcessingAt = System.currentTimeMillis();
    // Retrieval time covers the fetch plus any wait in the executor queue before this task ran.
    long retrievalTime = startedProcessingAt - startedUpdateAt;
    long processingTime = finishedProcessingAt - startedProcessingAt;
    System.out.println("UPDATE: " + mPosition + ", retrieval: " + retrievalTime + ", processing: " + count + " commands in " + processingTime);

    mLastUpdatedAt = Timestamp.now();
    // Cleared only after every record in the batch is applied, so the next fetch starts at the
    // final mPosition.
    mUpdateInProgress = null;
  }

  /**
   * Packs on the caller's thread, runs the model on mExecutor with the current time, and parses
   * the bytes into a message of clazz; each failure rejects the promise.
   */
  public Promise<Message, Throwable, Void> query(Message query, final Class<?> clazz) {
    final Deferred<Message, Throwable, Void> deferred = new DeferredObject<>();
    final byte[] packedQuery = mQueryCodec.pack(query);
    mExecutor.execute(new Runnable() {
      @Override
      public void run() {
        byte[] packedResult;
        try {
          packedResult = mModel.query(packedQuery, Timestamp.now());
        } catch (RuntimeException e) {
          deferred.reject(e);
          return;
        }
        if (null != packedResult) {
          try {
            // clazz must have a public static newBuilder(), as generated protobuf message classes
            // do; invoke ignores the receiver for a static method.
            Method method = clazz.getMethod("newBuilder");
            Message.Builder builder = (Message.Builder) method.invoke(clazz);
            deferred.resolve(builder.mergeFrom(packedResult).build());
          } catch (IllegalAccessException e) {
            deferred.reject(e);
          } catch (InvocationTargetException e) {
            deferred.reject(e);
          } catch (NoSuchMethodException e) {
            deferred.reject(e);
          } catch (InvalidProtocolBufferException e) {
            deferred.reject(e);
          } catch (RuntimeException e) {
            deferred.reject(e);
          }
        } else {
          deferred.reject(new NullPointerException("Model returned no result for the query"));
        }
      }
    });
    return deferred.promise();
  }

  /**
   * Stores the command, then resolves once the model has applied it: at once if mPosition is
   * already at or past the returned position, otherwise after an update processes its record. A
   * failed store or fetch rejects.
   */
  public Promise<Void, Throwable, Void> command(Message command) {
    final Deferred<Void, Throwable, Void> deferred = new DeferredObject<>();
    final FailCallback<Throwable> rejectCommand = new FailCallback<Throwable>() {
      @Override
      public void onFail(Throwable result) {
        deferred.reject(result);
      }
    };
    byte[] packedCommand = mCommandCodec.pack(command);
    mCommandStorage.store(packedCommand)
      .then(new DoneCallback<Long>() {
        @Override
        public void onDone(final Long position) {
          mExecutor.execute(new Runnable() {
            @Override
            public void run() {
              // Example: a command stored at 120 while mPosition is 150 was already applied by an
              // earlier update.
              if (mPosition >= position) {
                deferred.resolve(null);
              } else {
                mResolutionsByPosition.put(position, deferred);
                update()
                  .then(new DoneCallback<Void>() {
                    @Override
                    public void onDone(Void result) {
                      // A fetch already in flight when this command was stored may lack its record,
                      // so fetch once more if the command is still waiting after it was processed.
                      mExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                          if (mResolutionsByPosition.containsKey(position)) {
                            update().fail(rejectCommand);
                          }
                        }
                      });
                    }
                  })
                  .fail(rejectCommand);
              }
            }
          });
        }
      })
      .fail(rejectCommand);
    return deferred.promise();
  }
}
