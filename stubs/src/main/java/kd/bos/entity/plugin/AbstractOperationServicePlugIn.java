// Stand-in for the Kingdee Cosmic platform: a plug-in of an entity's operation (bound in the
// entity's schema by "@op <key> <class>"); the stand-in raises onAddValidators.
package kd.bos.entity.plugin;

public abstract class AbstractOperationServicePlugIn {

    private String operateKey;

    /**
     * This stub only raises onAddValidators; the platform's class has further events, such as
     * beforeExecuteOperationTransaction.
     */
    public void onAddValidators(AddValidatorsEventArgs e) {
    }

    public String getOperateKey() {
        return operateKey;
    }

    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }
}
