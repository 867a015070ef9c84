/*
 * Drives a mobile page that shows one invoice at a time from a list, with paging, editing,
 * deletion, verification, relay and attachment handling. initView builds the list from the opening
 * form's custom parameters (raw JSON, serial numbers or main ids run through verification) and
 * stores it in the page cache under "invoiceArray", "index", "size" and "invoice"; every later
 * handler reads and rewrites those four keys, so initView must run before any click or callback.
 * Child forms are opened with close callbacks whose action ids closedCallBack routes back into
 * cache updates and a redraw through showInvoiceFlex. Attachments are bound to the invoice's
 * serial number through rim_attach_relation rows and listed in a card entry. Changes are pushed to
 * the opening list page through its page cache (notifyParentPage) and, when enabled, by editing
 * its entry row directly (refreshParentViewAttachCnt).
 */
package kd.imc.rim.formplugin.h5;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.h5.H5PluginService;
import kd.imc.rim.common.helper.ImcSaveServiceHelper;
import kd.imc.rim.common.invoice.collector.InvoiceCollectField;
import kd.imc.rim.common.invoice.collector.InvoiceCollectService;
import kd.imc.rim.common.invoice.file.InvoiceAttachCaremaService;
import kd.imc.rim.common.invoice.fpzs.FpzsMainService;
import kd.imc.rim.common.invoice.fpzs.InvoiceClassService;
import kd.imc.rim.common.invoice.query.convert.InvoiceConvertService;
import kd.imc.rim.common.invoice.verify.VerifyUtil;
import kd.imc.rim.common.invoice.verify.dto.VerifyResultDto;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.ImcConfigUtil;
import kd.imc.rim.common.utils.InvoiceConvertUtils;
import kd.imc.rim.common.utils.itextpdf.UrlServiceUtils;
import kd.imc.rim.formplugin.fpzs.FpzsAttachService;
import kd.imc.rim.formplugin.mobile.home.operate.AbstractOperateService;

/**
 * @Description 发票更新页面
 */
public class H5InvoiceUpdatePlugin extends AbstractFormPlugin implements CellClickListener {

    private static Log logger = LogFactory.getLog(H5InvoiceUpdatePlugin.class);

    /**
     * Key of the card entry that holds one row per attachment; initAttachList fills it, cellClick
     * and dealAttachMore read its current row, and dealAttachCallback edits rows by index.
     */
    private final static String ATTACH_ENTITY = "attach_entity";
    /**
     * Shared service instance used by extracted for server-side deletion; checkInvoice creates its
     * own instance instead.
     */
    private InvoiceCollectService invoiceCollectService = new InvoiceCollectService();

    /**
     * 注册事件，按钮、更改事件监听
     * @param e
     */
    @Override
    public void registerListener(EventObject e){
        // Every key here routes to click(); the "more" button is registered separately below, and
        // clicks on card entry cells go to cellClick instead.
        this.addClickListeners(new String[]{"edit_invoice","del_invoice","pre_page_flex",
                "next_page_flex","show_more","flex_invoice_class","check_invoice","relay_invoice"});
        this.addItemClickListeners(new String[]{"flexpanelap4"});
        this.addItemClickListeners(new String[]{"show_more"});
        // The cast requires the attachment control on the form to be a CardEntry; otherwise
        // registration fails with a ClassCastException.
        CardEntry cardEntry = (CardEntry) this.getControl(ATTACH_ENTITY);
        cardEntry.addCellClickListener(this);
        Button moreButton = (Button) this.getControl("more");
        moreButton.addClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e){
        // Sets up the camera/file upload custom control before the invoice data is loaded; uploads
        // later arrive as "cameraUploadStart" and "cameraUpload" events in customEvent.
        InvoiceAttachCaremaService attachService = new InvoiceAttachCaremaService();
        CustomControl customcontrol = (CustomControl)getControl("customcontrolap");
        attachService.initH5AttachUpload(Boolean.FALSE,customcontrol,"add_attach");
        //默认查验按钮不可见
        this.getView().setVisible(Boolean.FALSE, "check_invoice");
        //默认转记报销按钮不可见
        this.getView().setVisible(Boolean.FALSE, "relay_invoice");

        // initView re-shows the check and relay buttons only when the first invoice's status calls
        // for them, so the hide calls above must come first.
        initView();
    }

    /**
     * 单击事件
     * @param cellClickEvent
     */
    @Override
    public void cellClick(CellClickEvent cellClickEvent) {
        // Reads "attachid" without a row index, so the value comes from the attachment entry's
        // current row; the id is handed to the detail form.
        Long id = Long.parseLong(getModel().getValue("attachid").toString());
        showAttachDetail(id);
    }

    /**
     * Required by CellClickListener; double clicks do nothing on this page.
     */
    @Override
    public void cellDoubleClick(CellClickEvent cellClickEvent) {

    }

    @Override
    public void click(EventObject evt) {
        // Dispatches on the clicked control's key; any key not listed falls through to default and
        // is ignored. The class-select result comes back through closedCallBack.
        String key = ((Control) evt.getSource()).getKey();
        switch (key){
            case "pre_page_flex":
                prePage();
                return;
            case "next_page_flex":
                nextPage();
                return;
            case "edit_invoice":
                showEditView();
                return;
            case "del_invoice":
                delInvoice();
                return;
            case "more":
                dealAttachMore();
                return;
            case "show_more":
                showMore();
                return;
            case "flex_invoice_class":
                InvoiceClassService.getInstance().openSelect(this);
                return;
            case "check_invoice":
                checkInvoice();
                return;
            case "relay_invoice":
                relayInvoice();
                return;

            default:
                break;
        }
    }

    /**
     * Opens the relay form for the invoice currently shown; its close callback "invoiceRelay"
     * closes this page whenever the relay form returns any data.
     */
    private void relayInvoice() {
        String invoiceStr = this.getView().getPageCache().get("invoice");
        if (StringUtils.isEmpty(invoiceStr)) {
            this.getView().showTipNotification(ResManager.loadKDString("发票数据丢失，请刷新页面", "H5InvoiceUpdatePlugin_16", "imc-rim-formplugin"));
            return;
        }
        JSONObject invoice = JSONObject.parseObject(invoiceStr);

        // 打开转记报销界面
        List<Long> ids = Lists.newArrayList();
        // Only the current invoice's mainId is passed, so the relay form always receives a
        // one-element list.
        ids.add(invoice.getLong("mainId"));
        MobileFormShowParameter mfsp = new MobileFormShowParameter();
        mfsp.setShowTitle(false);
        mfsp.setShowClose(false);
        mfsp.setFormId("rim_inv_relay_mb");
        mfsp.setCloseCallBack(new CloseCallBack(this, "invoiceRelay"));
        mfsp.getOpenStyle().setShowType(ShowType.Floating);
        Map<String, Object> customParams = Maps.newHashMapWithExpectedSize(2);
        customParams.put("ids", ids);
        mfsp.setCustomParams(customParams);
        this.getView().showForm(mfsp);
    }

