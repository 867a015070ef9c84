// Stand-in for the Kingdee Cosmic platform: a button.
package kd.bos.form.control;

public class Button extends Control {

    public void setText(String text) {
        state("text", text);
    }
}
