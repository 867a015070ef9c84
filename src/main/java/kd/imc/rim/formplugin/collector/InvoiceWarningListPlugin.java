/*
 * Fills a read-only grid with the invoices behind one warning category that is passed in the
 * form's custom parameters. On form creation, loadData reads isShowTips, dataPeriod, endTime,
 * warningType and orgList. It sets the date fields and builds two filters: one on the warning
 * detail entity by period and org, and one on rim_invoice that it keeps in the invoiceCommonFilter
 * field. The warning type selects a detail code, and the serial numbers found under that code
 * select invoices. updateModel then writes the grid rows and a count-and-total label. Hyperlink
 * clicks and closed callbacks go to an InvoiceOperateService, chosen by field name or by action
 * id.
 */
package kd.imc.rim.formplugin.collector;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.formplugin.fpzs.FpzsMainPlugin;
import kd.imc.rim.formplugin.query.operate.InvoiceOperateFactory;
import kd.imc.rim.formplugin.query.operate.InvoiceOperateService;

import org.apache.commons.collections.CollectionUtils;

/**
 * 发票风险详情
 */
public class InvoiceWarningListPlugin extends AbstractFormPlugin implements HyperLinkClickListener {

    private static Log logger = LogFactory.getLog(FpzsMainPlugin.class);

    public static final String BILL_LIST_AP = "billlistap";
    private static final String RIM_WARNING_DETAIL = "rim_inv_warning_detail";
    private static final String CREATE_TIME = "createtime";
    /**
     * Detail codes queried together for the all-risk view; each has a label in the switch of
     * getAllRiskSerialNo. Code 4, which loadData queries for holiday reimbursement, is not in this
     * list and would get no combined label.
     */
    private String[] ALL_RISK_TYPE = {"1", "2", "3", "5", "9", "10", "11", "12", "13", "14"};

    /**
     * Built in loadData and then read by getAllRiskSerialNo and freshBillList, so those two only
     * work after loadData has assigned it.
     */
    private QFilter invoiceCommonFilter;

    /**
     * Columns read back by updateModel; serial_no must stay in the list because the all-risk view
     * looks up each row's risk description by it.
     */
    private static final String SELECT_FIELDS = "id, invoice_info,saler_name, buyer_name,invoice_code,invoice_no,total_amount,expense_num,createtime,org,vouch_no,authenticate_flag,resource,serial_no";

    /**
     * Clicks on hyperlink cells of entryentity arrive in hyperLinkClick, which needs this
     * registration.
     */
    @Override
    public void registerListener(EventObject e) {
        addItemClickListeners("toolbarap");

        EntryGrid entryGrid = this.getView().getControl("entryentity");
        entryGrid.addHyperClickListener(this);
    }

    @Override
    public void initialize() {
    }

