/*
 * Shows one checked invoice, passed in as the "invoice_info" custom parameter, on a mobile form
 * and lets the user attach images to it before adding it to a home page's selection. On creation,
 * initView copies the invoice fields into the model, picks the visible amount, code and check-code
 * fields by invoice type, draws status tags and caches the invoice JSON under "invoiceInfo" plus
 * the page id. showAttachDetail and the "select_class" callback read that cache, so they rely on
 * initView having run with a non-empty invoice. Clicks confirm the add, open the full-ticket view,
 * the attachment menu or the class picker, and closed callbacks apply returned attachment changes.
 * Camera uploads save attachments, link them to the invoice serial number and add card entry rows,
 * while the image_upload control stores or deletes the invoice snapshot file.
 */
package kd.imc.rim.formplugin.mobile.manuallyadd;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.ImageList;
import kd.bos.form.control.events.AttachmentMarkListener;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.actions.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.h5.H5InvoiceListService;
import kd.imc.rim.common.h5.H5PluginService;
import kd.imc.rim.common.helper.ImcSaveServiceHelper;
import kd.imc.rim.common.invoice.file.InvoiceAttachCaremaService;
import kd.imc.rim.common.invoice.fpzs.FpzsMainService;
import kd.imc.rim.common.invoice.fpzs.InvoiceClassService;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.FileUploadUtils;
import kd.imc.rim.common.utils.MobileIndexMinUtils;
import kd.imc.rim.formplugin.fpzs.FpzsAttachService;
import kd.imc.rim.formplugin.mobile.home.operate.AbstractOperateService;

import org.apache.commons.compress.utils.Lists;
import org.apache.commons.lang.StringUtils;

/**
 * Handles upload events from the image list, cell clicks on the attachment card entry and button
 * clicks, all of them registered in registerListener; camera photos arrive separately through
 * customEvent.
 */
public class CheckInfoPlugin extends AbstractFormPlugin implements UploadListener, AttachmentMarkListener, CellClickListener {

    private static Log LOGGER = LogFactory.getLog(CheckInfoPlugin.class);
    /**
     * Control keys; click, upload and cell handlers pick their branch by comparing the event
     * source's key with these values.
     */
    private static final String CONFIRM_ADD = "confirm_add";
    private static final String IMAGE_UPLOAD = "image_upload";
    private static final String ATTACH_ENTITY= "attach_entity";
    private static final String FULLTICKET_BUTTON = "fullticket_button";

