// Stand-in for the Kingdee Cosmic platform: the temporary file cache. A file is kept by the file
// service under /tempfile/<id>/<name>; its URL is that path (the host prints what a page opens).
package kd.bos.cache;

import java.io.InputStream;
import java.util.UUID;

import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;

public class TempFileCache {

    public InputStream getInputStream(String url) {
        return FileServiceFactory.getAttachmentFileService().getInputStream(url);
    }

    public void remove(String url) {
        FileServiceFactory.getAttachmentFileService().delete(url);
    }

    /** Keeps the content for timeout seconds (not enforced here); returns its URL. */
    public String saveAsUrl(String name, InputStream in, int timeout) {
        String path = "/tempfile/" + UUID.randomUUID().toString().replace("-", "") + "/" + name;
        return FileServiceFactory.getAttachmentFileService().upload(new FileItem(name, path, in));
    }
}