    /**
     * All grid content is loaded once here, when the form's data is first created; nothing reloads
     * it later in this class.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        this.loadData();
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        // The clicked column's field name chooses which operation service handles the row.
        String fieldName = hyperLinkClickEvent.getFieldName();
        InvoiceOperateService service = InvoiceOperateFactory.newInstance(fieldName, null, this);

        // 获取列表选中行信息
        int currentIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
        Object idObject = this.getModel().getValue("main_id", currentIndex).toString();
        if (ObjectUtils.isEmpty(idObject)) {
            this.getView().showErrorNotification(ResManager.loadKDString("找不到当前发票的主键",
                    "InvoiceWarningListPlugin_0", "imc-rim-formplugin", new Object[0]));
            return;
        }

        // The hidden main_id column holds the rim_invoice id written by updateModel, so it must
        // parse as a long.
        Long id = Long.valueOf(idObject.toString());
        ListSelectedRow currentSelectedRowInfo = new ListSelectedRow();
        currentSelectedRowInfo.setPrimaryKeyValue(id);

        // 处理页面操作
        service.operate(currentSelectedRowInfo);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // The action id set when the child form was opened selects the same kind of service that
        // opened it; the callback is forwarded only when the factory returns a service.
        String key = closedCallBackEvent.getActionId();
        InvoiceOperateService operateService = InvoiceOperateFactory.newInstance(key, null, this);
        if (operateService != null) {
            operateService.closedCallBack(closedCallBackEvent);
        }
    }

    /**
     * 加载数据
     */
    private void loadData() {
        // 当月第一天
        Date firstDateOfTheMonth = DateUtils.getFirstDateOfMonth(new Date());
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // isShowTips must be present as a Boolean, because it is unboxed directly and a missing
        // value would fail here.
        boolean isShowTips = (boolean) customParams.get("isShowTips");
        String dataPeriod = (String) customParams.get("dataPeriod");
        // 显示提示或dataPeriod为1时，隐藏开始日期
        if (isShowTips || "1".equals(dataPeriod)) {
            this.getView().setVisible(false, "startdatefield");
            this.getView().setVisible(false, "midword");
            this.getModel().setValue("createdatefield", customParams.get("endTime"));
            this.getView().setVisible(true, "flexpanelap5");
        } else {
            // 累计:默认=登录会计期间-当月起始日至当前时间
            this.getModel().setValue("startdatefield", firstDateOfTheMonth);
            this.getView().setVisible(true, "startdatefield");
            this.getView().setVisible(true, "midword");
            this.getModel().setValue("createdatefield", customParams.get("endTime"));
            this.getView().setVisible(true, "flexpanelap5");
        }

        Date warningExecuteDate = null;
        //风险计算执行结束时间

        String warningDateStr = CacheHelper.get("rim_warning_execute_time");

        if (!ObjectUtils.isEmpty(warningDateStr)) {
            warningExecuteDate = DateUtils.stringToDate(warningDateStr, "yyyy-MM-dd HH:mm:ss");
        }

        //风险类型
        String warningType = (String) customParams.get("warningType");
        //组织列表
        List<Long> orgList = (List<Long>) customParams.get("orgList");


        // 发票风险明细 基础过滤条件
        QFilter warningDetailCommonFilter = new QFilter("detail_period", "=", dataPeriod);

        // 发票表基础过滤条件

        // dataPeriod为0时只取当月起采集的发票
        if ("0".equals(dataPeriod)) {
            invoiceCommonFilter = new QFilter("delete", "=", "1").and(CREATE_TIME, ">=", firstDateOfTheMonth);
        }else {
            invoiceCommonFilter = new QFilter("delete", "=", "1");
        }

        // 风险计算执行时间前的收集发票
        if (!ObjectUtils.isEmpty(warningExecuteDate)) {
            // Invoices collected after the risk run are excluded, so the list does not show
            // invoices the run never evaluated.
            invoiceCommonFilter.and(CREATE_TIME, "<=", warningExecuteDate);
        }
        // Both filters use the same org scope: the passed org list when it is non-empty, or else
        // the current login org.
        if (!CollectionUtils.isEmpty(orgList)) {
            invoiceCommonFilter.and("org", "in", orgList);
            warningDetailCommonFilter.and("org", "in", orgList);
        } else {
            invoiceCommonFilter.and("org", "=", Long.valueOf(RequestContext.get().getOrgId()));
            warningDetailCommonFilter.and("org", "=", Long.valueOf(RequestContext.get().getOrgId()));
        }

        // 开具状态
        String invoiceStatus = "0";

        //作废
        if (ResManager.loadKDString("作废", "InvoiceWarningListPlugin_1", "imc-rim-formplugin", new Object[0]).equals(warningType)) {
            getSerialNoResult(warningDetailCommonFilter, "10");


            // 冲红发票
        } else if (ResManager.loadKDString("红冲", "InvoiceWarningListPlugin_2", "imc-rim-formplugin", new Object[0]).equals(warningType)) {
            getSerialNoResult(warningDetailCommonFilter, "11");

            //异常
        } else if (ResManager.loadKDString("异常", "InvoiceWarningListPlugin_3", "imc-rim-formplugin", new Object[0]).equals(warningType)) {
            getSerialNoResult(warningDetailCommonFilter, "12");
        }

        //失控
        else if (ResManager.loadKDString("失控", "InvoiceWarningListPlugin_4", "imc-rim-formplugin", new Object[0]).equals(warningType)) {
            getSerialNoResult(warningDetailCommonFilter, "9");
        }
        // 查验失败
        if (ResManager.loadKDString("查验失败", "InvoiceWarningListPlugin_5", "imc-rim-formplugin", new Object[0]).equals(warningType)) {
            getSerialNoResult(warningDetailCommonFilter, "13");
        }

        // 风险发票 - 黑名单

        if (ResManager.loadKDString("黑名单", "InvoiceWarningListPlugin_6", "imc-rim-formplugin", new Object[0]).equals(warningType)) {
            getSerialNoResult(warningDetailCommonFilter, "1");
        }

        // 敏感词发票
        if (ResManager.loadKDString("敏感词发票", "InvoiceWarningListPlugin_7", "imc-rim-formplugin", new Object[0]).equals(warningType)) {
            getSerialNoResult(warningDetailCommonFilter, "2");
        }


        // 电票非源文件
        if (ResManager.loadKDString("电票非源文件", "InvoiceWarningListPlugin_8", "imc-rim-formplugin", new Object[0]).equals(warningType)) {
            getSerialNoResult(warningDetailCommonFilter, "14");
        }

        // 风险发票 - 专票信息不完整
        if (ResManager.loadKDString("专票购方信息不完整", "InvoiceWarningListPlugin_9", "imc-rim-formplugin", new Object[0]).equals(warningType)) {
            getSerialNoResult(warningDetailCommonFilter, "3");
        }

        // 风险发票 - 节假日发票

        if (ResManager.loadKDString("节假日发票报销", "InvoiceWarningListPlugin_10", "imc-rim-formplugin", new Object[0]).equals(warningType)) {
            getSerialNoResult(warningDetailCommonFilter, "4");
        }

        // 超期限发票
        if (ResManager.loadKDString("超期限报销发票", "InvoiceWarningListPlugin_11", "imc-rim-formplugin", new Object[0]).equals(warningType)) {
            getSerialNoResult(warningDetailCommonFilter, "5");
        }

        // 风险发票 - 全部风险
        if ("new_risk".equals(warningType) || "exception_num".equals(warningType)) {
            getAllRiskSerialNo(warningDetailCommonFilter);
        }

        // warningType为big_amount，大额发票
        QFilter qFilter;
        if (!CollectionUtils.isEmpty(orgList)) {
            qFilter = new QFilter("org", "in", orgList);
        } else {
            qFilter = new QFilter("org", "=", RequestContext.get().getOrgId());
        }
        if ("big_amount".equals(warningType)) {
            getSerialNoResult(qFilter, "21");
        }

        // warningType为超期两月未认证发票数
        if ("beyond60".equals(warningType)) {
            getSerialNoResult(warningDetailCommonFilter, "6");
        }

        // warningType为超期三月未认证发票数
        if ("beyond90".equals(warningType)) {
            getSerialNoResult(warningDetailCommonFilter, "7");
        }

        // warningType为undeduction
        if ("undeduction".equals(warningType)) {
            getSerialNoResult(qFilter, "20");
        }

        // warningType为selected
        if ("selected".equals(warningType)) {
            getSerialNoResult(qFilter, "22");
        }
    }


