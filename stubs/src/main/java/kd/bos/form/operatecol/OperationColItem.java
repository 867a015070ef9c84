// Stand-in for the Kingdee Cosmic platform: an item of an operation column cell.
package kd.bos.form.operatecol;

public class OperationColItem {

    private String operationKey;
    private boolean visible = true;

    public String getOperationKey() {
        return operationKey;
    }

    public void setOperationKey(String operationKey) {
        this.operationKey = operationKey;
    }

    public void setLocked(boolean locked) {
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
