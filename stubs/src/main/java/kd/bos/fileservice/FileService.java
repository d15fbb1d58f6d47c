/* Stand-in for the host platform's file service: the attachment store. */
package kd.bos.fileservice;

import java.io.InputStream;

public interface FileService {

    boolean exists(String url);

    InputStream getInputStream(String url);
}