    // 查验发票
    private void checkInvoice() {
        // The invoice to verify is the cached current one; an empty cache means initView or paging
        // never stored it, so the user is asked to refresh.
        String invoiceStr = this.getView().getPageCache().get("invoice");
        if (StringUtils.isEmpty(invoiceStr)) {
            this.getView().showTipNotification(ResManager.loadKDString("发票数据丢失，请刷新页面", "H5InvoiceUpdatePlugin_16", "imc-rim-formplugin"));
            return;
        }
        JSONObject invoice = JSONObject.parseObject(invoiceStr);
        String totalAmount = invoice.getString("totalAmount");
        String invoiceAmount = invoice.getString("invoiceAmount");
        String checkAmount;
        // Picks the amount sent to verification: used-car, electric special and electric ordinary
        // invoices use totalAmount; every other type uses invoiceAmount, falling back to
        // totalAmount when invoiceAmount is empty. Example: a type not listed with invoiceAmount
        // "" and totalAmount "113.00" is checked with 113.00. At least one of the two amounts must
        // hold a number, or new BigDecimal throws.
        if (InputInvoiceTypeEnum.USEDCAR_INVOICE.getCode().equals(invoice.getLong("invoiceType"))
                || InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode().equals(invoice.getLong("invoiceType"))
                || InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(invoice.getLong("invoiceType"))) {
            checkAmount = totalAmount;
        } else {
            checkAmount = invoiceAmount;
            if (StringUtils.isEmpty(invoiceAmount)) {
                checkAmount = totalAmount;
            }
        }
        InvoiceCollectService invoiceCollectService = new InvoiceCollectService();
        JSONObject businessParam = new JSONObject();
        // The only business parameter sent with the check request.
        businessParam.put("isSetUser", "1");
        JSONObject checkResult = invoiceCollectService.checkInvoice(invoice.getString("invoiceCode"),
                invoice.getString("invoiceNo"),
                invoice.getLong("invoiceType"),
                invoice.getString("invoiceDate"),
                new BigDecimal(checkAmount),
                invoice.getString("checkCode"),
                businessParam);
        // errcode "0000" is treated as success and closes the page; any other code keeps the page
        // open and shows the returned description.
        if (!"0000".equals(checkResult.getString("errcode"))) {
            this.getView().showTipNotification(checkResult.getString("description"));
        } else {
            this.getView().showSuccessNotification(ResManager.loadKDString("查验成功", "H5InvoiceUpdatePlugin_17", "imc-rim-formplugin"));
            this.getView().close();
        }
    }

