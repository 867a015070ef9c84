/*
 * Loads the invoices that the invoice cloud service has collected from a user's bound mailbox,
 * saves them, and lists them as selectable cards on a mobile form. The user can then add the
 * selected cards to an index page. afterCreateNewData reads openId from the form's custom
 * parameters, caches it, and calls initAll. initAll fetches the organisation's cloud config and
 * then runs initHead (the mailbox list) and initMailInvoiceTask (running, failed and finished
 * tasks). Both fill page-cache entries keyed by a prefix plus openId, which click() later hands to
 * child forms. Child forms opened with the "freshAll" callback trigger a full reload in
 * closedCallBack when they close.
 */
package kd.imc.rim.formplugin.mobile.mailcollect;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.control.events.PullRefreshEvent;
import kd.bos.form.control.events.PullRefreshListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.CollectTypeEnum;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.h5.H5InvoiceListService;
import kd.imc.rim.common.h5.H5PluginService;
import kd.imc.rim.common.invoice.fpzs.FpzsMainService;
import kd.imc.rim.common.invoice.fpzs.InvoiceClassService;
import kd.imc.rim.common.invoice.save.InvoiceSaveResult;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.AwsFpyService;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.MobileIndexMinUtils;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.formplugin.mobile.home.operate.AbstractOperateService;

import org.apache.commons.lang.StringUtils;

/**
 * @description 移动端-邮箱取票
 */