    /**
     * 新增的方法
     *
     * @param e
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // Hides all seven status tags before initView runs; showIcon later styles only the invoice
        // type, expense status and check status tags.
        getView().setVisible(Boolean.FALSE, "invoice_type_tag", "check_status_tag", "expense_status_tag", "invoice_status_tag","authenticate_status_tag", "original_status_tag", "modify_status_tag");
        // Sets up the H5 camera control "customcontrolap" for attachment upload; photos taken
        // through it come back as the "cameraUpload" custom event handled in customEvent.
        InvoiceAttachCaremaService attachService = new InvoiceAttachCaremaService();
        CustomControl customcontrol = getControl("customcontrolap");
        attachService.initH5AttachUpload(Boolean.FALSE, customcontrol, "add_attach");
        initView();
    }

    /**
     * 初始化视图
     */
    private void initView() {
        IFormView view = this.getView();
        // invoice_info is cast straight to a fastjson JSONObject, so a caller passing any other
        // non-null type gets a ClassCastException here.
        Map<String, Object> customParams = view.getFormShowParameter().getCustomParams();
        JSONObject invoiceInfo = (JSONObject)customParams.get("invoice_info");
        String  showAttach = (String) customParams.get("showAttach");
        // Without invoice info nothing is filled and nothing is cached, so later reads of the
        // "invoiceInfo" page cache entry find nothing.
        if (!ObjectUtils.isEmpty(invoiceInfo)) {
            InvoiceClassService.getInstance().initInvoiceClass(invoiceInfo);
            InvoiceClassService.getInstance().setValueInvoiceClass(this, invoiceInfo);

            // A missing invoiceType gives null, which equals none of the type codes and falls
            // through to the final else branch.
            Long invoiceType = invoiceInfo.getLong("invoiceType");

            // The three special invoice types show invoice_amount and hide check_code; motor
            // invoices show invoice_amount1; used-car invoices show total_amount1 in place of
            // total_amount; every other type shows check_code, except electric ordinary, which
            // hides check_code and invoice_code and shows invoice_amount.
            if (InputInvoiceTypeEnum.SPECIAL_ELECTRON.getCode().equals(invoiceType)
                    || InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode().equals(invoiceType)
                    || InputInvoiceTypeEnum.SPECIAL_PAPER.getCode().equals(invoiceType)) {
                getView().setVisible(Boolean.TRUE, "invoice_amount");
                getView().setVisible(Boolean.FALSE, "invoice_amount1");
                getView().setVisible(Boolean.FALSE, "total_amount1");
                getView().setVisible(Boolean.FALSE, "check_code");

                // Electric special invoices also hide invoice_code; the code value is likewise
                // left unset further down.
                if (InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode().equals(invoiceType)) {
                    //发票代码
                    getView().setVisible(Boolean.FALSE, "invoice_code");
                }
            } else if (InputInvoiceTypeEnum.MOTOR_INVOICE.getCode().equals(invoiceType)) {
                getView().setVisible(Boolean.TRUE, "invoice_amount1");
                getView().setVisible(Boolean.FALSE, "invoice_amount");
                getView().setVisible(Boolean.FALSE, "total_amount1");
                getView().setVisible(Boolean.FALSE, "check_code");
            } else if(InputInvoiceTypeEnum.USEDCAR_INVOICE.getCode().equals(invoiceType)){
                getView().setVisible(Boolean.FALSE, "invoice_amount1");
                getView().setVisible(Boolean.FALSE, "invoice_amount");
                getView().setVisible(Boolean.TRUE, "total_amount1");
                getView().setVisible(Boolean.FALSE, "total_amount");
                //校验码
                getView().setVisible(Boolean.FALSE, "check_code");
            }else {
                getView().setVisible(Boolean.FALSE, "invoice_amount1");
                getView().setVisible(Boolean.FALSE, "total_amount1");
                getView().setVisible(Boolean.FALSE, "invoice_amount");
                getView().setVisible(Boolean.TRUE, "check_code");
                if(InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(invoiceType)){
                    //发票代码
                    getView().setVisible(Boolean.FALSE, "invoice_code");
                    getView().setVisible(Boolean.TRUE, "invoice_amount");
                    //校验码
                    getView().setVisible(Boolean.FALSE, "check_code");
                }

            }

            // Both amount fields get the same value; which one the user sees depends only on the
            // visibility chosen above.
            getModel().setValue("invoice_amount", invoiceInfo.get("invoiceAmount"));
            getModel().setValue("invoice_amount1",invoiceInfo.get("invoiceAmount"));
            // Skips the code for electric ordinary and electric special invoices, matching the two
            // cases where invoice_code was hidden.
            if(!InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(invoiceType) && !InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode().equals(invoiceType) ){
                getModel().setValue("invoice_code", invoiceInfo.get("invoiceCode"));
            }
            // Only the exact value "0" hides the attachment panel and list; a missing value or any
            // other value leaves them visible.
            if(!StringUtils.isEmpty(showAttach) && "0".equals(showAttach)){
                view.setVisible(false, new String[]{"flexpanelap111"});
                view.setVisible(false, new String[]{"inv_attach"});
            }
            getModel().setValue("invoice_no", invoiceInfo.get("invoiceNo"));
            getModel().setValue("buyer_name", invoiceInfo.get("buyerName"));
            getModel().setValue("check_code", invoiceInfo.get("checkCode"));


            // The date is formatted as yyyy-MM-dd only when present; otherwise invoice_date is set
            // to null rather than left untouched.
            Object invoiceDateObj = invoiceInfo.get("invoiceDate");
            String invoiceDateStr = null;
            if (invoiceDateObj != null) {
                Date invoiceDate = invoiceInfo.getDate("invoiceDate");
                invoiceDateStr = DateUtils.format(invoiceDate, "yyyy-MM-dd");
            }
            getModel().setValue("invoice_date",invoiceDateStr);

            getModel().setValue("total_amount", invoiceInfo.get("totalAmount"));
            getModel().setValue("total_amount1", invoiceInfo.get("totalAmount"));
            getModel().setValue("invoice_type", invoiceInfo.get("invoiceType"));

            // Looks up the stored invoice by code and number only to read its expense status for
            // the tag.
            QFilter codeFilter = new QFilter("invoice_code", "=", invoiceInfo.get("invoiceCode"));
            QFilter noFilter = new QFilter("invoice_no", "=", invoiceInfo.get("invoiceNo"));
            DynamicObject invoiceData = QueryServiceHelper.queryOne("rim_invoice", "expense_status",
                    new QFilter[]{codeFilter, noFilter});
            // When no stored invoice matches, the model's expense_status is left unset and the tag
            // is drawn from the default "1".
            String expense_status = "1";
            if(!ObjectUtils.isEmpty(invoiceData)){
                getModel().setValue("expense_status", invoiceData.getString("expense_status"));
                expense_status = invoiceData.getString("expense_status");

            }
            String checkStatus = invoiceInfo.getString("checkStatus");

            // The cache key carries the page id, so several open instances of this form each keep
            // their own copy of the invoice.
            showIcon(invoiceType, checkStatus, expense_status);
            //缓存
            getView().getPageCache().put("invoiceInfo" + getView().getPageId(), invoiceInfo.toJSONString());
        }
    }

