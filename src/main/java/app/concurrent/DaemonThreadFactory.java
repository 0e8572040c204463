/*
 * Creates threads for an executor, each named with the fixed prefix and given the daemon flag
 * chosen at construction.
 */
package app.concurrent;

import java.util.concurrent.ThreadFactory;

public final class DaemonThreadFactory implements ThreadFactory {
   public final String namePrefix;
   public final boolean daemon;

   public DaemonThreadFactory(String namePrefix, boolean daemon) {
      super();
      this.namePrefix = namePrefix;
      this.daemon = daemon;
   }

   @Override
   public final Thread newThread(Runnable runnable) {
      // Every thread gets the same name, because the prefix is used as the whole name with no
      // counter added.
      Thread thread = new Thread(runnable, this.namePrefix);
      thread.setDaemon(this.daemon);
      return thread;
   }
}
