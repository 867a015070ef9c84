// Stand-in for the Kingdee Cosmic platform: opens a bill form, on a bill (pk) or new.
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

public class BillShowParameter extends FormShowParameter {

    private Object pkId;

    public void setAppId(String appId) {
        setCustomParam("appId", appId);
    }

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }
}