    /**
     * 显示发票类型图标、查验状态、报销状态
     *
     * @param invoiceType
     * @param checkStatus
     * @param expense_status
     */
    private void showIcon(Long invoiceType, String checkStatus, String expense_status) {
        // Builds all three tag styles from one shared map keyed by field name; the second argument
        // of createTagStyle picks the entry to style.
        H5InvoiceListService h5InvoiceListService = new H5InvoiceListService(this);
        Map<String, Object> tagTypeMap = new HashMap(3);
        tagTypeMap.put("invoice_type", invoiceType);
        tagTypeMap.put("check_status", checkStatus);
        tagTypeMap.put("expense_status", expense_status);
        Map<String, String> invoiceTypeTagStyle = h5InvoiceListService.createTagStyle(tagTypeMap, "invoice_type");
        Map<String, String> checkStatusTagStyle = h5InvoiceListService.createTagStyle(tagTypeMap, "check_status");
        Map<String, String> expenseStatusTagStyle = h5InvoiceListService.createTagStyle(tagTypeMap, "expense_status");
        // An empty style map means that tag is skipped; foreColor is passed for both of the last
        // two style arguments.
        if (!CollectionUtils.isEmpty(invoiceTypeTagStyle)) {
            // 发票类型图标
            h5InvoiceListService.setTagStyle("invoice_type_tag", invoiceTypeTagStyle.get("text"),
                    invoiceTypeTagStyle.get("backColor"), invoiceTypeTagStyle.get("foreColor"),
                    invoiceTypeTagStyle.get("foreColor"));
        }

        if (!CollectionUtils.isEmpty(expenseStatusTagStyle)) {
            // 报销状态图标
            h5InvoiceListService.setTagStyle("expense_status_tag", expenseStatusTagStyle.get("text"),
                    expenseStatusTagStyle.get("backColor"), expenseStatusTagStyle.get("foreColor"),
                    expenseStatusTagStyle.get("foreColor"));
        }

        if (!CollectionUtils.isEmpty(checkStatusTagStyle)) {
            // 查验状态图标
            h5InvoiceListService.setTagStyle("check_status_tag", checkStatusTagStyle.get("text"),
                    checkStatusTagStyle.get("backColor"), checkStatusTagStyle.get("foreColor"),
                    checkStatusTagStyle.get("foreColor"));
        }

    }

