// Stand-in for the Kingdee Cosmic platform: a label showing a text.
package kd.bos.form.control;

public class Label extends Control {

    public void setText(String text) {
        state("text", text);
    }
}
