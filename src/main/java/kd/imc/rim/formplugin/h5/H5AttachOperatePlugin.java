/*
 * Mobile action menu for one attachment row, offering edit, delete and cancel. It reads the
 * attachment id, row index and serial number from its own custom parameters. Edit hides the
 * "flexpanelap" panel and opens the attachment edit form modally, passing the id and row index.
 * Delete opens a centred modal confirm form. When that form closes with "right_button", the
 * attachment is deleted through AttachSaveService, a {attachId, rowIndex, type:"delete"} payload
 * goes to the parent and the menu closes. confirmCallBack handles a message box with id
 * "delCallBack" the same way, but reads the ids from the box's JSON custom value.
 */
package kd.imc.rim.formplugin.h5;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.imc.rim.common.h5.H5PluginService;
import kd.imc.rim.common.invoice.query.AttachSaveService;

/**
 * 附件操作移动端
 *
 */
public class H5AttachOperatePlugin extends AbstractMobFormPlugin {
    /**
     * The values must match the control keys on the form, because click dispatches on
     * control.getKey().
     */
    private static final String EDIT_BUTTON = "edit";
    private static final String DELETE_BUTTON = "delete";
    private static final String CANCEL_BUTTON = "cancel";

    @Override
    public void afterCreateNewData(EventObject e) {
        initData();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        String[] targets = new String[]{EDIT_BUTTON, DELETE_BUTTON, CANCEL_BUTTON};
        // One call registers this plugin as the click listener for all three keys.
        this.addClickListeners(targets);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Map<String, Object> parentCustomParams = this.getView().getFormShowParameter().getCustomParams();
        // These casts run before the key check, so every click, cancel included, needs attachId
        // stored as a Long and rowIndex as an Integer. A missing rowIndex fails on unboxing.
        Long attachId = (Long) parentCustomParams.get("attachId");
        int rowIndex = (Integer) parentCustomParams.get("rowIndex");
        Control control = (Control) evt.getSource();
        if (H5AttachOperatePlugin.EDIT_BUTTON.equals(control.getKey())) {
            // The panel is hidden while the edit form is open; initData makes it visible again
            // each time this form is created.
            getView().setVisible(Boolean.FALSE, new String[]{"flexpanelap"});
            this.showEditAttach(attachId, rowIndex);
        }
        if (H5AttachOperatePlugin.DELETE_BUTTON.equals(control.getKey())) {
            MobileFormShowParameter parameter = new MobileFormShowParameter();
            parameter.setFormId("rim_h5_common_confirm");
            // 设置回调
            CloseCallBack callBack = new CloseCallBack(this, "rim_h5_common_confirm");
            parameter.setCloseCallBack(callBack);
            // 设置弹出方式
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            // 设置自定义参数
            Map<String, String> myOwnOpenStyle = new HashMap<>(1);
            // 位置设置为居中.
            myOwnOpenStyle.put("position", "center");
            parameter.getOpenStyle().setCustParam(myOwnOpenStyle);
            // 设置自定义参数
            Map<String, Object> customerParam = new HashMap<>(1);
            // The warning text reaches the confirm form under the "msg" key of its custom
            // parameters.
            customerParam.put("msg", ResManager.loadKDString("删除后数据将无法恢复，是否确认删除？", "H5AttachOperatePlugin_0", "imc-rim-formplugin", new Object[0]));
            parameter.setCustomParams(customerParam);

            getView().showForm(parameter);
        }
        // The three checks are separate ifs, but a key can match only one of them, so at most one
        // branch runs.
        if (H5AttachOperatePlugin.CANCEL_BUTTON.equals(control.getKey())) {
            getView().close();
        }
    }

