/*
 * Drives a mobile detail page for one invoice's compliance check and the image attachments bound
 * to it. The invoice arrives as a JSON string in the custom parameter "invoice". init runs once
 * after the data is created and hides every invoice panel. showInvoiceFlex then converts the
 * invoice, reveals the one panel that matches its type, fills the fields, shows check results and
 * loads the bound attachments into the card entry. Clicks, camera-upload custom events and the
 * close callbacks of child forms all change that entry and keep the parent page's selected
 * attachment ids in step through indexPageId. The page cache holds two values across requests: the
 * "show_more" toggle state and the set of attachment ids already rendered.
 */
package kd.imc.rim.formplugin.h5;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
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
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.actions.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.session.EncreptSessionUtils;
import kd.imc.rim.common.constant.AttachConstant;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.h5.H5PluginService;
import kd.imc.rim.common.helper.ImcSaveServiceHelper;
import kd.imc.rim.common.invoice.collector.InvoiceCollectField;
import kd.imc.rim.common.invoice.file.InvoiceAttachCaremaService;
import kd.imc.rim.common.invoice.fpzs.InvoiceClassService;
import kd.imc.rim.common.invoice.query.AttachQueryService;
import kd.imc.rim.common.invoice.query.convert.InvoiceConvertService;
import kd.imc.rim.common.invoice.verify.dto.VerifyResultDto;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.UUID;
import kd.imc.rim.common.utils.itextpdf.UrlServiceUtils;
import kd.imc.rim.formplugin.mobile.home.operate.AbstractOperateService;

/**
 * 手机端发票合规性详情插件
 **/
public class H5InvoiceVerifyDetailPlugin extends AbstractMobFormPlugin implements CellClickListener {
    /**
     * Shared static logger; it records the client type, the preview address and the raw upload
     * payload.
     */
    private static Log logger = LogFactory.getLog(AbstractMobFormPlugin.class);
    /**
     * Key of the card entry that lists attachments, one row per attachment. Every row read,
     * created or deleted in this class goes through it.
     */
    private static final String ATTACH_ENTITY = "attach_entity";