    /**
     * Routes on the action id set when each child form was opened: the edit form, the two
     * attachment forms, class selection and relay.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        //编辑回调
        if ("h5_eidtInvoice".equals(closedCallBackEvent.getActionId())) {
            // The edit form is expected to return a map whose "invoice" entry is a JSONObject;
            // closing without it leaves the page unchanged.
            Map<String, Object> callBackData = (Map<String, Object>) closedCallBackEvent.getReturnData();
            if (null == callBackData || null == callBackData.get("invoice")) {
                return;
            }
            // The pre-edit cached invoice, kept to compare serial numbers, hide its type panel and
            // copy its uploadSeq.
            JSONObject invoice = JSON.parseObject(getView().getPageCache().get("invoice"));
            JSONObject editInvoice = (JSONObject) callBackData.get("invoice");
            Long mainId  = editInvoice.getLong("mainId");
            //调用发票校验接口【校验成功或失败，页面都回显数据】
            editInvoice = VerifyUtil.verifyByMainIds(new HashMap(), Stream.of(mainId).collect(Collectors.toList()), true).getJSONObject(0);
            // Verification returns the invoice type in its string form; it is converted to the
            // numeric code before caching, as initView does for the first invoice.
            Long invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(editInvoice.getString("invoiceType"));
            editInvoice.put("invoiceType", invoiceType);
            JSONArray invoiceArray = JSON.parseArray(getView().getPageCache().get("invoiceArray"));
            int index = Integer.parseInt(getView().getPageCache().get("index"));
            // The edited invoice takes the same position in the list it was opened from.
            invoiceArray.set(index, editInvoice);
            //编辑保存后，如果序号变更，需要处理后续
            if (!editInvoice.getString("serialNo").equals(invoice.getString("serialNo"))) {
                String awsInvoiceType = InputInvoiceTypeEnum.getAwsType(invoice.get("invoiceType"));
                //隐藏当前类型
                getView().setVisible(Boolean.FALSE, "invoice_" + awsInvoiceType);
                for (int invoiceIndex = invoiceArray.size() -1; invoiceIndex >= 0; invoiceIndex--) {
                    JSONObject invoiceTemp = invoiceArray.getJSONObject(invoiceIndex);
                    if (index != invoiceIndex && editInvoice.getString("serialNo").equals(invoiceTemp.getString("serialNo"))) {
                        invoiceArray.remove(invoiceIndex);
                        if (invoiceIndex < index) {
                            index--;
                        }
                    }
                }
            }
            // Added after the object was placed in the array, but the array holds the same object
            // and is serialized below, so both "invoiceArray" and "invoice" carry the original
            // upload order.
            editInvoice.put("uploadSeq", invoice.getLong("uploadSeq"));

            //编辑保存后替换缓存中的发票信息
            getView().getPageCache().put("invoiceArray", invoiceArray.toJSONString());
            getView().getPageCache().put("size", invoiceArray.size() + "");
            getView().getPageCache().put("invoice", editInvoice.toJSONString());
            getView().getPageCache().put("index", index + "");

            // After removals only one invoice may remain, so the paging arrows are hidden; this
            // branch never re-shows them because an edit can only shrink the list.
            if (invoiceArray.size() == 1) {
                getView().setVisible(Boolean.FALSE, "pre_page_flex");
                getView().setVisible(Boolean.FALSE, "next_page_flex");
            }
            //刷新页面数据
            showInvoiceFlex(editInvoice);
            //通知列表页刷新发票
            notifyParentPage();
            // Shows a 1-based position, e.g. index 1 in a list of 2 gives "2/2".
            Label pageLabelap = (Label) this.getControl("page_labelap");
            pageLabelap.setText((index + 1) + "/" + invoiceArray.size());
            this.getView().showTipNotification(ResManager.loadKDString("保存成功！", "H5InvoiceUpdatePlugin_0", "imc-rim-formplugin"));
        //返回附件回调
        } else if ("rim_h5_attach_operate".equals(closedCallBackEvent.getActionId())
                    || "rim_h5_attach_detail".equals(closedCallBackEvent.getActionId())) {
            // Both attachment forms return a JSONObject with "type" and "rowIndex" that
            // dealAttachCallback applies to the entry; the parent is notified even when the
            // operation was cancelled.
            JSONObject returnData = (JSONObject) closedCallBackEvent.getReturnData();
            dealAttachCallback(returnData);
            notifyParentPage();
        // 分类选择
        } else if ("select_class".equals(closedCallBackEvent.getActionId())) {
            // Applies the chosen class to the current invoice, identified by its mainId from the
            // cache.
            JSONObject invoice = JSON.parseObject(getView().getPageCache().get("invoice"));
            InvoiceClassService.getInstance().selectCloseCallBack(this, closedCallBackEvent, invoice.getLong("mainId"));
            InvoiceClassService.getInstance().callBackProBar(this);
        // 转记报销
        } else if ("invoiceRelay".equals(closedCallBackEvent.getActionId())) {
            // A null return means the relay form was closed without completing, so this page stays
            // open.
            Object returnData = closedCallBackEvent.getReturnData();
            if (returnData != null) {
                this.getView().close();
            }
        }
    }

    @Override
    public void customEvent(CustomEventArgs e){
        // Events come from the upload custom control: "cameraUploadStart" shows the loading
        // overlay and "cameraUpload" delivers the result as JSON with a "fileArray" list.
        String eventArgs = e.getEventArgs();
        if ("cameraUploadStart".equals(e.getEventName())) {
            logger.info("发票上传附件信息-cameraUploadStart：" + eventArgs );
            setLoading(true);
        } else if ("cameraUpload".equals(e.getEventName())) {
            logger.info("发票上传附件信息-cameraUpload：" + eventArgs );
            JSONObject invoice = JSON.parseObject(getView().getPageCache().get("invoice"));
            // Attachments are bound through relation rows keyed by the serial number, so uploading
            // is refused without one; loading is switched off before returning so the overlay does
            // not stay on screen.
            if (StringUtils.isEmpty(invoice.getString("serialNo"))) {
                this.getView().showTipNotification(ResManager.loadKDString("发票关键字段缺失，不支持绑定附件，请编辑补全", "H5InvoiceUpdatePlugin_1", "imc-rim-formplugin"));
                setLoading(false);
                return;
            }
            String serialNo = invoice.getString("serialNo");
            JSONObject uploadData = JSON.parseObject(eventArgs);
            JSONArray fileArray = uploadData.getJSONArray("fileArray");
            // Only files whose status is "success" are saved and bound; other entries are skipped
            // without a message.
            for ( int i = 0; i < fileArray.size(); i++ ) {
                JSONObject fileJson = fileArray.getJSONObject(i);
                if ("success".equals(fileJson.getString("status"))) {
                    //已上传成功的附件处理
                    String urlPath = fileJson.getString("url");
                    String originalFileName = fileJson.getString("name");
                    // Stores the uploaded file as an attachment record; a null or empty result
                    // skips binding for that file.
                    DynamicObject dynamicObject = FpzsAttachService.saveAttach(originalFileName, urlPath, this);
                    if (dynamicObject != null && !ObjectUtils.isEmpty(dynamicObject)) {
                        String attachid = dynamicObject.getString("id");
                        //保存的附件表结果绑定的发票流水号
                        QFilter relationFilter = new QFilter("attach_id", "=", attachid).and("relation_id", "=", serialNo)
                                .and("relation_type", "=", "3");
                        // The existence check keeps the same attachment from being bound twice to
                        // the same serial number.
                        DynamicObject relationObject = QueryServiceHelper.queryOne("rim_attach_relation", "attach_id, relation_type", relationFilter.toArray());
                        if (ObjectUtils.isEmpty(relationObject)) {
                            relationObject = BusinessDataServiceHelper.newDynamicObject("rim_attach_relation");
                            relationObject.set("attach_id", attachid);
                            relationObject.set("relation_type", "3");
                            relationObject.set("relation_id", serialNo);
                            ImcSaveServiceHelper.save(relationObject);
                        }
                        // Toggles the new id into the parent row's attachment list and counts when
                        // the opening page asked for that.
                        refreshParentViewAttachCnt(Long.parseLong(attachid));
                    }
                }
            }
            // Rebuilds the attachment entry from the relation table after all files are processed,
            // then informs the parent and clears the loading overlay.
            initAttachList(serialNo);
            notifyParentPage();
            setLoading(false);
        }
    }

    // 初始化界面
    private void initView() {
        // The message area is displayed read-only.
        this.getView().setEnable(Boolean.FALSE, "inv_message");
        // 发票表单默认全部不显示
        invisibleInvoiceFlex();

        //获取父页面传来的参数
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        logger.info("编辑预览界面发票数据初始化：" + customParams);
        Object parentPageId = customParams.get("parentPageId");
        Object invoices = customParams.get("invoices");
        Object serialNos = customParams.get("serialNos");
        Object mainIds = customParams.get("mainIds");
        // Comma-separated ids passed as the third argument to verifyByMainIds; absent means an
        // empty string and so an empty list.
        String uncheckIds = customParams.get("uncheckIds") == null ? "" : customParams.get("uncheckIds").toString();

        // Stored under "fpzs_param_cache" so getBusinessParam can read it later without
        // rebuilding.
        if ( customParams.get("businessParam") != null) {
            //缓存界面业务参数
            JSONObject businessParam = JSON.parseObject(customParams.get("businessParam").toString());
            logger.info("parentBusinessParam:" + businessParam);
            getView().getPageCache().put("fpzs_param_cache", businessParam.toJSONString());
        }

        // Needed by notifyParentPage, which writes to the parent page's cache by this id.
        if (parentPageId != null) {
            //传递进来的父界面ID
            this.getView().getPageCache().put("parentPageId", parentPageId.toString());
        }

        // Sources are tried in order and only the first present one is used: raw invoice JSON,
        // then serial numbers, then main ids.
        JSONArray invoiceArray = null;
        if (!ObjectUtils.isEmpty(invoices)) {
            invoiceArray = JSONObject.parseArray(invoices.toString());
        } else if (serialNos != null) {
            // The whole serialNos value becomes one list element; unlike mainIds it is not split
            // on commas.
            invoiceArray = VerifyUtil.verifyBySerialNos(new HashMap<>(), Stream.of(serialNos.toString()).collect(Collectors.toList()), true);
        } else if (mainIds != null) {
            // Main ids are split on commas, blanks dropped, trimmed and parsed, e.g. "101, 102,"
            // becomes [101, 102]; a non-numeric piece throws NumberFormatException.
            invoiceArray = VerifyUtil.verifyByMainIds(new HashMap(), Arrays.asList(mainIds.toString().split(",")).stream()
                    .filter(StringUtils::isNotEmpty).map(mainId -> Long.parseLong(mainId.trim())).collect(Collectors.toList()),
                    Arrays.asList(uncheckIds.split(",")).stream().filter(StringUtils::isNotEmpty)
                            .map(uncheckId -> Long.parseLong(uncheckId.trim())).collect(Collectors.toList()), true);
        }

        // A null or empty result shows the placeholder page through showInitFlex.
        if (invoiceArray != null && invoiceArray.size() > 0) {
            if( invoiceArray.size() > 1 ) {
                this.getView().setVisible(Boolean.TRUE, "pre_page_flex");
                this.getView().setVisible(Boolean.TRUE, "next_page_flex");
                //上传顺序排序
                if (!ObjectUtils.isEmpty(invoices) && invoiceArray.getJSONObject(0).getLong("uploadSeq") != null) {
                    invoiceArray.sort((o1, o2) -> ((JSONObject) o1).getLong("uploadSeq").compareTo(((JSONObject) o2).getLong("uploadSeq")));
                }
            }else{
                this.getView().setVisible(Boolean.FALSE, "pre_page_flex");
                this.getView().setVisible(Boolean.FALSE, "next_page_flex");
            }
            // The first invoice after sorting is shown, with its type converted to the numeric
            // code before caching, as the edit callback also does.
            JSONObject invoice = invoiceArray.getJSONObject(0);
            Long invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoice.getString("invoiceType"));
            invoice.put("invoiceType", invoiceType);
            showInvoiceFlex(invoice);


            // The check and relay buttons are decided only here from the first invoice; prePage
            // and nextPage do not change their visibility.
            String checkStatus = invoice.getString("checkStatus");
            // 查验状态为2时展示查验按钮
            if ("2".equals(checkStatus)) {
                // 按钮可见
                this.getView().setVisible(Boolean.TRUE, "check_invoice");
            }
            if ("1".equals(invoice.getString("expenseStatus"))) {
                this.getView().setVisible(Boolean.TRUE, "relay_invoice");
            }


            //当前选中发票缓存, 获取传递的发票列表参数
            this.getView().getPageCache().put("invoiceArray", invoiceArray.toJSONString());
            this.getView().getPageCache().put("index", "0");
            this.getView().getPageCache().put("size", invoiceArray.size() + "");
            this.getView().getPageCache().put("invoice", invoice.toJSONString());

            Label pageLabelap = (Label) this.getControl("page_labelap");
            // Page label starts at "1/N" for N invoices.
            pageLabelap.setText("1/" + invoiceArray.size());
        }else{
            //显示一般初始化界面
            showInitFlex();
        }
    }

    /**
     * @Description 展示更多或收起信息
     */
    private void showMore() {
        // The "show_more" cache flag is empty or "0" when collapsed and "1" when expanded; each
        // click flips it, swaps the label text and the arrow icons, then showInvoiceInfo
        // re-applies field visibility.
        String showMore = getView().getPageCache().get("show_more");
        Label labelap = (Label)getView().getControl("show_more_text");
        if (StringUtils.isEmpty(showMore) || "0".equals(showMore)) {
            getView().getPageCache().put("show_more", "1");
            labelap.setText(ResManager.loadKDString("收起", "H5InvoiceUpdatePlugin_4", "imc-rim-formplugin"));
            //切换箭头方向
            this.getView().setVisible(Boolean.FALSE, "vector_down");
            this.getView().setVisible(Boolean.TRUE, "vector_up");
        } else {
            getView().getPageCache().put("show_more", "0");
            labelap.setText(ResManager.loadKDString("展示更多","H5InvoiceUpdatePlugin_5", "imc-rim-formplugin"));
            this.getView().setVisible(Boolean.TRUE, "vector_down");
            this.getView().setVisible(Boolean.FALSE, "vector_up");
        }
       this.showInvoiceInfo();
    }

    /**
     * Returns the cached business parameters; when none were cached,
     * FpzsMainService.cacheCustomParam is asked to fill "fpzs_param_cache" and the cache is read
     * again, so the initial empty object is always replaced.
     */
    private JSONObject getBusinessParam(){
        JSONObject businessParam = new JSONObject();
        if (getPageCache().get("fpzs_param_cache") != null) {
            businessParam = JSON.parseObject(getPageCache().get("fpzs_param_cache"));
        } else {
            FpzsMainService.cacheCustomParam(this);
            businessParam = JSON.parseObject(getPageCache().get("fpzs_param_cache"));
        }
        logger.info("businessParam:" + businessParam );
        return businessParam;
    }

