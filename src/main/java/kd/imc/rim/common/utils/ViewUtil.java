/*
 * Provides helpers for form plugins that act on the plugin's view. They set an entry grid's
 * summary row, hide controls, open a modal form that calls back into the plugin, and show plain
 * messages or success and failure summaries.
 */
package kd.imc.rim.common.utils;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 页面工具：隐藏按钮、打开弹窗、显示结果
 */
public class ViewUtil {

    public static final String LINE_SEPARATOR = "\r\n";

    private ViewUtil() {
    }

    /**
     * 分录的合计行
     */
    public static void setSummaryData(AbstractFormPlugin plugin, String entryKey, Map<String, Object> data) {
        ((kd.bos.form.control.EntryGrid) plugin.getView().getControl(entryKey)).setFloatButtomData(data);
    }

    public static void hideToolbar(AbstractFormPlugin plugin, String... keys) {
        // All given keys are hidden in one call.
        plugin.getView().setVisible(Boolean.FALSE, keys);
    }

    public static void openDialog(AbstractFormPlugin plugin, Map<String, ?> customParams, String formId, String callBackKey) {
        openDialog(plugin, null, customParams, formId, callBackKey);
    }

    /**
     * 以模态窗口打开表单，关闭时回调 callBackKey
     */
    public static void openDialog(AbstractFormPlugin plugin, String caption, Map<String, ?> customParams, String formId, String callBackKey) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(formId);
        if (caption != null) {
            showParameter.setCaption(caption);
        }
        if (customParams != null) {
            // The params are copied into a new HashMap, so later changes to the caller's map do
            // not reach the opened form.
            showParameter.setCustomParams(new HashMap<String, Object>(customParams));
        }
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The close callback is bound to this plugin and callBackKey, so the plugin's close
        // handling gets that key and can tell which dialog closed.
        showParameter.setCloseCallBack(new CloseCallBack(plugin, callBackKey));
        plugin.getView().showForm(showParameter);
    }

    public static void showMessage(AbstractFormPlugin plugin, String message) {
        plugin.getView().showMessage(message);
    }

    /**
     * 显示操作结果：成功、失败数量与明细
     */
    public static void showMessage(AbstractFormPlugin plugin, String title, String message, int successNum, int failNum) {
        String head = String.format(ResManager.loadKDString("%1$s：成功%2$s条，失败%3$s条", "ViewUtil_0", "imc-rim-common"),
                title, successNum, failNum);
        // The detail message is appended on a new line only when at least one item failed. With
        // zero failures only the localized count line is shown, for example 3 succeeded and 0
        // failed.
        plugin.getView().showMessage(failNum > 0 ? head + LINE_SEPARATOR + message : head);
    }
}
