/*
 * Stand-in for the host platform's temp-file cache: files go into a temporary folder, and their URLs read
 * "tempfile/download.do?configKey=...&id=...".
 */
package kd.bos.cache;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

public class LocalTempFileCache implements TempFileCache, kd.bos.cache.tempfile.TempFileCacheDownloadable {

    private Path folder;

    @Override
    public synchronized String saveAsUrl(String name, InputStream in, int timeout) {
        String id = "tempfile-" + UUID.randomUUID();
        try {
            if (folder == null) {
                folder = Files.createTempDirectory("tempfile");
            }
            Path file = Files.createDirectories(folder.resolve(id)).resolve(name);
            Files.copy(in, file);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return "tempfile/download.do?configKey=redis.serverUrl&id=" + id;
    }

    @Override
    public Content get(String configKey, String id) {
        return () -> {
            try (java.util.stream.Stream<Path> files = Files.list(folder.resolve(id))) {
                return Files.newInputStream(files.findFirst().orElseThrow(IOException::new));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        };
    }

    /** The file behind a URL that saveAsUrl handed out (host use). */
    public synchronized Path getFile(String url) throws IOException {
        String id = url.substring(url.indexOf("&id=") + 4);
        try (java.util.stream.Stream<Path> files = Files.list(folder.resolve(id))) {
            return files.findFirst().orElseThrow(IOException::new);
        }
    }
}