    /**
     * Queries detail rows for one code, gathers their serial numbers and passes them to
     * freshBillList. When nothing is found it shows an "invoice not found" notification.
     */
    private void getSerialNoResult(QFilter warningDetailCommonFilter, String warning_type) {
	    List<String> serialNos = new ArrayList<>(16);
        // The code condition is added to the caller's filter object and then again on a copy, and
        // the copy is what gets queried and logged.
        warningDetailCommonFilter.and("warning_type", "=", warning_type);
        QFilter warningTypeFilter = warningDetailCommonFilter.copy().and("warning_type", "=", warning_type);
        logger.info("进项统计明细参数:" + warningTypeFilter);

        DynamicObjectCollection serialNoCollection = QueryServiceHelper.query(RIM_WARNING_DETAIL,
                "serial_no, warning_type",
                warningTypeFilter.toArray());

        if (!serialNoCollection.isEmpty()) {
            for (DynamicObject dynamicObject : serialNoCollection) {
                if (ObjectUtils.isEmpty(dynamicObject)) {
                    continue;
                }
                serialNos.add(dynamicObject.getString("serial_no"));
            }
            // Only reached when every returned row was null, since each non-null row contributes a
            // serial number, even a null one.
            if (CollectionUtils.isEmpty(serialNos)) {
                this.getView().showErrorNotification(ResManager.loadKDString("找不到发票",
                        "InvoiceWarningListPlugin_12", "imc-rim-formplugin", new Object[0]));
                return;
            }

            QFilter invoiceFilter = new QFilter("serial_no", "in", serialNos);

            freshBillList(invoiceFilter);

        } else {
            this.getView().showErrorNotification(ResManager.loadKDString("找不到发票",
                    "InvoiceWarningListPlugin_12", "imc-rim-formplugin", new Object[0]));
        }
    }