    /**
     * 注册的方法
     *
     * @param e
     */
    @Override
    public void registerListener(EventObject e) {
        // Registers clicks for the confirm button, the three full-ticket controls and the invoice
        // class panel; all of them go to click.
        super.registerListener(e);
        addClickListeners(CONFIRM_ADD, FULLTICKET_BUTTON, "fullticket_label", "fullticket_picture", "flex_invoice_class");

        // Uploads and removals on the snapshot image list go to upload and remove on this plugin.
        ImageList image = this.getView().getControl(IMAGE_UPLOAD);
        image.addUploadListener(this);

        // A single click on an attachment card opens its detail form through cellClick.
        CardEntry cardEntry = getControl(ATTACH_ENTITY);
        cardEntry.addCellClickListener(this);

        // The "more" button opens the operate form for the current attachment row.
        Button moreButton = this.getControl("more");
        moreButton.addClickListener(this);
    }

    /**
     * 点击事件
     *
     * @param eventObject
     */
    @Override
    public void click(EventObject eventObject) {
        // invoice_info is read once for every branch, but only the confirm branch checks it for
        // emptiness.
        super.click(eventObject);
        Control control = (Control) eventObject.getSource();
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        JSONObject invoiceInfo = (JSONObject)customParams.get("invoice_info");

        //确认保存
        if (StringUtils.equals(control.getKey(), CONFIRM_ADD)) {
            // Confirming needs both the invoice and the id of the home page whose selection
            // receives it; if either is missing the user sees an error and nothing is added.
            String indexPageId = (String)customParams.get("indexPageId");
            LOGGER.info("查验详情发票信息：" + invoiceInfo + ",首页id" + indexPageId);
            if (ObjectUtils.isEmpty(invoiceInfo) || StringUtils.isEmpty(indexPageId)) {
                getView().showErrorNotification(ResManager.loadKDString("发票信息为空或未获取到首页ID", "CheckInfoPlugin_0", "imc-rim-formplugin"));
                return;
            }
            // Keys the selection by mainId with the total as its amount; new BigDecimal throws if
            // totalAmount is absent or not a number.
            Long mainId = invoiceInfo.getLong("mainId");
            String totalAmount = invoiceInfo.getString("totalAmount");
            Map<Long, BigDecimal> invoiceIds = new LinkedHashMap(8);
            invoiceIds.put(mainId, new BigDecimal(totalAmount));

            // 新增添加附件
            String serialNo = invoiceInfo.getString("serialNo");
            //获取当前发票的关联的附件
            List<Long> attachIds = Lists.newArrayList();
            // Collects every attachment linked to this serial number in rim_attach_relation, of
            // any relation type; with no serial number the list stays empty.
            if (!StringUtils.isEmpty(serialNo)) {
                QFilter qFilter = new QFilter("relation_id", "=", serialNo);
                final DynamicObjectCollection ids = QueryServiceHelper.query("rim_attach_relation", "attach_id", new QFilter[]{qFilter});
                if (!CollectionUtils.isEmpty(ids)) {
                    ids.stream().forEach(f ->attachIds.add(f.getLong("attach_id")));
                }
            }
            LOGGER.info("带回首页参数invoiceIds：" + invoiceIds + ",attachIds:" + attachIds);
            // Adds the invoice and its attachments to the selection of the page named by
            // indexPageId.
            AbstractOperateService.addSelected(indexPageId, invoiceIds, attachIds);
            // When the mobile index is present, the same selection is also added under the
            // indexPageId cached for this page. If that value is blank, this page's own id is used
            // and written back into the cache, so the next confirm finds it.
            if (MobileIndexMinUtils.mobileIndex(getView()) != null) {
                Map<String, Object> params = FpzsMainService.getCustomParam(getView().getPageId());
                String indexPageId2 = (String) params.get("indexPageId");
                if(StringUtils.isBlank(indexPageId2)){
                    indexPageId2 = this.getView().getPageId();
                    params.put("indexPageId", indexPageId2);
                    FpzsMainService.cacheCustomParam(this, JSONObject.toJSONString(params));
                }
                AbstractOperateService.addSelected(indexPageId2, invoiceIds, attachIds);
            }

            // The shortcut applies only when the parent form id starts with "rim", equals
            // "rim_inv_collect_mobile" and the parent itself has a parent form id. In that case
            // the parent and this view both close and the push step below is skipped.
            String parentViewId = this.getView().getFormShowParameter().getParentFormId();
            String parentPageId = this.getView().getFormShowParameter().getParentPageId();
            if((StringUtils.isNotBlank(parentViewId)) && parentViewId.startsWith("rim")){
                IFormView parentView = this.getView().getViewNoPlugin(parentPageId);
                String parentViewParentViewId = parentView.getFormShowParameter().getParentFormId();
                if (StringUtils.isNotBlank(parentViewParentViewId) && StringUtils.equals("rim_inv_collect_mobile", parentViewId)) {
                    parentView.close();
                    this.getView().close();
                    return;
                }
            }
            // With the mobile index present, the "push_pc" operation runs and this view is not
            // closed here; otherwise the view simply closes.
            if (MobileIndexMinUtils.mobileIndex(getView()) != null) {
                AbstractOperateService operate = AbstractOperateService.newInstance("push_pc", this);
                operate.operate();
            } else {
                this.getView().close();
            }
        } else if (StringUtils.equals(control.getKey(), FULLTICKET_BUTTON)
                || StringUtils.equals(control.getKey(), "fullticket_picture")
                || StringUtils.equals(control.getKey(), "fullticket_label")){
            // Prefers the snapshotUrl carried in the invoice, which upload also sets, and falls
            // back to the stored invoice file record for the serial number. If both are empty, an
            // error is shown and no form opens.
            String fileUrl = invoiceInfo.getString("snapshotUrl");
            if (StringUtils.isEmpty(fileUrl)) {
                String serialNo = invoiceInfo.getString("serialNo");
                QFilter filter = new QFilter("serial_no", "=", serialNo);
                DynamicObject object = QueryServiceHelper.queryOne("rim_invoice_file", "snapshot_url", new QFilter[]{filter});
                if (object != null) {
                    fileUrl = object.getString("snapshot_url");
                }
                if (StringUtils.isEmpty(fileUrl)) {
                    getView().showErrorNotification(ResManager.loadKDString("该发票暂无全票面信息", "CheckInfoPlugin_1", "imc-rim-formplugin"));
                    return;
                }
            }
            // Opens the full-ticket viewer as a floating form, passing the file URL plus the
            // common parameters copied from this form's own parameters.
            MobileFormShowParameter showParameter = new MobileFormShowParameter();
            Map<String, Object> param = Maps.newHashMap();
            param.put("fileUrl", fileUrl);
            showParameter.setFormId("rim_mobile_check_fulltick");
            showParameter.getOpenStyle().setShowType(ShowType.Floating);
            H5PluginService.setCommonParam(param, getView().getFormShowParameter().getCustomParams());
            showParameter.setCustomParams(param);
            getView().showForm(showParameter);
        } else if(StringUtils.equals(control.getKey(), "more")){
            //附件更多
            MobileFormShowParameter moreForm = new MobileFormShowParameter();
            moreForm.setFormId("rim_h5_attach_operate");
            moreForm.getOpenStyle().setShowType(ShowType.Modal);
            Long id = Long.parseLong(getModel().getValue("attachid").toString());
            Map<String, Object> customerParam = new HashMap<>(3);
            customerParam.put("attachId", id);
            customerParam.put("rowIndex", getModel().getEntryCurrentRowIndex(ATTACH_ENTITY));
            CloseCallBack closeCallBack = new CloseCallBack(this, "rim_h5_attach_operate");
            moreForm.setCloseCallBack(closeCallBack);
            moreForm.setCustomParams(customerParam);
            getView().showForm(moreForm);
        } else if(StringUtils.equals(control.getKey(), "flex_invoice_class")){
            // The class picker's result comes back to closedCallBack under action id
            // "select_class".
            InvoiceClassService.getInstance().openSelect(this);
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Both attachment forms return a JSONObject describing the change; this branch is tested
        // first, before any return-data checks.
        if("rim_h5_attach_operate".equals(closedCallBackEvent.getActionId())
        || "rim_h5_attach_detail".equals(closedCallBackEvent.getActionId())){

            JSONObject returnData = (JSONObject)closedCallBackEvent.getReturnData();
            // 处理附件新增、编辑、删除返回回来的数据
            dealAttachCallback(returnData);
        } else if("import".equals(closedCallBackEvent.getReturnData())
            || "cancel".equals(closedCallBackEvent.getReturnData())){
            this.getView().returnDataToParent(closedCallBackEvent.getReturnData());
            this.getView().close();
        } else if ("select_class".equals(closedCallBackEvent.getActionId())) {
            JSONObject invoice = JSON.parseObject(this.getView().getPageCache().get("invoiceInfo" + getView().getPageId()));
            InvoiceClassService.getInstance().selectCloseCallBack(this, closedCallBackEvent, invoice.getLong("mainId"));
        }
    }
    /**
     * 以下为附件处理逻辑
     */
    /**
     * 处理附件回调数据
     * @param returnData
     */
    private void dealAttachCallback(JSONObject returnData) {
        // Empty data or a missing type means nothing to apply.
        if(ObjectUtils.isEmpty(returnData)){
            return;
        }
        String operateType = returnData.getString("type");
        if(StringUtils.isEmpty(operateType)){
            return;
        }
        // rowIndex is unboxed before the switch, so it must be present for every type, including
        // "cancel".
        int rowIndex = returnData.getInteger("rowIndex");
        switch (operateType){
            case "delete":
                // Removes only the card entry row at the returned index; a later upload with the
                // same attachment id is still skipped, because that id stays in the
                // "uploaded_attach" cache.
                this.getView().getModel().deleteEntryRow(ATTACH_ENTITY, rowIndex);
                this.getView().showSuccessNotification(ResManager.loadKDString("附件删除成功", "CheckInfoPlugin_2", "imc-rim-formplugin"));
                break;
            case "edit":
                String attachName = returnData.getString("attach_name");
                String remark = returnData.getString("remark");
                // An edit replaces only the name and remark of the row; the other columns are
                // kept.
                this.getView().getModel().setValue("attach_name", attachName, rowIndex);
                this.getView().getModel().setValue("remark", remark, rowIndex);
                break;
            case "cancel":
                break;
            default:
                this.getView().showErrorNotification(ResManager.loadKDString("不支持的附件操作类型", "CheckInfoPlugin_3", "imc-rim-formplugin"));
                break;
        }
    }

    /**
     * 相机上传
     *
     * @param e
     */
    @Override
    public void customEvent(CustomEventArgs e) {
        // Only "cameraUpload" events are handled; their arguments are JSON with a "fileArray", and
        // only entries whose status is "success" are saved.
        String eventArgs = e.getEventArgs();
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        JSONObject invoiceInfo = (JSONObject)customParams.get("invoice_info");
        if ("cameraUpload".equals(e.getEventName())) {
            String serialNo = invoiceInfo.getString("serialNo");
            JSONObject uploadData = JSON.parseObject(eventArgs);
            JSONArray fileArray = uploadData.getJSONArray("fileArray");

            for (int i = 0; i < fileArray.size(); i++) {
                JSONObject fileJson = fileArray.getJSONObject(i);
                if("success".equals(fileJson.getString("status"))){
                    String urlPath = fileJson.getString("url");

                    String name =  fileJson.getString("name");
                    //添加附件并关联
                    DynamicObject dynamicObject = FpzsAttachService.saveAttach(name, urlPath, this);
                    if(!ObjectUtils.isEmpty(dynamicObject)){

                        // 保存关联信息
                        String attachid = dynamicObject.getString("id");
                        // Links the attachment to the invoice serial number with relation type
                        // "3". The row is created only when no identical link exists, so a
                        // repeated event does not duplicate it.
                        QFilter relationFilter = new QFilter("attach_id", "=", attachid).and("relation_id", "=", serialNo).and("relation_type", "=", "3");
                        DynamicObject relationObject = QueryServiceHelper.queryOne("rim_attach_relation", "attach_id, relation_type", relationFilter.toArray());
                        if (ObjectUtils.isEmpty(relationObject)) {
                            relationObject = BusinessDataServiceHelper.newDynamicObject("rim_attach_relation");
                            relationObject.set("attach_id", attachid);
                            relationObject.set("relation_type", "3");
                            relationObject.set("relation_id", serialNo);
                            ImcSaveServiceHelper.save(relationObject);
                        }
                        // The link is saved before the row is added, so a file skipped as a
                        // duplicate in setAttachValue is still linked.
                        setAttachValue(dynamicObject);

                    }


                }
            }



        }
    }

    /**
     * 赋值附件
     * @param dynamicObject
     */
    private void setAttachValue(DynamicObject dynamicObject) {
        if(ObjectUtils.isEmpty(dynamicObject)) {
            return;
        }
        // "uploaded_attach" holds, as a JSON set, the attachment ids already shown on this page.
        // For example, if id 42 arrives twice, the second call returns before creating a row.
        String uploadedAttachStr = getPageCache().get("uploaded_attach");
        Set<String> uploadedAttachList = new HashSet<>(8);
        String attachId = dynamicObject.getString("id");
        if (kd.bos.dataentity.utils.StringUtils.isNotBlank(uploadedAttachStr)) {
            uploadedAttachList = SerializationUtils.fromJsonString(uploadedAttachStr, Set.class);
            if (uploadedAttachList.contains(attachId)) { // 说明是重复图片, 不保存
                return;
            }
        }
        // The set is written back to the cache only after the row is filled, at the end of this
        // method.
        uploadedAttachList.add(attachId);
        // 向附件实体插入数据
        int rowIndex = getModel().createNewEntryRow(ATTACH_ENTITY);
        getModel().setValue("attachid", attachId, rowIndex);
        this.getModel().setValue("attach_url", dynamicObject.getString("attach_url"),rowIndex);
        this.getModel().setValue("attach_name", dynamicObject.getString("attach_name"),rowIndex);
        this.getModel().setValue("create_time", dynamicObject.getDate("create_time"),rowIndex);
        this.getModel().setValue("remark", dynamicObject.getString("remark"),rowIndex);

        // The preview icon URL is computed from the saved attachment and shown in the row's image
        // column.
        String iconImage = FpzsAttachService.getPreviewIconFullUrl(dynamicObject);
        this.getModel().setValue("attach_image", iconImage,rowIndex);
        getPageCache().put("uploaded_attach", SerializationUtils.toJsonString(uploadedAttachList));

    }

    /**
     * 图片上传
     *
     * @param evt 事件
     */
    @Override
    public void upload(UploadEvent evt) {

        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        JSONObject invoiceInfo = (JSONObject)customParams.get("invoice_info");
        // The serial number ties the uploaded snapshot to the invoice when the file record is
        // saved.
        String serialNo = invoiceInfo.getString("serialNo");
        Control source = (Control) evt.getSource();
        String pageId = this.getView().getPageId();
        FileService service = FileServiceFactory.getAttachmentFileService();
        InputStream inputStream = null;
        try {
            Object[] urls = evt.getUrls();
            // Only the first URL from the image_upload control is used; other controls are
            // ignored.
            if (StringUtils.equals(source.getKey(), IMAGE_UPLOAD)) {
                String url = urls[0].toString();
                    inputStream = service.getInputStream(url);
                    // The file name is the text after the last '/'. For example, ".../tmp/a.jpg"
                    // becomes "a.jpg" and is stored under the invoice directory followed by the
                    // page id, "/" and "a.jpg".
                    String fileName =  url.substring(url.lastIndexOf('/')+1);
                    String urlPath = FileUploadUtils.upload(FileUploadUtils.getInvoiceDir("invoice")
                                    + pageId + "/" + fileName, fileName, inputStream);
                LOGGER.info("查验详情发票图片路径：" + urlPath);
                // Records the new location on the invoice JSON, which the full-ticket branch of
                // click reads first.
                invoiceInfo.put("snapshotUrl",urlPath);

                InvoiceSaveService invoiceSaveService = new InvoiceSaveService();
                // Saves the invoice file record for this serial number, with the invoice info now
                // carrying snapshotUrl.
                invoiceSaveService.saveFileSync("",serialNo ,invoiceInfo, true);
            }
        } catch (Exception e) {
            LOGGER.info("文件上传异常：", e);
        } finally {
            // The stream from the attachment file service is closed whether or not the upload
            // succeeded.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    LOGGER.info("文件流关闭异常：", e);
                }
            }
        }

    }

    /**
     * 删除事件
     *
     * @param event 事件
     */
    @Override
    public void remove(UploadEvent event) {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        JSONObject invoiceInfo = (JSONObject)customParams.get("invoice_info");
        String serialNo = invoiceInfo.getString("serialNo");

        Control source = (Control) event.getSource();
        // Removing the image deletes every rim_invoice_file record with this serial number, not
        // just the one uploaded on this page.
        if (StringUtils.equals(source.getKey(), IMAGE_UPLOAD)) {
            QFilter serialNoFilter = new QFilter("serial_no", "=", serialNo);
            DeleteServiceHelper.delete("rim_invoice_file", new QFilter[]{serialNoFilter});
        }
    }

    @Override
    public void cellClick(CellClickEvent cellClickEvent) {
        // Opens details for the attachid of the current card entry row, which the click has just
        // made current.
        Long id = Long.parseLong(getModel().getValue("attachid").toString());
        showAttachDetail(id);
    }

    /**
     * 显示附件详情
     * @param id
     */
    private void showAttachDetail(Long id) {
        MobileFormShowParameter showAttachEditForm = new MobileFormShowParameter();
        showAttachEditForm.setFormId("rim_h5_attach_detail");
        showAttachEditForm.getOpenStyle().setShowType(ShowType.Floating);
        JSONObject customerParam = new JSONObject();
        // The serial number comes from the page cache written by initView.
        JSONObject invoiceInfo = JSON.parseObject(this.getView().getPageCache().get("invoiceInfo" + getView().getPageId()));
        customerParam.put("id", id);
        customerParam.put("serialNo", invoiceInfo.getString("serialNo"));
        // The row index is sent so the detail form's result, handled in dealAttachCallback,
        // updates or deletes the same row.
        customerParam.put("rowIndex", getModel().getEntryCurrentRowIndex(ATTACH_ENTITY));
        LOGGER.info("当前附件ID：" + id + ",当前ROW：" + getModel().getEntryCurrentRowIndex(ATTACH_ENTITY));
        H5PluginService.setCommonParam(customerParam,this.getView().getFormShowParameter().getCustomParams());
        showAttachEditForm.setCustomParams(customerParam);
        CloseCallBack closeCallBack = new CloseCallBack(this, "rim_h5_attach_detail");
        showAttachEditForm.setCloseCallBack(closeCallBack);
        getView().showForm(showAttachEditForm);
    }

    /**
     * Double clicks on attachment cards do nothing; only single clicks open details.
     */
    @Override
    public void cellDoubleClick(CellClickEvent cellClickEvent) {

    }
}