    /**
     * 确认回调函数
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // Only Yes with callback id "delCallBack" deletes. No closes the menu, and any other
        // result does nothing.
        if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            if ("delCallBack".equals(callBackId)) {
                if (StringUtils.isBlank(messageBoxClosedEvent.getCustomVaule())) {
                    getView().showTipNotification(ResManager.loadKDString("找不到需要删除的附件信息", "H5AttachOperatePlugin_1", "imc-rim-formplugin", new Object[0]));
                    return;
                }
                // The custom value is expected to be JSON such as {"attachId":123,"rowIndex":2}; a
                // missing rowIndex fails when it is unboxed to int.
                JSONObject customParam = JSONObject.parseObject(messageBoxClosedEvent.getCustomVaule());
                Long attachId = customParam.getLong("attachId");
                int rowIndex = customParam.getInteger("rowIndex");
                this.deleteSingleAttach(attachId);

                JSONObject returnData = new JSONObject();
                returnData.put("attachId", attachId);
                returnData.put("rowIndex", rowIndex);
                returnData.put("type", "delete");
                // The "delete" type lets the parent tell this payload apart from the "edit"
                // payload of the edit form.
                this.getView().returnDataToParent(returnData);

                this.getView().close();
            }
        } else if (MessageBoxResult.No.equals(messageBoxClosedEvent.getResult())) {
            this.getView().close();
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        if ("rim_h5_common_confirm".equals(closedCallBackEvent.getActionId())) {
            String returnData = (String) closedCallBackEvent.getReturnData();
            // "left_button" closes without deleting, and "right_button" confirms. Any other return
            // value, including null, leaves the menu open.
            if ("left_button".equals(returnData)) {
                getView().close();
            }
            if ("right_button".equals(returnData)) {
                Map<String, Object> parentCustomParams = this.getView().getFormShowParameter().getCustomParams();
                Long attachId = (Long) parentCustomParams.get("attachId");
                int rowIndex = (Integer) parentCustomParams.get("rowIndex");
                this.deleteSingleAttach(attachId);

                JSONObject backData = new JSONObject();
                backData.put("attachId", attachId);
                backData.put("rowIndex", rowIndex);
                backData.put("type", "delete");
                this.getView().returnDataToParent(backData);

                this.getView().close();
            }
        }
    }

    /**
     * 编辑附件
     */
    private void showEditAttach(Long attachId, int rowIndex) {
        MobileFormShowParameter showAttachEditForm = new MobileFormShowParameter();
        showAttachEditForm.setFormId("rim_h5_attach_edit");
        // 设置弹出方式
        showAttachEditForm.getOpenStyle().setShowType(ShowType.Modal);
        // 设置自定义参数
        Map<String, String> myOwnOpenStyle = new HashMap<>(1);
        // 位置设置为居中.
        myOwnOpenStyle.put("position", "center");
        showAttachEditForm.getOpenStyle().setCustParam(myOwnOpenStyle);

        // 自定义参数
        Map<String, Object> customerParam = new HashMap<>(3);
        // The keys "id" and "rowIndex" are the ones the edit form reads from its own custom
        // parameters.
        customerParam.put("id", attachId);
        customerParam.put("rowIndex", rowIndex);
        // This form's own custom parameters are passed to H5PluginService.setCommonParam together
        // with the new map before it is handed to the edit form.
        H5PluginService.setCommonParam(customerParam, getView().getFormShowParameter().getCustomParams());
        showAttachEditForm.setCustomParams(customerParam);

        // 关闭后处理回调
        CloseCallBack closeCallBack = new CloseCallBack(this, "rim_h5_attach_edit");
        showAttachEditForm.setCloseCallBack(closeCallBack);
        this.getView().showForm(showAttachEditForm);
    }


    /**
     * 删除单条附件明细
     *
     * @param attachId 附件id
     * @return 是否执行了删除
     */
    private Boolean deleteSingleAttach(Long attachId) {
        // A blank id returns FALSE without calling the delete service; otherwise TRUE is returned
        // once deleteAttach returns.
        if (StringUtils.isBlank(attachId)) {
            return Boolean.FALSE;
        }
        Map<String, Object> parentCustomParams = this.getView().getFormShowParameter().getCustomParams();
        // The serial number comes from this menu's custom parameters and may be null if the opener
        // did not supply it.
        String serialNo = (String) parentCustomParams.get("serialNo");
        AttachSaveService.deleteAttach(attachId, serialNo);

        return Boolean.TRUE;
    }

    private void initData() {
        // 上级控件显示
        getView().setVisible(Boolean.TRUE, new String[]{"flexpanelap"});
    }

}