    /**
     * Builds a map from serial number to risk description, using one label per detail row. Only
     * invoices present in that map and passing invoiceCommonFilter reach the grid. An empty detail
     * result returns silently, with no notification.
     */
    private void getAllRiskSerialNo(QFilter warningDetailCommonFilter) {
        // 发票命中多个风险时，风险描述为“风险1,风险2”，逗号拼接
        warningDetailCommonFilter.and("warning_type", "in", ALL_RISK_TYPE);
        DynamicObjectCollection serialNoCollection = QueryServiceHelper.query(RIM_WARNING_DETAIL,
                "serial_no, warning_type",
                warningDetailCommonFilter.toArray());
        Map<String, String> serialWarnType = new HashMap<>(16);
        if (serialNoCollection == null || serialNoCollection.size() == 0) {
            return;
        }
        for (DynamicObject dynamicObject : serialNoCollection) {
            if (dynamicObject == null) {
                continue;
            }
            String serialNo = dynamicObject.getString("serial_no");
            String warningType = dynamicObject.getString("warning_type");
            // Codes outside the switch keep their raw code as the label; the query above only
            // returns codes from ALL_RISK_TYPE.
            switch (warningType) {
                case "1":
                    warningType = ResManager.loadKDString("黑名单发票", "InvoiceWarningListPlugin_13", "imc-rim-formplugin", new Object[0]);
                    break;
                case "2":
                    warningType = ResManager.loadKDString("敏感词发票", "InvoiceWarningListPlugin_7", "imc-rim-formplugin", new Object[0]);
                    break;
                case "3":
                    warningType = ResManager.loadKDString("专票信息不完整发票", "InvoiceWarningListPlugin_14", "imc-rim-formplugin", new Object[0]);
                    break;
                case "5":
                    warningType = ResManager.loadKDString("超期限报销发票", "InvoiceWarningListPlugin_11", "imc-rim-formplugin", new Object[0]);
                    break;
                case "9":
                    warningType = ResManager.loadKDString("失控发票", "InvoiceWarningListPlugin_15", "imc-rim-formplugin", new Object[0]);
                    break;
                case "10":
                    warningType = ResManager.loadKDString("作废发票", "InvoiceWarningListPlugin_16", "imc-rim-formplugin", new Object[0]);
                    break;
                case "11":
                    warningType = ResManager.loadKDString("红冲发票", "InvoiceWarningListPlugin_17", "imc-rim-formplugin", new Object[0]);
                    break;
                case "12":
                    warningType = ResManager.loadKDString("异常发票", "InvoiceWarningListPlugin_18", "imc-rim-formplugin", new Object[0]);
                    break;
                case "13":
                    warningType = ResManager.loadKDString("查验失败发票", "InvoiceWarningListPlugin_19", "imc-rim-formplugin", new Object[0]);
                    break;
                case "14":
                    warningType = ResManager.loadKDString("电票非源文件", "InvoiceWarningListPlugin_8", "imc-rim-formplugin", new Object[0]);
                    break;
                default:
                    break;
            }

            // Multiple hits for one invoice are joined in query order; for example, codes 1 and 9
            // on serial S give "blacklist label,out-of-control label".
            String allWarnType = serialWarnType.get(serialNo);
            if (StringUtils.isEmpty(allWarnType)) {
                allWarnType = warningType;
            } else {
                allWarnType = allWarnType.concat(",").concat(warningType);
            }
            serialWarnType.put(serialNo, allWarnType);
        }

        // The invoice query is limited by the serial numbers found and by the invoiceCommonFilter
        // date, delete and org rules.
        QFilter invoiceFilter = new QFilter("serial_no", "in", serialWarnType.keySet()).and(invoiceCommonFilter);
        DynamicObjectCollection invoices = QueryServiceHelper.query("rim_invoice", SELECT_FIELDS,
                invoiceFilter.toArray());

        updateModel(invoices, serialWarnType);
        serialWarnType.clear();
    }

    /**
     * Narrows the serial-number filter with invoiceCommonFilter and fills the grid. An empty
     * filter is replaced by one on invoice number and code "0", and an empty result leaves the
     * grid untouched.
     */
    private void freshBillList(QFilter filter) {
        if (ObjectUtils.isEmpty(filter)) {
            filter = new QFilter("invoice_no", "=", "0").and("invoice_code", "=", "0");
        }

        DynamicObjectCollection invoices = QueryServiceHelper.query("rim_invoice", SELECT_FIELDS,
                filter.and(invoiceCommonFilter).toArray());

        if (invoices == null || invoices.size() == 0) {
            return;
        }

        updateModel(invoices, null);
    }