public class MailInvoiceCollectPlugin extends AbstractFormPlugin implements RowClickEventListener, PullRefreshListener
        , EntryGridBindDataListener, ProgresssListener {

    /**
     * Logs service responses and the elapsed milliseconds of initialisation and of the mail task
     * call.
     */
    private static Log LOGGER = LogFactory.getLog(MailInvoiceCollectPlugin.class);

    /**
     * Keys of controls on this form; click() dispatches by comparing the clicked control's key
     * with these constants.
     */
    public static final String MY_MAIL = "my_mail";
    public static final String QUERY_PROGRESS = "query_progress";
    public static final String QUERY_FAILTASK = "query_failtask";
    public static final String CONFIRM_ADD = "confirm_add";
    public static final String CHOOSE_ALL = "all_btn";
    public static final String CHOOSE_NOT_ALL = "not_all_btn";
    /**
     * Card entry that holds one row per finished mail invoice; selection, totals and row clicks
     * all read it.
     */
    public static final String DONEENTRY = "doneentry";
    /**
     * Panel inside each card; clicking it only recomputes the selected-count and amount labels.
     */
    public static final String CHOOSECARD = "cardentryflexpanelap21";

    @Override
    public void registerListener(EventObject e) {
        // The card entry and labels are looked up by key, so a key missing from the form layout
        // makes these calls fail here.
        super.registerListener(e);

        CardEntry cardEntry = getView().getControl(DONEENTRY);
        cardEntry.addRowClickListener(this);
        cardEntry.addPullRefreshlisteners(this);
        cardEntry.addDataBindListener(this);
        addClickListeners(CONFIRM_ADD, CHOOSE_ALL, CHOOSE_NOT_ALL, CHOOSECARD);

        Label myMail = getControl(MY_MAIL);
        myMail.addClickListener(this);

        Label queryProgress = getControl(QUERY_PROGRESS);
        queryProgress.addClickListener(this);

        Label failTask = getControl(QUERY_FAILTASK);
        failTask.addClickListener(this);
        // The progress bar is optional on the layout, hence the null check; its events drive
        // onProgress, which refreshes the invoice class column.
        ProgressBar pb = this.getControl("probarupdateclass");
        if(pb!=null){
            pb.addProgressListener(this);
        }
    }

    /**
     * Called once when the form opens; the loading mask set here is hidden only after initAll
     * finishes.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        getView().showLoading(new LocaleString(
                ResManager.loadKDString("加载中", "MailInvoiceCollectPlugin_25", "imc-rim-formplugin", new Object[0])));
        //初始化部分字段隐藏
        getView().setVisible(Boolean.FALSE, CHOOSE_ALL);
        // Starts with the not-all button shown and the all button hidden, matching an empty
        // selection.
        getView().setVisible(Boolean.TRUE, CHOOSE_NOT_ALL);
        // The running-task and failed-task panels stay hidden until initMailInvoiceTask finds
        // tasks of that kind.
        getView().setVisible(Boolean.FALSE, "flexpanelap5");
        getView().setVisible(Boolean.FALSE, "flexpanelap51");

        Map<String, Object> parentCustomParams = getView().getFormShowParameter().getCustomParams();
        String openId = (String) parentCustomParams.get("openId");
        // Without an openId neither service call can be made, so the form stops after an error
        // notice.
        if (StringUtils.isEmpty(openId)) {
            getView().showErrorNotification(ResManager.loadKDString("该用户OpenId为空",
                    "MailInvoiceCollectPlugin_26",
                    "imc-rim-formplugin", new Object[0]));
            return;
        }
        // Cached because pull refresh, clicks and close callbacks run in later requests that need
        // the same openId.
        getView().getPageCache().put("openId", openId);
        long startTime = System.currentTimeMillis();
        initAll(openId);
        long endTime = System.currentTimeMillis();
        LOGGER.info("邮箱取票页面初始化总耗时：" + (endTime - startTime));
        getView().hideLoading();
    }

    private void initAll(String openId) {
        //获取配置
        JSONObject awsConfig = AwsFpyService.newInstance().getAwsConfig(RequestContext.get().getOrgId());
        if (awsConfig == null) {
            getView().showTipNotification(ResManager.loadKDString("awsConfig配置为空",
                    "MailInvoiceCollectPlugin_27",
                    "imc-rim-formplugin", new Object[0]));
            return;
        }
        String clientId = awsConfig.getString("client_id");

        //初始化邮箱账号
        initHead(openId, clientId);

        //初始化邮箱取票结果
        initMailInvoiceTask(openId, clientId);

    }

    /**
     * 初始化邮箱取票结果
     *
     * @param openId
     * @param clientId
     */
    private void initMailInvoiceTask(String openId, String clientId) {
        // Hides both task panels and clears every card row before each reload, so pull refresh and
        // freshAll do not append duplicates.
        getView().setVisible(Boolean.FALSE, "flexpanelap5");
        getView().setVisible(Boolean.FALSE, "flexpanelap51");
        getModel().deleteEntryData(DONEENTRY);

        //主动去邮箱取票
        JSONObject param = new JSONObject();
        param.put("openId", openId);
        param.put("clientId", clientId);
        // These three request parameters are passed unchanged to the mail_task endpoint, which
        // answers with the running, failed and finished lists.
        param.put("taskStatus", "4");
        long startTime = System.currentTimeMillis();
        JSONObject resData = AwsFpyService.newInstance().postAppJson("mail_task", RequestContext.get().getOrgId(), param);
        LOGGER.info("邮箱取票结果：" + resData);
        long endTime = System.currentTimeMillis();
        LOGGER.info("邮箱取票调用发票云任务接口耗时：" + (endTime - startTime));
        if (ResultContant.isSuccess(resData)) {
            JSONObject taskResult = resData.getJSONObject("data");
            JSONArray runningArray = taskResult.getJSONArray("runningInfo"); //进行中的任务
            JSONArray failArray = taskResult.getJSONArray("failInfo"); //进行失败任务
            JSONArray invoiceArray = taskResult.getJSONArray("finishInfo"); //发票
            if (!ObjectUtils.isEmpty(runningArray)) {
                // Cached as JSON under "runningTask"+openId; the QUERY_PROGRESS click passes this
                // string to the running-task form.
                getView().getPageCache().put("runningTask" + openId, runningArray.toJSONString());
                int runningNum = runningArray.size();
                Label label = getControl(QUERY_PROGRESS);
                // The count fills the %1$s placeholder; for example, 3 running tasks yield the
                // text with 3 in it, and the panel becomes visible.
                label.setText(String.format(ResManager.loadKDString("当前有%1$s封邮件正在处理，点击查看",
                        "MailInvoiceCollectPlugin_23",
                        "imc-rim-formplugin", new Object[0]), runningNum));
                getView().setVisible(Boolean.TRUE, "flexpanelap5");
            } else {
                Label label = getControl(QUERY_PROGRESS);
                label.setText(ResManager.loadKDString("暂无进行中的任务",
                        "MailInvoiceCollectPlugin_28",
                        "imc-rim-formplugin", new Object[0]));
                getView().setVisible(Boolean.FALSE, "flexpanelap5");
                // Removing the key keeps click() from passing a stale running list after a reload
                // that finds none.
                getView().getPageCache().remove("runningTask" + openId);
            }

            if (!ObjectUtils.isEmpty(failArray)) {
                // The failed list is cached under "failTask"+openId for the QUERY_FAILTASK click,
                // which opens a form that reloads this page when it closes.
                getView().getPageCache().put("failTask" + openId, failArray.toJSONString());
                int failNum = failArray.size();
                Label label = getControl(QUERY_FAILTASK);
                label.setText(String.format(ResManager.loadKDString("当前有%1$s封邮件处理失败，点击查看",
                        "MailInvoiceCollectPlugin_24",
                        "imc-rim-formplugin", new Object[0]), failNum));
                getView().setVisible(Boolean.TRUE, "flexpanelap51");
            } else {
                getView().getPageCache().remove("failTask" + openId);
                Label label = getControl(QUERY_FAILTASK);
                label.setText(ResManager.loadKDString("暂无失败的任务",
                        "MailInvoiceCollectPlugin_29",
                        "imc-rim-formplugin", new Object[0]));
                getView().setVisible(Boolean.FALSE, "flexpanelap51");
            }

            if (!ObjectUtils.isEmpty(invoiceArray)) {
                LOGGER.info("邮箱取票已完成数据：" + invoiceArray.size() + "," + invoiceArray);

                // Every finished invoice is enriched with the business parameters of the calling
                // index page and the H5 mail collect type, plus a resource label, before it is
                // saved.
                Map<String, Object> parentCustomParams = getView().getFormShowParameter().getCustomParams();
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < invoiceArray.size(); i++) {
                    JSONObject invoice = invoiceArray.getJSONObject(i);
                    if (!ObjectUtils.isEmpty(invoice)) {
                        String indexPageId = (String) parentCustomParams.get("indexPageId");
                        JSONObject businessParam = FpzsMainService.getBusinessParam(indexPageId, CollectTypeEnum.H5_MAIL.getCode());
                        businessParam.put("resource",
                                ResManager.loadKDString("移动端邮箱取票", "MailInvoiceCollectPlugin_30", "imc-rim-formplugin", new Object[0]));
                        invoice.putAll(businessParam);
                        // The verify_save setting is read once per invoice; when it equals "0" the
                        // invoice is saved with delete set to "2".
                        String verifySaveFlag = RimConfigUtils.getConfig("verify_save");
                        if ("0".equals(verifySaveFlag)) {
                            invoice.put("delete", "2");
                        }
                        try {
                            // The saved main id and serial number are written back into the same
                            // JSON object, so the list built from invoiceArray below carries them
                            // into each card row.
                            InvoiceSaveResult result = saveInvoice(invoice);
                            invoice.put("id", result.getMainId());
                            invoice.put("serial_no", result.getSerialNo());
                        } catch (MsgException e) {
                            String msg = String.format(ResManager.loadKDString("第%1$s个发票处理失败:%2$s", "MailInvoiceCollectPlugin_34",
                                    "imc-rim-formplugin", new Object[0]), i + 1, e.getMessage());
                            sb.append(msg).append(';');
                        }
                    }
                }

                if (sb.length() > 0) {
                    getView().showTipNotification(sb.toString());
                }

                // Converts the whole invoiceArray, including entries whose save failed or was
                // skipped, and fills the card entry from it.
                H5InvoiceListService h5InvoiceListService = new H5InvoiceListService(this, DONEENTRY, "");
                List<Map<String, Object>> invoiceList = h5InvoiceListService.arrayToListMap(invoiceArray, Boolean.TRUE);
                h5InvoiceListService.setInvoiceData(invoiceList);
                h5InvoiceListService.fillEntryEntity();
            }

            // The success path ends here; the notices below run only when the service reports
            // failure.
            return;
        }

        // The service's description is shown when present; otherwise a fixed message about
        // oversized mail attachments is shown.
        if (!StringUtils.isEmpty(resData.getString("description"))) {
            getView().showErrorNotification(resData.getString("description"));
        } else {
            getView().showErrorNotification(ResManager.loadKDString("邮件附件超出大小，不解析", "MailInvoiceCollectPlugin_31",
                    "imc-rim-formplugin", new Object[0]));
        }
    }

    /**
     * Maps the cloud invoice type to the internal type code. Types that map to OTHER_INVOICE are
     * not saved, and the default empty result is returned, so the caller writes that default's
     * main id and serial number into the invoice.
     */
    private InvoiceSaveResult saveInvoice(JSONObject invoiceInfo) {
        InvoiceSaveResult result = new InvoiceSaveResult();
        String awsInvoiceType = invoiceInfo.getString("invoiceType");
        Long invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(awsInvoiceType);
        InvoiceSaveService invoiceSaveService = InvoiceSaveService.newInstance(awsInvoiceType);
        if (!InputInvoiceTypeEnum.OTHER_INVOICE.getCode().equals(invoiceType)) {
            result = invoiceSaveService.save(invoiceInfo);
        }

        return result;
    }

    /**
     * 下拉刷新
     *
     * @param pullRefreshEvent
     */
    @Override
    public void pullRefesh(PullRefreshEvent pullRefreshEvent) {
        // A per-page flag in CacheHelper, stored with 30 as its third argument, throttles
        // refreshes. While the flag exists further pulls do nothing; this path reads openId from
        // the custom parameters rather than from the page cache.
        String allowFlag = CacheHelper.get("allowFlag" + getView().getPageId());
        if (StringUtils.isEmpty(allowFlag)) {
            CacheHelper.put("allowFlag" + getView().getPageId(), "1", 30);
            Map<String, Object> parentCustomParams = getView().getFormShowParameter().getCustomParams();
            String openId = (String) parentCustomParams.get("openId");
            initAll(openId);
        }
    }

    /**
     * 卡片点击事件（打开详情）
     *
     * @param evt
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        // A per-page lock holding the clicked row, stored with 1 as its third argument, ignores
        // repeat clicks while it exists. The method first recomputes the selection totals, then
        // opens the invoice detail form for the clicked row.
        int row = evt.getRow();
        String pageId = this.getView().getPageId();
        String mailCardLock = CacheHelper.get("mailCardLock" + pageId);
        if (StringUtils.isEmpty(mailCardLock)) {
            CacheHelper.put("mailCardLock" + pageId, row + "", 1);
            CardEntry cardEntry = getView().getControl(DONEENTRY);
            int[] selectRows = cardEntry.getSelectRows();
            BigDecimal sum = BigDecimal.ZERO;
            for (int i = 0; i < selectRows.length; i++) {
                BigDecimal childNum = BigDecimal.ZERO;
                // Rows whose amount is null or empty count as zero, so the sum is defined for any
                // selection.
                if (!ObjectUtils.isEmpty(getModel().getValue("total_amount", selectRows[i]))) {
                    childNum = (BigDecimal) getModel().getValue("total_amount", selectRows[i]);
                }
                sum = sum.add(childNum);
            }
            //千分位
            java.text.NumberFormat nf = java.text.NumberFormat.getNumberInstance();
            nf.setMinimumFractionDigits(2);
            String format = nf.format(sum);
            Label invoice_num = getControl("invoice_num");
            Label sum_amount = getControl("sum_amount");
            invoice_num.setText(selectRows.length + "");
            sum_amount.setText("￥" + format);

            //打开发票详情
            Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
            String showAttach = null;
            if (params != null) {
                showAttach = (String) params.get("showAttach");
            }
            Map<String, Object> customParams = Maps.newHashMap();
            // The detail form is always opened read-only here: editing and deleting are off and
            // only the clicked row's id is passed.
            boolean allowEdit = false;
            boolean allowDel = false;
            // String.valueOf turns the row's id into text; the id comes from the main id stored
            // when the invoice was saved.
            String mainId = String.valueOf(getModel().getValue("id", row));
            customParams.put("allowEdit", allowEdit);
            customParams.put("allowDel", allowDel);
            customParams.put("mainIds", mainId);
            customParams.put("showAttach", showAttach);
            customParams.put("row", row);
            MobileFormShowParameter showParameter = new MobileFormShowParameter();
            showParameter.setFormId("rim_h5_inv_update");
            H5PluginService.setCommonParam(customParams, getView().getFormShowParameter().getCustomParams());
            showParameter.getOpenStyle().setShowType(ShowType.Floating);
            showParameter.setCustomParams(customParams);
            getView().showForm(showParameter);
            return;
        }
    }

    /**
     * For each row the client binds, the row's invoice_info JSON is parsed and handed to setTag
     * with the row index, so the card display matches the row's position.
     */
    @Override
    public void entryGridBindData(EntryGridBindDataEvent e) {
        e.getRows().stream().forEach(row -> {
            int rowIndex = row.getRowIndex();
            DynamicObject dynamicObject = row.getDataEntity();
            H5InvoiceListService h5InvoiceListSevice = new H5InvoiceListService(this, DONEENTRY, "");
            String invoiceInfoStr = dynamicObject.getString("invoice_info");
            JSONObject invoiceInfoJson = JSONObject.parseObject(invoiceInfoStr);
            Map<String, Object> invoice = invoiceInfoJson.getInnerMap();
            // 设置行标识
            h5InvoiceListSevice.setTag(invoice, rowIndex);
        });
    }

    private void initHead(String openId, String clientId) {
        // The cached mailbox list is cleared first, so a failed call leaves no stale list for the
        // MY_MAIL click; the label keeps its previous text.
        getView().getPageCache().remove("myMail" + openId);
        Label label = getControl(MY_MAIL);

        JSONObject param = new JSONObject();
        param.put("openId", openId);
        param.put("clientId", clientId);
        param.put("clientType", "2");

        JSONObject resData = AwsFpyService.newInstance().postAppJson("mymail_list", RequestContext.get().getOrgId(), param);
        LOGGER.info("我的邮箱列表接口返回参数:" + resData);
        if (ResultContant.isSuccess(resData)) {
            JSONArray mailList = resData.getJSONArray("data");
            // An empty mailbox list means nothing is bound. The bind form is opened with the
            // freshAll callback, so binding a mailbox and closing that form reloads this page.
            if (ObjectUtils.isEmpty(mailList)) {
                MobileFormShowParameter showParameter = new MobileFormShowParameter();
                showParameter.setFormId("rim_mobile_bind_mail");
                showParameter.getOpenStyle().setShowType(ShowType.Floating);
                Map<String, Object> customParams = Maps.newHashMap();
                customParams.put("openId", openId);
                showParameter.setCustomParams(customParams);
                CloseCallBack closeCallBack = new CloseCallBack(this, "freshAll");
                showParameter.setCloseCallBack(closeCallBack);
                getView().showForm(showParameter);
            } else {
                // The full list is cached for the my-mail form, but the label shows only the first
                // mailbox's mailUser.
                getView().getPageCache().put("myMail" + openId, mailList.toJSONString());
                JSONObject mailInfo = (JSONObject) mailList.get(0);
                //邮箱账号赋值
                String defaultMail = mailInfo.getString("mailUser");
                label.setText(defaultMail);
            }
        }
    }

    /**
     * Return data of "import" or "cancel" is forwarded to the parent and closes this form,
     * whatever the action id; only other results can reach the freshAll reload.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        if ("import".equals(closedCallBackEvent.getReturnData()) || "cancel".equals(closedCallBackEvent.getReturnData())) {
            getView().returnDataToParent(closedCallBackEvent.getReturnData());
            getView().close();
            return;
        }
        String actionId = closedCallBackEvent.getActionId();
        if (StringUtils.equals(actionId, "freshAll")) {
            // Uses the openId cached in afterCreateNewData, because this callback runs in a later
            // request.
            String openId = getView().getPageCache().get("openId");
            initAll(openId);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only the choose_all checkbox is handled: checking it selects every card and unchecking
        // it clears the selection and the totals.
        String fieldKey = e.getProperty().getName();
        if (StringUtils.equals(fieldKey, "choose_all")) {
            Boolean allCheckValue = (Boolean) getModel().getValue("choose_all");
            if (allCheckValue) {
                choiceAll();
            } else {
                cancelAll();
            }
        }
    }

    @Override
    public void click(EventObject eventObject) {
        // The showParameter built below is shared by the three branches that open a floating child
        // form.
        super.click(eventObject);
        Control control = (Control) eventObject.getSource();
        String openId = getView().getPageCache().get("openId");

        MobileFormShowParameter showParameter = new MobileFormShowParameter();

        // Recomputes the selected count and amount the same way entryRowClick does, without
        // opening the detail form.
        if (StringUtils.equals(control.getKey(), CHOOSECARD)) {

            CardEntry cardEntry = getView().getControl(DONEENTRY);
            int[] selectRows = cardEntry.getSelectRows();
            BigDecimal sum = BigDecimal.ZERO;
            for (int i = 0; i < selectRows.length; i++) {
                BigDecimal childNum = BigDecimal.ZERO;
                if (!ObjectUtils.isEmpty(getModel().getValue("total_amount", selectRows[i]))) {
                    childNum = (BigDecimal) getModel().getValue("total_amount", selectRows[i]);
                }
                sum = sum.add(childNum);
            }
            //千分位
            java.text.NumberFormat nf = java.text.NumberFormat.getNumberInstance();
            nf.setMinimumFractionDigits(2);
            String format = nf.format(sum);
            Label invoice_num = getControl("invoice_num");
            Label sum_amount = getControl("sum_amount");
            invoice_num.setText(selectRows.length + "");
            sum_amount.setText("￥" + format);
        } else if (StringUtils.equals(control.getKey(), MY_MAIL)) {
            Map<String, Object> customParams = Maps.newHashMap();
            // Passes the cached mailbox JSON, which is absent if initHead found no mailboxes or
            // the call failed.
            customParams.put("mailList", getView().getPageCache().get("myMail" + openId));
            customParams.put("openId", openId);
            showParameter.setFormId("rim_mobile_my_mail");
            showParameter.getOpenStyle().setShowType(ShowType.Floating);
            showParameter.setCustomParams(customParams);
            CloseCallBack closeCallBack = new CloseCallBack(this, "freshAll");
            showParameter.setCloseCallBack(closeCallBack);
            getView().showForm(showParameter);
        } else if (StringUtils.equals(control.getKey(), QUERY_PROGRESS)) {
            Map<String, Object> customParams = Maps.newHashMap();
            customParams.put("runningTask", getView().getPageCache().get("runningTask" + openId));
            customParams.put("openId", openId);
            showParameter.setFormId("rim_mobile_mail_running");
            showParameter.getOpenStyle().setShowType(ShowType.Floating);
            showParameter.setCustomParams(customParams);
            getView().showForm(showParameter);
        } else if (StringUtils.equals(control.getKey(), QUERY_FAILTASK)) {
            Map<String, Object> customParams = Maps.newHashMap();
            customParams.put("failTask", getView().getPageCache().get("failTask" + openId));
            customParams.put("openId", openId);
            showParameter.setFormId("rim_mobile_mail_fail");
            showParameter.getOpenStyle().setShowType(ShowType.Floating);
            showParameter.setCustomParams(customParams);
            CloseCallBack closeCallBack = new CloseCallBack(this, "freshAll");
            showParameter.setCloseCallBack(closeCallBack);
            getView().showForm(showParameter);
        } else if (StringUtils.equals(control.getKey(), CONFIRM_ADD)) {
            CardEntry cardEntry = getView().getControl(DONEENTRY);
            int[] selectRows = cardEntry.getSelectRows();
            // At least one card must be selected before anything is sent to the index page.
            if (selectRows.length == 0) {
                getView().showErrorNotification(ResManager.loadKDString("请先选择发票",
                        "MailInvoiceCollectPlugin_32",
                        "imc-rim-formplugin", new Object[0]));
                return;
            }
            // The LinkedHashMap keeps selection order and maps each main id to its amount; a
            // duplicate id keeps only the last amount.
            Map<Long, BigDecimal> invoiceIds = new LinkedHashMap<>(8);
            List<Long> attachIds = Lists.newArrayList();
            for (int i = 0; i < selectRows.length; i++) {
                String serial_no = (String) getModel().getValue("serial_no", selectRows[i]);
                String mainId = String.valueOf(getModel().getValue("id", selectRows[i]));
                BigDecimal totalAmount = (BigDecimal) getModel().getValue("total_amount", selectRows[i]);
                invoiceIds.put(Long.parseLong(mainId), totalAmount);
                // Attachments are linked by serial number. Each rim_attach_relation row whose
                // relation_id equals the serial number adds its attach_id, and rows without a
                // serial number add none.
                if (!StringUtils.isEmpty(serial_no)) {
                    QFilter idfilter = new QFilter("relation_id", "=", serial_no);
                    DynamicObjectCollection ids = QueryServiceHelper.query("rim_attach_relation", "attach_id", new QFilter[]{idfilter});
                    if (!CollectionUtils.isEmpty(ids)) {
                        ids.stream().forEach(f -> attachIds.add(f.getLong("attach_id")));
                    }
                }
            }

            Map<String, Object> parentCustomParams = getView().getFormShowParameter().getCustomParams();
            String indexPageId = (String) parentCustomParams.get("indexPageId");
            LOGGER.info("邮箱取票带回首页参数invoiceIds：" + invoiceIds + ",attachIds:" + attachIds);
            // The index page id from the custom parameters is required because the selection is
            // stored under it.
            if (StringUtils.isEmpty(indexPageId)) {
                getView().showErrorNotification(ResManager.loadKDString("未获取到首页ID",
                        "MailInvoiceCollectPlugin_33",
                        "imc-rim-formplugin", new Object[0]));
                return;
            }
            // Adds the invoices and attachments to the index page's selection first. If the index
            // helper returns a page id, they are also added under this page's cached indexPageId
            // and the push_pc operation runs. Otherwise this form simply closes.
            AbstractOperateService.addSelected(indexPageId, invoiceIds, attachIds);
            String pageId = MobileIndexMinUtils.mobileIndex(getView());
            if (pageId != null) {
                Map<String, Object> params = FpzsMainService.getCustomParam(getView().getPageId());
                String indexPageId2 = (String) params.get("indexPageId");
                // When no indexPageId is cached for this page, its own page id is used and written
                // back to the cached custom parameters.
                if (StringUtils.isBlank(indexPageId2)) {
                    indexPageId2 = this.getView().getPageId();
                    params.put("indexPageId", indexPageId2);
                    FpzsMainService.cacheCustomParam(this, JSONObject.toJSONString(params));
                }
                AbstractOperateService.addSelected(indexPageId2, invoiceIds, attachIds);
                AbstractOperateService operate = AbstractOperateService.newInstance("push_pc", this);
                operate.operate();
            } else {
                getView().close();
            }
        }
    }

    /**
     * 全选
     */
    private void choiceAll() {
        // Clears the selection on both server and client before reselecting, so no earlier
        // highlight remains.
        CardEntry cardEntry = getView().getControl(DONEENTRY);
        cardEntry.clearEntryState(); // 清除已选中的状态、颜色
        ((FormView) this.getView()).getClientProxy().invokeControlMethod(DONEENTRY, "clearSelRows");

        List<Integer> arr = Lists.newLinkedList();
        // Selects rows 0 to endIndex-1; for example, endIndex 5 selects rows 0, 1, 2, 3 and 4.
        int endIndex = cardEntry.getEntryData().getEndIndex();
        for (int i = 0; i < endIndex; i++) {
            arr.add(i);
        }
        int[] arr1 = arr.stream().mapToInt(Integer::valueOf).toArray();
        cardEntry.selectRows(arr1, 1);
        BigDecimal sum = BigDecimal.ZERO;
        // Because arr1[i] equals i, the amounts are read by loop index; empty amounts count as
        // zero, as in the other totals.
        for (int i = 0; i < arr1.length; i++) {
            BigDecimal childNum = BigDecimal.ZERO;
            if (!ObjectUtils.isEmpty(getModel().getValue("total_amount", i))) {
                childNum = (BigDecimal) getModel().getValue("total_amount", i);
            }
            sum = sum.add(childNum);
        }
        //千分位
        java.text.NumberFormat nf = java.text.NumberFormat.getNumberInstance();
        nf.setMinimumFractionDigits(2);
        String format = nf.format(sum);
        LOGGER.info("邮箱取票当前pageId：" + getView().getPageId());
        Label invoice_num = getControl("invoice_num");
        Label sum_amount = getControl("sum_amount");
        invoice_num.setText(arr1.length + "");
        sum_amount.setText("￥" + format);
    }

    /**
     * 取消全选
     */
    private void cancelAll() {
        // Clears the selection on server and client and resets the labels to 0 and ￥0.00 without
        // reading the model.
        CardEntry cardEntry = getView().getControl(DONEENTRY);
        cardEntry.clearEntryState(); // 清除已选中的状态、颜色
        ((FormView) this.getView()).getClientProxy().invokeControlMethod(DONEENTRY, "clearSelRows");
        Label invoice_num = getControl("invoice_num");
        Label sum_amount = getControl("sum_amount");
        invoice_num.setText("0");
        sum_amount.setText("￥0.00");
    }

    /**
     * Each event from the progress bar refreshes the invoice_class and invoice_class_show fields
     * of the card rows, matched by the id field.
     */
    @Override
    public void onProgress(ProgressEvent progressEvent) {
        //刷新发票分类
        InvoiceClassService.getInstance().refreshListRow(this, "invoice_class","invoice_class_show", "id");
    }
}
