// Stand-in for the Kingdee Cosmic platform: hears the marking of attachments.
package kd.bos.form.control.events;

public interface AttachmentMarkListener {

    default void attachmentMark(UploadEvent e) {
    }
}
