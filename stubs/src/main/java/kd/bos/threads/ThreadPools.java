/* Stand-in for the host platform's thread pools: a task runs in its own thread, which the runner's wait waits for. */
package kd.bos.threads;

import kd.bos.thread.ThreadLifeCycleManager;

public class ThreadPools {

    public static ThreadPool newFixedThreadPool(String name, int size) {
        // Size ignored: unbounded threads, unlike a fixed-size pool.
        return new ThreadPool(name);
    }

    public static void executeOnce(String name, Runnable task) {
        new Thread(ThreadLifeCycleManager.wrapRunnable(task), name).start();
    }
}
