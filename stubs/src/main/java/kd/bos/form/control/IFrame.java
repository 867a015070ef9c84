// Stand-in for the Kingdee Cosmic platform: an embedded page.
package kd.bos.form.control;

public class IFrame extends Control {

    public void setSrc(String src) {
        state("src", src);
    }
}
