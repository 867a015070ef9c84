/*
 * Keeps a card entry of uploaded attachments for a mobile form. Files passed in the "fileArray"
 * custom parameter at creation, or reported later by the camera control's "cameraUpload" event,
 * are saved through FpzsAttachService and added as rows. Tapping a row opens a detail form, and
 * the "more" button opens an operate form. Both report back through closedCallBack, which edits or
 * deletes the row at the index they return. Each add or delete refreshes the count label and the
 * empty-state panel, and the submit button returns the list of row ids to the parent and closes.
 */
package kd.imc.rim.formplugin.h5;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.h5.H5PluginService;
import kd.imc.rim.common.invoice.file.InvoiceAttachCaremaService;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.formplugin.fpzs.FpzsAttachService;

import org.apache.commons.lang.StringUtils;

/**
 * @Description: h5 附件上传
 */

@SuppressWarnings("unchecked") public class H5AttachUploadPlugin extends AbstractMobFormPlugin
    implements UploadListener, CellClickListener {
    private static Log logger = LogFactory.getLog(H5AttachUploadPlugin.class);
    // 附件类型
    private final static String[] ALLOW_FILE_TYPE
        = new String[] {"png", "bmp", "jpg", "jpeg", "webp", "pdf", "doc", "docx", "xls", "xlsx", "pptx", "txt"};
    /**
     * 实体编码
     */
    private static final String ATTACH_ENTITY = "attach_entity";

    /**
     * Clears leftover entry rows first so the list starts empty, then sets up the camera upload
     * control before loading any files the parent passed in.
     */
    @Override public void afterCreateNewData(EventObject e) {
        // 删除之前操作的缓存数据
        this.getModel().deleteEntryData(ATTACH_ENTITY);
        InvoiceAttachCaremaService attachService = new InvoiceAttachCaremaService();
        CustomControl customcontrol = this.getControl("customcontrolap");
        attachService.initH5AttachUpload(Boolean.TRUE, customcontrol, "add_continue");

        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        if (customParams != null) {
            logger.info("初始化附件上传列表：" + customParams);
            if (customParams.get("fileArray") != null) {
                JSONArray fileArray = JSON.parseArray(customParams.get("fileArray").toString());
                recognitionAttach(fileArray);
            }
            // Drops the consumed file list and parent page id from the show parameters. These same
            // parameters are later handed to H5PluginService.setCommonParam when child forms open.
            customParams.remove("parentPageId");
            customParams.remove("fileArray");
        }

        // Runs even when no files were passed, so an empty list still shows the data_empty panel
        // and a zero count.
        updateAttachNum();
    }

    /**
     * Handles two unrelated keys, "more" and "submit_button", with two separate if blocks rather
     * than an else chain.
     */
    @Override public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control)evt.getSource();

        // 重复点击校验
        String isClicked = CacheHelper.get("moreButton" + this.getView().getPageId());
        if (!"1".equals(isClicked) && "more".equals(control.getKey())) {
            CacheHelper.put("moreButton" + this.getView().getPageId(), "1", 1);

            MobileFormShowParameter moreForm = new MobileFormShowParameter();
            moreForm.setFormId("rim_h5_attach_operate");
            moreForm.getOpenStyle().setShowType(ShowType.Modal);

            // attachid is read from the entry's current row, which is the card the "more" button
            // belongs to.
            Object idObj = getModel().getValue("attachid");
            if (idObj == null) {
                getView().showErrorNotification(
                    ResManager.loadKDString("点击附件的id为空", "H5AttachUploadPlugin_18", "imc-rim-formplugin"));
                return;
            }

            String attachId = idObj.toString();
            if (StringUtils.isEmpty(attachId)) {
                getView().showErrorNotification(
                    ResManager.loadKDString("点击附件的id为空", "H5AttachUploadPlugin_18", "imc-rim-formplugin"));
                return;
            }
            // A non-numeric id makes Long.parseLong throw NumberFormatException.
            Long id = Long.parseLong(attachId);
            Map<String, Object> customerParam = new HashMap<>(3);
            customerParam.put("attachId", id);
            // The row index travels to the child form and comes back in its return data, so
            // closedCallBack can edit or delete that same row.
            customerParam.put("rowIndex", control.getModel().getEntryCurrentRowIndex(ATTACH_ENTITY));

            H5PluginService.setCommonParam(customerParam, getView().getFormShowParameter().getCustomParams());

            // This action id must match the "rim_h5_attach_operate" branch in closedCallBack.
            CloseCallBack closeCallBack = new CloseCallBack(this, "rim_h5_attach_operate");
            moreForm.setCloseCallBack(closeCallBack);
            moreForm.setCustomParams(customerParam);

            this.getView().showForm(moreForm);
        }

        if ("submit_button".equals(control.getKey())) {
            // Collects the id of every row and skips rows whose attachid is empty. For example,
            // rows with ids "11", "" and "13" return [11, 13].
            int count = getModel().getEntryRowCount(ATTACH_ENTITY);
            List<Long> attachIds = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                String attachid = (String)getModel().getValue("attachid", i);
                if (StringUtils.isNotEmpty(attachid)) {
                    attachIds.add(Long.parseLong(attachid));
                }
            }
            getView().returnDataToParent(attachIds);
            this.getView().close();
        }
    }

    /**
     * Sends card-entry cell taps and both button taps to this plugin's cellClick and click
     * methods.
     */
    @Override public void registerListener(EventObject e) {
        CardEntry cardEntry = this.getControl(ATTACH_ENTITY);
        cardEntry.addCellClickListener(this);

        Button moreButton = this.getControl("more");
        moreButton.addClickListener(this);

        Button submitButton = this.getControl("submit_button");
        submitButton.addClickListener(this);
    }

    /**
     * Uses the same throttling as the "more" button, but under its own cache key, so a row tap and
     * a "more" tap do not block each other.
     */
    @Override public void cellClick(CellClickEvent cellClickEvent) {
        String isClicked = CacheHelper.get("cellClick" + this.getView().getPageId());
        if (!"1".equals(isClicked)) {
            CacheHelper.put("cellClick" + this.getView().getPageId(), "1", 1);

            Long id = Long.parseLong(getModel().getValue("attachid").toString());
            showDetail(id);
        }
    }

    @Override public void cellDoubleClick(CellClickEvent cellClickEvent) {

    }

    /**
     * The camera control sends "cameraUploadStart" first, which shows the loading overlay. It then
     * sends "cameraUpload", whose JSON payload carries fileArray. After the rows are added, the
     * count is refreshed and the overlay is hidden.
     */
    @Override public void customEvent(CustomEventArgs e) {
        String eventArgs = e.getEventArgs();
        if ("cameraUploadStart".equals(e.getEventName())) {
            logger.info("H5上传附件信息：cameraUploadStart" + eventArgs);
            setLoading(true);
        } else if ("cameraUpload".equals(e.getEventName())) {
            logger.info("H5上传附件信息：cameraUpload" + eventArgs);
            JSONObject uploadData = JSON.parseObject(eventArgs);
            JSONArray fileArray = uploadData.getJSONArray("fileArray");
            recognitionAttach(fileArray);
            updateAttachNum();
            setLoading(false);
        }

    }

    /**
     * 相机拍摄返回附件识别
     */
    private void recognitionAttach(JSONArray fileArray) {
        // Only elements with status "success" are saved. Every other element raises its own
        // unsupported-type notification, so two failed files give two notifications.
        for (int i = 0; i < fileArray.size(); i++) {
            JSONObject fileJson = fileArray.getJSONObject(i);
            // 如果识别成功
            if ("success".equals(fileJson.getString("status"))) {
                // 处理http链接
                fileJson = dealHttpUrl(fileJson);
                String urlPath = fileJson.getString("url");
                logger.info("H5附件识别成功，附件路径：" + urlPath);
                String name = fileJson.getString("name");
                DynamicObject dynamicObject = FpzsAttachService.saveAttach(name, urlPath, this);
                // A row is added only when saveAttach returns a saved object. Its values are
                // written to the index that createNewEntryRow returned.
                if (dynamicObject != null) {
                    int rowIndex = getModel().createNewEntryRow(ATTACH_ENTITY);
                    getModel().setValue("attachid", dynamicObject.getLong("id"), rowIndex);
                    getModel().setValue("attach_url", dynamicObject.getString("attach_url"), rowIndex);
                    getModel().setValue("attach_name", dynamicObject.getString("attach_name"), rowIndex);
                    getModel().setValue("create_time",
                        DateUtils.format(dynamicObject.getDate("create_time"), "yyyy-MM-dd HH:mm:ss"), rowIndex);
                    getModel().setValue("remark", dynamicObject.getString("remark"), rowIndex);
                    // 附件预览
                    String iconImage = FpzsAttachService.getPreviewIconFullUrl(dynamicObject);
                    if (!StringUtils.isBlank(iconImage)) {
                        getModel().setValue("image_url", iconImage, rowIndex);
                    }
                }
            } else {
                getView()
                    .showErrorNotification(ResManager.loadKDString("不支持的文件类型", "H5AttachUploadPlugin_22", "imc-rim-formplugin"));
            }
        }

    }

    @Override public void remove(UploadEvent evt) {

    }

    @Override public void beforeClosed(BeforeClosedEvent e) {

    }

    /**
     * Both child forms return a JSON object with "type" and "rowIndex". An empty return, such as a
     * form closed without data, is ignored.
     */
    @Override public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        JSONObject returnData = (JSONObject)closedCallBackEvent.getReturnData();
        if (ObjectUtils.isEmpty(returnData)) {
            return;
        }
        if ("rim_h5_attach_operate".equals(actionId) || "rim_h5_attach_detail".equals(actionId)) {
            String operateType = returnData.getString("type");
            if (StringUtils.isEmpty(operateType)) {
                return;
            }
            int rowIndex = returnData.getInteger("rowIndex");
            // "edit" copies the new name and remark into the row. "delete" removes the row and
            // refreshes the count. "cancel" changes nothing, and any other type shows an error.
            switch (operateType) {
                case "edit":
                    String attachName = returnData.getString("attach_name");
                    String remark = returnData.getString("remark");
                    getView().getModel().setValue("attach_name", attachName, rowIndex);
                    getView().getModel().setValue("remark", remark, rowIndex);
                    break;
                case "delete":
                    getView().getModel().deleteEntryRow(ATTACH_ENTITY, rowIndex);
                    updateAttachNum();
                    getView()
                        .showSuccessNotification(ResManager.loadKDString("附件删除成功", "H5AttachUploadPlugin_23", "imc-rim-formplugin"));
                    break;
                case "cancel":
                    break;
                default:
                    getView().showErrorNotification(
                        ResManager.loadKDString("不支持的附件操作类型", "H5AttachUploadPlugin_24", "imc-rim-formplugin"));
            }
        }
    }

    /**
     * Fills the count into the localized label; for example, 3 rows put 3 in place of %1$s. The
     * data_empty panel is visible only when there are no rows.
     */
    private void updateAttachNum() {
        int attachNum = getModel().getEntryRowCount(ATTACH_ENTITY);
        getModel().setValue("attach_num",
            String.format(ResManager.loadKDString("已拍摄%1$s张附件", "H5AttachUploadPlugin_17", "imc-rim-formplugin"),
                attachNum));
        // 设置空状态的页面样式
        if (attachNum > 0) {
            getView().setVisible(Boolean.FALSE, new String[] {"data_empty"});
        } else {
            getView().setVisible(Boolean.TRUE, new String[] {"data_empty"});
        }
    }

    /**
     * Opens the attachment detail as a floating form. It passes the invoice serialNo when
     * invoice_info is present, plus the attachment id, the current row and the common parameters.
     * The form returns through closedCallBack under "rim_h5_attach_detail".
     */
    private void showDetail(Long id) {
        MobileFormShowParameter showAttachEditForm = new MobileFormShowParameter();
        showAttachEditForm.setFormId("rim_h5_attach_detail");
        showAttachEditForm.getOpenStyle().setShowType(ShowType.Floating);

        JSONObject customerParam = new JSONObject();
        // 获取发票信息
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        // invoice_info must be a JSONObject for this cast to succeed.
        JSONObject invoiceInfo = (JSONObject)params.get("invoice_info");
        if (invoiceInfo != null) {
            String serialNo = invoiceInfo.getString("serialNo");
            customerParam.put("serialNo", serialNo);
        }
        customerParam.put("id", id);
        customerParam.put("rowIndex", getModel().getEntryCurrentRowIndex(ATTACH_ENTITY));

        H5PluginService.setCommonParam(customerParam, getView().getFormShowParameter().getCustomParams());

        showAttachEditForm.setCustomParams(customerParam);

        CloseCallBack closeCallBack = new CloseCallBack(this, "rim_h5_attach_detail");
        showAttachEditForm.setCloseCallBack(closeCallBack);

        this.getView().showForm(showAttachEditForm);
    }

    /**
     * 加载动画
     */
    private void setLoading(boolean visible) {
        // Sends the target panel flexpanelap6 and the visibility flag as "operator" to the dialog
        // custom control, which turns the loading animation on or off.
        CustomControl customControlAp = this.getControl("dialog_customcontrolap");
        JSONObject cameraUploadParam = new JSONObject();
        cameraUploadParam.put("divId", "flexpanelap6");
        cameraUploadParam.put("operator", visible);
        customControlAp.setData(cameraUploadParam);
    }

    /**
     * 处理http附件链接，下载后重新上传
     */
    private JSONObject dealHttpUrl(JSONObject fileJson) {
        // Only URLs starting with "http", which includes "https", are downloaded and re-uploaded.
        // If the upload returns an empty path the original URL is kept, and a null input is
        // returned unchanged.
        if (fileJson != null) {
            String fileUrl = fileJson.getString("url");
            if (!StringUtils.isEmpty(fileUrl) && fileUrl.startsWith("http")) {
                String url = FileUtils.downLoadAndUpload(fileUrl, null, false);
                if (!StringUtils.isEmpty(url)) {
                    fileJson.put("url", url);
                }
            }
        }
        return fileJson;
    }
}
