// Stand-in for the Kingdee Cosmic platform: a bill form page.
package kd.bos.bill;

import kd.bos.form.IFormView;

public interface IBillView extends IFormView {
}
