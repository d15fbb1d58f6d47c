/* Stand-in for the host platform: runs a task in a request context, which is the one context here. */
package kd.bos.threads.impl;

import kd.bos.context.RequestContext;

public class RequestContextRunnable implements Runnable {

    private final Runnable task;

    /**
     * Context ignored, unlike the platform, which runs the task within it.
     */
    public RequestContextRunnable(Runnable task, RequestContext context) {
        this.task = task;
    }

    @Override
    public void run() {
        task.run();
    }
}