    /**
     * A non-null serialWarnType marks the all-risk view and reveals the risk description column;
     * null means a single-category list.
     */
    private void updateModel(DynamicObjectCollection invoices, Map<String, String> serialWarnType) {
        // 获取数据模型
        IDataModel model = this.getModel();
        if (serialWarnType != null) {
            this.getView().setVisible(true, "risk_describe");
        }

        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String warningType = (String) customParams.get("warningType");

        BigDecimal totalAmountSum = BigDecimal.ZERO;
        BigDecimal totalAmount = BigDecimal.ZERO;
        if (invoices == null || invoices.size() == 0) {
            return;
        } else {
            // Rows are created in one batch sized to the query result, and row walks the returned
            // indexes in step with the invoices.
            int[] entryentities = model.batchCreateNewEntryRow("entryentity", invoices.size());

            int row = 0;
            for (DynamicObject dynamicObject : invoices) {
                if (ObjectUtils.isEmpty(dynamicObject)) {
                    continue;
                }
                int index = entryentities[row];
                if (serialWarnType != null) {
                    String serialNo = dynamicObject.getString("serial_no");
                    model.setValue("risk_describe", serialWarnType.get(serialNo), index);
                }

                // The same BigDecimal is written to the row and added to the running sum used in
                // the summary label.
                totalAmount = dynamicObject.getBigDecimal("total_amount");
                model.setValue("main_id", dynamicObject.get("id"), index);
                model.setValue("invoice_info", dynamicObject.get("invoice_info"), index);
                model.setValue("saler_name", dynamicObject.get("saler_name"), index);
                model.setValue("buyer_name", dynamicObject.get("buyer_name"), index);
                model.setValue("invoice_code", dynamicObject.get("invoice_code"), index);
                model.setValue("invoice_no", dynamicObject.get("invoice_no"), index);
                model.setValue("total_amount", totalAmount, index);
                model.setValue("expense_num", dynamicObject.get("expense_num"), index);
                model.setValue("org", dynamicObject.get("org"), index);
                model.setValue("createtime", dynamicObject.get("createtime"), index);
                model.setValue("vouch_no", dynamicObject.get("vouch_no"), index);
                model.setValue("authenticate_flag", dynamicObject.get("authenticate_flag"), index);
                model.setValue("resource", dynamicObject.get("resource"), index);
                totalAmountSum = totalAmountSum.add(totalAmount);

                row++;
            }
        }

        // The count shown is the grid's row count after filling, not the number of detail rows
        // found.
        int invoiceCount = model.getEntryRowCount("entryentity");

        Label label = this.getControl("labelap");

        // Only the large-amount view shows the threshold note. It reads large_amount from
        // rim_config and falls back to 100000, shown as "100000.00" after rounding half-up to two
        // places.
        if ("big_amount".equals(warningType)) {
            // 大额发票的判断基准值，默认值为10万

            BigDecimal largeAmount = BigDecimal.valueOf(100000);
            String largeAmountStr = RimConfigUtils.getConfig("rim_config", "large_amount");

            if (!StringUtils.isEmpty(largeAmountStr)) {
                largeAmount = new BigDecimal(largeAmountStr);
            }

            Label attentionlabel = this.getControl("attention_label");
            attentionlabel.setText(ResManager.loadKDString("注：单张票面金额≥¥"
                    , "InvoiceWarningListPlugin_20", "imc-rim-formplugin", new Object[0])
                    .concat(largeAmount.setScale(2, 4).toEngineeringString())
                    .concat(ResManager.loadKDString("元为大额发票", "InvoiceWarningListPlugin_21", "imc-rim-formplugin", new Object[0])));
        }

        // The pattern has no fraction digits, so the total is shown in whole units with thousands
        // separators; for example, a sum of 1234567.89 is shown as "1,234,568".
        DecimalFormat df = new DecimalFormat("###,###");
        String format = df.format(totalAmountSum.setScale(2, 4));

        label.setText(ResManager.loadKDString("共", "InvoiceWarningListPlugin_22", "imc-rim-formplugin",
                new Object[0]).concat(String.valueOf(invoiceCount))
                .concat(ResManager.loadKDString("条数据，合计金额 ¥", "InvoiceWarningListPlugin_23", "imc-rim-formplugin",
                        new Object[0])).concat(format));

    }

}
