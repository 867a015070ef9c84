/*
 * Queries a tax service for the invoices already selected or certified in a past tax period, shows
 * them in two grids, and exports them. A query runs in this order: the query operation first
 * passes a login check in beforeDoOperation, then doOperate checks the inputs, then downInvoice
 * starts a background thread. That thread writes its JSON result into a shared cache slot keyed by
 * page id and batch number. The progress bar's onProgress callback polls that slot and hands any
 * result to queryHistoryStatistics. queryHistoryStatistics fills the grids and keeps the raw JSON
 * in the page cache, and export later reads it from there.
 */
package kd.imc.rim.formplugin.deduction;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.Map;
import java.util.Optional;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.threads.ThreadPools;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.deduction.DeductInvoiceOperateService;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.common.invoice.deduction.DeductServiceFactory;
import kd.imc.rim.common.invoice.deduction.DeductStatisticsService;
import kd.imc.rim.common.invoice.deduction.StatisticService;
import kd.imc.rim.common.license.LicenseFormPlugin;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.UUID;

/**
 * @Description 历史属期已勾选/已认证发票统计表
 */
public class HistoryDeductStatisticsPlugin extends LicenseFormPlugin implements BeforeF7SelectListener, ProgresssListener {
    private static final String HISTORY_STATISTICSE_NTRYENTITY = "entryentity_his";
    private static final String HISTORY_INVOICES_NTRYENTITY = "entryentity_his_invoice";
    private static final String HISTORY_EXPORT_NTRYENTITY = "export_history_entry";
    /**
     * Page cache key holding the full raw query JSON from the last successful query that returned
     * invoices; the export reads it and refuses to run when it is absent.
     */
    private static final String HISTORY_INVOICES_CACHE = "invoices";
    /**
     * Page cache key of the batch number of the latest query; onProgress stops polling as soon as
     * this is empty.
     */
    private static final String BATCH_NO = "batch_no";
    /**
     * Prefix of the shared cache key; the full key is prefix + page id + batch number, so each
     * page and each query run gets its own result slot.
     */
    private static final String RESULT_CACHE = "result_cache:";
    private static final String KEY_PROGRESSBAR = "progressbarap";

    /**
     * Operation key of the query button; it is also passed to the login call and comes back inside
     * the "loginAfter" action id handled in closedCallBack.
     */
    public static final String QUERY_HISTORY_STATISTICS = "query_history_statistics";

