/* Stand-in for the host platform: keeps count of the worker tasks it wraps, so the runner can wait for them. */
package kd.bos.thread;

public class ThreadLifeCycleManager {

    private static int running;

    public static Runnable wrapRunnable(Runnable task) {
        synchronized (ThreadLifeCycleManager.class) {
            running++;
        }
        return () -> {
            try {
                task.run();
            } finally {
                synchronized (ThreadLifeCycleManager.class) {
                    running--;
                    ThreadLifeCycleManager.class.notifyAll();
                }
            }
        };
    }

    /** Waits until every wrapped task has ended (host use). */
    public static synchronized void awaitAll() throws InterruptedException {
        while (running > 0) {
            ThreadLifeCycleManager.class.wait();
        }
    }
}
