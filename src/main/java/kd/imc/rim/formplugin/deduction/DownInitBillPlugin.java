/*
 * A bill form plugin for download initialization settings. On a new bill it fills in defaults for
 * the org, the begin date and the download frequency, and it limits the taxpayer-org picker to
 * orgs the user has permission for. It also fills each row's taxpayer name and tax number and
 * toggles a tips panel. The page cache holds an init flag, set when tracked fields change, and a
 * comma-joined snapshot of tax numbers taken at bind time. After a successful save, these two
 * values decide whether apply logs are written in the background for each taxpayer, month batch,
 * download direction and invoice type, and per-taxpayer config caches are cleared.
 */
package kd.imc.rim.formplugin.deduction;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.IBillView;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.threads.ThreadPools;
import kd.imc.rim.common.invoice.download.InputOutInvoiceApplyService;
import kd.imc.rim.common.invoice.download.InvoiceApplyLogService;
import kd.imc.rim.common.invoice.download.InvoiceDownServiceFactory;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.PermissionUtils;
import kd.imc.rim.common.utils.StringUtils;
import kd.imc.rim.common.utils.TenantUtils;
import kd.imc.rim.common.utils.UUID;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.compress.utils.Lists;

/**
 * @Description 下载初始化设置界面
 *
 */
public class DownInitBillPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {

    private static final Log LOGGER = LogFactory.getLog(DownInitBillPlugin.class);

    /**
     * Cache key passed to UUID.getNumber when generating the bill number.
     */
    private static final String CACHE_KEY = "DownInitBillPluginNumber";

    private static final String ORG = "org";
    private static final String TAXNO = "taxNo";
    /**
     * Page-cache key for the comma-joined tax numbers captured by cacheTaxnos and compared against
     * in dealDate.
     */
    private static final String BF_TAXNO = "bf_taxNo";
    private static final String BEGIN = "begin";

    /**
     * Page-cache key whose value is "1" when begin, output_download or invoice_type changed, or
     * "2" when a tax number changed first; no value means dealDate submits nothing.
     */
    private static final String INIT_FLAG_CACHE = "init_flag";
    // 起始日期需要处理的字段
    private static final String[] INIT_FILEDS = new String[] {"output_download", "invoice_type", "begin"};

    /**
     * Subscribes this plugin to F7 selection on taxpayer_org and to clicks on the two labels that
     * expand and collapse the tips.
     */
    @Override
    public void registerListener(EventObject e) {
        BasedataEdit base = this.getView().getControl("taxpayer_org");
        base.addBeforeF7SelectListener(this);
        Label openflex = (Label) this.getControl("openflex");
        openflex.addClickListener(this);
        Label closeflex = (Label) this.getControl("closeflex");
        closeflex.addClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // 设置纳税人默认值为当前登录组织
        Long orgId = RequestContext.get().getOrgId();
        this.getModel().setValue(ORG, orgId);
        // 设置开始时间
        Date date = new Date();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Calendar is lenient by default, so subtracting 12 from the zero-based month wraps into
        // the previous year; for example, March is 2, 2 - 12 = -10, which normalizes to March of
        // the prior year with the same day.
        calendar.set(Calendar.MONTH, calendar.get(Calendar.MONTH) - 12);
        date = calendar.getTime();
        this.getModel().setValue(BEGIN, date);
        // Default frequency is a semicolon-separated list of days of the month.
        this.getModel().setValue("down_frequency", "5;10;15;20;26");
    }

    /**
     * The number is a fixed prefix plus today's eight-digit date, passed to UUID.getNumber
     * together with CACHE_KEY and the entity id.
     */
    private void setNumber() {
        String numberPre = "FPYDW" + DateUtils.format(new Date(), "yyyyMMdd");
        String number = UUID.getNumber(numberPre, CACHE_KEY, getView().getEntityId());
        this.getModel().setValue("number", number);
    }

