// Stand-in for the Kingdee Cosmic platform: a form page as its plug-ins see it.
package kd.bos.form;

import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

public interface IFormView {

    <T extends Control> T getControl(String key);

    IDataModel getModel();

    /** Sets the page's status (the show parameter's status). */
    void setStatus(kd.bos.bill.OperationStatus status);

    IPageCache getPageCache();

    FormShowParameter getFormShowParameter();

    String getPageId();

    String getEntityId();

    String getFormId();

    IFormView getParentView();

    default void setFormTitle(kd.bos.dataentity.entity.LocaleString title) {
        ((kd.bos.mvc.form.FormView) this).setState("title", "text", String.valueOf(title));
    }

    IFormView getView(String pageId);

    IFormView getViewNoPlugin(String pageId);

    void showForm(FormShowParameter parameter);

    void showMessage(String message);

    void showTipNotification(String message);

    void showTipNotification(String message, Integer duration);

    void showSuccessNotification(String message);

    void showSuccessNotification(String message, Integer duration);

    void showErrorNotification(String message);

    void showErrMessage(String message, String title);

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener);

    void showConfirm(String message, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener);

    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener);

    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener,
            Map<Integer, String> btnNames);

    void showOperationResult(OperationResult result);

    void showOperationResult(OperationResult result, String title);

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    /** Enables or disables fields of one entry row; the stand-in records it as the fields' state. */
    default void setEnable(Boolean enable, int row, String... keys) {
        setEnable(enable, keys);
    }

    void returnDataToParent(Object data);

    void close();

    OperationResult invokeOperation(String operateKey);

    void updateView();

    void updateView(String key);

    void openUrl(String url);

    /** Downloads a file on the client: the host prints its url. */
    default void download(String url) {
        openUrl(url);
    }

    /** Shows a file preview (FileService.preview): the host prints the opened file. */
    default void previewAttachment(java.util.Map<String, Object> preview) {
        openUrl(String.valueOf(preview.get("url")));
    }

    boolean existView(String pageId);

    void activate();

    void sendFormAction(IFormView view);

    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener,
            Map<Integer, String> btnNames, String customValue);

    void executeClientCommand(String methodName, Object... args);

    void showLoading(kd.bos.dataentity.entity.LocaleString text);

    void hideLoading();

    default void showLoading(kd.bos.dataentity.entity.LocaleString text, int delay, boolean mask) {
        showLoading(text);
    }

    default void hideLoading(boolean mask) {
        hideLoading();
    }

    default void showMessage(String message, String detail, MessageTypes type) {
        showMessage(detail == null || detail.isEmpty() ? message : message + " " + detail);
    }

    /** The client calls the plug-ins' clientCallBack after the delay (the stand-in calls at once). */
    default void addClientCallBack(String name, int delay) {
    }

    void updateControlMetadata(String key, Map<String, Object> metadata);

    /** A service of the page (the client proxy). */
    default <T> T getService(Class<T> type) {
        return type == IClientViewProxy.class ? type.cast(new kd.bos.mvc.form.ClientViewProxy((kd.bos.mvc.form.FormView) this)) : null;
    }
}
