// Stand-in for the Kingdee Cosmic platform: the file service. Files are kept under the folder of the
// host setting file.dir; a file's path (as "/tenant/rim/invoice/x.pdf") is its name there.
package kd.bos.fileservice;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import kd.bos.host.HostSettings;

public class FileService {

    private static Path file(String path) {
        return Paths.get(HostSettings.get("file.dir"), path.replaceFirst("^/+", ""));
    }

    /** Stores the item's content at its path; returns the path. */
    public String upload(FileItem item) {
        try (InputStream in = item.getInStream()) {
            Path target = file(item.getPath());
            Files.createDirectories(target.getParent());
            Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
            return item.getPath();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public InputStream getInputStream(String path) {
        try {
            return Files.newInputStream(file(path));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** A preview of the file at url: its name, its path and its content (key result). */
    public java.util.Map<String, Object> preview(String fileName, String url, String userAgent) {
        java.util.Map<String, Object> preview = new java.util.HashMap<>(4);
        preview.put("fileName", fileName);
        preview.put("url", url);
        preview.put(kd.bos.fileservice.enums.PreviewParams.RESULT.getEnumName(), getInputStream(url));
        return preview;
    }

    public boolean exists(String path) {
        return Files.exists(file(path));
    }

    public void delete(String path) {
        try {
            Files.deleteIfExists(file(path));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
