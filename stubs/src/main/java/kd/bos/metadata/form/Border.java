// Stand-in for the Kingdee Cosmic platform: the borders of a control's style, side by side like its margins.
package kd.bos.metadata.form;

public class Border extends Margin {
}
