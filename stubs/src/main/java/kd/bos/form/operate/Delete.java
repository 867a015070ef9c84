// Stand-in for the Kingdee Cosmic platform: the delete operation of a form (source of its events).
package kd.bos.form.operate;

import kd.bos.form.IFormView;

public class Delete extends FormOperate {

    public Delete(String operateKey, IFormView view) {
        super(operateKey, view);
    }
}
