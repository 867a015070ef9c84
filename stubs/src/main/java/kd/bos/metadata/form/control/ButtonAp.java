// Stand-in for the Kingdee Cosmic platform: a button built in code.
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ControlAp;

public class ButtonAp extends ControlAp {
}
