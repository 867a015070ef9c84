/*
 * Shows a mobile operation picker. Only buttons whose keys appear in the "showOperate" custom
 * parameter are visible, and each OperateType code is also a control key. Tapping a button returns
 * its OperateType to the parent and closes. Delete is the exception: it first asks for
 * confirmation and returns DELETE only after Yes. A key matching no type shows a tip and closes.
 */
package kd.imc.rim.formplugin.h5;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.rim.common.constant.OperateType;

import org.apache.commons.collections4.CollectionUtils;

/**
 * @Description: h5发票通用操作
 */

@SuppressWarnings("unchecked") public class H5CommonOperatePlugin extends AbstractFormPlugin {

    @Override public void registerListener(EventObject e) {
        // Registers every OperateType code as a click key; the array is sized by the enum's
        // length.
        this.addClickListeners(OperateType.getStringValues().toArray(new String[OperateType.values().length]));
    }

    @Override public void afterCreateNewData(EventObject e) {
        initData();
    }

    @Override public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control)evt.getSource();
        String key = control.getKey();
        // Finds the enum whose code equals the tapped key. The return after a match means the
        // unsupported-operation tip is reached only when no code matches.
        for (OperateType operateType : OperateType.values()) {
            if (key.equals(operateType.getCode())) {
                if (OperateType.DELETE.getCode().equals(key)) {
                    // Supplies custom labels for the No and Yes buttons of the confirm box.
                    Map<Integer, String> btnNameMaps = new HashMap<>(2);
                    btnNameMaps.put(MessageBoxResult.No.getValue(),
                        ResManager.loadKDString("取消", "H5CommonOperatePlugin_9", "imc-rim-formplugin"));
                    btnNameMaps.put(MessageBoxResult.Yes.getValue(),
                        ResManager.loadKDString("确认", "H5CommonOperatePlugin_10", "imc-rim-formplugin"));

                    this.getView().showConfirm(
                        ResManager.loadKDString("删除后数据将无法恢复，是否确认删除？", "H5CommonOperatePlugin_11", "imc-rim-formplugin"),
                        "", MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("delCallBack"),
                        btnNameMaps);
                } else {
                    getView().returnDataToParent(operateType);
                    this.getView().close();
                }
                return;
            }
        }

        getView().showTipNotification(
            String.format(
                ResManager.loadKDString("暂不支持的操作类型 %1$s", "H5CommonOperatePlugin_8", "imc-rim-formplugin"),
                key));
        this.getView().close();
    }


    /**
     * Yes on "delCallBack" returns DELETE and closes. No closes without returning anything. Any
     * other result leaves the form open.
     */
    @Override public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            if ("delCallBack".equals(callBackId)) {
                getView().returnDataToParent(OperateType.DELETE);
                this.getView().close();
            }
        } else if (MessageBoxResult.No.equals(messageBoxClosedEvent.getResult())) {
            this.getView().close();
        }
    }

    /**
     * When "showOperate" is null or empty, every button keeps its designed visibility. Otherwise
     * each code is shown exactly when it is listed; for example, a list holding only DELETE's code
     * hides every other operate button.
     */
    private void initData() {
        List<String> operates = getView().getFormShowParameter().getCustomParam("showOperate");
        if (CollectionUtils.isEmpty(operates)) {
            return;
        }
        for (OperateType operateType : OperateType.values()) {
            if (operates.contains(operateType.getCode())) {
                getView().setVisible(Boolean.TRUE, operateType.getCode());
            } else {
                getView().setVisible(Boolean.FALSE, operateType.getCode());
            }
        }
    }
}
