/*
 * Report form plugin for an input-invoice detail report, driven by a "nodeId" custom parameter on
 * the form's show parameter. When the report sets up column sorting and filtering, it turns both
 * on for every column. It then cuts the report's column list down to the set for the invoice type
 * whose code equals nodeId, giving amount columns the amount field type and relabelling some
 * captions per type. Before each query it writes nodeId and the other custom params to the page
 * cache as JSON under "customParam". Closing the report also closes its parent view.
 */
package kd.imc.rim.formplugin.report.rptinput;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.report.ReportList;
import kd.bos.report.events.CreateFilterInfoEvent;
import kd.bos.report.events.SortAndFilterEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;

/**
 * Holds no fields of its own; all state it reads or writes lives in the view's show parameter,
 * page cache and report list control.
 */
public class RptDetailFormPlugin extends AbstractReportFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
    }

    @Override
    protected ReportQueryParam getQueryParam() {
        return super.getQueryParam();
    }

    @Override
    public void setSortAndFilter(List<SortAndFilterEvent> allColumns) {
        // The base handling runs first, so the true flags set in the loop replace whatever sort
        // and filter settings the base chose for each column.
        super.setSortAndFilter(allColumns);
        for (SortAndFilterEvent sortAndFilter : allColumns) {
            sortAndFilter.setFilter(true);
            sortAndFilter.setSort(true);
        }
        // A null nodeId, or one that matches no invoice type, leaves every column visible and
        // unchanged, because hiddenField then takes no branch.
        Long nodeId = (Long) this.getView().getFormShowParameter().getCustomParam("nodeId");
        hiddenField(nodeId);
    }

    @Override
    protected void filterContainerInit(FilterContainerInitEvent contInitEvent, ReportQueryParam queryParam) {
        super.filterContainerInit(contInitEvent, queryParam);
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
    }

    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        // The same custom parameter read in setSortAndFilter.
        Long nodeId = (Long) this.getView().getFormShowParameter().getCustomParam("nodeId");
        queryParam.getReportFilterFieldConfig();
        Map<String, Object> requestParam = this.getView().getFormShowParameter().getCustomParams();
        // When nodeId is null nothing is written, so any "customParam" entry already in the page
        // cache from an earlier query is left as it was.
        if(nodeId != null){
            JSONObject paramMap = new JSONObject();
            paramMap.put("nodeId", nodeId);
            // putAll runs after the explicit put, so a "nodeId" entry among the custom params
            // replaces the one just stored.
            paramMap.putAll(requestParam);
            // Written before super.beforeQuery so the JSON is already in the page cache when the
            // base query handling runs.
            this.getView().getPageCache().put("customParam",paramMap.toJSONString());
        }
        super.beforeQuery(queryParam);
    }

    @Override
    public void afterQuery(ReportQueryParam queryParam) {
        super.afterQuery(queryParam);
        queryParam.getReportFilterFieldConfig();
    }

    @Override
    public void beforeCreateFilterInfo(CreateFilterInfoEvent event) {
        super.beforeCreateFilterInfo(event);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
    }

    @Override
    public void initDefaultQueryParam(ReportQueryParam queryParam) {
        super.initDefaultQueryParam(queryParam);
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // The parent view is closed before the base close handling, so closing this report also
        // closes the form that opened it.
        this.getView().getParentView().close();
        super.beforeClosed(e);
    }

    // Keeps only the columns relevant to the invoice type of the selected node
    private void hiddenField(Long nodeId){
        // These four keys are kept for every recognised invoice type, on top of the type-specific
        // list.
        List<String> commonColumn = new ArrayList<>(3);
        commonColumn.addAll(Arrays.asList("createtime","invoice_date","expense_status","original_state"));
        // Some branches add a key already in the common list, such as invoice_date for
        // FINANCIAL_INVOICE, expense_status for USEDCAR_INVOICE and original_state for HGJKS.
        // These duplicates have no effect, since stayField only tests membership with contains.
        List<String> needStayField = new ArrayList<>(16);
        needStayField.addAll(commonColumn);
        // The column list comes from the report model of the "reportlistap" control, and stayField
        // rewrites this same list object.
        List<AbstractReportColumn> columns = ((ReportList) getControl("reportlistap")).getReportModel()
                .getColumns();
        // Only the first branch whose enum code equals nodeId runs, using the code's equals
        // against the Long nodeId. With no match, stayField is never called.
        if (InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode().equals(nodeId)){
            // This is the widest set: it adds line-item columns (goods_name, spec_model,
            // unit_price, unit, num, detail_amount, tax_rate, tax_amount) to the header columns
            // that GENERAL_PAPER keeps.
            needStayField.addAll(Arrays.asList("invoice_type", "invoice_status", "authenticate_flag", "deduction_purpose", "effective_tax_amount", "select_time", "invoice_code", "invoice_no", "saler_name",
                    "saler_tax_no","buyer_name","buyer_tax_no","total_amount", "org","tax_org", "remark", "goods_name", "spec_model","unit_price","unit", "num", "detail_amount",
                    "tax_rate","tax_amount"));
            stayField(columns,needStayField,InputInvoiceTypeEnum.ORDINARY_ELECTRON);
        } else if (InputInvoiceTypeEnum.GENERAL_PAPER.getCode().equals(nodeId)){
            needStayField.addAll(Arrays.asList("invoice_type", "invoice_status", "authenticate_flag", "deduction_purpose", "effective_tax_amount", "select_time", "invoice_code", "invoice_no", "saler_name",
                    "saler_tax_no","buyer_name","buyer_tax_no","total_amount", "org","tax_org"));
            stayField(columns,needStayField,InputInvoiceTypeEnum.GENERAL_PAPER);
        } else if (InputInvoiceTypeEnum.USEDCAR_INVOICE.getCode().equals(nodeId)){
            // Unlike the two branches above, invoice_type is not in this list, so that column is
            // hidden for this type.
            needStayField.addAll(Arrays.asList( "invoice_status", "expense_status", "invoice_code", "invoice_no", "saler_name",
                    "saler_tax_no","buyer_name","buyer_tax_no","total_amount", "org","tax_org"));
            stayField(columns,needStayField,InputInvoiceTypeEnum.USEDCAR_INVOICE);
        } else if (InputInvoiceTypeEnum.TRAIN_INVOICE.getCode().equals(nodeId)){
            // Train tickets keep no invoice_code or invoice_no columns. Their identifying columns
            // are train_num and sequence_no.
            needStayField.addAll(Arrays.asList("transport_deduction","train_num","sequence_no","total_amount","tax_period","tax_amount","station_get_on","station_get_off","passenger_name","seat_grade","resource", "org","tax_org"));
            stayField(columns,needStayField,InputInvoiceTypeEnum.TRAIN_INVOICE);
        } else if (InputInvoiceTypeEnum.AIR_INVOICE.getCode().equals(nodeId)){
            needStayField.addAll(Arrays.asList("transport_deduction","deduction_flag","eticket_no","print_num","total_amount","tax_period","tax_amount","entry_departure","entry_destination","customer_name","customer_id_no",
                    "seat_grade","airport_construction_fee","fuel_surcharge", "org","tax_org"));
            stayField(columns,needStayField,InputInvoiceTypeEnum.AIR_INVOICE);
        } else if (InputInvoiceTypeEnum.TRANSPORT_INVOICE.getCode().equals(nodeId)){
            needStayField.addAll(Arrays.asList("transport_deduction","invoice_code","invoice_no","total_amount", "station_get_on","station_get_off", "passenger_name", "org","tax_org"));
            stayField(columns,needStayField,InputInvoiceTypeEnum.TRANSPORT_INVOICE);
        } else if (InputInvoiceTypeEnum.BOAT_INVOICE.getCode().equals(nodeId)){
            needStayField.addAll(Arrays.asList("transport_deduction","invoice_code","invoice_no","total_amount", "station_get_on","station_get_off", "passenger_name", "org", "tax_org"));
            stayField(columns,needStayField,InputInvoiceTypeEnum.BOAT_INVOICE);
        } else if (InputInvoiceTypeEnum.TAXI_INVOICE.getCode().equals(nodeId)){
            needStayField.addAll(Arrays.asList("invoice_code","invoice_no","total_amount", "time_get_on","time_get_off", "mileage", "org", "tax_org"));
            stayField(columns,needStayField,InputInvoiceTypeEnum.TAXI_INVOICE);
        } else if (InputInvoiceTypeEnum.QUOTA_INVOICE.getCode().equals(nodeId)){
            needStayField.addAll(Arrays.asList("invoice_code","invoice_no","total_amount","place", "org", "tax_org"));
            stayField(columns,needStayField,InputInvoiceTypeEnum.QUOTA_INVOICE);
        } else if (InputInvoiceTypeEnum.ROAD_BRIDGE.getCode().equals(nodeId)){
            needStayField.addAll(Arrays.asList("invoice_code","invoice_no","total_amount","entrance","exit", "time", "org", "tax_org"));
            stayField(columns,needStayField,InputInvoiceTypeEnum.ROAD_BRIDGE);
        } else if (InputInvoiceTypeEnum.HGJKS.getCode().equals(nodeId)){
            // org and tax_org are not listed here, so both columns are hidden for this type,
            // unlike most other branches.
            needStayField.addAll(Arrays.asList("authenticate_flag","original_state", "deduction_purpose", "effective_tax_amount", "select_time",
                    "remark","custom_declaration_no","dept_name","declare_no","contract_no", "trans_tool_no", "pay_limit_date","get_office",
                    "total_amount", "goods_name","unit_price","unit","num","tax_rate","tax_amount"));
            stayField(columns,needStayField,InputInvoiceTypeEnum.HGJKS);
        } else if(InputInvoiceTypeEnum.TAX_PROOF.getCode().equals(nodeId)){
            needStayField.addAll(Arrays.asList("buyer_tax_no", "tax_paid_proof_no", "total_amount", "org", "tax_org"));
            stayField(columns,needStayField,InputInvoiceTypeEnum.TAX_PROOF);
        } else if(InputInvoiceTypeEnum.OTHER_INVOICE.getCode().equals(nodeId)){
            // Only the four common keys plus remark survive, so five columns at most stay visible.
            needStayField.add("remark");
            stayField(columns,needStayField,InputInvoiceTypeEnum.OTHER_INVOICE);
        } else if (InputInvoiceTypeEnum.TRAIN_REFUND.getCode().equals(nodeId)){
            // Keeps the common keys plus number and total_amount.
            needStayField.addAll(Arrays.asList("number", "total_amount"));
            stayField(columns,needStayField,InputInvoiceTypeEnum.TRAIN_REFUND);
        } else if (InputInvoiceTypeEnum.FINANCIAL_INVOICE.getCode().equals(nodeId)){
            // invoice_date is already among the common keys, and the columns renamed in stayField
            // are invoice_code, invoice_no, total_amount and invoice_date.
            needStayField.addAll(Arrays.asList("invoice_code", "invoice_no", "total_amount", "invoice_date", "invoicing_party_code", "invoicing_party_name","payer_party_code", "payer_party_name"));
            stayField(columns,needStayField,InputInvoiceTypeEnum.FINANCIAL_INVOICE);
        }
    }

    // Hides columns not in needStayField and adjusts type and caption of the kept ones
    private void stayField(List<AbstractReportColumn> columns,List<String> needStayField,InputInvoiceTypeEnum invoiceType){
        // Collects the kept columns in their original order; this becomes the column list's full
        // content once the loop ends.
        List<AbstractReportColumn> needStayColumn = new ArrayList<>(16);
        for (AbstractReportColumn abstractReportColumn : columns) {
            // Every non-null entry must be a ReportColumn, or this cast throws ClassCastException.
            // A null entry passes the cast and is handled by the check below.
            ReportColumn column = (ReportColumn) abstractReportColumn;
            // A null entry is skipped, and because the list is rebuilt only from needStayColumn,
            // it is also dropped from the column list.
            if(ObjectUtils.isEmpty(column)){
                continue;
            }
            // The field key must match a listed key exactly and case-sensitively to be kept.
            if (needStayField.contains(((ReportColumn) abstractReportColumn).getFieldKey())) {
                // These five keys get the "amount" field type for every invoice type, but only
                // when kept. For example, unit_price under GENERAL_PAPER is not in its list, so it
                // is hidden instead of retyped.
                if ("tax_amount".equals(column.getFieldKey()) || "detail_amount".equals(column.getFieldKey()) || "effective_tax_amount".equals(column.getFieldKey())
                        || "unit_price".equals(column.getFieldKey()) || "total_amount".equals(column.getFieldKey())) {
                    column.setFieldType("amount");
                }
                // Captions change only on kept columns. ORDINARY_ELECTRON, GENERAL_PAPER,
                // USEDCAR_INVOICE and OTHER_INVOICE have no case here and keep their default
                // captions.
                switch (invoiceType) {
                    case TRAIN_INVOICE:
                        // invoice_date is always kept through the common keys, so this rename
                        // always reaches a column when one with that key exists. Resource key
                        // RptDetailFormPlugin_0 is shared with TRANSPORT_INVOICE and TAXI_INVOICE.
                        if ("invoice_date".equals(column.getFieldKey())) {
                            column.setCaption(
                                    new LocaleString(ResManager.loadKDString("乘车日期", "RptDetailFormPlugin_0", "imc-rim-formplugin", new Object[0])));
                        }
                        break;
                    case AIR_INVOICE:
                        // Same pattern as the train case, with its own resource key
                        // RptDetailFormPlugin_1.
                        if ("invoice_date".equals(column.getFieldKey())) {
                            column.setCaption(
                                    new LocaleString(ResManager.loadKDString("乘机日期", "RptDetailFormPlugin_1", "imc-rim-formplugin", new Object[0])));
                        }
                        break;
                    case TRANSPORT_INVOICE:
                        if ("invoice_date".equals(column.getFieldKey())) {
                            column.setCaption(
                                    new LocaleString(ResManager.loadKDString("乘车日期", "RptDetailFormPlugin_0", "imc-rim-formplugin", new Object[0])));
                        }
                        break;
                    case BOAT_INVOICE:
                        // Uses RptDetailFormPlugin_2, which no other type uses.
                        if ("invoice_date".equals(column.getFieldKey())) {
                            column.setCaption(
                                    new LocaleString(ResManager.loadKDString("乘船日期", "RptDetailFormPlugin_2", "imc-rim-formplugin", new Object[0])));
                        }
                        break;
                    // Taxi tickets get two renames: the date caption shared with train and
                    // transport tickets, and the total_amount caption under RptDetailFormPlugin_3.
                    case TAXI_INVOICE:
                        if ("invoice_date".equals(column.getFieldKey())) {
                            column.setCaption(
                                    new LocaleString(ResManager.loadKDString("乘车日期", "RptDetailFormPlugin_0", "imc-rim-formplugin", new Object[0])));
                        }
                        if ("total_amount".equals(column.getFieldKey())) {
                            column.setCaption(
                                    new LocaleString(ResManager.loadKDString("金额", "RptDetailFormPlugin_3", "imc-rim-formplugin", new Object[0])));
                        }
                        break;
                    case QUOTA_INVOICE:
                        // RptDetailFormPlugin_3 is the total_amount caption shared by
                        // TAXI_INVOICE, QUOTA_INVOICE, ROAD_BRIDGE, TAX_PROOF and TRAIN_REFUND.
                        if ("total_amount".equals(column.getFieldKey())) {
                            column.setCaption(
                                    new LocaleString(ResManager.loadKDString("金额", "RptDetailFormPlugin_3", "imc-rim-formplugin", new Object[0])));
                        }
                        break;
                    case ROAD_BRIDGE:
                        if ("total_amount".equals(column.getFieldKey())) {
                            column.setCaption(
                                    new LocaleString(ResManager.loadKDString("金额", "RptDetailFormPlugin_3", "imc-rim-formplugin", new Object[0])));
                        }
                        break;
                    case HGJKS:
                        // HGJKS renames three kept columns: invoice_date, unit_price and
                        // tax_amount. unit_price and tax_amount have also just been set to the
                        // amount field type above.
                        if ("invoice_date".equals(column.getFieldKey())) {
                            column.setCaption(
                                    new LocaleString(ResManager.loadKDString("填发日期", "RptDetailFormPlugin_4", "imc-rim-formplugin", new Object[0])));
                        }
                        if ("unit_price".equals(column.getFieldKey())) {
                            column.setCaption(
                                    new LocaleString(ResManager.loadKDString("完税价格", "RptDetailFormPlugin_5", "imc-rim-formplugin", new Object[0])));
                        }
                        if ("tax_amount".equals(column.getFieldKey())) {
                            column.setCaption(
                                    new LocaleString(ResManager.loadKDString("税款金额", "RptDetailFormPlugin_6", "imc-rim-formplugin", new Object[0])));
                        }
                        break;
                    case TAX_PROOF:
                        // TAX_PROOF renames total_amount, buyer_tax_no and invoice_date. The
                        // invoice_date caption reuses key RptDetailFormPlugin_4 from the HGJKS
                        // case.
                        if ("total_amount".equals(column.getFieldKey())) {
                            column.setCaption(
                                    new LocaleString(ResManager.loadKDString("金额", "RptDetailFormPlugin_3", "imc-rim-formplugin", new Object[0])));
                        }
                        if ("buyer_tax_no".equals(column.getFieldKey())) {
                            column.setCaption(
                                    new LocaleString(ResManager.loadKDString("纳税人识别号", "RptDetailFormPlugin_7", "imc-rim-formplugin", new Object[0])));
                        }
                        if ("invoice_date".equals(column.getFieldKey())) {
                            column.setCaption(
                                    new LocaleString(ResManager.loadKDString("填发日期", "RptDetailFormPlugin_4", "imc-rim-formplugin", new Object[0])));
                        }
                        break;
                    case TRAIN_REFUND:
                        if ("total_amount".equals(column.getFieldKey())) {
                            column.setCaption(
                                    new LocaleString(ResManager.loadKDString("金额", "RptDetailFormPlugin_3", "imc-rim-formplugin", new Object[0])));
                        }
                        break;
                    case FINANCIAL_INVOICE:
                        // FINANCIAL_INVOICE renames four columns using keys RptDetailFormPlugin_8,
                        // _11, _9 and _10. The key numbers do not follow the order of the checks.
                        if("invoice_code".equals(column.getFieldKey())){
                            column.setCaption(new LocaleString(ResManager.loadKDString("票据代码", "RptDetailFormPlugin_8", "imc-rim-formplugin", new Object[0])));
                        }
                        if("invoice_no".equals(column.getFieldKey())){
                            column.setCaption(new LocaleString(ResManager.loadKDString("票据号码", "RptDetailFormPlugin_11", "imc-rim-formplugin", new Object[0])));
                        }
                        if("total_amount".equals(column.getFieldKey())){
                            column.setCaption(new LocaleString(ResManager.loadKDString("总金额", "RptDetailFormPlugin_9", "imc-rim-formplugin", new Object[0])));
                        }
                        if("invoice_date".equals(column.getFieldKey())){
                            column.setCaption(new LocaleString(ResManager.loadKDString("开票时间", "RptDetailFormPlugin_10", "imc-rim-formplugin", new Object[0])));
                        }
                        break;
                    default:
                        break;
                }
                needStayColumn.add(column);
            } else {
                // A column left out of the list is both flagged hidden and, through the rebuild
                // below, removed from the column list.
                column.setHide(true);
            }
        }
        // Clears the list in place and refills it with the kept columns. For QUOTA_INVOICE with
        // columns createtime, invoice_code, place and remark, the first three are kept and remark
        // is hidden, leaving three columns in the list.
        columns.clear();
        columns.addAll(needStayColumn);
    }
}
