/*
 * Shows one attachment, or a list of attachments, in a preview custom control and lets the user
 * edit the attachment's metadata. When the form's data is created, showEditView picks one of three
 * sources from the custom params: an attachInfoList in "viewAttach" mode (read-only), a rim_attach
 * record looked up by attachid, or field values passed in directly. It fills the model and sends
 * the preview URLs to the custom control. The control's "imageIndex" events reload the fields for
 * the chosen list entry. Field changes set an "editFlag" in the page cache, and the submit click
 * uses it to decide between saving and returning values to the parent or simply closing.
 */
package kd.imc.rim.formplugin.fpzs;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.AttachConstant;
import kd.imc.rim.common.helper.ImcSaveServiceHelper;
import kd.imc.rim.common.helper.RecognitionCheckHelper;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.itextpdf.UrlServiceUtils;
import kd.imc.rim.formplugin.collector.InvoiceCollectEditPlugin;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 附件查看与编辑
 *
 */
public class FpzsEditAttachPlugin extends AbstractFormPlugin {

    /**
     * The log category is taken from InvoiceCollectEditPlugin, so entries from this plugin appear
     * under that class name.
     */
    private static final Log logger = LogFactory.getLog(InvoiceCollectEditPlugin.class);
    /**
     * Control keys of the two buttons; submitButton is also hidden by the read-only paths in
     * updateAttachView and loadAttachById.
     */
    private static String submitButton = "submitbutton";
    private static String downloadButton = "download";//下载

    /**
     * Runs once when the form's data is created, so every field value and the preview list come
     * from the custom params given at open time.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        showEditView();
    }

    @Override
    public void registerListener(EventObject e) {
        // Both buttons are routed to click, which treats any key other than downloadButton as the
        // submit action.
        Button submit = (Button) this.getControl(submitButton);
        Button download = (Button) this.getControl(downloadButton);
        submit.addClickListener(this);
        download.addClickListener(this);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Marks the page as edited on any property change, without checking which field changed or
        // whether its value differs; click reads this page-cache flag, which is separate from the
        // editFlag custom param.
        this.getPageCache().put("editFlag", "1");
    }

    /**
     * Handles events from the preview control. The argument is either JSON with an index or a bare
     * integer, e.g. {"index":2} has "index" at position 2 and yields 2, while "3" is parsed
     * directly as 3. The index must fall within attachInfoList.
     */
    public void customEvent(CustomEventArgs e) {
        String eventName = e.getEventName();
        String eventArgs = e.getEventArgs();
        if ("imageIndex".equals(eventName) && !StringUtils.isEmpty(eventArgs)) {
            int index = 0;
            if (eventArgs.indexOf("index") > 0) {
                JSONObject json = JSONObject.parseObject(eventArgs);
                index = json.getIntValue("index");
            } else {
                index = Integer.parseInt(eventArgs);
            }
            // Only the form fields are refreshed here; the returned preview list is empty because
            // isFirstLoad is false, and it is discarded.
            updateAttachView(index, Boolean.FALSE);
        }
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        // Download requires an attachid custom param and a stored attach_url, which
        // UrlServiceUtils turns into a full URL before the view downloads it.
        if (downloadButton.equals(key)) {
            Object attachId = this.getView().getFormShowParameter().getCustomParams().get("attachid");
            if (attachId == null || "".equals(attachId)) {
                this.getView().showErrorNotification(ResManager.loadKDString("没有传入附件的id", "FpzsEditAttachPlugin_0", "imc-rim-formplugin", new Object[0]));
                this.getView().close();
                return;
            }
            String attach_url = (String) this.getModel().getValue("attach_url");
            if (StringUtils.isEmpty(attach_url)) {
                this.getView().showTipNotification(ResManager.loadKDString("找不到附件的地址", "FpzsEditAttachPlugin_1", "imc-rim-formplugin", new Object[0]));
                return;
            }
            String fullUrl = UrlServiceUtils.getAttachmentFullUrl(attach_url);
            this.getView().download(fullUrl);
            return;
        }
        // No recorded edit (flag absent or "0") closes the form without returning any data to the
        // parent.
        String editFlag = this.getPageCache().get("editFlag");
        if (StringUtils.isEmpty(editFlag) || "0".equals(editFlag)) {
            this.getView().close();
        } else {
            // The returned map carries the caller's serialNo back so the parent can match the
            // result to the row that opened this form.
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            Map<String, Object> returnData = new HashMap<>(8);
            Object attachName = this.getModel().getValue("attach_name");
            Object attachType = this.getModel().getValue("attach_type");
            Object remark = this.getModel().getValue("attach_remark");
            DynamicObject attachCategory = (DynamicObject) this.getModel().getValue("attach_category");
            returnData.put("serialNo", customParams.get("serialNo"));
            returnData.put("attach_name", attachName);
            returnData.put("attach_type", attachType);
            returnData.put("attach_remark", remark);
            // When the model holds an attachment id, the rim_attach record is loaded, its name,
            // type, category and remark are overwritten with the form values, update_time is set
            // to now, and the record is saved through ImcSaveServiceHelper.
            String attachIdStr = this.getModel().getValue("attachid").toString();
            if (StringUtils.isNotBlank(attachIdStr)) {
                Long attachId = Long.valueOf(attachIdStr);
                QFilter idFilter = new QFilter("id", "=", attachId);
                DynamicObject obj = BusinessDataServiceHelper.loadSingle("rim_attach", "id,attach_category,attach_name,attach_type,remark,update_time", new QFilter[]{idFilter});
                obj.set("attach_name", attachName);
                obj.set("attach_type", attachType);
                obj.set("attach_category", attachCategory);
                obj.set("remark", remark);
                obj.set("update_time", new Date());
                ImcSaveServiceHelper.update(obj);
                returnData.put("attach_category", attachCategory == null ? null : attachCategory.get("id"));
                returnData.put("attach_category_simplify", attachCategory == null ? null : attachCategory.get("simplify_name"));
            }
            // attach_category is always returned, even when no record was saved, but
            // attach_category_simplify is only returned after a save.
            returnData.put("attach_category", attachCategory == null ? null : attachCategory.get("id"));
            this.getView().returnDataToParent(returnData);
            this.getView().close();
        }
    }

