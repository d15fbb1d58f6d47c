/* Stand-in for the host platform: how long a cached DataSet is kept; kept while the process runs here. */
package kd.bos.algo;

public class CacheHint {

    public static CacheHint getDefault() {
        return new CacheHint();
    }
}
