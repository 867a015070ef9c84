// Stand-in for the Kingdee Cosmic platform: an image with an optional badge.
package kd.bos.form.control;

import kd.bos.entity.BadgeInfo;

public class Image extends Control {

    private final java.util.List<kd.bos.form.control.events.UploadListener> uploadListeners = new java.util.ArrayList<>();

    public void addUploadListener(kd.bos.form.control.events.UploadListener listener) {
        uploadListeners.add(listener);
    }

    /** The host's upload of files at these urls through the image (an upload button). */
    public void upload(Object[] urls) {
        for (kd.bos.form.control.events.UploadListener l : new java.util.ArrayList<>(uploadListeners)) {
            l.upload(new kd.bos.form.control.events.UploadEvent(this, urls));
        }
    }

    public void setUrl(String url) {
        state("url", url);
    }

    public void setBadgeInfo(BadgeInfo badgeInfo) {
        state("badge", badgeInfo.getCount());
    }
}
