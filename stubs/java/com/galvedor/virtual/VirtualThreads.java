/*
 * Stand-in for the platform's class com.galvedor.virtual.VirtualThreads, which this bundle does
 * not hold: only the members that com.galvedor.js calls.
 */
package com.galvedor.virtual;

public final class VirtualThreads
{
  private static final VirtualThreads instance = new VirtualThreads();

  private VirtualThreads() { }

  public static VirtualThreads getVirtualThreads()
  {
    return instance;
  }

  /** Runs <code>task</code> on a new virtual thread. */
  public Thread startThread(Runnable task)
  {
    return Thread.ofVirtual().start(task);
  }
}
