/*
 * Stand-in for the host platform's extension-point proxy. No customer extension is installed here, so each call goes
 * to the default implementation that the caller hands in.
 */
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public class PluginProxy<T> {

    private final T defaultPlugin;

    private PluginProxy(T defaultPlugin) {
        this.defaultPlugin = defaultPlugin;
    }

    /**
     * The platform uses type, extPointName and filter to find the point's extensions; this stub
     * ignores them.
     */
    public static <T> PluginProxy<T> create(T defaultPlugin, Class<T> type, String extPointName, Object filter) {
        return new PluginProxy<>(defaultPlugin);
    }

    /** Calls the extensions of the point, or the default implementation when none is installed. */
    public <R> List<R> callReplaceIfPresent(Function<T, R> call) {
        List<R> results = new ArrayList<>();
        results.add(call.apply(defaultPlugin));
        return results;
    }
}
