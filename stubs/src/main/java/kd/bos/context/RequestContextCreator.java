/* Stand-in for the host platform: the request context a worker thread runs in; here one context serves all threads. */
package kd.bos.context;

public class RequestContextCreator {

    public static RequestContext createForThreadPool() {
        return RequestContext.get();
    }
}
