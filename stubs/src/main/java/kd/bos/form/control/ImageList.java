// Stand-in for the Kingdee Cosmic platform: an image list the user uploads images into; the host
// raises upload (or remove) with the urls of the files.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;

public class ImageList extends Control {

    private final List<UploadListener> listeners = new ArrayList<>();

    public void addUploadListener(UploadListener listener) {
        listeners.add(listener);
    }

    /** The host's upload (remove when remove is true) of files at these urls. */
    public void upload(Object[] urls, boolean remove) {
        UploadEvent e = new UploadEvent(this, urls);
        for (UploadListener l : new ArrayList<>(listeners)) {
            if (remove) {
                l.remove(e);
            } else {
                l.upload(e);
            }
        }
    }
}
