/* Stand-in for the host platform: hands out the log of a class. */
package kd.bos.logging;

public class LogFactory {

    public static Log getLog(Class<?> type) {
        return new Log(type.getName());
    }
}
