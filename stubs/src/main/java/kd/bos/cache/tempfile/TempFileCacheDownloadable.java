/* Stand-in for the host platform: reads back a file of the temp-file cache by the parts of its URL. */
package kd.bos.cache.tempfile;

import java.io.InputStream;

public interface TempFileCacheDownloadable {

    interface Content {
        InputStream getInputStream();
    }

    Content get(String configKey, String id);
}
