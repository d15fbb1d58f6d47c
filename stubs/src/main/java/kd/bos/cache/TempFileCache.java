/* Stand-in for the host platform: keeps a file for a while and hands out its download URL. */
package kd.bos.cache;

import java.io.InputStream;

public interface TempFileCache {

    String saveAsUrl(String name, InputStream in, int timeout);
}
