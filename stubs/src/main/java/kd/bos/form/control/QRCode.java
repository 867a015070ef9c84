// Stand-in for the Kingdee Cosmic platform: a control that shows an address as a QR code.
package kd.bos.form.control;

public class QRCode extends Control {

    public void setUrl(String url) {
        state("url", url);
    }
}
