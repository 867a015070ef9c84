// Stand-in for the Kingdee Cosmic platform: the value labels of a chart series.
package kd.bos.form.chart;

public class Label {

    private Position position;
    private boolean show;

    public void setPosition(Position position) {
        this.position = position;
    }

    /**
     * Color and formatter are ignored in this stub; the platform applies them to the labels.
     */
    public void setColor(String color) {
    }

    public void setFormatter(String formatter) {
    }

    public void setShow(boolean show) {
        this.show = show;
    }

    @Override
    public String toString() {
        return show ? "shown " + position : "hidden";
    }
}
