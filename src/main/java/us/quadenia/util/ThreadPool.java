/*
 * Wraps a ThreadPoolExecutor whose SynchronousQueue holds no tasks. Each task goes to an idle
 * thread, or else to a new one while fewer than maxThreads exist, or else runs at once on the
 * submitting thread. Threads above minThreads end after keepAliveMillis idle, and every thread
 * gets the same name, daemon flag and priority.
 */
package us.quadenia.util;

import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A pool of threads: a task gets a new thread up to the maximum; past it, the caller's thread
 * runs the task.
 */
public class ThreadPool {
    private ThreadPoolExecutor _executor;

    public ThreadPool(final String name, int minThreads, int maxThreads, int keepAliveMillis,
                      final boolean daemon, final int priority) {
        _executor = new ThreadPoolExecutor(minThreads, maxThreads, keepAliveMillis, TimeUnit.MILLISECONDS,
                                           new SynchronousQueue<Runnable>(), new ThreadFactory() {
                public Thread newThread(Runnable runnable) {
                    Thread thread = new Thread(runnable, name);
                    thread.setDaemon(daemon);
                    thread.setPriority(priority);
                    return thread;
                }
            }, new ThreadPoolExecutor.CallerRunsPolicy());
    }

    /**
     * Runs a task on a thread of the pool.
     */
    public void execute(Runnable task) {
        _executor.execute(task);
    }
}
