/*
 * Holds one static thread pool that SDK operations share, sized from the processor count. On 4
 * cores it keeps 5 core threads and can grow to 9, and extra threads that sit idle exit after one
 * second.
 */
package com.valtenor.sdk;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

abstract class BCOperationExecutor {
  private static final int processorCount = Runtime.getRuntime().availableProcessors();

  private static final int corePoolSize = processorCount + 1;
  private static final int maxPoolSize = (processorCount * 2) + 1;
  private static final ThreadFactory threadFactory = new BCOperationThreadFactory();
  /**
   * The queue holds at most 128 waiting tasks. The pool grows past its core size only once this
   * queue is full, and the default policy rejects a task beyond both limits.
   */
  private static final BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>(128);

  public final static Executor executor = new ThreadPoolExecutor(
      corePoolSize,
      maxPoolSize,
      1, TimeUnit.SECONDS,
      workQueue,
      threadFactory);
}
