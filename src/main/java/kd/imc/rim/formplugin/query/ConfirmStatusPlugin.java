/*
 * Dialog for choosing a new status for invoices through the radio group radiogroup, with a
 * two-line note that changes with the choice. OK returns {status: chosen value} to the parent and
 * closes the dialog, or shows an error if nothing is chosen. Cancel closes without returning data.
 */
package kd.imc.rim.formplugin.query;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.plugin.AbstractFormPlugin;

public class ConfirmStatusPlugin extends AbstractFormPlugin implements RowClickEventListener {

    private static final String RADIO_GROUP = "radiogroup";

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners("btnok", "btncancel", "radio_using");
    }

    @Override
    public void afterBindData(EventObject e) {
        Label labelap = this.getView().getControl("labelap");
        Label labelap1 = this.getView().getControl("labelap1");
        labelap.setText(ResManager.loadKDString("     * 备注：修改为“未用”前，请在ERP系统中确认选中发票没有", "ConfirmStatusPlugin_0", "imc-rim-formplugin", new Object[0]));
        labelap1.setText(ResManager.loadKDString("         跟其他有效单据关联", "ConfirmStatusPlugin_1", "imc-rim-formplugin", new Object[0]));
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control)evt.getSource();
        if ("btnok".equals(control.getKey())) {
            Map<String, Object> data = new HashMap<>(1);

            if (ObjectUtils.isEmpty(this.getModel().getValue(RADIO_GROUP))) {
                this.getView().showErrorNotification(ResManager.loadKDString("请选择新的报销单状态", "ConfirmStatusPlugin_2", "imc-rim-formplugin", new Object[0]));
                return;
            }

            // The raw radio value is returned, for example 30 when the in-use option is chosen.
            data.put("status", this.getModel().getValue(RADIO_GROUP));
            getView().returnDataToParent(data);
            getView().close();
        }
        if ("btncancel".equals(control.getKey())) {
            getView().close();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String fieldKey = e.getProperty().getName();
        Label labelap = this.getView().getControl("labelap");
        Label labelap1 = this.getView().getControl("labelap1");
        if (RADIO_GROUP.equals(fieldKey)) {
            ChangeData[] changeDatas = e.getChangeSet();
            // Only the first change record is read, and the radio value is taken as a String.
            String newData = (String) changeDatas[0].getNewValue();

            // Values 1, 30 and 60 select the notes for unused, in use and used; any other value
            // leaves the previous note in place.
            if ("1".equals(newData)) {
                labelap.setText(ResManager.loadKDString("     * 备注：修改为“未用”前，请在ERP系统中确认选中发票没有", "ConfirmStatusPlugin_0", "imc-rim-formplugin", new Object[0]));
                labelap1.setText(ResManager.loadKDString("    跟其他有效单据关联", "ConfirmStatusPlugin_3", "imc-rim-formplugin", new Object[0]));
            } else if ("30".equals(newData)) {
                labelap.setText(ResManager.loadKDString("    * 备注：修改为“在用”前，请在ERP系统中确认选中发票", "ConfirmStatusPlugin_4", "imc-rim-formplugin", new Object[0]));
                labelap1.setText(ResManager.loadKDString("    与有且只有一个有效未审批通过的单据关联", "ConfirmStatusPlugin_5", "imc-rim-formplugin", new Object[0]));
            } else if ("60".equals(newData)) {
                labelap.setText(ResManager.loadKDString("     * 备注：修改为“已用”前，请在ERP系统中确认选中发票", "ConfirmStatusPlugin_6", "imc-rim-formplugin", new Object[0]));
                labelap1.setText(ResManager.loadKDString("     与有且只有一个已审批通过的单据关联", "ConfirmStatusPlugin_7", "imc-rim-formplugin", new Object[0]));
            }
        }
    }

}