    @Override
    public void registerListener(EventObject e) {
        // Toolbar clicks are registered, but itemClick has no body, so toolbar actions reach this
        // plugin only through the operation events.
        addItemClickListeners("toolbarap1");
        BasedataEdit base = (BasedataEdit) this.getView().getControl("org");
        base.addBeforeF7SelectListener(this);


        //注册进度条
        ProgressBar progressbar = this.getControl(KEY_PROGRESSBAR);
        // Without this listener onProgress is never called, and a background query result would
        // never be read from the cache.
        progressbar.addProgressListener(this);
    }

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The org must be set before setCompanyInfo, which looks up the tax number from the org
        // and tax org now in the model.
        this.getModel().setValue("org", RequestContext.get().getOrgId());
        setCompanyInfo();
        //默认选择所属期为上个月
        Calendar calendar = Calendar.getInstance();
        // Setting the day to 1 before going back a month keeps the date on the first of last
        // month, e.g. 15 March becomes 1 March and then 1 February.
        calendar.set(Calendar.DATE, 1);
        calendar.add(Calendar.MONTH, -1);
        this.getModel().setValue("his_tax_period", calendar.getTime());
        // The bar stays hidden until a query is started.
        this.getView().setVisible(false, KEY_PROGRESSBAR);
    }

    /**
     * Resolves the taxpayer name and tax number from the org and tax org ids, either of which may
     * be null. It writes them both to labels and to the hidden tax_no and company_name fields,
     * which the query, login and export steps read later.
     */
    private void setCompanyInfo() {
        // 同步纳税人识别号及名称
        Map<String, String> companyInfo = DeductStatisticsService.getCompanyNameAndTaxNo(getCurrentOrgId(),getTaxOrgId());
        String taxNo = "";
        String companyName = "";
        if (!CollectionUtils.isEmpty(companyInfo)) {
            // A missing or empty value becomes "", so the labels never show the text null.
            taxNo = Optional.ofNullable(companyInfo.get("taxNo")).filter(StringUtils::isNotEmpty).orElse("");
            companyName = Optional.ofNullable(companyInfo.get("name")).filter(StringUtils::isNotEmpty).orElse("");
        }

        Label labelHistoryName = (Label) this.getView().getControl("label_his_name");
        labelHistoryName.setText(String.format(ResManager.loadKDString("纳税人名称:%s", "HistoryDeductStatisticsPlugin_29", "imc-rim-formplugin", new Object[0]), companyName));
        Label labelHistoryTaxNo = (Label) this.getView().getControl("label_his_taxno");
        labelHistoryTaxNo.setText(String.format(ResManager.loadKDString("纳税人识别号:%s", "HistoryDeductStatisticsPlugin_30", "imc-rim-formplugin", new Object[0]), taxNo));
        this.getModel().setValue("tax_no", taxNo);
        this.getModel().setValue("company_name", companyName);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String fieldKey = e.getProperty().getName();
        // Re-resolving on either org field keeps tax_no in step with the selection; a query
        // started afterwards uses the new tax number.
        if ("org".equals(fieldKey) || "taxorg".equals(fieldKey)) {
            setCompanyInfo();
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {

    }

    /**
     * 下载发票
     * @param tax_period 所属期
     */
    private void downInvoice(Date tax_period) {
        String taxNo = (String) getModel().getValue("tax_no");
        String taxPeriod = DateUtils.format(tax_period, "yyyy-MM");

        //缓存查询结果
        String batchNo = UUID.randomUUID();
        getPageCache().put(BATCH_NO, batchNo);
        String cacheKey = RESULT_CACHE + this.getView().getPageId() + batchNo;
        // Clears any leftover value under the new key before the worker can write to it.
        CacheHelper.remove(cacheKey);
        ProgressBar progressbar = this.getControl(KEY_PROGRESSBAR);
        progressbar.start();
        this.getView().showLoading(new LocaleString(ResManager.loadKDString("查询中", "HistoryDeductStatisticsPlugin_35", "imc-rim-formplugin", new Object[0])), 0, false);
        //新线程执行查询，结果由进度条轮询读取
        RequestContext requestContext = RequestContext.get();
        ThreadPools.executeOnceIncludeRequestContext("HistoryDeductionRun", () -> {
            RequestContext.copyAndSet(requestContext);
            String dkType = DeductionConstant.getDkType(taxNo);
            DeductService deductService = DeductServiceFactory.newInstanceForDeduct(dkType,getCurrentOrgId(),this);
            JSONObject result = null;
            try {
                // For dkType "1" or "4" the three-argument variant is called with true; every
                // other type uses the two-argument call.
                if("4".equals(dkType)|| "1".equals(dkType)) {
                    result = deductService.queryHistoryStatistics(taxNo,taxPeriod,true);
                }else {
                    result = deductService.queryHistoryStatistics(taxNo, taxPeriod);
                }
            } catch (Exception ex) {
                // A thrown exception becomes a JSON object with only a description, so the poller
                // still gets a result and the progress bar still stops.
                result = new JSONObject();
                result.put("description", ex.getMessage());
            }
            // The result is stored as a JSON string with an expiry of 60 as passed to CacheHelper;
            // onProgress parses it back.
            CacheHelper.put(cacheKey, SerializationUtils.toJsonString(result), 60);
        });

    }

    /**
     * 查询统计结果后，把数据插到界面
     */
    private void queryHistoryStatistics(JSONObject queryJson) {
        Date tax_period = (Date) getModel().getValue("his_tax_period");
        String taxPeriod = DateUtils.format(tax_period, "yyyy-MM");
        Label label = (Label) this.getView().getControl("label_his_period");
        // The period label is built from the field's value at display time, formatted as yyyy-MM,
        // e.g. 2024-02.
        label.setText(String.format(ResManager.loadKDString("当前属期:%s", "HistoryDeductStatisticsPlugin_31", "imc-rim-formplugin", new Object[0]), taxPeriod));
        getModel().deleteEntryData(HISTORY_STATISTICSE_NTRYENTITY);
        getModel().deleteEntryData(HISTORY_INVOICES_NTRYENTITY);
        getModel().setValue("updatetime", null);
        getPageCache().remove(HISTORY_INVOICES_CACHE);
        String taxNo = (String) getModel().getValue("tax_no");
        String dkType = DeductionConstant.getDkType(taxNo);
        Label labelHistoryInvoiceNum = (Label) this.getView().getControl("label_his_invoicenum");
        // There are three cases: success fills the grids, a non-null failure shows its
        // description, and null only leaves the cleared form.
        if (queryJson != null && ResultContant.isSuccess(queryJson)) {
            JSONArray invoices = queryJson.getJSONArray("data");
            JSONArray statistics = queryJson.getJSONArray("tjxx");
            //统计，各发票类型数量
            Map<String, JSONObject> statisticMap = StatisticService.initStatisticMap();
            if (!CollectionUtils.isEmpty(invoices)) {
                labelHistoryInvoiceNum.setText(String.format(ResManager.loadKDString("共%s张发票", "HistoryDeductStatisticsPlugin_32", "imc-rim-formplugin", new Object[0]), invoices.size() + ""));
                getPageCache().put(HISTORY_INVOICES_CACHE, queryJson.toJSONString());
                // The update time comes from the first invoice only, using selectAuthenticateTime
                // and falling back to selectTime; if both are empty the label still shows the
                // caption with an empty value.
                String updateTime = invoices.getJSONObject(0).getString("selectAuthenticateTime");
                if(StringUtils.isEmpty(updateTime)){
                    updateTime = invoices.getJSONObject(0).getString("selectTime");
                }
                if (StringUtils.isNotEmpty(updateTime)) {
                    getModel().setValue("updatetime", DateUtils.stringToDate(updateTime));
                }

                Label labelHistoryUpdateTime = (Label) this.getView().getControl("label_his_updatetime");
                labelHistoryUpdateTime.setText(String.format(ResManager.loadKDString("统计表更新时间:%s", "HistoryDeductStatisticsPlugin_33", "imc-rim-formplugin", new Object[0]), updateTime));
                //保存发票到元数据
                Long orgId = getCurrentOrgId();
                if (orgId == null) {
                    orgId = RequestContext.get().getOrgId();
                }
                String userId = RequestContext.get().getUserId();
                DeductInvoiceOperateService deductInvoiceOperateService = new DeductInvoiceOperateService();
                //saveFlag 为 0 时不保存
                if(!"0".equals(queryJson.getString("saveFlag")))
                {
                    deductInvoiceOperateService.saveDownInvoice(invoices.toJavaList(JSONObject.class), orgId, userId, taxNo);
                }


                for (int i = 0; i < invoices.size(); i++) {
                    JSONObject item = invoices.getJSONObject(i);

                    String invoiceType = item.getString("invoiceType");
                    // Each invoice is also counted into statisticMap by type; those totals are
                    // used only when the response has no tjxx statistics.
                    StatisticService.getStatictMapData(statisticMap, item, invoiceType);

                    int row = getModel().createNewEntryRow(HISTORY_INVOICES_NTRYENTITY);
                    getModel().setValue("invoice_type", InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoiceType), row);
                    getModel().setValue("invoice_code", item.getString("invoiceCode"), row);
                    getModel().setValue("invoice_no", item.getString("invoiceNo"), row);
                    getModel().setValue("invoice_date", item.get("invoiceDate"), row);
                    getModel().setValue("saler_name", item.get("salerName"), row);
                    getModel().setValue("invoice_amount", item.get("invoiceAmount"), row);
                    getModel().setValue("effective_tax_amount", item.get("effectiveTaxAmount"), row);
                    getModel().setValue("invoice_status", item.get("invoiceStatus"), row);
                    getModel().setValue("select_time", item.get("selectTime"), row);
                    getModel().setValue("manage_status", item.get("manageStatus"), row);
                    String deductionPurpose = item.getString("deductionPurpose");
                    getModel().setValue("deduction_purpose", deductionPurpose, row);
                    if("2".equals(deductionPurpose))
                    {
                        // The non-deductible reason is copied only when the deduction purpose is
                        // "2".
                        getModel().setValue("not_deductible_type", item.get("notDeductibleType"), row);
                    }
                    String authenticateFlag = item.getString("authenticateFlag");

                    // Normalises the flag: "0" stays "0", and every other value, including null or
                    // a missing field, is stored as "1".
                    if("0".equals(authenticateFlag))
                    {
                        authenticateFlag = "0";
                    }else
                    {
                        authenticateFlag = "1";
                    }
                    getModel().setValue("authenticate_flag",authenticateFlag , row);

                }
            }else
            {
                labelHistoryInvoiceNum.setText(String.format(ResManager.loadKDString("共%s张发票", "HistoryDeductStatisticsPlugin_32", "imc-rim-formplugin", new Object[0]),  "0"));
                // With no invoices, dkType "1" gets an extra notice that this mode cannot list
                // certified invoices.
                if("1".equals(dkType))
                {
                    this.getView().showTipNotification(ResManager.loadKDString("税盘模式暂不支持查询已认证发票清单", "HistoryDeductStatisticsPlugin_34", "imc-rim-formplugin", new Object[0]));
                }
            }

            if(!CollectionUtils.isEmpty(statistics))
            {
                for (int i = 0; i < statistics.size(); i++)
                {
                    JSONObject item = statistics.getJSONObject(i);
                    // Server statistics rows whose invoice type is "99" are skipped; every other
                    // row is copied, with amounts passed through BigDecimalUtil.transDecimal.
                    if(!"99".equals(item.getString("invoiceType")))
                    {
                        int row = getModel().createNewEntryRow(HISTORY_STATISTICSE_NTRYENTITY);
                        getModel().setValue("c_deduct_invoice_type", item.getString("invoiceType"), row);
                        getModel().setValue("c_deduct_num", item.get("deductibleNum"), row);
                        getModel().setValue("c_deduct_invoice_amount", BigDecimalUtil.transDecimal(item.get("deductibleAmount")), row);
                        getModel().setValue("c_deducteffectiveamount", BigDecimalUtil.transDecimal(item.get("deductibleTax")), row);
                        getModel().setValue("c_undeduct_num", item.get("unDeductibleNum"), row);
                        getModel().setValue("c_undeduct_invoice_amount", BigDecimalUtil.transDecimal(item.get("unDeductibleAmount")), row);
                        getModel().setValue("c_undeducteffectiveamount", BigDecimalUtil.transDecimal(item.get("unDeductibleTax")), row);
                    }
                }
            } else
            {
                // Fallback when the service returned no statistics: one row per key of the locally
                // built statisticMap, filled with the totals gathered in the invoice loop.
                for (Map.Entry<String, JSONObject> entry : statisticMap.entrySet()) {
                    JSONObject itemJson = entry.getValue();
                    int row = getModel().createNewEntryRow(HISTORY_STATISTICSE_NTRYENTITY);
                    getModel().setValue("c_deduct_invoice_type", entry.getKey(), row);
                    getModel().setValue("c_deduct_num", itemJson.get("deductibleNum"), row);
                    getModel().setValue("c_deduct_invoice_amount", itemJson.get("deductibleAmount"), row);
                    getModel().setValue("c_deducteffectiveamount", itemJson.get("deductibleTax"), row);
                    getModel().setValue("c_undeduct_num", itemJson.get("unDeductibleNum"), row);
                    getModel().setValue("c_undeduct_invoice_amount", itemJson.get("unDeductibleAmount"), row);
                    getModel().setValue("c_undeducteffectiveamount", itemJson.get("unDeductibleTax"), row);
                }
            }

        }else if(queryJson != null )
        {
            labelHistoryInvoiceNum.setText(String.format(ResManager.loadKDString("共%s张发票", "HistoryDeductStatisticsPlugin_32", "imc-rim-formplugin", new Object[0]),  "0"));
            this.getView().showTipNotification(String.format(ResManager.loadKDString("查询统计表失败:%1$s", "HistoryDeductStatisticsPlugin_28", "imc-rim-formplugin", new Object[0]), queryJson.getString("description")));
        }
    }

    /**
     * Returns the selected org's id, or null when no org is selected; callers either pass the null
     * on or fall back to the context org.
     */
    private Long getCurrentOrgId() {
        DynamicObject org = (DynamicObject) getModel().getValue("org");
        Long orgId = null;
        if (org != null) {
            orgId = org.getLong("id");
        }
        return orgId;
    }

    /**
     * Same as getCurrentOrgId but for the tax org field.
     */
    private Long getTaxOrgId() {
        DynamicObject taxorg = (DynamicObject) getModel().getValue("taxorg");
        Long taxorgId = null;
        if (taxorg != null) {
            taxorgId = taxorg.getLong("id");
        }
        return taxorgId;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
    }



    /**
     * Resumes an operation after the login dialog closes: an action id such as
     * "loginAfterquery_history_statistics" with non-blank return data runs
     * doOperate("query_history_statistics"). This goes straight to doOperate, so the login check
     * in beforeDoOperation is not repeated.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        if (actionId != null && actionId.indexOf("loginAfter") == 0 && StringUtils.isNotBlank(closedCallBackEvent.getReturnData())) {
            doOperate(actionId.replace("loginAfter", ""));
        }
    }

    /**
     * Only the query operation needs a login. The service is built from the current tax number's
     * dkType, and the form is passed to login.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate operate = (FormOperate) args.getSource();
        String operationKey = operate.getOperateKey();
        if(QUERY_HISTORY_STATISTICS.equals(operationKey))
        {
            String taxNo =(String) this.getModel().getValue("tax_no");
            String dkType = DeductionConstant.getDkType(taxNo);
            DeductService service = DeductServiceFactory.newInstanceForDeduct(dkType, getCurrentOrgId());
            JSONObject loginResult = service.login(taxNo, operationKey, this);
            if(!ResultContant.isSuccess(loginResult))
            {
                //需要登录的，不需要提示失败信息
                if (!ErrorType.NEED_LOGIN.getCode().equals(loginResult.getString("errcode"))
                        || !ErrorType.NEED_LOGIN.getName().equals(loginResult.getString("description"))) {
                    this.getView().showErrorNotification(loginResult.getString("description"));
                }
                args.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        // Runs for every operation key; doOperate ignores keys other than the query and the
        // export.
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        doOperate(operateKey);
    }

    /**
     * Dispatches the query and the export, both from afterDoOperation and from the post-login
     * callback.
     */
    private void doOperate(String operateKey)
    {

        if(QUERY_HISTORY_STATISTICS.equals(operateKey)) {
            Date tax_period = (Date) getModel().getValue("his_tax_period");
            if (null==tax_period) {
                this.getView().showErrorNotification(ResManager.loadKDString("税控所属期不能为空", "HistoryDeductStatisticsPlugin_36", "imc-rim-formplugin", new Object[0]));
                return;
            }
            DynamicObject org = (DynamicObject) getModel().getValue("org");
            DynamicObject taxorg = (DynamicObject) getModel().getValue("taxorg");
            // Only a query with both org and tax org empty is rejected; one of them is enough.
            if(ObjectUtils.isEmpty(org) && ObjectUtils.isEmpty(taxorg))
            {
                this.getView().showErrorNotification(ResManager.loadKDString("核算组织和税务组织不能同时为空", "HistoryDeductStatisticsPlugin_37", "imc-rim-formplugin", new Object[0]));
                return;
            }
            //下载发票
            downInvoice(tax_period);
        } else if(HISTORY_EXPORT_NTRYENTITY.equals(operateKey))
        {
        // The loading mask is hidden in finally, so an exception in exportData cannot leave the
        // form masked.
        try {
                this.getView().showLoading(new LocaleString(ResManager.loadKDString("数据导出中", "HistoryDeductStatisticsPlugin_38", "imc-rim-formplugin", new Object[0])));
                exportData();
        } finally {
                this.getView().hideLoading();
            }
        }
    }

    /**
     * 导出数据
     */
    private void exportData() {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(HISTORY_STATISTICSE_NTRYENTITY);
        Date updateTime = (Date) getModel().getValue("updatetime");
        Long orgId = getCurrentOrgId();
        if(null == orgId)
        {
            orgId = RequestContext.get().getOrgId();
        }
        String companyName = (String) getModel().getValue("company_name");
        String taxNo = (String) getModel().getValue("tax_no");
        String taxperiod = "";
        Date tax_period = (Date) getModel().getValue("his_tax_period");
        if (null !=tax_period) {
            // The export uses the compact yyyyMM form, e.g. 202402, unlike the yyyy-MM form used
            // for the query.
            taxperiod = DateUtils.format(tax_period, "yyyyMM");
        }
        //从缓存取查询出来的发票
        String invoiceCache = this.getPageCache().get(HISTORY_INVOICES_CACHE);
        if(StringUtils.isEmpty(invoiceCache))
        {
            this.getView().showTipNotification(ResManager.loadKDString("暂无统计数据", "HistoryDeductStatisticsPlugin_39", "imc-rim-formplugin", new Object[0]));
            return;
        }
        JSONObject queryJson = JSONObject.parseObject(invoiceCache);
        // The cached JSON is parsed into a fresh object, so setting saveFlag to "0" changes only
        // this copy and not the page cache.
        queryJson.put("saveFlag","0");
        JSONObject result = DeductStatisticsService.exportData(entryEntity, queryJson,
                orgId, taxNo, companyName,updateTime, ResManager.loadKDString("历史属期抵扣发票统计表", "HistoryDeductStatisticsPlugin_40", "imc-rim-formplugin", new Object[0]), taxperiod);
        if (ResultContant.isSuccess(result)) {
            // On success the data field carries the download URL; an empty value is still treated
            // as a failure.
            String urls = result.getString("data");
            if (StringUtils.isEmpty(urls)) {
                this.getView().showTipNotification(ResManager.loadKDString("导出Excel失败，请稍后再试。","HistoryDeductStatisticsPlugin_41", "imc-rim-formplugin", new Object[0]), 5000);
                return;
            }
            this.getView().openUrl(urls);
        } else {
            this.getView().showTipNotification(result.getString("description"), 5000);
        }
    }


    /**
     * Called on each progress tick and acts as the poller. When no batch is recorded it stops at
     * once. When the slot for the current batch is still empty it does nothing, so polling goes
     * on.
     */
    @Override
    public void onProgress(ProgressEvent progressEvent) {
        String batchNo = getPageCache().get(BATCH_NO);
        if (StringUtils.isEmpty(batchNo)) {
            stop();
            return;
        }
        String cacheKey = RESULT_CACHE + this.getView().getPageId() + batchNo;
        String resultString = CacheHelper.get(cacheKey);

        if (!StringUtils.isEmpty(resultString)) {
            JSONObject result;
            try {
                result = JSONObject.parseObject(resultString);
                //查询结果插到界面
                queryHistoryStatistics(result);
            } finally {
                // stop runs in finally, so a result that fails to parse or display still ends the
                // progress bar and loading mask.
                stop();
            }
            // The slot is removed only after the display succeeded; if display throws, removal is
            // skipped, but polling has already stopped.
            CacheHelper.remove(cacheKey);
        }
    }

    /**
     * Ends a polling cycle: stops the bar's ticks and hides the loading mask shown by downInvoice.
     */
    private void stop() {
        ProgressBar progressbar = this.getControl(KEY_PROGRESSBAR);
        progressbar.stop();
        this.getView().hideLoading(false);
    }
}
