// Stand-in for the Kingdee Cosmic platform: an html control (the platform's spelling setConent).
package kd.bos.form.control;

public class Html extends Control {

    public void setConent(String content) {
        state("content", content);
    }
}