    private void showEditView() {
        // attach_sum starts hidden; only updateAttachView and the list-category path of
        // loadAttachById show it again.
        this.getView().setVisible(false, "attach_sum");
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String url = "";
        Object attachId = customParams.get("attachid");
        String editFlag = (String) customParams.get("editFlag");
        List<Map<String, Object>> urlList = new ArrayList();
        // In "viewAttach" mode, every entry of attachInfoList is previewed and the fields show
        // entry 0.
        if ("viewAttach".equals(customParams.get("viewAttach"))) {
            urlList = updateAttachView(0, Boolean.TRUE);
        } else if (attachId != null) {
            // Inside this branch attachId is already non-null, so only an empty string reaches the
            // error and close.
            if (attachId == null || "".equals(attachId)) {
                this.getView().showErrorNotification(ResManager.loadKDString("没有传入附件的id", "FpzsEditAttachPlugin_0", "imc-rim-formplugin", new Object[0]));
                this.getView().close();
                return;
            }
            // If no record matches, the pair is ("", ""), so an empty URL goes to the preview
            // helper and the type falls back to an empty string.
            Pair<String, String> pair = loadAttachById(attachId, editFlag);
            url = pair.getLeft();
            HashMap<String, Object> urlMap = new HashMap<>();
            Map<String, String> previewMap = UrlServiceUtils.getAttachmentPreviewUrlAndType(url);
            urlMap.putAll(previewMap);
            // An attach_type passed by the caller takes precedence over the stored one. Type "2"
            // is rendered as an image, and any other value uses the generic viewer.
            Object attachType = customParams.get("attach_type");
            if(ObjectUtils.isEmpty(attachType)){
                attachType = pair.getRight();
            }
            if ("2".equalsIgnoreCase(String.valueOf(attachType))) {
                urlMap.put("displayFlag", "showImage");
            } else {
                urlMap.put("displayFlag", "showOther");
            }
            urlList.add(urlMap);
        } else {
            // Without an attachid, the fields come straight from the custom params. The category
            // defaults to ATTACH_OTHER_CATEGORY_ID, and upload_date fills both upload_date and
            // create_time.
            Object attach_category = customParams.get("attach_category");
            if (attach_category == null) {
                attach_category = AttachConstant.ATTACH_OTHER_CATEGORY_ID;
            }
            this.getModel().setValue("attach_category", attach_category);
            this.getModel().setValue("attach_name", customParams.get("attach_name"));
            this.getModel().setValue("file_extension", customParams.get("file_extension"));
            this.getModel().setValue("attach_type", customParams.get("attach_type"));
            this.getModel().setValue("attach_remark", customParams.get("attach_remark"));
            this.getModel().setValue("upload_date", customParams.get("upload_date"));
            this.getModel().setValue("create_time", customParams.get("upload_date"));
            this.getModel().setValue("attachid", customParams.get("attachid"));
            url = (String) customParams.get("attach_url");
            HashMap<String, Object> urlMap = new HashMap<>();
            Map<String, String> previewMap = UrlServiceUtils.getAttachmentPreviewUrlAndType(url);
            urlMap.putAll(previewMap);
            String attachType = String.valueOf(customParams.get("attach_type"));
            if ("2".equalsIgnoreCase(attachType)) {
                urlMap.put("displayFlag", "showImage");
            } else {
                urlMap.put("displayFlag", "showOther");
            }
            urlList.add(urlMap);
        }
        // The payload sent to the custom control holds the page id, the preview entries, the
        // target flex key and the current epoch milliseconds. showBtn is true only for more than
        // one entry, e.g. three attachments give true and one gives false.
        CustomControl customcontrol = (CustomControl) this.getControl("customcontrolap");
        JSONObject map = new JSONObject();
        map.put("pageId", this.getView().getPageId());
        map.put("list", urlList);
        map.put("flexKey", "#image_flex");
        map.put("showBtn", urlList.size() > 1);
        map.put("time", System.currentTimeMillis());
        customcontrol.setData(map);
    }