    // 成功失败提示toast
    private void showToastMessage(String toast, String verifyLevel) {
        // An empty toast hides the banner; verifyLevel "2" gets one colour pair for background
        // ("bc") and text ("fc"), while any other level, including null, gets the other pair.
        if (StringUtils.isNotEmpty(toast)) {
            this.getView().setVisible(Boolean.TRUE, "inv_toast_flex");
            if (StringUtils.isNotEmpty(verifyLevel) && "2".equals(verifyLevel)) {
                Map<String, Object> flexFieldMap = new HashMap<>();
                flexFieldMap.put("bc", "#fffbf2");
                this.getView().updateControlMetadata("inv_toast_flex", flexFieldMap);
                Map<String, Object> labelapFieldMap = new HashMap<>();
                labelapFieldMap.put("fc", "#ff991c");
                this.getView().updateControlMetadata("inv_toast_labelap", labelapFieldMap);
                Label invToastLabelap = (Label)this.getControl("inv_toast_labelap");
                invToastLabelap.setText(toast);

            } else {
                Map<String, Object> flexFieldMap = new HashMap<>();
                flexFieldMap.put("bc", "#fff2f4");
                this.getView().updateControlMetadata("inv_toast_flex", flexFieldMap);
                Map<String, Object> labelapFieldMap = new HashMap<>();
                labelapFieldMap.put("fc", "#fb2623");
                this.getView().updateControlMetadata("inv_toast_labelap", labelapFieldMap);
                Label invToastLabelap = (Label)this.getControl("inv_toast_labelap");
                invToastLabelap.setText(toast);
            }
        } else {
            this.getView().setVisible(Boolean.FALSE, "inv_toast_flex");
        }
    }

    // 上一页
    private void prePage(){
        // With one invoice paging does nothing; otherwise the current type's panel is hidden,
        // since each type has its own panel, and the previous invoice is shown.
        int size = Integer.parseInt(this.getView().getPageCache().get("size"));
        if (size == 1) {
            return ;
        }
        JSONObject invoice = JSON.parseObject(getView().getPageCache().get("invoice"));
        String awsInvoiceType = InputInvoiceTypeEnum.getAwsType(invoice.get("invoiceType"));

        this.getView().setVisible(Boolean.FALSE, "invoice_" + awsInvoiceType);
        int index = Integer.parseInt(getView().getPageCache().get("index"));
        JSONArray invoiceArray = JSON.parseArray(getView().getPageCache().get("invoiceArray"));
        int showIndex;
        // Wraps around: from the first invoice it jumps to the last, e.g. size 3 at index 0 shows
        // index 2 and label "3/3".
        if (index == 0) {
            showIndex = size -1;
        } else {
            showIndex = index - 1;
        }
        invoice = invoiceArray.getJSONObject(showIndex);
        getView().getPageCache().put("invoice", invoice.toJSONString());
        getView().getPageCache().put("index", showIndex + "");

        this.showInvoiceFlex(invoice);
        Label pageLabelap = (Label) this.getControl("page_labelap");
        pageLabelap.setText((showIndex + 1) + "/" + invoiceArray.size());
    }

    // 下一页
    private void nextPage(){
        // Mirror of prePage; with one invoice nothing happens.
        int size = Integer.parseInt(this.getView().getPageCache().get("size"));
        if (size == 1) {
            return ;
        }
        JSONObject invoice = JSON.parseObject(getView().getPageCache().get("invoice"));
        String awsInvoiceType = InputInvoiceTypeEnum.getAwsType(invoice.get("invoiceType"));
        this.getView().setVisible(Boolean.FALSE, "invoice_" + awsInvoiceType);
        int index = Integer.parseInt(getView().getPageCache().get("index"));
        JSONArray invoiceArray = JSON.parseArray(getView().getPageCache().get("invoiceArray"));
        int showIndex;
        // Wraps around: from the last invoice it goes back to the first, e.g. size 3 at index 2
        // shows index 0 and label "1/3".
        if (index == size -1) {
            showIndex = 0;
        } else {
            showIndex = index + 1;
        }
        invoice = invoiceArray.getJSONObject(showIndex);
        getView().getPageCache().put("invoice", invoice.toJSONString());
        getView().getPageCache().put("index", showIndex + "");

        this.showInvoiceFlex(invoice);
        Label pageLabelap = (Label) this.getControl("page_labelap");
        pageLabelap.setText((showIndex + 1) + "/" + invoiceArray.size());
    }

    /**
     * @Description 展示发票详情
     * @param invoice
     */
    private void showInvoiceFlex(JSONObject invoice){
        // 获取行业分类
        InvoiceClassService.getInstance().initInvoiceClass(invoice);
        // Renders one invoice: class, toast, type panel, image, field values, the "more" toggle,
        // the delete/edit buttons and the attachment list, with the opening form's allowEdit,
        // showAttach, addAttach and allowDel parameters narrowing what is shown.
        InvoiceClassService.getInstance().setValueInvoiceClass(this, invoice);
        //每次显示具体发票重试toast隐藏
        this.showToastMessage(null,null);
        // Normalising to the numeric type and back to the string type builds the panel key
        // "invoice_" + type, the same key form that invisibleInvoiceFlex hides.
        Long invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoice.getString("invoiceType"));
        String awsInvoiceType = InputInvoiceTypeEnum.getAwsType(invoiceType);
        //当前显示类型
        this.getView().setVisible(Boolean.TRUE, "invoice_" + awsInvoiceType);

        //展示图片
        String localUrl = "";
        // Image source preference: localUrl, then downloadUrl, else an empty string.
        if (StringUtils.isNotEmpty(invoice.getString("localUrl"))) {
            localUrl = invoice.getString("localUrl");
        } else if (StringUtils.isNotEmpty(invoice.getString("downloadUrl"))) {
            localUrl = invoice.getString("downloadUrl");
        }
        this.showInvoiceImage(localUrl, invoice.getString("snapshotUrl"), invoice.getString("rotationAngle"),
                invoice.getString("pixel"),invoice.getString("region"), invoice.getString("fileType"));
        logger.info("发票详情：",  invoice.toJSONString());
        // Each verify result with configType "check_status" calls showToastMessage, so when
        // several exist the last one's message and level are what remain visible.
        List<VerifyResultDto> resultList = new ArrayList<>(8);
        if (invoice.getJSONArray("verifyResult") != null ) {
            resultList = JSON.parseArray(invoice.getJSONArray("verifyResult").toJSONString(), VerifyResultDto.class);
            if (resultList.size() > 0) {
                //显示失败原因
                for (int resultIndex = 0; resultIndex < resultList.size(); resultIndex++) {
                    VerifyResultDto verifyResultDto = resultList.get(resultIndex);
                    if ("check_status".equals(verifyResultDto.getConfigType())) {
                        this.showToastMessage(verifyResultDto.getMsg(), verifyResultDto.getConfig());
                    }
                }
            }
        } else if (StringUtils.isEmpty(invoice.getString("serialNo"))) {
            this.showToastMessage(ResManager.loadKDString("该发票必填字段缺失", "H5InvoiceUpdatePlugin_6", "imc-rim-formplugin"), null);
        }

        this.getView().setVisible(Boolean.FALSE, "vector_up");

        //根据type展示字段
        Map<String, String> invoiceFieldMap =  InvoiceCollectField.getInvoiceField(invoiceType);
        //编辑按钮是否可以点击
        Boolean editFlag = getEditAllowFlag(invoice);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        if (customParams != null) {
            Object flag = customParams.get("allowEdit");
            if (flag != null && !(Boolean)flag) {
                editFlag = Boolean.FALSE;
            }
        }

