// Stand-in for the Kingdee Cosmic platform: an operation of a form (its key), the source of the
// operation events.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.IFormView;

public class FormOperate {

    private final String operateKey;
    private final IFormView view;
    private final OperateOption option = OperateOption.create();

    public FormOperate(String operateKey, IFormView view) {
        this.operateKey = operateKey;
        this.view = view;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public IFormView getView() {
        return view;
    }

    public OperateOption getOption() {
        return option;
    }
}
