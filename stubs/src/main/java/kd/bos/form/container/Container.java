// Stand-in for the Kingdee Cosmic platform: a panel that holds other controls (or a child form).
package kd.bos.form.container;

import kd.bos.form.control.Control;

public class Container extends Control {
}
