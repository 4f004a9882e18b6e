package com.quarilix.jquick;

import java.util.ArrayDeque;
import java.util.Queue;
import java.util.concurrent.Executor;

/**
 * Runs tasks one at a time, in the order they were handed to execute, on the wrapped executor's
 * threads. A task that throws does not stop the ones after it.
 */
public class SerialExecutor implements Executor {
  private final Executor mExecutor;
  private final Queue<Runnable> mTasks = new ArrayDeque<>();
  private Runnable mActive;

  public SerialExecutor(Executor executor) {
    mExecutor = executor;
  }

  @Override
  public synchronized void execute(final Runnable task) {
    mTasks.add(new Runnable() {
      @Override
      public void run() {
        try {
          task.run();
        } finally {
          scheduleNext();
        }
      }
    });
    if (null == mActive) {
      scheduleNext();
    }
  }

  private synchronized void scheduleNext() {
    mActive = mTasks.poll();
    if (null != mActive) {
      mExecutor.execute(mActive);
    }
  }
}