        // Map keys are invoice JSON keys (several joined by commas when a control may be filled
        // from more than one), values are control keys; entries whose control is not on the form
        // are skipped.
        if (invoiceFieldMap != null) {
            //set invoiceType
            this.getModel().setValue("invoicetype", invoiceType);
            List<String> amountField = InvoiceCollectField.getAmountField();
            for (Map.Entry<String, String> invoiceField : invoiceFieldMap.entrySet()) {
                if (null == this.getControl(invoiceField.getValue())) {
                    continue;
                }
                // Controls marked for encryption receive InvoiceConvertService.encrypt(value)
                // instead of the raw value.
                Boolean encrypt = InvoiceCollectField.encryptField(invoiceField.getValue(), Boolean.FALSE);

                // For a comma key every non-empty source is written in turn to the same control,
                // so the last non-empty one wins; e.g. "a,b" with a="1" and b empty leaves "1". If
                // all are empty the control keeps its previous value.
                if (invoiceField.getKey().contains(",")) {
                    String[] valueKeys = invoiceField.getKey().split(",");
                    for (String valueKey : valueKeys) {
                        String fieldValue = invoice.getString(valueKey);
                        if (StringUtils.isNotEmpty(fieldValue)) {
                            if (amountField.contains(valueKey)) {
                                fieldValue = BigDecimalUtil.transToPoint(fieldValue, 2);
                            }
                            this.getModel().setValue(invoiceField.getValue(), encrypt ? InvoiceConvertService.encrypt(fieldValue) : fieldValue);
                        }
                    }
                } else {
                    // A single key is written even when empty, which clears the value left by the
                    // previously shown invoice; amount keys are first formatted to two decimals.
                    String fieldValue = invoice.getString(invoiceField.getKey());
                    if (StringUtils.isNotEmpty(fieldValue) && amountField.contains(invoiceField.getKey())) {
                        fieldValue = BigDecimalUtil.transToPoint(fieldValue, 2);
                    }
                    this.getModel().setValue(invoiceField.getValue(), encrypt ? InvoiceConvertService.encrypt(fieldValue) : fieldValue);
                }
            }
        }

        //是否显示更多切换
        this.showInvoiceInfo();

        //发票展示才展示删除按钮
        this.getView().setVisible(Boolean.TRUE, "del_flexpanelap");
        if (customParams != null) {
            String showAttach = (String) customParams.get("showAttach");
            // Hiding attachments returns early, so the edit button visibility and the
            // "allowInvoiceEdit" cache value below are not updated for this invoice.
            if (StringUtils.isNotEmpty(showAttach) && "0".equals(showAttach)) {
                this.getView().setVisible(Boolean.FALSE, "attach_flex");
                return;
            }
        }

        //初始化附件列表显示，有发票流水号才支持添加附件
        List<Long> attachIds = new ArrayList<>(16);
        // Attachments are keyed by serial number, so the attachment controls are enabled and the
        // list loaded only when one exists.
        if (StringUtils.isNotEmpty(invoice.getString("serialNo"))) {
            this.getView().setEnable(Boolean.TRUE, "flexpanelap11");
            this.getView().setEnable(Boolean.TRUE, "inv_attach");
            attachIds = initAttachList(invoice.getString("serialNo"));
        } else {
            this.getView().setEnable(Boolean.FALSE, "flexpanelap11");
            this.getView().setEnable(Boolean.FALSE, "inv_attach");
        }

