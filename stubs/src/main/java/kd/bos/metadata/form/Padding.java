// Stand-in for the Kingdee Cosmic platform: the paddings of a control's style, side by side like its margins.
package kd.bos.metadata.form;

public class Padding extends Margin {
}
