/*
 * Creates pool threads named "BCOperation #1", "BCOperation #2" and so on, numbering them with an
 * atomic counter.
 */
package com.valtenor.sdk;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

final class BCOperationThreadFactory implements ThreadFactory {
  private final AtomicInteger threadCounter = new AtomicInteger(1);

  @Override
  public Thread newThread(Runnable r) {
    return new Thread(r, "BCOperation #" + threadCounter.getAndIncrement());
  }
}