    /**
     * Fills the fields from attachInfoList[index] and converts Long epoch times to "yyyy-MM-dd
     * HH:mm:ss" text. attach_sum is set to the list size. On first load it also builds a preview
     * entry for every item. The view is switched to read-only even when the list is missing or
     * empty.
     */
    private List<Map<String, Object>> updateAttachView(int index, Boolean isFirstLoad) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        JSONArray attachList = (JSONArray) customParams.get("attachInfoList");
        List<Map<String, Object>> urlList = new ArrayList();
        if (attachList != null && attachList.size() > 0) {
            JSONObject attachInfo = attachList.getJSONObject(index);
            this.getModel().setValue("attach_category", attachInfo.get("attach_category"));
            this.getModel().setValue("attach_name", attachInfo.get("attach_name"));
            this.getModel().setValue("attach_type", attachInfo.get("attach_type"));
            this.getModel().setValue("attach_remark", attachInfo.get("remark"));
            Object update_time = attachInfo.get("update_time");
            if (update_time instanceof Long) {
                Date updateTime = new Date((Long) update_time);
                update_time = DateUtils.format(updateTime, "yyyy-MM-dd HH:mm:ss");
            }
            this.getModel().setValue("upload_date", update_time); //附件生成系统时间
            this.getModel().setValue("attachid", attachInfo.get("id"));
            // Because this block runs only for a non-empty list, attach_sum is simply the number
            // of entries here.
            this.getModel().setValue("attach_sum", attachList.size() == 0 ? 1 : attachList.size());
            String attachUrl = attachInfo.getString("attach_url");
            this.getModel().setValue("attach_url", attachUrl);
            Object create_time = attachInfo.get("create_time");
            if (create_time instanceof Long) {
                Date createTime = new Date((Long) create_time);
                create_time = DateUtils.format(createTime, "yyyy-MM-dd HH:mm:ss");
            }
            String fileExtension = attachInfo.getString("file_extension");
            this.getModel().setValue("create_time", create_time);
            this.getModel().setValue("file_extension", fileExtension);
            // Spreadsheet files (xls or xlsx) reveal the download area.
            if ("xls".equalsIgnoreCase(fileExtension) || "xlsx".equalsIgnoreCase(fileExtension)) {
                this.getView().setVisible(true, "download_flex");
            }
            if (isFirstLoad) {
                for (int i = 0; i < attachList.size(); i++) {//首次加载所有附件对象、否则加载点击index的附件
                    Map<String, Object> urlMap = new HashMap(2);
                    attachInfo = attachList.getJSONObject(i);
                    Map<String, String> previewMap = UrlServiceUtils.getAttachmentPreviewUrlAndType(attachInfo.getString("attach_url"));
                    urlMap.putAll(previewMap);
                    // Here type "1" uses the generic viewer and every other type is shown as an
                    // image, whereas showEditView shows only type "2" as an image.
                    if ("1".equals(String.valueOf(attachInfo.get("attach_type")))) {
                        urlMap.put("displayFlag", "showOther");
                    } else {
                        urlMap.put("displayFlag", "showImage");
                    }
                    urlList.add(urlMap);
                }
            }
        }
        // This locking applies on every call, so the viewAttach mode never offers the submit
        // button.
        this.getView().setEnable(false, "attach_category", "attach_sum", "create_time", "attach_name", "attach_type", "attach_remark");
        this.getView().setVisible(false, submitButton);
        this.getView().setVisible(true, "attach_sum");
        this.getView().setVisible(false, "attach_name", "file_extension", "attach_remark");
        return urlList;
    }

    /**
     * 根据附件id加载附件信息
     *
     * @param attachId
     * @param editFlag
     * @return 附件地址和附件类型
     */
    private Pair<String, String> loadAttachById(Object attachId, String editFlag) {
        // Loads the record by id, parsed as a long, so a non-numeric attachid throws. If no row is
        // found, the model is left untouched and an empty pair is returned. Otherwise the method
        // fills the fields, derives attach_sum, applies read-only rules and returns the URL and
        // the stored attach_type.
        QFilter filter = new QFilter("id", "=", Long.parseLong(attachId.toString()));
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("rim_attach", "attach_category, attach_name, attach_type,remark,create_time,id,attach_url,file_extension, attach_no, snapshot_url", filter.toArray());
        if (dynamicObject == null)
            return Pair.of("", "");

        this.getModel().setValue("attach_category", dynamicObject.get("attach_category"));
        this.getModel().setValue("attach_name", dynamicObject.get("attach_name"));
        this.getModel().setValue("attach_type", dynamicObject.get("attach_type"));
        this.getModel().setValue("attach_remark", dynamicObject.get("remark"));
        Object create_time = dynamicObject.get("create_time");
        // create_time may arrive as epoch millis or as a Date; both are formatted to the same text
        // pattern before being set.
        if (create_time instanceof Long) {
            Date createTime = new Date((Long) create_time);
            create_time = DateUtils.format(createTime, "yyyy-MM-dd HH:mm:ss");
        }
        if(create_time instanceof Date) {
            create_time = DateUtils.format((Date)create_time, "yyyy-MM-dd HH:mm:ss");
        }

        this.getModel().setValue("create_time", create_time);
        this.getModel().setValue("attachid", dynamicObject.get("id"));
        String fileExtension = dynamicObject.getString("file_extension");
        this.getModel().setValue("file_extension", fileExtension);
        if ("xls".equalsIgnoreCase(fileExtension) || "xlsx".equalsIgnoreCase(fileExtension)) {
            this.getView().setVisible(true, "download_flex");
        }
        String url = dynamicObject.getString("attach_url");
        this.getModel().setValue("attach_url", url);
        dynamicObject.getString("attach_type");
        dynamicObject.getString("snapshot_url");
        // Counts the records that share this attach_no and that RecognitionCheckHelper reports as
        // bound. For example, three sibling records with two bound give "2", and none bound gives
        // "1".
        String attach_no = dynamicObject.getString("attach_no");
        QFilter attachNoFilter = new QFilter("attach_no", "=", attach_no);
        DynamicObjectCollection attachCollect = QueryServiceHelper.query("rim_attach", "id", new QFilter[]{attachNoFilter});
        RecognitionCheckHelper recognitionCheckHelper = new RecognitionCheckHelper();
        if (!CollectionUtils.isEmpty(attachCollect)) {
            int bindNum = 0;
            if (attachCollect != null && attachCollect.size() > 0) {
                for (DynamicObject attachObject : attachCollect) {
                    Long id = attachObject.getLong("id");
                    boolean isBind = recognitionCheckHelper.checkBind(id);
                    if (isBind) {
                        bindNum++;
                    }
                }
            }
            //设置附件数量
            this.getModel().setValue("attach_sum", String.valueOf(bindNum == 0 ? 1 : bindNum));
        }
        Long attach_category = dynamicObject.getLong("attach_category");//附件分类
        // Attachments in the list category get the same lockdown as the viewAttach mode, including
        // hiding name, extension and remark.
        if (AttachConstant.ATTACH_LIST_CATEGORY_ID.equals(attach_category)) {//清单类附件不允许修改
            this.getView().setEnable(false, "attach_category", "attach_sum", "create_time", "attach_name", "attach_type", "attach_remark");
            this.getView().setVisible(false, submitButton);
            this.getView().setVisible(true, "attach_sum");
            this.getView().setVisible(false, "attach_name", "file_extension", "attach_remark");
        }
        // The editFlag custom param "0" only hides submit and disables the fields. Unlike the
        // list-category case, it keeps name and remark visible.
        if ("0".equals(editFlag)) {
            this.getView().setVisible(false, submitButton);
            this.getView().setEnable(false, "attach_category", "attach_sum", "create_time", "attach_name", "attach_type", "attach_remark");
        }
        // The right side is the stored type, which showEditView uses only when the caller passed
        // no attach_type.
        return Pair.of(url, dynamicObject.getString("attach_type"));
    }


}
