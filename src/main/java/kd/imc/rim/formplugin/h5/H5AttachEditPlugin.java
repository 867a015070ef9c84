/*
 * Lets a mobile user change one attachment record's name and remark. When the form is created it
 * reads the attachment id from its custom parameters and fills the fields from the database. Any
 * field change sets an "editFlag" entry in the page cache to "1". Confirm checks that flag, writes
 * the new values and an update time back to "rim_attach", sends an "edit" payload to the parent
 * views and closes them.
 */
package kd.imc.rim.formplugin.h5;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.helper.ImcSaveServiceHelper;

public class H5AttachEditPlugin extends AbstractMobFormPlugin {
    @Override
    public void afterCreateNewData(EventObject e) {
        initData();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Button confirmButton = (Button) this.getControl("confirm");
        confirmButton.addClickListener(this);
        Button cancelButton = (Button) this.getControl("cancel");
        cancelButton.addClickListener(this);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // The flag is kept in the page cache so it survives between requests of the same page; the
        // change itself is read back from the model at submit time.
        this.getPageCache().put("editFlag", "1");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        if ("confirm".equals(control.getKey())) {
            submitData();
        } else if ("cancel".equals(control.getKey())) {
            // The opening view is closed first, then this one, so cancelling dismisses both levels
            // at once.
            getView().getParentView().close();
            getView().close();
        }
    }

    /**
     * 提交数据
     */
    private void submitData() {
        String editFlag = this.getPageCache().get("editFlag");
        // A missing flag or "0" means no field has changed since the form opened, so nothing is
        // saved.
        if (StringUtils.isEmpty(editFlag) || "0".equals(editFlag)) {
            getView().showTipNotification(ResManager.loadKDString("数据未作改动", "H5AttachEditPlugin_0", "imc-rim-formplugin", new Object[0]));
            return;
        }
        Object attachNameObj = getModel().getValue("attach_name");
        if (ObjectUtils.isEmpty(attachNameObj)) {
            getView().showErrorNotification(ResManager.loadKDString("附件名称不能为空", "H5AttachEditPlugin_1", "imc-rim-formplugin", new Object[0]));
            return;
        }
        String attachName = attachNameObj.toString();
        String remark = "";
        if (!ObjectUtils.isEmpty(getModel().getValue("remark"))) {
            remark = getModel().getValue("remark").toString();
        }

        Map<String, Object> parentCustomParams = getView().getFormShowParameter().getCustomParams();
        // rowIndex defaults to 0 when absent; going through String.valueOf accepts either an
        // Integer or a numeric String.
        int rowIndex = 0;
        if (!ObjectUtils.isEmpty(parentCustomParams.get("rowIndex"))) {
            rowIndex = Integer.parseInt(String.valueOf(parentCustomParams.get("rowIndex")));
        }
        // The id parameter is required: if it is missing, toString throws a NullPointerException,
        // and a non-numeric value throws NumberFormatException.
        long id = Long.parseLong(parentCustomParams.get("id").toString());
        QFilter idFilter = new QFilter("id", "=", id);
        // Only the fields being written are loaded. If no record matches, the method ends silently
        // without saving or closing.
        DynamicObject obj = BusinessDataServiceHelper.loadSingle("rim_attach", "id, attach_name, remark, update_time", new QFilter[]{idFilter});
        if (!ObjectUtils.isEmpty(obj)){
            obj.set("remark", remark);
            obj.set("attach_name", attachName);
            obj.set("update_time", new Date());
            ImcSaveServiceHelper.update(obj);

            // Example payload:
            // {"attach_name":"invoice.pdf","remark":"","rowIndex":2,"type":"edit"}; the "type" key
            // marks it as an edit result.
            JSONObject newAttachData = new JSONObject();
            newAttachData.put("attach_name", attachName);
            newAttachData.put("remark", remark);
            newAttachData.put("rowIndex", rowIndex);
            newAttachData.put("type", "edit");
            // The same payload goes to the opener's parent and to the opener itself, so both
            // levels can refresh the row at rowIndex.
            if(getView().getParentView() != null){
                getView().getParentView().returnDataToParent(newAttachData);
            }
            getView().returnDataToParent(newAttachData);
            if(getView().getParentView() != null){
                getView().getParentView().close();
            }
            getView().close();
        }
    }

    /**
     * 初始化数据
     */
    private void initData() {
        Map<String, Object> parentCustomParams = getView().getFormShowParameter().getCustomParams();
        long id = Long.parseLong(parentCustomParams.get("id").toString());
        QFilter idFilter = new QFilter("id", "=", id);
        // Read-only query used only to show the current values; the record saved on submit is
        // loaded again separately.
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("rim_attach", "create_time, attach_name, remark", idFilter.toArray());
        // When no record matches, an error is shown and the fields stay empty.
        if (ObjectUtils.isEmpty(dynamicObject)) {
            getView().showErrorNotification(ResManager.loadKDString("数据库中找不到附件该附件信息", "H5AttachEditPlugin_2", "imc-rim-formplugin", new Object[0]));
            return;
        }
        String attachName = dynamicObject.getString("attach_name");
        String remark = dynamicObject.getString("remark");

        getModel().setValue("attach_name", attachName);
        getModel().setValue("remark", remark);
    }

}