    /**
     * Sets up the camera upload control before init fills the page, so uploads can start as soon
     * as the page appears. Uploads come back through customEvent.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        InvoiceAttachCaremaService attachService = new InvoiceAttachCaremaService();
        CustomControl customControl = (CustomControl) this.getControl("customcontrolap");
        // The first argument is passed as Boolean.FALSE, and the upload result is bound to the
        // "add_attach" key.
        attachService.initH5AttachUpload(Boolean.FALSE, customControl, "add_attach");
        init();
    }

    @Override
    public void registerListener(EventObject e) {
        // The base registration runs first, then this plugin adds its own click and cell
        // listeners.
        super.registerListener(e);
        // These four keys and the separately registered "more" button are the only sources that
        // click handles.
        this.addClickListeners(new String[]{"del_invoice", "check_img", "show_more",
            "flex_invoice_class"});
        CardEntry cardEntry = this.getControl(ATTACH_ENTITY);
        // A tap on any attachment card reaches cellClick, which opens that attachment's detail
        // form.
        cardEntry.addCellClickListener(this);

        Button moreButton = this.getControl("more");
        moreButton.addClickListener(this);
    }

    /**
     * Each key is checked by its own if rather than else-if. Only one key can match a single
     * source, so at most one branch runs per click.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control button = (Control) evt.getSource();
        // 删除发票
        if ("del_invoice".equals(button.getKey())) {
            // Maps the No and Yes results to their display labels. These override the default
            // button text of the YesNo confirm box.
            Map<Integer, String> btnNameMaps = new HashMap<Integer, String>(2);
            btnNameMaps.put(MessageBoxResult.No.getValue(),
                ResManager.loadKDString("取消", "H5InvoiceVerifyDetailPlugin_0", "imc-rim-formplugin",
                    new Object[0]));
            btnNameMaps.put(MessageBoxResult.Yes.getValue(),
                ResManager.loadKDString("确认", "H5InvoiceVerifyDetailPlugin_1", "imc-rim-formplugin",
                    new Object[0]));
            // The callback id "delCallBack" is matched again in confirmCallBack. The deletion only
            // happens after the user confirms there.
            this.getView()
                .showConfirm(ResManager.loadKDString("删除后数据将无法恢复，是否确认删除？",
                        "H5InvoiceVerifyDetailPlugin_2", "imc-rim-formplugin", new Object[0]),
                    "", MessageBoxOptions.YesNo, ConfirmTypes.Default,
                    new ConfirmCallBackListener("delCallBack"), btnNameMaps);
        }
        // 更多
        if ("more".equals(button.getKey())) {
            // Opens the operations form for the current attachment row; its result comes back
            // through closedCallBack.
            dealAttachMore();
        }
        // 查看图片
        if ("check_img".equals(button.getKey())) {
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            // The invoice JSON is re-read from the form parameters on every click. The page keeps
            // no parsed copy of it.
            JSONObject invoice = JSONObject.parseObject(customParams.get("invoice").toString());
            String url = invoice.getString("snapshot_url");
            // An invoice without "snapshot_url" gets a tip and no preview command.
            if (StringUtils.isEmpty(url)) {
                this.getView()
                    .showTipNotification(ResManager.loadKDString("暂无图片",
                        "H5InvoiceVerifyDetailPlugin_3", "imc-rim-formplugin", new Object[0]));
                return;
            }
            // The global session id is folded into the download address so the preview request
            // carries the user's session.
            String token = RequestContext.get().getGlobalSessionId();
            String baseUrl = H5PluginService.getBaseUrl(this.getView());
            // 图片地址使用的拼接地址
            String absoluteUrl = UrlServiceUtils.getDownloadUrl(url, baseUrl);
            // The client and user agent are only logged here and do not change the address that is
            // built.
            String client = RequestContext.get().getClient();
            String agent = RequestContext.get().getUserAgent();
            logger.info("客户端类型1：{}", client);
            logger.info("客户端类型2：{}", agent);

            String fullUrl = "";
            try {
                // If the encryption throws, the user sees an error notification and the method
                // returns before any preview command is sent.
                fullUrl = EncreptSessionUtils.encryptAcessToken(absoluteUrl, token);
            } catch (UnsupportedEncodingException e) {
                this.getView()
                    .showErrorNotification(ResManager.loadKDString("图片加密失败",
                        "H5InvoiceVerifyDetailPlugin_4", "imc-rim-formplugin", new Object[0]));
                return;
            }
            logger.info("H5InvoiceVerifyDetailPlugin-check_img图片预览地址:" + absoluteUrl);

            // 访问图片使用无桌面的地址
            fullUrl = UrlServiceUtils.getDownloadUrl(fullUrl);

            // Builds the payload for the client command "callYZJApi": method "previewImage" with
            // "current" and a one-element "urls" array, both set to the same encrypted address.
            Map<String, Object> map = new HashMap<>();
            map.put("method", "previewImage");
            Map<String, Object> args = new HashMap<>();
            args.put("current", fullUrl);
            args.put("urls", new String[]{fullUrl});
            map.put("args", args);
            this.getView().executeClientCommand("callYZJApi", new Object[]{map});
        }
        // 查看更多发票信息
        if ("show_more".equals(((Control) evt.getSource()).getKey())) {
            showMore();
        }

        // 发票认定调整
        if ("flex_invoice_class".equals(((Control) evt.getSource()).getKey())) {
            // Opens the invoice classification selector; its close event returns with action id
            // "select_class".
            InvoiceClassService.getInstance().openSelect(this);
        }
    }

    /**
     * Reads "attachid" with no row index, so it relies on the model's current entry row. If that
     * value is null, nothing opens.
     */
    @Override
    public void cellClick(CellClickEvent cellClickEvent) {
        if (getModel().getValue("attachid") != null) {
            // The id is parsed from its string form, so any value that is not numeric throws
            // NumberFormatException here.
            Long id = Long.parseLong(getModel().getValue("attachid").toString());
            showAttachDetail(id);
        }
    }

    @Override
    public void cellDoubleClick(CellClickEvent cellClickEvent) {

    }

