// Stand-in for the Kingdee Cosmic platform: the inline size of a form opened floating (presentation only).
package kd.bos.form;

public class StyleCss {

    private String width;
    private String height;

    public void setWidth(String width) {
        this.width = width;
    }

    public void setHeight(String height) {
        this.height = height;
    }
}