    @Override
    public void click(EventObject evt) {
        // The two labels are mutually exclusive: openflex shows text_tips and closeflex and hides
        // itself, and closeflex does the reverse.
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if ("openflex".equals(key)) {
            this.getView().setVisible(Boolean.TRUE, "text_tips", "closeflex");
            this.getView().setVisible(Boolean.FALSE, "openflex");
        } else if ("closeflex".equals(key)) {
            this.getView().setVisible(Boolean.FALSE, "text_tips", "closeflex");
            this.getView().setVisible(Boolean.TRUE, "openflex");
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {

        // Looks up the orgs the current user holds the given permission item on for rim_down_init.
        HasPermOrgResult hasPermOrgResult =
            PermissionUtils.getAllPermOrgs(this.getView(), "rim_down_init", "47150e89000000ac");

        // Only a user without all-org permission gets an id-in filter added to the F7 list, so the
        // picker offers just the permitted orgs; with full permission the list is left unfiltered.
        if (!hasPermOrgResult.hasAllOrgPerm()) {
            QFilter idQFilter = new QFilter("id", "in", hasPermOrgResult.getHasPermOrgs());
            ListShowParameter formShowParameter = (ListShowParameter) event.getFormShowParameter();
            formShowParameter.getListFilterParameter().getQFilters().add(idQFilter);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // 纳税人变化
        if ("taxpayer_org".equals(name)) {
            // Only the first entry of the change set is used; its row index selects the userorg
            // row to update.
            ChangeData[] changeData = e.getChangeSet();
            ChangeData changeDatum = changeData[0];
            int rowIndex = changeDatum.getRowIndex();

            DynamicObject newValue = (DynamicObject) changeDatum.getNewValue();
            // Clearing the org leaves that row's name and tax number as they were.
            if (newValue != null) {
                setOrgTaxNo(newValue, rowIndex);
            }
            // 进销项下载类型变化
        } else if ("output_download".equals(name)) {
            setMustInput();
        }
        // "2" is written only when no flag exists yet, so it never replaces a "1"; a later change
        // to begin, output_download or invoice_type still overwrites "2" with "1".
        if ("taxpayer_tax_no".equals(name) && StringUtils.isEmpty(this.getPageCache().get(INIT_FLAG_CACHE))) {
            this.getPageCache().put(INIT_FLAG_CACHE, "2");
        }
        if (Arrays.asList(INIT_FILEDS).contains(name)) {
            this.getPageCache().put(INIT_FLAG_CACHE, "1");
        }
    }

    /**
     * Only ever turns must-input on; the save check in beforeDoOperation repeats the same
     * contains("3") test on its own.
     */
    private void setMustInput() {
        String outputDownload = (String) this.getModel().getValue("output_download");
        // output_download is a multi-value string, so contains("3") is a substring test on the
        // whole stored value.
        if (StringUtils.isNotEmpty(outputDownload) && outputDownload.contains("3")) {
            ComboEdit control = this.getControl("is_check");
            if (control != null) {
                control.setMustInput(true);
            }
        }
    }

    /**
     * 设置纳税人和关联税号
     *
     * @param org 纳税人
     * @param rowIndex 纳税人的行
     */
    private void setOrgTaxNo(DynamicObject org, int rowIndex) {

        // If the lookup returns no map or no tax number, both the name and the tax number are
        // cleared on that row instead of being set.
        long orgId = org.getLong("id");
        Map<String, String> companyNameAndTaxNo =
            TenantUtils.getCompanyNameAndTaxNoByOrgId(orgId);
        if (companyNameAndTaxNo == null || StringUtils.isEmpty(companyNameAndTaxNo.get(TAXNO))) {
            this.getModel().setValue("taxpayer_name", null, rowIndex);
            this.getModel().setValue("taxpayer_tax_no", null, rowIndex);
            return;
        }

        this.getModel().setValue("taxpayer_name", companyNameAndTaxNo.get("name"), rowIndex);
        this.getModel().setValue("taxpayer_tax_no", companyNameAndTaxNo.get(TAXNO), rowIndex);

    }

    @Override
    public void afterBindData(EventObject e) {
        DynamicObject dataEntity = getModel().getDataEntity();
        // A non-positive primary key marks a bill that has not yet been saved, so only new bills
        // receive a generated number.
        Long pkValue = (Long) dataEntity.getPkValue();
        if (pkValue <= 0) {
            setNumber();
        }

        // Tips text is built from thirteen localized lines, each ending with a newline, and shown
        // in the text_tips label.
        StringBuilder sb = new StringBuilder();
        sb.append(
            ResManager.loadKDString("1、请确定税号是否已申请软证书、并且在发票云公有云是否开启软证书模式；", "DownInitBillPlugin_14",
                "imc-rim-formplugin", new Object[0]))
            .append("\n");
        sb.append(ResManager.loadKDString("2、税局规定同一个开票月份的每一类发票每24小时申请下载请求不超过1次；", "DownInitBillPlugin_15",
            "imc-rim-formplugin", new Object[0]))
            .append("\n");
        sb.append(
            ResManager.loadKDString("3、税局规定当前开票月份的每一类发票最多申请5次发票下载，历史开票月份的每一类发票每30天可申请一次发票下载；",
                "DownInitBillPlugin_16", "imc-rim-formplugin", new Object[0]))
            .append("\n");
        sb.append(
            ResManager.loadKDString("4、提交的申请一般在24小时内归集完成；月底和月初前5日，系统较为繁忙，此时提交的申请，会在高峰期过后 24小时内处理； ",
                "DownInitBillPlugin_17", "imc-rim-formplugin", new Object[0]))
            .append("\n");
        sb.append(
            ResManager.loadKDString("5、电子专用发票和电子普通发票进销项下载，包含数电票；", "DownInitBillPlugin_18",
                "imc-rim-formplugin", new Object[0]))
            .append("\n");
        sb.append(
            ResManager.loadKDString("6、当前月进销项全量发票下载默认频率：每月5号、10号、15号、20号、26号各申请下载一次；", "DownInitBillPlugin_19",
                "imc-rim-formplugin", new Object[0]))
            .append("\n");
        sb.append(
            ResManager.loadKDString("7、每月2号全量下载上个月销项发票，6号全量下载上个月进项发票；", "DownInitBillPlugin_20",
                "imc-rim-formplugin", new Object[0]))
            .append("\n");
        sb.append(
            ResManager.loadKDString("8、每月12号全量下载前一个月进销项发票；", "DownInitBillPlugin_21",
                "imc-rim-formplugin", new Object[0]))
            .append("\n");
        sb.append(
            ResManager.loadKDString("9、每天增量获取状态改变的进项发票数据；", "DownInitBillPlugin_22",
                "imc-rim-formplugin", new Object[0]))
            .append("\n");
        sb.append(
            ResManager.loadKDString("10、航信接口只支持进项发票下载；", "DownInitBillPlugin_23", "imc-rim-formplugin",
                new Object[0]))
            .append("\n");
        sb.append(
            ResManager.loadKDString("11、航信接口支持的发票下载类型：电子专用发票，纸质专用发票，通行费电子发票，机动车销售发票，海关缴款书；",
                "DownInitBillPlugin_24", "imc-rim-formplugin", new Object[0]))
            .append("\n");
        sb.append(
            ResManager.loadKDString("12、每天增量获取前一天进销项发票（乐企）；", "DownInitBillPlugin_25",
                "imc-rim-formplugin", new Object[0]))
            .append("\n");
        sb.append(
            ResManager.loadKDString("13、每个月获取一次最近三个月未勾选的发票状态（乐企）。",
                "DownInitBillPlugin_12", "imc-rim-formplugin", new Object[0]))
            .append("\n");

        // Hiding openflex matches the expanded state that clicking openflex produces.
        this.getView().setVisible(Boolean.FALSE, "openflex");
        Label label = this.getControl("text_tips");
        label.setText(sb.toString());
        // Reapplies the must-input rule from the loaded output_download value.
        setMustInput();

        // 缓存已经配置的纳税人信息
        cacheTaxnos();
    }

    /**
     * Joins the tax numbers of the userorg rows with commas; with no rows the key is removed, so
     * readers get no value.
     */
    private void cacheTaxnos() {

        DynamicObject entity = this.getModel().getDataEntity();
        DynamicObjectCollection taxNosItems = entity.getDynamicObjectCollection("userorg");
        if (!CollectionUtils.isEmpty(taxNosItems)) {
            // 缓存已经配置的纳税人信息
            String taxNos = taxNosItems.stream().map(s -> s.getString("taxpayer_tax_no")).collect(Collectors.joining(","));
            getPageCache().put(BF_TAXNO, taxNos);
        } else {
            getPageCache().remove(BF_TAXNO);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate operate = (FormOperate) args.getSource();
        String operationKey = operate.getOperateKey();
        if ("save".equals(operationKey)) {
            String outputDownload = (String) this.getModel().getValue("output_download");
            if (StringUtils.isNotEmpty(outputDownload) && outputDownload.contains("3")) {
                // 进项必填“进项状态更新是否查验”
                if (ObjectUtils.isEmpty(this.getModel().getValue("is_check"))) {
                    this.getView().showErrorNotification(ResManager.loadKDString("请选择\"进项状态更新是否查验\"。",
                        "DownInitBillPlugin_13", "imc-rim-formplugin", new Object[0]));
                    args.setCancel(true);
                }
            }
        }
    }

    /**
     * <p>
     * 保存成功后执行申请和清除config缓存
     * </p>
     */
    @Override
    public void afterDoOperation(
        AfterDoOperationEventArgs afterDoOperationEventArgs) {
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        // Runs only after a save that succeeded; failed saves leave the page cache and config
        // caches untouched.
        if ("save".equals(operateKey) && operationResult.isSuccess()) {

            // 保存后将单据状态设为编辑
            ((IBillView)this.getView()).setBillStatus(BillOperationStatus.EDIT);

            DynamicObject dynamicObject = this.getModel().getDataEntity();
            // dealDate only schedules background work, so the cache removals below do not wait for
            // the apply logs.
            dealDate(dynamicObject);

            // 更新配置缓存
            DynamicObjectCollection orgList = dynamicObject.getDynamicObjectCollection("userorg");
            // Removes three cache entries for each userorg row, keyed by org id and by tax number,
            // so later reads load the saved configuration again.
            for (DynamicObject object : orgList) {
                // 更新配置状态缓存
                CacheHelper.remove("down_check_config_key" + DynamicObjectUtil
                    .getDynamicObjectLongValue(object.get("taxpayer_org")));
                CacheHelper.remove("down_org_taxno_key" + object.getString("taxpayer_tax_no"));
                CacheHelper.remove("down_file_taxno_key" + object.getString("taxpayer_tax_no"));
            }

        }
    }

    private void dealDate(DynamicObject dynamicObject) {

        // When usestate is false the method returns before touching the page cache, so the flag
        // and the tax-number snapshot carry over to the next save.
        boolean usestate = dynamicObject.getBoolean("usestate");
        if (!usestate) {
            return;
        }
        // The flag and the old snapshot are read before cacheTaxnos replaces the snapshot and the
        // flag is removed, so the next save compares against this save's state.
        String flag = this.getPageCache().get(INIT_FLAG_CACHE);
        String bfTaxNos = this.getPageCache().get(BF_TAXNO);
        this.cacheTaxnos();
        this.getPageCache().remove(INIT_FLAG_CACHE);
        // With no flag, nothing tracked changed and no apply is submitted.
        if (StringUtils.isNotEmpty(flag)) {
            // 异步生成日志并执行申请
            ThreadPools.executeOnceIncludeRequestContext("DownInitBillPlugin.dealDate", () -> {

                DynamicObjectCollection orgList = dynamicObject.getDynamicObjectCollection("userorg");
                // Filled lazily for the first taxpayer that is not skipped, then reused for every
                // later taxpayer.
                List<Map<String, Date>> initDateList = Lists.newArrayList();
                List<String> outputDownloads =
                    CommonUtils.getMultiValues(dynamicObject.getString("output_download"));
                List<String> invoiceTypes = CommonUtils.getMultiValues(dynamicObject.getString("invoice_type"));
                Date begin = dynamicObject.getDate(BEGIN);

                // 开始时间早于12个月前的，设置开始时间为前12个月的1号
                Date oneYearDate = DateUtils.getFirstDateOfMonth(DateUtils.addMonth(new Date(), -12));
                if (begin.compareTo(oneYearDate) < 0) {
                    begin = oneYearDate;
                }

                InvoiceApplyLogService service = new InvoiceApplyLogService();
                for (DynamicObject orgObj : orgList) {

                    Long orgId = DynamicObjectUtil.getDynamicObjectLongValue(orgObj.get("taxpayer_org"));
                    String taxNo = orgObj.getString("taxpayer_tax_no");

                    // Under flag "2", a tax number found as a substring of the comma-joined
                    // snapshot is skipped; under flag "1", every row is applied.
                    if ("2".equals(flag) && StringUtils.contains(bfTaxNos, taxNo)) {
                        // 编辑状态下，没有变化本次就不申请了
                        continue;
                    }
                    // An apply service is created for each tax number; it decides which direction
                    // and invoice-type pairs this taxpayer may request.
                    InputOutInvoiceApplyService applyService =
                        InvoiceDownServiceFactory.newInstanceForApply(taxNo);

                    // 根据从开始日期到当前日期的月份生成月份批次
                    if (CollectionUtils.isEmpty(initDateList)) {
                        DateUtils.getMonthGroup(begin, initDateList);
                    }
                    for (String outputDownload : outputDownloads) {
                        for (String invoiceType : invoiceTypes) {

                            // Pairs the service rejects produce no apply log.
                            if (!applyService.checkDownCustom(outputDownload, invoiceType, taxNo)) {
                                continue;
                            }

                            // 保存申请日志
                            service.saveInitApplyLog(orgId, taxNo, outputDownload, invoiceType, initDateList);

                        }
                    }

                }

                // Submits the apply once, after the logs for all taxpayers have been saved.
                service.executeApply();

            });

        }

    }

}