    /**
     * Only a Yes result with callback id "delCallBack" acts. A No result, or any other callback
     * id, leaves the page open and unchanged.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            // 删除发票
            if ("delCallBack".equals(callBackId)) {
                // The "delete" marker is handed to the parent before the view closes. The parent
                // then removes the invoice, since this page deletes nothing itself.
                this.getView().returnDataToParent("delete");
                this.getView().close();
            }
        } else if (MessageBoxResult.No.equals(messageBoxClosedEvent.getResult())) {
        }
    }

    /**
     * Handles the two events sent by the upload control. "cameraUploadStart" only shows the
     * loading overlay; "cameraUpload" carries the JSON result of the upload.
     */
    @Override
    public void customEvent(CustomEventArgs e) {
        String eventArgs = e.getEventArgs();
        // 开始上传
        if ("cameraUploadStart".equals(e.getEventName())) {
            setLoading(true);
        }
        if ("cameraUpload".equals(e.getEventName())) {
            logger.info("拍照上传：" + eventArgs);
            // 校验电子发票档案编号
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            JSONObject invoice = JSONObject.parseObject(customParams.get("invoice").toString());
            // Attachments are linked to the invoice through "serial_no". Without it no relation
            // can be built, so the whole batch is refused and the overlay is hidden.
            if (StringUtils.isEmpty(invoice.getString("serial_no"))) {
                this.getView()
                    .showTipNotification(ResManager.loadKDString("发票关键字段缺失，不支持绑定附件，请编辑补全",
                            "H5InvoiceVerifyDetailPlugin_5", "imc-rim-formplugin", new Object[0]));
                setLoading(false);
            } else {
                String serialNo = invoice.getString("serial_no");
                // 除了保存 attach后，还要存入父页面
                // 已经选择的id集合
                // 解析JSON数据
                JSONObject uploadData = JSON.parseObject(eventArgs);
                // Each element of "fileArray" describes one uploaded file, with "status", "url"
                // and an optional "name". The id list is sized to the array, although skipped
                // files add nothing to it.
                JSONArray fileArray = uploadData.getJSONArray("fileArray");
                List<Long> addedAttachIds = new ArrayList<>(fileArray.size());
                // 循环处理文件
                for (int i = 0; i < fileArray.size(); i++) {
                    JSONObject fileJson = fileArray.getJSONObject(i);
                    // Only elements whose status is exactly "success" are processed. Any other
                    // element is skipped without a message.
                    if ("success".equals(fileJson.getString("status"))) {
                        String urlPath = fileJson.getString("url");
                        // 原始文件名
                        String originalFileName = fileJson.getString("name");
                        if (StringUtils.isEmpty(originalFileName)) {
                            // When no name is supplied, the last path segment of the URL is used
                            // instead. For example, "a/b/photo.jpg" gives "photo.jpg".
                            originalFileName = urlPath.substring(urlPath.lastIndexOf('/') + 1,
                                urlPath.length());
                        }
                        // 从文件服务中获取输入流，然后计算hash值
                        FileService service = FileServiceFactory.getAttachmentFileService();
                        InputStream fileInputStream = service.getInputStream(urlPath);
                        // The SHA-256 of the stored file's content is the key for finding an
                        // existing attachment record. The same image uploaded twice therefore maps
                        // to one record.
                        String attachHash = FileUtils.getSHA256(fileInputStream);
                        // Splits at the last dot. For example, "scan.v2.jpg" gives the name
                        // "scan.v2" and the type "jpg".
                        String fileName = originalFileName.substring(0,
                            originalFileName.lastIndexOf('.'));
                        String fileType = originalFileName.substring(
                            originalFileName.lastIndexOf('.') + 1);
                        // 校验文件类型
                        if (!("png".equals(fileType) || "bmp".equals(fileType) || "jpg".equals(fileType)
                            || "jpeg".equals(fileType) || "webp".equals(fileType))) {
                            this.getView()
                                .showErrorNotification(ResManager.loadKDString("目前只支持图片格式作为附件",
                                        "H5InvoiceVerifyDetailPlugin_6", "imc-rim-formplugin", new Object[0]));
                            continue;
                        }
                        // 文件名称过长进行截取
                        if (fileName.length() > 50) {
                            this.getView().showTipNotification(
                                ResManager.loadKDString("文件名过长，已自动为您截取前30个字符",
                                        "H5InvoiceVerifyDetailPlugin_7", "imc-rim-formplugin", new Object[0]));
                            fileName = fileName.substring(0, 30);
                        }
                        // 已存在附件则不覆盖属性 不存在附件则设置默认属性
                        QFilter hashFilter = new QFilter("attach_hash_value", "=", attachHash);

                        // Looks up an existing attachment by content hash. When one is found, its
                        // stored name, category and other attributes are reused rather than
                        // replaced by this upload's values.
                        DynamicObject dynamicObject = QueryServiceHelper.queryOne("rim_attach",
                            "id, attach_url, attach_name, remark, create_time, attach_category, file_extension",
                            hashFilter.toArray());
                        // 新创建的
                        if (ObjectUtils.isEmpty(dynamicObject)) {
                            // A new record gets a fresh attachment number, the current user as
                            // owner, the default "other" category, the stored URL, the extension,
                            // the original name and the hash. It is saved right away.
                            dynamicObject = BusinessDataServiceHelper.newDynamicObject("rim_attach");
                            dynamicObject.set("create_time", new Date());
                            dynamicObject.set("attach_name", fileName);
                            String attachNo = UUID.randomUUID();
                            // 附件编号
                            dynamicObject.set("attach_no", attachNo);
                            dynamicObject.set("user",
                                Long.parseLong(RequestContext.get().getUserId()));

                            // 附件属性
                            dynamicObject.set("attach_category",
                                AttachConstant.ATTACH_OTHER_CATEGORY_ID);
                            dynamicObject.set("attach_url", urlPath);
                            // 手机端类型 手持端
                            dynamicObject.set("attach_type", 2);
                            // 扩展名
                            dynamicObject.set("file_extension", fileType);
                            dynamicObject.set("original_name", originalFileName);
                            dynamicObject.set("attach_hash_value", attachHash);
                            dynamicObject.set("update_time", new Date());
                            // The saved object is assigned back so its generated id is available
                            // to the relation step below.
                            dynamicObject = ImcSaveServiceHelper.save(dynamicObject);
                        } else {
                            // 存在旧数据，附件分类缺失时补全
                            if (ObjectUtils.isEmpty(dynamicObject.get("attach_category")) || ObjectUtils
                                .isEmpty(dynamicObject.get("attach_category.id"))) {
                                dynamicObject.set("attach_category",
                                    AttachConstant.ATTACH_OTHER_CATEGORY_ID);
                            }
                        }
                        // Fills in a missing extension, which can only happen on a record found by
                        // hash.
                        if (ObjectUtils.isEmpty(dynamicObject.get("file_extension"))) {
                            dynamicObject.set("file_extension", fileType);
                        }
                        if (!ObjectUtils.isEmpty(dynamicObject)) {
                            // The attachment id is read as a string. It is used in that form for
                            // the relation query and parsed to Long for the list handed to the
                            // parent page.
                            String attachid = dynamicObject.getString("id");
                            addedAttachIds.add(Long.parseLong(attachid));
                            // 判断是否已经建立关联关系
                            QFilter relationFilter = new QFilter("attach_id", "=", attachid)
                                .and("relation_id", "=", serialNo)
                                .and("relation_type", "=", "3");
                            DynamicObject relationObject = QueryServiceHelper.queryOne(
                                "rim_attach_relation", "attach_id, relation_type",
                                relationFilter.toArray());
                            if (ObjectUtils.isEmpty(relationObject)) {
                                relationObject = BusinessDataServiceHelper.newDynamicObject(
                                    "rim_attach_relation");
                                relationObject.set("attach_id", attachid);
                                relationObject.set("relation_type", "3");
                                relationObject.set("relation_id", serialNo);
                                ImcSaveServiceHelper.save(relationObject);
                            }
                        }
                    }
                }
                // 父页面添加选中的行
                String indexPageId = (String) customParams.get("indexPageId");
                // Every accepted file, whether newly saved or matched by hash, is added to the
                // parent page's selection under indexPageId.
                AbstractOperateService.addSelected(indexPageId, null, addedAttachIds);
                // 刷新附件列表
                initAttachList(serialNo);
                // 关闭loading
                setLoading(false);
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Both action ids equal the form ids passed to CloseCallBack in showAttachDetail and
        // dealAttachMore. Either child form reports back through the same attachment handler.
        if ("rim_h5_attach_operate".equals(closedCallBackEvent.getActionId())
            || "rim_h5_attach_detail".equals(closedCallBackEvent.getActionId())) {
            Map<String, Object> callBackData = (Map<String, Object>) closedCallBackEvent.getReturnData();
            // The return data is cast to JSONObject, so the child forms must return a JSONObject,
            // or nothing. A null value is turned away by dealAttachCallback.
            JSONObject returnData = (JSONObject) closedCallBackEvent.getReturnData();
            // 处理附件的回调
            dealAttachCallback(returnData);
        } else if ("select_class".equals(closedCallBackEvent.getActionId())) {
            // The invoice id from the page parameters tells the classification service which
            // invoice the selection applies to. The progress bar is opened after the selection is
            // handed over.
            JSONObject invoice = JSONObject.parseObject(
                (String) getView().getFormShowParameter().getCustomParam("invoice"));
            InvoiceClassService.getInstance()
                .selectCloseCallBack(this, closedCallBackEvent, invoice.getLong("id"));
            // 弹出处理中
            InvoiceClassService.getInstance().callBackProBar(this);
        }

    }

    /**
     * Applies a child form's result to one entry row. The result's "type" chooses the action, and
     * "rowIndex" is the index this page sent when it opened the child.
     */
    private void dealAttachCallback(JSONObject returnData) {
        if (ObjectUtils.isEmpty(returnData)) {
            return;
        }
        String operateType = returnData.getString("type");
        if (org.apache.commons.lang.StringUtils.isEmpty(operateType)) {
            return;
        }
        // getInteger returns a boxed value that is unboxed here, so "rowIndex" must be present
        // whenever "type" is set.
        int rowIndex = returnData.getInteger("rowIndex");
        switch (operateType) {
            case "delete":
                // 删除附件
                Long attachId = Long.parseLong(getModel().getValue("attachid", rowIndex).toString());
                List<Long> attachIds = new ArrayList<>(1);
                attachIds.add(attachId);
                // 删除当前选中
                this.getView().getModel().deleteEntryRow(ATTACH_ENTITY, rowIndex);
                Map<String, Object> customParams = this.getView().getFormShowParameter()
                        .getCustomParams();
                // 父页面删除
                String indexPageId = (String) customParams.get("indexPageId");
                // Removes the same id from the parent page's selection, so the parent does not
                // keep an attachment this page no longer lists.
                AbstractOperateService.deleteSelected(indexPageId, null, attachIds);
                this.getView()
                        .showSuccessNotification(ResManager.loadKDString("附件删除成功",
                                "H5InvoiceVerifyDetailPlugin_8", "imc-rim-formplugin", new Object[0]));
                break;
            case "cancel":
                // 取消
                break;
            case "edit":
                // 同步编辑后的附件名称和备注
                String attachName = returnData.getString("attach_name");
                String remark = returnData.getString("remark");
                getView().getModel().setValue("attach_name", attachName, rowIndex);
                getView().getModel().setValue("remark", remark, rowIndex);
                break;
            default:
                this.getView()
                        .showErrorNotification(ResManager.loadKDString("不支持的附件操作类型",
                                "H5InvoiceVerifyDetailPlugin_9", "imc-rim-formplugin", new Object[0]));
                break;
        }
    }

    /**
     * 查看附件
     *
     * @param id 附件ID
     */
    private void showAttachDetail(Long id) {
        MobileFormShowParameter showAttachEditForm = new MobileFormShowParameter();
        showAttachEditForm.setFormId("rim_h5_attach_detail");
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        JSONObject invoice = JSONObject.parseObject(customParams.get("invoice").toString());

        showAttachEditForm.getOpenStyle().setShowType(ShowType.Floating);
        JSONObject customerParam = new JSONObject();
        customerParam.put("id", id);
        customerParam.put("serialNo", invoice.getString("serial_no"));
        // The current row index goes to the child and comes back as "rowIndex", so
        // dealAttachCallback knows which row to change.
        customerParam.put("rowIndex", getModel().getEntryCurrentRowIndex(ATTACH_ENTITY));
        // 设置通用的系统参数
        Map<String, Object> parentCustomParams = this.getView().getFormShowParameter()
                .getCustomParams();
        // 设置H5全局参数
        H5PluginService.setCommonParam(customerParam, parentCustomParams);
        showAttachEditForm.setCustomParams(customerParam);
        //设置返回参数
        CloseCallBack closeCallBack = new CloseCallBack(this, showAttachEditForm.getFormId());
        showAttachEditForm.setCloseCallBack(closeCallBack);
        this.getView().showForm(showAttachEditForm);
    }

    /**
     * 展示收起字段
     */
    private void showMore() {
        String showMore = this.getView().getPageCache().get("show_more");
        Label labelap = this.getView().getControl("show_more_text");
        // A non-empty value other than "0" means the fields are expanded, so this branch collapses
        // them.
        if (!StringUtils.isEmpty(showMore) && !"0".equals(showMore)) {
            this.getView().getPageCache().put("show_more", "0");
            labelap.setText(ResManager.loadKDString("展示更多", "H5InvoiceVerifyDetailPlugin_11",
                    "imc-rim-formplugin", new Object[0]));
            this.getView().setVisible(Boolean.TRUE, "vector_down");
            this.getView().setVisible(Boolean.FALSE, "vector_up");
        } else {
            this.getView().getPageCache().put("show_more", "1");
            labelap.setText(ResManager.loadKDString("收起", "H5InvoiceVerifyDetailPlugin_10",
                    "imc-rim-formplugin", new Object[0]));
            this.getView().setVisible(Boolean.FALSE, "vector_down");
            this.getView().setVisible(Boolean.TRUE, "vector_up");

        }
        showInvoiceInfo();
    }

    /**
     * 展示发票信息字段
     */
    private void showInvoiceInfo() {
        // 根据不同的发票种类进行不同的发票字段渲染，收集字段不处理数据
        Long invoiceType = Long.parseLong(getModel().getValue("invoicetype").toString());
        Map<String, String> invoiceFieldMap = InvoiceCollectField.getInvoiceField(invoiceType);
        if (invoiceFieldMap != null) {
            // The total compares map entries, not key parts. A type with four entries or fewer
            // never needs the toggle, so the toggle itself is hidden.
            if (invoiceFieldMap.size() <= 4) {
                // 字段总数
                this.getView().setVisible(Boolean.FALSE, "show_more");
                return;
            }
            String showMore = this.getView().getPageCache().get("show_more");
            int showMoreCount = 0;
            // Fields are counted in the map's iteration order, and only entries whose control
            // exists on this page are counted. For example, with six single-key entries while
            // collapsed, counts 1 to 3 are shown and 4 to 6 are hidden.
            for (Map.Entry<String, String> invoiceField : invoiceFieldMap.entrySet()) {
                if (null != this.getControl(invoiceField.getValue())) {
                    // A comma-joined key counts once per part, and the last part decides the
                    // shared control's visibility. For example, "a,b" reached at count 3 is first
                    // shown at 3, then hidden at 4, so it ends up hidden.
                    if (invoiceField.getKey().contains(",")) {
                        String[] valueKeys = invoiceField.getKey().split(",");
                        for (String valueKey : valueKeys) {
                            showMoreCount++;
                            if ((StringUtils.isEmpty(showMore) || "0".equals(showMore))
                                && showMoreCount >= 4) {
                                this.getView().setVisible(Boolean.FALSE, invoiceField.getValue());
                            } else {
                                this.getView().setVisible(Boolean.TRUE, invoiceField.getValue());
                            }
                        }
                        continue;
                    }
                    showMoreCount++;
                    if ((StringUtils.isEmpty(showMore) || "0".equals(showMore))
                        && showMoreCount >= 4) {
                        this.getView().setVisible(Boolean.FALSE, invoiceField.getValue());
                    } else {
                        this.getView().setVisible(Boolean.TRUE, invoiceField.getValue());
                    }
                }
            }
        }
    }

    /**
     * 渲染附件信息
     */
    private void showAttachInfo(JSONObject result) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String showAttach = null;
        if (customParams != null) {
            showAttach = (String) customParams.get("showAttach");
        }

        // The "0" check alone decides this branch; the isNotEmpty test adds no further case.
        if (StringUtils.isNotEmpty(showAttach) && "0".equals(showAttach)) {
            this.getView().setVisible(false, "flexpanelap11");
            this.getView().setVisible(false, "inv_attach");
            return;
        }

        if (StringUtils.isNotEmpty(result.getString("serialNo"))) {
            this.getView().setEnable(Boolean.TRUE, "flexpanelap11");
            this.getView().setEnable(Boolean.TRUE, "inv_attach");
            initAttachList(result.getString("serialNo"));
        } else {
            this.getView().setEnable(Boolean.FALSE, "flexpanelap11");
            this.getView().setEnable(Boolean.FALSE, "inv_attach");
        }
    }

    /**
     * 初始化页面数据
     */
    private void init() {
        this.getView().setEnable(Boolean.FALSE, "inv_message");
        invisibleInvoiceFlex();
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        logger.info("发票合规性校验详情界面数据初始化：" + customParams);
        if (ObjectUtils.isEmpty(customParams.get("invoice"))) {
            showInitFlex();
            return;
        }
        JSONObject invoice = JSONObject.parseObject(customParams.get("invoice").toString());
        showInvoiceFlex(invoice);
    }

    /**
     * 处理附件更多操作
     */
    private void dealAttachMore() {
        MobileFormShowParameter moreForm = new MobileFormShowParameter();
        moreForm.setFormId("rim_h5_attach_operate");
        moreForm.getOpenStyle().setShowType(ShowType.Modal);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        JSONObject invoice = JSONObject.parseObject(customParams.get("invoice").toString());
        // Requires a current row with an "attachid". The "more" button only has meaning next to a
        // listed attachment.
        Long id = Long.parseLong(getModel().getValue("attachid").toString());
        // 自定义参数
        Map<String, Object> customerParam = new HashMap<>(3);
        customerParam.put("attachId", id);
        customerParam.put("serialNo", invoice.getString("serial_no"));
        customerParam.put("rowIndex", getModel().getEntryCurrentRowIndex(ATTACH_ENTITY));

        // 设置H5全局参数
        H5PluginService.setCommonParam(customerParam, customParams);
        //设置返回参数
        CloseCallBack closeCallBack = new CloseCallBack(this, moreForm.getFormId());
        moreForm.setCloseCallBack(closeCallBack);
        moreForm.setCustomParams(customerParam);
        this.getView().showForm(moreForm);
    }

    /**
     * 展示发票数据
     *
     * @param invoice 发票信息
     */
    private void showInvoiceFlex(JSONObject invoice) {
        // 发票展示前，先隐藏提示
        showToastMessage(null, null);
        // The toast is cleared first, so only a message found below can show it again.
        Long invoiceType = invoice.getLong("invoice_type");
        // 根据不同的发票种类进行不同的发票字段渲染，收集字段不处理数据
        // 抽象符合性校验和发票字段转化
        InvoiceConvertService convertService = InvoiceConvertService.newInstance(invoiceType, null);
        // The converted result, not the raw invoice, supplies the field values, "serialNo" and the
        // check results shown in the toast.
        JSONObject result = convertService.convert(invoice);
        String awsInvoiceType = InputInvoiceTypeEnum.getAwsType(invoiceType);

        // Only this panel is made visible; invisibleInvoiceFlex hid all of them during init.
        this.getView().setVisible(Boolean.TRUE, "invoice_" + awsInvoiceType);
        List<VerifyResultDto> resultList = new ArrayList<>(8);
        JSONArray verifyResultArray = result.getJSONArray("verifyResult");
        if (verifyResultArray != null) {
            // The converted check results are mapped to VerifyResultDto. The toast is shown for
            // every "check_status" entry whose config is "0"; if there are several, the last one's
            // message remains.
            resultList = JSON.parseArray(verifyResultArray.toJSONString(), VerifyResultDto.class);
            // 设置是否展示页面提示
            if (resultList.size() > 0) {
                for (int resultIndex = 0; resultIndex < resultList.size(); resultIndex++) {
                    VerifyResultDto verifyResultDto = resultList.get(resultIndex);
                    // 查验状态校验不通过时展示提示
                    if ("check_status".equals(verifyResultDto.getConfigType())
                        && "0".equals(verifyResultDto.getConfig())) {
                        // The config passed as the level is "0", not "2", so this toast uses the
                        // second color set.
                        showToastMessage(verifyResultDto.getMsg(), verifyResultDto.getConfig());
                    }
                }
            }
        } else if (StringUtils.isEmpty(result.getString("serialNo"))) {
            showToastMessage(
                ResManager.loadKDString("发票必填字段缺失", "H5InvoiceVerifyDetailPlugin_12",
                    "imc-rim-formplugin", new Object[0]), null);
        }

        // 认定结果处理
        InvoiceClassService.getInstance().initInvoiceClass(invoice);
        InvoiceClassService.getInstance().setValueInvoiceClass(this, invoice);

        // The up arrow starts hidden because the fields start collapsed, matching an empty
        // "show_more" cache.
        this.getView().setVisible(Boolean.FALSE, "vector_up");

        // 金额字段需做格式校验
        Map<String, String> invoiceFieldMap = InvoiceCollectField.getInvoiceField(invoiceType);
        if (invoiceFieldMap != null) {
            // Stored here so that showInvoiceInfo, run now and on later toggles, can find this
            // type's field map.
            getModel().setValue("invoicetype", invoiceType);
            // 金额字段校验
            List<String> amountField = InvoiceCollectField.getAmountField();
            for (Map.Entry<String, String> invoiceField : invoiceFieldMap.entrySet()) {
                if (null != this.getControl(invoiceField.getValue())) {
                    this.getView().setVisible(Boolean.TRUE, invoiceField.getValue());
                    // For a comma-joined key, every non-empty part is written to the same control,
                    // so the last non-empty part wins. Empty parts leave the earlier value in
                    // place.
                    if (invoiceField.getKey().contains(",")) {
                        String[] valueKeys = invoiceField.getKey().split(",");
                        for (String valueKey : valueKeys) {
                            String fieldValue = result.getString(valueKey);
                            if (StringUtils.isNotEmpty(fieldValue)) {
                                if (amountField.contains(valueKey)) {
                                    // 截取成两位小数
                                    fieldValue = BigDecimalUtil.transToPoint(fieldValue, 2);
                                }
                                getModel().setValue(invoiceField.getValue(), fieldValue);
                            }
                        }
                        continue;
                    }
                    // A single key is written even when its value is empty, which clears the
                    // control.
                    String fieldValue = result.getString(invoiceField.getKey());
                    if (StringUtils.isNotEmpty(fieldValue) && amountField
                        .contains(invoiceField.getKey())) {
                        // 截取成两位小数
                        fieldValue = BigDecimalUtil.transToPoint(fieldValue, 2);
                    }
                    getModel().setValue(invoiceField.getValue(), fieldValue);
                }
            }

        }
        showInvoiceInfo();
        //渲染附件信息
        showAttachInfo(result);
        // 禁用发票编辑按钮
        getView().setEnable(Boolean.FALSE, "edit_invoice");
        // 根据校验结果进行合规性风险展示
        JSONArray verifyResults = invoice.getJSONArray("verifyResult");
        for (int i = 0; verifyResults != null && i < verifyResults.size(); i++) {
            JSONObject verifyResult = (JSONObject) verifyResults.get(i);
            if (ObjectUtils.isEmpty(verifyResult)) {
                continue;
            }
            if ("0".equals(verifyResult.getString("config"))) {
                String msg = verifyResult.getString("msg");
                if (!StringUtils.isBlank(msg)) {
                    int verifyRow = getModel().createNewEntryRow("verify_entity");
                    getModel().setValue("verify_text", verifyResult.getString("msg"), verifyRow);
                }
            }
        }
    }

    /**
     * 提示渲染
     *
     * @param toast 提示内容，为空时隐藏提示
     * @param verifyLevel 校验级别，为2时使用警告配色
     */
    private void showToastMessage(String toast, String verifyLevel) {
        if (StringUtils.isNotEmpty(toast)) {
            this.getView().setVisible(Boolean.TRUE, "inv_toast_flex");
            // 需要设置颜色
            if (StringUtils.isNotEmpty(verifyLevel) && "2".equals(verifyLevel)) {
                // The values under "bc" on the panel and "fc" on the label are replaced through
                // updateControlMetadata before the text is set.
                Map<String, Object> flexFieldMap = new HashMap<String, Object>();
                flexFieldMap.put("bc", "#fffbf2");
                this.getView().updateControlMetadata("inv_toast_flex", flexFieldMap);
                Map<String, Object> labelapFieldMap = new HashMap<String, Object>();
                labelapFieldMap.put("fc", "#ff991c");
                this.getView().updateControlMetadata("inv_toast_labelap", labelapFieldMap);
                Label invToastLabelap = (Label) this.getControl("inv_toast_labelap");
                invToastLabelap.setText(toast);
            } else {
                Map<String, Object> flexFieldMap = new HashMap<String, Object>();
                flexFieldMap.put("bc", "#fff2f4");
                this.getView().updateControlMetadata("inv_toast_flex", flexFieldMap);
                Map<String, Object> labelapFieldMap = new HashMap<String, Object>();
                labelapFieldMap.put("fc", "#fb2623");
                this.getView().updateControlMetadata("inv_toast_labelap", labelapFieldMap);
                Label invToastLabelap = (Label) this.getControl("inv_toast_labelap");
                invToastLabelap.setText(toast);
            }
        } else {
            this.getView().setVisible(Boolean.FALSE, "inv_toast_flex");
        }
    }

    /**
     * 展示附件对象
     *
     * @param serialNo 发票流水号
     */
    private void initAttachList(String serialNo) {
        // 根据关系去展示附件对象
        QFilter relationFilter = new QFilter("relation_id", "=", serialNo).and("relation_type", "=",
            "3");
        DynamicObjectCollection relationObjects = QueryServiceHelper.query("rim_attach_relation",
            "attach_id", relationFilter.toArray());
        // No relations means nothing to add, and any existing rows are left as they are.
        if (relationObjects.isEmpty()) {
            return;
        }

        for (DynamicObject relationObject : relationObjects) {
            if (ObjectUtils.isEmpty(relationObject)) {
                continue;
            }
            Long attachId = relationObject.getLong("attach_id");
            if (ObjectUtils.isEmpty(attachId)) {
                continue;
            }
            QFilter attachFilter = new QFilter("id", "=", attachId);
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("rim_attach",
                "id, attach_url, attach_name, create_time, remark, attach_type, snapshot_url, icon_url",
                attachFilter.toArray());
            if (ObjectUtils.isEmpty(dynamicObject)) {
                continue;
            }
            // Rendering and duplicate checks happen in setAttachValue, so calling this method
            // again adds no repeat rows.
            setAttachValue(dynamicObject);
        }
    }

    /**
     * 设置附件属性数据
     *
     * @param dynamicObject 附件数据
     */
    private void setAttachValue(DynamicObject dynamicObject) {
        if (ObjectUtils.isEmpty(dynamicObject)) {
            return;
        }

        String uploadedAttachStr = getPageCache().get("uploaded_attach");
        Set<String> uploadedAttachList = new HashSet<>(8);
        String attachId = dynamicObject.getString("id");
        if (StringUtils.isNotBlank(uploadedAttachStr)) {
            // The cached set holds ids as strings, matching dynamicObject.getString("id"). For
            // example, a cache of ["101"] makes attachment 101 return here without adding a row.
            uploadedAttachList = SerializationUtils.fromJsonString(uploadedAttachStr, Set.class);
            // 已经上传的，直接return即可
            if (uploadedAttachList.contains(attachId)) {
                return;
            }
        }

        uploadedAttachList.add(attachId);
        // A new row is created only after the duplicate check passes, and the id is added to the
        // set before the row is filled.
        int rowIndex = getModel().createNewEntryRow(ATTACH_ENTITY);
        getModel().setValue("attachid", attachId, rowIndex);
        getModel().setValue("attach_url", dynamicObject.getString("attach_url"), rowIndex);
        getModel().setValue("attach_name", dynamicObject.getString("attach_name"), rowIndex);
        getModel().setValue("create_time", dynamicObject.getDate("create_time"), rowIndex);
        getModel().setValue("remark", dynamicObject.getString("remark"), rowIndex);

        // 拼接附件预览路径
        AttachQueryService attachQueryService = new AttachQueryService();
        // The preview address comes from AttachQueryService on this record and is then prefixed
        // with the page's base URL for display in "attach_image".
        String attachUrl = attachQueryService.getAttachUrl(dynamicObject);
        String baseUrl = H5PluginService.getBaseUrl(this.getView());
        String url = UrlServiceUtils.getDownloadUrl(attachUrl, baseUrl);
        getModel().setValue("attach_image", url, rowIndex);

        // The set is written back after every added row, so a later call in the same request also
        // sees this id.
        getPageCache().put("uploaded_attach", SerializationUtils.toJsonString(uploadedAttachList));
    }

    /**
     * 隐藏发票控件
     */
    private void invisibleInvoiceFlex() {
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


        this.getView().setEnable(Boolean.FALSE, "flexpanelap11");
        this.getView().setEnable(Boolean.FALSE, "inv_attach");
        // 初始化隐藏
        this.getView().setVisible(Boolean.FALSE, "init_flex");
    }

    /**
     * 无发票数据时隐藏各面板，展示初始化面板
     */
    private void showInitFlex() {
        this.getView().setVisible(Boolean.FALSE, "inv_image_flex");
        this.getView().setVisible(Boolean.FALSE, "inv_toast_flex");
        this.getView().setVisible(Boolean.FALSE, "flexpanelap1");
        this.getView().setVisible(Boolean.FALSE, "inv_message");
        this.getView().setVisible(Boolean.FALSE, "flexpanelap11");
        this.getView().setVisible(Boolean.FALSE, "inv_attach");
        this.getView().setVisible(Boolean.FALSE, "flexpanelap");
        this.getView().setVisible(Boolean.TRUE, "init_flex");
    }

    /***
     * 拍照弹框loading
     * @param visible true显示loading，false 隐藏loading
     */
    private void setLoading(boolean visible) {
        CustomControl customControlAp = this.getControl("dialog_customcontrolap");
        JSONObject cameraUploadParam = new JSONObject();
        cameraUploadParam.put("divId", "flexpanelap6");
        cameraUploadParam.put("operator", visible);
        customControlAp.setData(cameraUploadParam);
    }
}
