/*
 * Stand-in for the host platform's file service factory. Nothing here files uploads away into the attachment store,
 * so it holds no file: an upload stays in the temp-file cache.
 */
package kd.bos.fileservice;

import java.io.InputStream;

public class FileServiceFactory {

    public static FileService getAttachmentFileService() {
        return new FileService() {
            @Override
            public boolean exists(String url) {
                return false;
            }

            @Override
            public InputStream getInputStream(String url) {
                throw new IllegalStateException("no attachment " + url);
            }
        };
    }
}