        //是否展示编辑
        this.getView().setVisible(editFlag, "edit_invoice");
        // showEditView reads this cached flag, so it must match the edit button's visibility.
        getPageCache().put("allowInvoiceEdit", editFlag.toString());
        if(customParams != null){
            // addAttach false turns the area read-only: labels swapped, the card entry's flex
            // hidden through metadata, and the whole area hidden when there are no attachments;
            // initAttachList returns null in that case, which CollectionUtils.isEmpty treats as
            // empty.
            if(customParams.get("addAttach") != null && !(Boolean)customParams.get("addAttach") ){
                //不展示添加附件的按钮
                this.getView().setVisible(Boolean.TRUE, "labelap11");
                this.getView().setVisible(Boolean.FALSE, "labelap1");
                Map<String,Object> showMore = new HashMap<>(1);
                showMore.put("vi",Boolean.FALSE);
                this.getView().updateControlMetadata("cardentryflexpanelap1",showMore);

                //当附件为空时，不展示附件区域
                if(CollectionUtils.isEmpty(attachIds)){
                    this.getView().setVisible(Boolean.FALSE, "flexpanelap11");
                    this.getView().setVisible(Boolean.FALSE, "attach_flex");
                }else{
                    this.getView().setVisible(Boolean.FALSE, "add_attach");
                }
            }
            if(customParams.get("allowDel") != null && !(Boolean)customParams.get("allowDel")){
                //不展示删除的按钮
                this.getView().setVisible(Boolean.FALSE, "del_flexpanelap");
            }
        }
    }

    /**
     * 设置发票类型必填
     * @param invoiceType
     */
    private void setMust(Long invoiceType){
        // Applies only to the "other" invoice type: config "other_must" "1" makes invoice number
        // required, "2" makes number and code required, and the default "0" leaves both optional.
        if (InputInvoiceTypeEnum.OTHER_INVOICE.getCode().equals(invoiceType)) {
            //是否校验-发票号和校验码都必填
            Map<String, String> configMap = ImcConfigUtil.getValue("rim_recog_check");
            String otherMust = ImcConfigUtil.getValue(configMap,"other_must","0");
            if ("1".equals(otherMust)) {
                // 选择查验时，发票号码必填
                TextEdit invoiceNo = (TextEdit) this.getControl("invoiceno_11");
                invoiceNo.setMustInput(true);
            } else if ("2".equals(otherMust)) {
                TextEdit invoiceNo = (TextEdit) this.getControl("invoiceno_11");
                invoiceNo.setMustInput(true);
                TextEdit invoiceCode = (TextEdit) this.getControl("invoicecode_11");
                invoiceCode.setMustInput(true);
            }
        }
    }

    /** 
    * @description: 展示信息是否更多
    */ 
    private void showInvoiceInfo(){
        // Depends on showInvoiceFlex having set "invoicetype" in the model; without it an error is
        // shown and visibility is left as is.
        Object invoiceTypeObj = this.getModel().getValue("invoicetype");
        if (ObjectUtils.isEmpty(invoiceTypeObj)) {
            this.getView().showErrorNotification(ResManager.loadKDString("找不到发票类型", "H5InvoiceUpdatePlugin_7", "imc-rim-formplugin"));
            return;
        }
        Long invoiceType = Long.parseLong(invoiceTypeObj.toString());
        Map<String, String> invoiceFieldMap =  InvoiceCollectField.getInvoiceField(invoiceType);

        if (invoiceFieldMap != null) {
            //每种发票类型都不一样，只能根据界面上循环的增加展示
            String showMore = getView().getPageCache().get("show_more");
            int showMoreCount = 0;
            // 展示更多按钮不显示
            if (invoiceFieldMap.size() <= 4) {
                this.getView().setVisible(Boolean.FALSE, "show_more");
                return;
            }
            // Collapsed mode keeps only the first three counted keys visible; each key inside a
            // comma entry counts separately, and skipped controls are not counted. Example: a
            // single key, then "a,b", then a single key gives counts 1, 2, 3, 4, so the third
            // entry is hidden.
            for (Map.Entry<String, String> invoiceField : invoiceFieldMap.entrySet()) {
                if (null == this.getControl(invoiceField.getValue())) {
                    continue;
                }
                if (invoiceField.getKey().contains(",")) {
                    String[] valueKeys = invoiceField.getKey().split(",");
                    for (String valueKey : valueKeys) {
                        showMoreCount += 1;
                        if (StringUtils.isEmpty(showMore) || "0".equals(showMore)) {
                            if (showMoreCount < 4) {
                                this.getView().setVisible(Boolean.TRUE, invoiceField.getValue());
                            } else {
                                this.getView().setVisible(Boolean.FALSE, invoiceField.getValue());
                            }
                        } else {
                            this.getView().setVisible(Boolean.TRUE, invoiceField.getValue());
                        }
                    }
                } else {
                    showMoreCount += 1;
                    if (StringUtils.isEmpty(showMore) || "0".equals(showMore)) {
                        if (showMoreCount < 4) {
                            this.getView().setVisible(Boolean.TRUE, invoiceField.getValue());
                        } else {
                            this.getView().setVisible(Boolean.FALSE, invoiceField.getValue());
                        }
                    } else {
                        this.getView().setVisible(Boolean.TRUE, invoiceField.getValue());
                    }
                }
            }
        }
    }

    /**
     * @Description 编辑按钮事件
     */
    private void showEditView() {
        // Only an explicit "false" blocks editing; a missing flag is allowed through.
        String allowInvoiceEdit = getPageCache().get("allowInvoiceEdit");
        if ("false".equals(allowInvoiceEdit)) {
            this.getView().showErrorNotification(ResManager.loadKDString("当前发票不允许进行编辑", "H5InvoiceUpdatePlugin_8", "imc-rim-formplugin"));
            return;
        }
        // The invoice is passed as its cached JSON string along with the business parameters; the
        // modal's result comes back to closedCallBack under "h5_eidtInvoice" as a map with an
        // "invoice" JSONObject.
        String invoice = getView().getPageCache().get("invoice");
        MobileFormShowParameter showParameter = new MobileFormShowParameter();
        Map<String, Object> customParams = new HashMap<>(8);
        customParams.put("invoice", invoice);
        customParams.put("businessParam", getBusinessParam());
        showParameter.setCustomParams(customParams);
        showParameter.setFormId("rim_h5_inv_edit");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack closeCallBack = new CloseCallBack(this, "h5_eidtInvoice");
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    /**
     * @Description 删除按钮事件
     */
    private void delInvoice() {
        // Replaces the default dialog button texts; the answer arrives in confirmCallBack with the
        // callback id "delCallBack".
        Map<Integer, String> btnNameMaps = new HashMap<>(2);
        btnNameMaps.put(MessageBoxResult.No.getValue(), ResManager.loadKDString("取消", "H5InvoiceUpdatePlugin_9", "imc-rim-formplugin"));
        btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确认", "H5InvoiceUpdatePlugin_10", "imc-rim-formplugin"));
        this.getView().showConfirm(ResManager.loadKDString("删除后数据将无法恢复，是否确认删除？", "H5InvoiceUpdatePlugin_11", "imc-rim-formplugin")
                , "",
                MessageBoxOptions.YesNo, ConfirmTypes.Default,
                new ConfirmCallBackListener("delCallBack"),
                btnNameMaps);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();

        // Only a Yes answer to the delete dialog acts; other confirmations and No are ignored
        // after the base handling.
        if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult()) && "delCallBack".equals(callBackId)) {
            JSONObject invoice = JSON.parseObject(getView().getPageCache().get("invoice"));
            // Server deletion happens only for invoices with a serial number and a failure stops
            // everything; invoices without one are just removed from the local list.
            if (StringUtils.isNotEmpty(invoice.getString("serialNo")) && !this.extracted(invoice.getString("serialNo"))) {
                return;
            }
            String awsInvoiceType = InputInvoiceTypeEnum.getAwsType(invoice.get("invoiceType"));
            //隐藏当前类型
            this.getView().setVisible(Boolean.FALSE, "invoice_" + awsInvoiceType);
            JSONArray invoiceArray = JSON.parseArray(getView().getPageCache().get("invoiceArray"));
            int index = Integer.parseInt(getView().getPageCache().get("index"));
            // Removes the invoice at the cached position.
            invoiceArray.remove(index);

            getView().getPageCache().put("invoiceArray", invoiceArray.toJSONString());
            getView().getPageCache().put("size", invoiceArray.size() + "");

            // When nothing is left the parent gets the empty list and its row number, and the page
            // closes.
            if (invoiceArray.size() == 0) {
                Map<String, Object> parentCustomParams = getView().getFormShowParameter().getCustomParams();
                //反馈给父页面
                Map<String, Object> customParams = new HashMap<>(8);
                customParams.put("invoices", invoiceArray.toJSONString());
                customParams.put("row", parentCustomParams.get("row"));
                getView().returnDataToParent(customParams);
                getView().close();
            } else {
                //删除后数据刷新
                notifyParentPage();

                // With invoices remaining, the view resets to the first one rather than a
                // neighbour of the deleted one.
                invoice = invoiceArray.getJSONObject(0);
                if( invoiceArray.size() == 1 ) {
                    this.getView().setVisible(Boolean.FALSE, "pre_page_flex");
                    this.getView().setVisible(Boolean.FALSE, "next_page_flex");
                }
                getView().getPageCache().put("index", "0");

                getView().getPageCache().put("invoice", invoice.toJSONString());
                this.showInvoiceFlex(invoice);
                Label pageLabelap = (Label) this.getControl("page_labelap");
                pageLabelap.setText("1/" + invoiceArray.size());
            }
        }
    }

    // 默认不显示控件flex
    private void invisibleInvoiceFlex() {
        // Panel keys follow "invoice_" plus the string type code; a type whose panel is not listed
        // here is not hidden on init.
        this.getView().setVisible(Boolean.FALSE, "invoice_1");
        this.getView().setVisible(Boolean.FALSE, "invoice_2");
        this.getView().setVisible(Boolean.FALSE, "invoice_3");
        this.getView().setVisible(Boolean.FALSE, "invoice_4");
        this.getView().setVisible(Boolean.FALSE, "invoice_5");
        this.getView().setVisible(Boolean.FALSE, "invoice_15");
        this.getView().setVisible(Boolean.FALSE, "invoice_12");
        this.getView().setVisible(Boolean.FALSE, "invoice_13");
        this.getView().setVisible(Boolean.FALSE, "invoice_7");
        this.getView().setVisible(Boolean.FALSE, "invoice_23");
        this.getView().setVisible(Boolean.FALSE, "invoice_9");
        this.getView().setVisible(Boolean.FALSE, "invoice_10");
        this.getView().setVisible(Boolean.FALSE, "invoice_16");
        this.getView().setVisible(Boolean.FALSE, "invoice_20");
        this.getView().setVisible(Boolean.FALSE, "invoice_8");
        this.getView().setVisible(Boolean.FALSE, "invoice_14");
        this.getView().setVisible(Boolean.FALSE, "invoice_17");
        this.getView().setVisible(Boolean.FALSE, "invoice_11");
        this.getView().setVisible(Boolean.FALSE, "invoice_19");
        this.getView().setVisible(Boolean.FALSE, "invoice_21");
        this.getView().setVisible(Boolean.FALSE, "invoice_24");
        this.getView().setVisible(Boolean.FALSE, "invoice_25");
        this.getView().setVisible(Boolean.FALSE, "invoice_26");
        this.getView().setVisible(Boolean.FALSE, "invoice_27");
        this.getView().setVisible(Boolean.FALSE, "invoice_30");

        // Attachment controls stay disabled until showInvoiceFlex finds a serial number.
        this.getView().setEnable(Boolean.FALSE, "flexpanelap11");
        this.getView().setEnable(Boolean.FALSE, "inv_attach");
        this.getView().setVisible(Boolean.FALSE, "init_flex");
    }

    /**
     * @description: 根据发票流水号删除发票
     * @param serialNo
     */
    private boolean extracted(String serialNo) {
        // Returns whether the server-side deletion by serial number succeeded; on failure a tip is
        // shown with a display time argument of 3000.
        boolean delResult = invoiceCollectService.delInvoice(serialNo);
        if (!delResult) {
            this.getView().showTipNotification(ResManager.loadKDString("删除失败!", "H5InvoiceUpdatePlugin_12", "imc-rim-formplugin"), 3000);
            return false;
        }
        return true;
    }

    // 默认不显示缩放图、发票信息和附件列表，显示初始化界面
    private void showInitFlex(){
        // Placeholder state when no invoice could be loaded: image, toast, fields, attachments,
        // delete and the "more" toggle are hidden and only init_flex is shown.
        this.getView().setVisible(Boolean.FALSE, "inv_image_flex");
        this.getView().setVisible(Boolean.FALSE, "inv_toast_flex");
        this.getView().setVisible(Boolean.FALSE, "flexpanelap1");
        this.getView().setVisible(Boolean.FALSE, "inv_message");
        this.getView().setVisible(Boolean.FALSE, "flexpanelap11");
        this.getView().setVisible(Boolean.FALSE, "inv_attach");
        this.getView().setVisible(Boolean.FALSE, "flexpanelap");
        //展示初始化界面
        this.getView().setVisible(Boolean.TRUE, "init_flex");
        this.getView().setVisible(Boolean.FALSE, "del_flexpanelap");
        this.getView().setVisible(Boolean.FALSE, "show_more");
    }

    /**
     * 根据流水号去查询新发票附件信息集合
     * @param serialNo
     */
    private List<Long> initAttachList(String serialNo) {
        //先删除现有的去新建
        this.getModel().deleteEntryData(ATTACH_ENTITY);
        // The entry is cleared first so each call replaces the list; it stays cleared when no
        // relations exist.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        //业务附件关联类型
        String relationType = null;
        if (!CollectionUtils.isEmpty(customParams)) {
            relationType = (String) customParams.get("relationType");
        }
        QFilter relationFilter;
        // A "relationType" custom parameter switches the lookup from invoice attachments (type
        // "3") to another relation type.
        if (StringUtils.isEmpty(relationType)) {
            //发票附件关联
            relationFilter = new QFilter("relation_id", "=", serialNo).and("relation_type", "=", "3");
        } else {
            //关联业务的附件关联，详细附件再看业务
            relationFilter = new QFilter("relation_id", "=", serialNo).and("relation_type", "=", relationType);
        }
        DynamicObjectCollection relationObjects = QueryServiceHelper.query("rim_attach_relation", "attach_id", relationFilter.toArray());
        // Returns null, not an empty list, when there are no relations; callers must allow for
        // both.
        if (relationObjects.isEmpty()) {
            return null;
        }
        List<Long> attachIds = new ArrayList<>(relationObjects.size());
        // Each relation costs one rim_attach lookup; rows with no attach id or no matching
        // attachment are skipped and left out of the returned ids.
        for(DynamicObject relationObject : relationObjects) {
            if (ObjectUtils.isEmpty(relationObject)) {
                continue;
            }
            Long attachId = relationObject.getLong("attach_id");
            if (ObjectUtils.isEmpty(attachId)) {
                continue;
            }
            QFilter attachFilter = new QFilter("id", "=", attachId);
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("rim_attach",
                    "id, attach_url, attach_name, attach_type, snapshot_url, icon_url, create_time, remark", attachFilter.toArray());
            if (ObjectUtils.isEmpty(dynamicObject)) {
                continue;
            }
            attachIds.add(attachId);
            //创建新行
            int rowIndex = getModel().createNewEntryRow(ATTACH_ENTITY);
            getModel().setValue("attachid", attachId,rowIndex);
            getModel().setValue("attach_url", dynamicObject.getString("attach_url"),rowIndex);
            getModel().setValue("attach_name" , dynamicObject.getString("attach_name"),rowIndex);
            getModel().setValue("create_time" , dynamicObject.getDate("create_time"),rowIndex);
            getModel().setValue("remark" , dynamicObject.getString("remark"), rowIndex);
            // The preview icon URL is derived from the attachment row.
            String url = FpzsAttachService.getPreviewIconFullUrl(dynamicObject);
            getModel().setValue("attach_image", url,rowIndex);
        }
        return attachIds;
    }

    /**
     * 点击更多动作
     */
    private void dealAttachMore() {
        // Opens the operations form for the attachment in the current entry row; its rowIndex is
        // sent so the returned result can address the same row in dealAttachCallback.
        MobileFormShowParameter moreForm = new MobileFormShowParameter();
        moreForm.setFormId("rim_h5_attach_operate");
        moreForm.getOpenStyle().setShowType(ShowType.Modal);
        //获取选中行的id
        JSONObject invoice = JSON.parseObject(getView().getPageCache().get("invoice"));
        Long id = Long.parseLong(getModel().getValue("attachid").toString());
        Map<String, Object> customerParam = new HashMap<>(3);
        customerParam.put("attachId", id);
        customerParam.put("serialNo", invoice.getString("serialNo"));
        customerParam.put("rowIndex",getModel().getEntryCurrentRowIndex(ATTACH_ENTITY));
        // Business parameters are merged into the form's parameters through the shared helper.
        H5PluginService.setCommonParam(customerParam, getBusinessParam());
        CloseCallBack closeCallBack = new CloseCallBack(this, "rim_h5_attach_operate");
        moreForm.setCloseCallBack(closeCallBack);
        moreForm.setCustomParams(customerParam);
        this.getView().showForm(moreForm);
    }

    /**
     * 处理返回的附件结果
     * @param returnData
     */
    private void dealAttachCallback(JSONObject returnData) {
        // Empty data or a missing "type" means nothing to apply.
        if (ObjectUtils.isEmpty(returnData)) {
            return;
        }
        String operateType = returnData.getString("type");
        if (org.apache.commons.lang.StringUtils.isEmpty(operateType)) {
            return;
        }
        int rowIndex =returnData.getInteger("rowIndex");
        switch (operateType) {
            case "delete":
                // The id is read before the row is deleted, because the row's values are gone
                // afterwards; the parent's count then drops it through the toggle in
                // refreshParentViewAttachCnt.
                Long attachId = Long.parseLong(getView().getModel().getValue("attachid",rowIndex).toString());
                getView().getModel().deleteEntryRow(ATTACH_ENTITY, rowIndex);
                //修改附件数量，更新缓存状态
                refreshParentViewAttachCnt(attachId);
                getView().showSuccessNotification(ResManager.loadKDString("附件删除成功","H5InvoiceUpdatePlugin_13", "imc-rim-formplugin"));
                break;
            case "cancel":
                break;
            // Edits only update the displayed name and remark of that row; the attachment record
            // itself is not touched here.
            case "edit":
                String attachName = returnData.getString("attach_name");
                String remark = returnData.getString("remark");
                getView().getModel().setValue("attach_name", attachName, rowIndex);
                getView().getModel().setValue("remark", remark, rowIndex);
                break;
            default:
                getView().showErrorNotification(ResManager.loadKDString("不支持的附件操作类型","H5InvoiceUpdatePlugin_14", "imc-rim-formplugin"));
                break;
        }

    }

    /**
     * 展示当前附件
     * @param id
     */
    private void showAttachDetail(Long id) {
        // Opens the detail form for the clicked attachment, passing its id, the invoice serial
        // number and the current row.
        MobileFormShowParameter showAttachEditForm = new MobileFormShowParameter();
        showAttachEditForm.setFormId("rim_h5_attach_detail");
        JSONObject invoice = JSON.parseObject(getView().getPageCache().get("invoice"));
        showAttachEditForm.getOpenStyle().setShowType(ShowType.Floating);
        JSONObject customerParam = new JSONObject();
        customerParam.put("id",id);
        customerParam.put("serialNo", invoice.getString("serialNo"));
        customerParam.put("rowIndex",getModel().getEntryCurrentRowIndex(ATTACH_ENTITY));
        Map<String, Object> ParentCustomParams = this.getView().getFormShowParameter().getCustomParams();
        H5PluginService.setCommonParam(customerParam, getBusinessParam());
        //附件是否可以进行编辑，不能编辑则删除和编辑按钮都不展示
        if(!CollectionUtils.isEmpty(ParentCustomParams) && !ObjectUtils.isEmpty(ParentCustomParams.get("allowEditAttach"))){
            customerParam.put("allowEdit",ParentCustomParams.get("allowEditAttach"));
        }
        showAttachEditForm.setCustomParams(customerParam);
        CloseCallBack closeCallBack = new CloseCallBack(this, "rim_h5_attach_detail");
        showAttachEditForm.setCloseCallBack(closeCallBack);
        this.getView().showForm(showAttachEditForm);
    }

    /**
     * 每次编辑后，需要通知列表页刷新发票
     */
    private void notifyParentPage(){
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // Writes {row, invoiceArray} under "notifyData" into the parent page's cache, opened by
        // the cached parent page id; without that id or a "row" parameter nothing is sent.
        if(getView().getPageCache().get("parentPageId") != null && customParams != null && customParams.get("row") != null){
            IPageCache cache = new PageCache(getView().getPageCache().get("parentPageId"));
            JSONArray invoiceArray = JSON.parseArray(getView().getPageCache().get("invoiceArray"));
            int row = Integer.parseInt(customParams.get("row").toString());
            JSONObject notifyData = new JSONObject();
            notifyData.put("row",row);
            notifyData.put("invoiceArray",invoiceArray);
            cache.put("notifyData",notifyData.toJSONString());
        }
    }

    /**
     * 判断发票是否允许编辑：报销状态不为1时不可编辑；
     * 非增值税发票可编辑；增值税发票查验状态不为1时可编辑
     * @param invoice
     * @return
     */
    private Boolean getEditAllowFlag(JSONObject invoice) {
        // Applied in order: a non-empty expense status other than "1" forbids editing; otherwise
        // any non-VAT type may be edited; a VAT type may be edited only with a non-empty check
        // status other than "1". Example: VAT with checkStatus "1" gives false, with checkStatus
        // "2" gives true, and with no checkStatus also gives false.
        Boolean editAllowFlag = Boolean.FALSE;
        if (StringUtils.isNotEmpty(invoice.getString("expenseStatus")) && !"1".equals(invoice.getString("expenseStatus"))) {
            editAllowFlag = Boolean.FALSE;
        } else if (!InvoiceConvertUtils.isVatInvoiceType(invoice.getLong("invoiceType"))) {
            editAllowFlag = Boolean.TRUE;
        } else if (InvoiceConvertUtils.isVatInvoiceType(invoice.getLong("invoiceType"))
                && StringUtils.isNotEmpty(invoice.getString("checkStatus"))
                && !"1".equals(invoice.getString("checkStatus"))) {
            editAllowFlag = Boolean.TRUE;
        }
        return editAllowFlag;
    }

    private void showInvoiceImage(String localUrl, String snapshotUrl, String rotateDeg,
                                  String pixel, String region, String fileType) {
        List<Map<String, Object>> urlList = new ArrayList<>();
        HashMap<String, Object> urlMap = new HashMap<>();

        // Both URLs are resolved against the page's base URL first; a result without "http" and
        // not empty is turned into a relative "attachment/download.do?path=" link.
        String baseUrl = H5PluginService.getBaseUrl(getView());
        localUrl = UrlServiceUtils.getDownloadUrl(localUrl, baseUrl);
        snapshotUrl = UrlServiceUtils.getDownloadUrl(snapshotUrl, baseUrl);

        if (snapshotUrl.contains("http")) {
            urlMap.put("snapshotUrl", snapshotUrl);
        } else {
            if (StringUtils.isNotEmpty(snapshotUrl)) {
                snapshotUrl = "attachment/download.do?path=" + snapshotUrl;
            }
            urlMap.put("snapshotUrl", snapshotUrl);
        }
        if (localUrl.contains("http")) {
            urlMap.put("localUrl", localUrl);
        } else {
            if (StringUtils.isNotEmpty(localUrl)) {
                localUrl = "attachment/download.do?path=" + localUrl;
            }
            urlMap.put("localUrl", localUrl);
        }
        urlMap.put("rotateDeg", rotateDeg);
        urlMap.put("pixel", pixel);
        urlMap.put("region", region);
        urlMap.put("fileType", fileType);
        urlList.add(urlMap);

        // The payload goes to the image custom control; the current time makes each payload
        // distinct even when the same invoice is shown again.
        CustomControl customcontrol = (CustomControl)getControl("viewinvoice_custom");
        JSONObject map = new JSONObject();
        map.put("pageId", getView().getPageId());
        map.put("list", urlList);
        map.put("flexKey", "#invoice_file_show");
        map.put("displayFlag", "cuteImage");
        map.put("time", System.currentTimeMillis());
        customcontrol.setData(map);
    }

    private void setLoading(boolean visible) {
        // Sends the overlay target and the visible flag to the dialog custom control; true shows
        // the loading overlay, false hides it.
        CustomControl customControlAp = (CustomControl)getControl("dialog_customcontrolap");
        JSONObject cameraUploadParam = new JSONObject();
        cameraUploadParam.put("divId", "flexpanelap6");
        cameraUploadParam.put("operator", visible);
        customControlAp.setData(cameraUploadParam);
    }

    private void refreshParentViewAttachCnt(Long attachId){
        // Runs only when the opening page passed freshAttachNum true; the "row", "attach_ids" and
        // "inv_attach_cnt" parameters name the parent entry row and the fields holding the id list
        // and the count.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        if (ObjectUtils.isEmpty(customParams.get("freshAttachNum")) || !(Boolean)customParams.get("freshAttachNum")) {
            return;
        }
        List<Long> invAttachIdsTemp = Lists.newArrayList(attachId);
        int row = (Integer) customParams.get("row");
        String attachIdFiled = (String) customParams.get("attach_ids");
        IFormView parentView = this.getView().getParentView();
        DynamicObject dynamicObject = parentView.getModel().getEntryRowEntity("entryentity", row);
        String attachIds1 = dynamicObject.getString(attachIdFiled);
        // The id is toggled: removed if present, added if absent. Example: "11,12" with id 12
        // becomes "11" and count 1; with id 13 it becomes "11,12,13" and count 3. A blank field
        // starts the list as just this id.
        if (StringUtils.isNotBlank(attachIds1)) {
            invAttachIdsTemp = Arrays.stream(StringUtils.split(attachIds1, ",")).map(invAttachId -> {
                return Long.parseLong(invAttachId);
            }).collect(Collectors.toList());
            if (invAttachIdsTemp.contains(attachId)) {
                // attachId is a Long, so List.remove(Object) removes by value rather than by
                // index.
                invAttachIdsTemp.remove(attachId);
            } else {
                invAttachIdsTemp.add(attachId);
            }
        }

        String attachCntFiled = (String) customParams.get("inv_attach_cnt");

        parentView.getModel().setValue(attachIdFiled, StringUtils.join(invAttachIdsTemp.toArray(), ","), row);
        parentView.getModel().setValue(attachCntFiled, invAttachIdsTemp.size(), row);
        CardEntry cardEntry = (CardEntry)parentView.getControl("entryentity");
        // The parent's attachment label in that row is shown only while the list is non-empty.
        if (invAttachIdsTemp.size() > 0) {
            cardEntry.setChildVisible(true, row, new String[]{"inv_attach_label"});
        } else {
            cardEntry.setChildVisible(false, row, new String[]{"inv_attach_label"});
        }
        // The selection bookkeeping below applies only when the parent row is selected; changes to
        // the parent view are pushed with sendFormAction because it is not this view.
        if (!ArrayUtils.contains(cardEntry.getSelectRows(), row)) {
            getView().sendFormAction(parentView);
            return;
        }
        // 处理选中行
        String cacheValue1 = parentView.getPageCache().get("attachIds");
        // Without a cached selection in the parent, the id is toggled in the index page's
        // selection through AbstractOperateService, using the attachIds list passed in the custom
        // parameters to decide between removing and adding.
        if (StringUtils.isBlank(cacheValue1)) {
            String indexPageId = (String)customParams.get("indexPageId");
            List<Long> attachIds = (List)customParams.get("attachIds");
            if (attachIds.contains(attachId)) {
                AbstractOperateService.deleteSelected(indexPageId, null, Collections.singletonList(attachId));
            } else {
                AbstractOperateService.addSelected(indexPageId, null, Collections.singletonList(attachId));
            }
            getView().sendFormAction(parentView);
            return;
        }
        // Otherwise the parent's cached selection list is toggled the same way and written back,
        // and both summary labels and attach_selected_cnt, when the parent entity has that
        // property, show the new count.
        List<Long> attachIds = JSON.parseObject(cacheValue1, List.class);
        if (attachIds.contains(attachId)) {
            attachIds.remove(attachId);
        } else {
            attachIds.add(attachId);
        }
        parentView.getPageCache().remove("attachIds");
        parentView.getPageCache().put("attachIds", JSON.toJSONString(attachIds));
        Label labelap = (Label)parentView.getControl("labelap2");
        Label labelap4 = (Label)parentView.getControl("labelap5");
        if (labelap != null) {
            labelap.setText(String.format(ResManager.loadKDString("元，%s张附件", "H5InvoiceUpdatePlugin_15", "imc-rim-formplugin"), attachIds.size()));
        }
        if (labelap4 != null) {
            labelap4.setText(String.format(ResManager.loadKDString("元，%s张附件", "H5InvoiceUpdatePlugin_15", "imc-rim-formplugin"), attachIds.size()));
        }
        if (parentView.getModel().getDataEntity(true).getDynamicObjectType().getProperty("attach_selected_cnt") != null) {
            parentView.getModel().setValue("attach_selected_cnt", attachIds.size());
        }
        getView().sendFormAction(parentView);
    }
}
