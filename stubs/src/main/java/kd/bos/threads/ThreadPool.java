/* Stand-in for the host platform: a thread pool; each task runs in its own thread, which the runner's wait waits for. */
package kd.bos.threads;

public class ThreadPool {

    private final String name;

    ThreadPool(String name) {
        this.name = name;
    }

    public void execute(Runnable task) {
        ThreadPools.executeOnce(name, task);
    }
}
