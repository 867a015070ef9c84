// Stand-in for the Kingdee Cosmic platform: the style of a control built in code.
package kd.bos.metadata.form;

public class Style {

    private Margin margin;
    private Margin border;
    private Margin padding;

    public void setMargin(Margin margin) {
        this.margin = margin;
    }

    public void setBorder(Border border) {
        this.border = border;
    }

    public void setPadding(Padding padding) {
        this.padding = padding;
    }

    @Override
    public String toString() {
        return "margin" + margin + (border == null ? "" : " border" + border) + (padding == null ? "" : " padding" + padding);
    }
}
