// Stand-in for the Kingdee Cosmic platform: what to open (form id), with which parameters, how.
package kd.bos.form;

import java.util.HashMap;
import java.util.Map;

public class FormShowParameter {

    private String formId;
    private String caption;
    private String pageId;
    private String parentPageId;
    private Map<String, Object> customParams = new HashMap<>();
    private final OpenStyle openStyle = new OpenStyle();
    private CloseCallBack closeCallBack;
    private boolean showTitle = true;
    private boolean showClose = true;
    private Object status;
    private boolean hasRight;

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public String getParentPageId() {
        return parentPageId;
    }

    public void setParentPageId(String parentPageId) {
        this.parentPageId = parentPageId;
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public void setCustomParams(Map<String, Object> customParams) {
        this.customParams = customParams == null ? new HashMap<>() : customParams;
    }

    @SuppressWarnings("unchecked")
    public <T> T getCustomParam(String key) {
        return (T) customParams.get(key);
    }

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    public boolean isShowTitle() {
        return showTitle;
    }

    public void setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
    }

    public boolean isShowClose() {
        return showClose;
    }

    public void setShowClose(boolean showClose) {
        this.showClose = showClose;
    }

    public Object getStatus() {
        return status;
    }

    public void setStatus(Object status) {
        this.status = status;
    }

    /** The status value: a bill opened on a pk without a status is in EDIT, else ADDNEW. */
    public int getStatusValue() {
        if (status instanceof kd.bos.bill.OperationStatus) {
            return ((kd.bos.bill.OperationStatus) status).getValue();
        }
        boolean onPk = this instanceof kd.bos.bill.BillShowParameter && ((kd.bos.bill.BillShowParameter) this).getPkId() != null;
        return (onPk ? kd.bos.bill.OperationStatus.EDIT : kd.bos.bill.OperationStatus.ADDNEW).getValue();
    }

    /** The form id of the page this one opened from. */
    public String getParentFormId() {
        kd.bos.mvc.form.FormView parent = parentPageId == null ? null : kd.bos.mvc.form.FormView.find(parentPageId);
        return parent == null ? null : parent.getFormId();
    }

    public void setHasRight(boolean hasRight) {
        this.hasRight = hasRight;
    }
}
