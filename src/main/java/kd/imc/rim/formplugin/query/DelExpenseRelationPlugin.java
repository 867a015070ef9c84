/*
 * Backs a search form that finds invoices with their links to expense claims and acts on the rows
 * it finds, either unbinding them or setting a new expense status. The type picked in invoice_type
 * decides, through showOrHideFileds, which query fields are visible, and hidden fields are cleared
 * so getqFilters only turns the visible values into equality filters. queryInvoiceList checks the
 * input, gets rows from getResultMaps and writes them into the entryentity2 grid with every key
 * suffixed by 2. The unbind button leads to a confirmation box handled in confirmCallBack, and the
 * status button opens a modal form whose result comes back in closedCallBack. Both split the
 * selected rows on expense_status2 "65", write through the service classes and then query again.
 */
package kd.imc.rim.formplugin.query;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.expense.service.ExpenseService;
import kd.imc.rim.common.expense.service.VoucherService;
import kd.imc.rim.common.invoice.fpzs.ExpenseRelationService;
import kd.imc.rim.common.invoice.fpzs.ExpenseStatusLogService;
import kd.imc.rim.common.invoice.query.InvoiceQueryService;
import kd.imc.rim.common.utils.PermissionUtils;
import kd.imc.rim.common.utils.TenantUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;

/**
 * Handles toolbar clicks, grid hyperlink clicks and the org field's F7 event, but only for the
 * controls that registerListener attaches; the interface methods do not fire for any other
 * control.
 */
public class DelExpenseRelationPlugin extends AbstractFormPlugin implements RowClickEventListener, HyperLinkClickListener, BeforeF7SelectListener {
    private static final Log LOGGER = LogFactory.getLog(DelExpenseRelationPlugin.class);

    protected String type;

    /**
     * Loaded through ResManager on every call under its own resource key, so the text follows the
     * user's language; afterDoOperation uses it as the body of the unbind confirmation.
     */
    private static String UNBUNDLING_CONFIRM_TIPS() {return ResManager.loadKDString("您好！发票解绑后将删除报销单与选中发票的对应关系，发票的报销状态将全部修改为“未用”状态。请确认修改","DelExpenseRelationPlugin_0",
            "imc-rim-formplugin");
    }

    /**
     * Key of the invoice type field; its value is parsed with Long.valueOf, so showOrHideFileds
     * and queryInvoiceList both expect a numeric type code here.
     */
    private static final String INVOICE_TYPE_TXT = "invoice_type";
    // 报销单号
    private static final String EXPENSE_NUM_TXT = "expense_num";

    private static final String INVOICE_CODE_TXT = "invoice_code";
    private static final String INVOICE_NO_TXT = "invoice_no";
    private static final String INVOICE_DATE_TXT = "invoice_date";

    /**
     * The form has three date fields (invoice_date, invoice_date4 and invoice_date3), each shown
     * for a different kind of ticket, and getqFilters maps all three onto the same invoice_date
     * column.
     */
    private static final String INVOICE_DATE4_TXT = "invoice_date4";
    private static final String PRINTING_SEQUENCE_NO_TXT = "sequence_no";
    private static final String PASSENGER_NAME_TXT = "passenger_name";
    private static final String TRAIN_NUM_TXT = "train_num";

    /**
     * print_num is the air-ticket counterpart of sequence_no, which train tickets use; getqFilters
     * filters the two on different columns.
     */
    private static final String ELECTRONIC_TICKET_NUM_TXT = "eticket_no";
    private static final String PRINT_NUM_TXT = "print_num";
    private static final String INVOICE_DATE3_TXT = "invoice_date3";

    private static final String DYNAMICTEXT_EXIT_TXT = "exit";

    private static final String TAX_PAID_PROOF_NO_TXT = "tax_paid_proof_no";

    private static final String CUSTOM_DECLARATION_NO_TXT = "custom_declaration_no";

    private static final String NUMBER_TXT = "number";

    /**
     * Result grid. Its column keys are the result map keys plus the suffix 2 (serial_no2,
     * expense_num2, view_invoice2 and so on), and every row reader in this class depends on that
     * naming.
     */
    private static final String INVOICE_LIST_ENTRYENTITY = "entryentity2";
    /**
     * Form opened modally by the status button; closedCallBack expects it to return a HashMap that
     * holds a status string.
     */
    private static final String KEY_POP_FORM = "rim_confirm_status";
    /**
     * Type code for all types; when the selected type equals it, showOrHideFileds hides and clears
     * every query field.
     */
    private static final Long INVOICE_TYPE_ALL = 1L;


    @Override
    public void registerListener(EventObject e) {
        // Toolbar items only reach itemClick after this registration; the hyperlink listener makes
        // hyperLinkClick fire for view_invoice2 cells.
        this.addItemClickListeners("toolbarap");
        EntryGrid entryGrid = this.getControl(INVOICE_LIST_ENTRYENTITY);
        entryGrid.addHyperClickListener(this);

        // The org field takes several values; hooking its F7 lets beforeF7Select narrow the
        // selectable orgs to those the user holds permission for.
        MulBasedataEdit base = this.getControl("org");
        base.addBeforeF7SelectListener(this);
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        // Runs on a new form before the user has chosen anything, so the field layout matches
        // whatever default invoice_type the form carries.
        initFormStyle();
    }

    /**
     * 更改字段默认值-界面展示不展示
     */
    private void initFormStyle() {
        // An empty invoice_type becomes null, which matches no branch in showOrHideFileds and
        // leaves the designer's default visibility as it is.
        Long invoiceTypeCode = ObjectUtils.isEmpty(this.getModel().getValue(INVOICE_TYPE_TXT)) ? null : Long.valueOf(this.getModel().getValue(INVOICE_TYPE_TXT).toString());

        showOrHideFileds(invoiceTypeCode);

        // 组织默认当前业务组织
        Long orgId = RequestContext.get().getOrgId();
        // The org field holds several values, so the current org id is wrapped in a one-element
        // array; queryInvoiceList later reads it back as a collection of fbasedataid_id values.
        Object[] objs = {orgId};
        getModel().setValue("org", objs);
    }

    /**
     * Each branch shows the fields that identify one kind of ticket, hides the rest and sets the
     * hidden ones to null. The clearing matters because getqFilters adds a filter for every
     * non-empty field whether or not it is visible, so a value left in a hidden field would
     * silently narrow the next query. A code that matches no branch changes neither visibility nor
     * values.
     */
    private void showOrHideFileds(Long invoiceTypeCode) {
        // Types in this list are identified by invoice code, number and date, so they share one
        // layout.
        List<Long> common = Arrays.asList(InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode(),
                InputInvoiceTypeEnum.SPECIAL_ELECTRON.getCode(),
                InputInvoiceTypeEnum.ORDINARY_PAPER.getCode(),
                InputInvoiceTypeEnum.SPECIAL_PAPER.getCode(),
                InputInvoiceTypeEnum.ORDINARY_ROLL.getCode(),
                InputInvoiceTypeEnum.TOLL_ELECTRON.getCode(),
                InputInvoiceTypeEnum.MOTOR_INVOICE.getCode(),         // 机动车发票
                InputInvoiceTypeEnum.TRANSPORT_INVOICE.getCode(),     // 货运发票
                InputInvoiceTypeEnum.BOAT_INVOICE.getCode(),          // 船票行程单
                InputInvoiceTypeEnum.GENERAL_PAPER.getCode(),         // 通行费发票（纸质）
                InputInvoiceTypeEnum.GENERAL_ELECTRON.getCode(),      // 通行费电子发票（标准版）
                InputInvoiceTypeEnum.TAXI_INVOICE.getCode(),          // 出租车发票
                InputInvoiceTypeEnum.USEDCAR_INVOICE.getCode(),       // 二手车销售统一发票
                InputInvoiceTypeEnum.FINANCIAL_INVOICE.getCode());    // 财政部门核发非税电子票据
        // 发票代码、发票号码、开票日期
        if (common.contains(invoiceTypeCode)) {
            this.getView().setVisible(true, INVOICE_CODE_TXT,INVOICE_NO_TXT, INVOICE_DATE_TXT);
            this.getView().setVisible(false, INVOICE_DATE4_TXT,PRINTING_SEQUENCE_NO_TXT, PASSENGER_NAME_TXT,TRAIN_NUM_TXT,
                    ELECTRONIC_TICKET_NUM_TXT,PRINT_NUM_TXT, INVOICE_DATE3_TXT,DYNAMICTEXT_EXIT_TXT,TAX_PAID_PROOF_NO_TXT,CUSTOM_DECLARATION_NO_TXT,NUMBER_TXT);
            getModel().setValue(INVOICE_DATE4_TXT,null);
            this.getModel().setValue(PRINTING_SEQUENCE_NO_TXT,null);
            this.getModel().setValue(PASSENGER_NAME_TXT,null);
            this.getModel().setValue(TRAIN_NUM_TXT,null);
            this.getModel().setValue(ELECTRONIC_TICKET_NUM_TXT,null);
            this.getModel().setValue(PRINT_NUM_TXT,null);
            this.getModel().setValue(INVOICE_DATE3_TXT,null);
            this.getModel().setValue(DYNAMICTEXT_EXIT_TXT,null);
            this.getModel().setValue(TAX_PAID_PROOF_NO_TXT,null);
            this.getModel().setValue(CUSTOM_DECLARATION_NO_TXT,null);
            this.getModel().setValue(NUMBER_TXT,null);
        }
        // 火车票： 开票日期、印刷序号、旅客姓名、车次
        else if (InputInvoiceTypeEnum.TRAIN_INVOICE.getCode().equals(invoiceTypeCode)) {
            // Train tickets take their date from invoice_date4, so the common invoice_date field
            // is hidden and cleared here.
            this.getView().setVisible(true, INVOICE_DATE4_TXT,PRINTING_SEQUENCE_NO_TXT, PASSENGER_NAME_TXT, TRAIN_NUM_TXT);
            this.getView().setVisible(false, INVOICE_CODE_TXT,INVOICE_NO_TXT, INVOICE_DATE_TXT,ELECTRONIC_TICKET_NUM_TXT,PRINT_NUM_TXT,INVOICE_DATE3_TXT,
                    DYNAMICTEXT_EXIT_TXT,TAX_PAID_PROOF_NO_TXT,CUSTOM_DECLARATION_NO_TXT,NUMBER_TXT);
            this.getModel().setValue(INVOICE_CODE_TXT, null );
            this.getModel().setValue(INVOICE_NO_TXT,null);
            this.getModel().setValue(INVOICE_DATE_TXT,null);
            this.getModel().setValue(ELECTRONIC_TICKET_NUM_TXT,null);
            this.getModel().setValue(PRINT_NUM_TXT,null);
            this.getModel().setValue(INVOICE_DATE3_TXT,null);
            this.getModel().setValue(DYNAMICTEXT_EXIT_TXT,null);
            this.getModel().setValue(TAX_PAID_PROOF_NO_TXT,null);
            this.getModel().setValue(CUSTOM_DECLARATION_NO_TXT,null);
            this.getModel().setValue(NUMBER_TXT,null);
        }
        // 航空运输电子客票行程单： 旅客姓名、电子客票号码、印刷序号、开票日期
        else if (InputInvoiceTypeEnum.AIR_INVOICE.getCode().equals(invoiceTypeCode)) {
            // Air itineraries take their date from invoice_date3 and are identified by e-ticket
            // number and print number; the passenger name field is shared with train tickets.
            this.getView().setVisible(true, PASSENGER_NAME_TXT,ELECTRONIC_TICKET_NUM_TXT, PRINT_NUM_TXT,INVOICE_DATE3_TXT);
            this.getView().setVisible(false, INVOICE_CODE_TXT,INVOICE_NO_TXT, INVOICE_DATE_TXT,INVOICE_DATE4_TXT,
                    PRINTING_SEQUENCE_NO_TXT,TRAIN_NUM_TXT,DYNAMICTEXT_EXIT_TXT,TAX_PAID_PROOF_NO_TXT,CUSTOM_DECLARATION_NO_TXT,NUMBER_TXT);
            this.getModel().setValue(INVOICE_CODE_TXT, null );
            this.getModel().setValue(INVOICE_NO_TXT,null);
            this.getModel().setValue(INVOICE_DATE_TXT,null);
            this.getModel().setValue(INVOICE_DATE4_TXT,null);
            this.getModel().setValue(PRINTING_SEQUENCE_NO_TXT,null);
            this.getModel().setValue(TRAIN_NUM_TXT,null);
            this.getModel().setValue(DYNAMICTEXT_EXIT_TXT,null);
            this.getModel().setValue(TAX_PAID_PROOF_NO_TXT,null);
            this.getModel().setValue(CUSTOM_DECLARATION_NO_TXT,null);
            this.getModel().setValue(NUMBER_TXT,null);
        }
        // 定额发票： 发票代码、发票号码
        else if (InputInvoiceTypeEnum.QUOTA_INVOICE.getCode().equals(invoiceTypeCode)) {
            // No date field is shown for quota invoices, so a quota search can only filter on code
            // and number.
            this.getView().setVisible(true, INVOICE_CODE_TXT,INVOICE_NO_TXT);
            this.getView().setVisible(false, INVOICE_DATE_TXT,INVOICE_DATE4_TXT,
                    PRINTING_SEQUENCE_NO_TXT, PASSENGER_NAME_TXT,TRAIN_NUM_TXT,ELECTRONIC_TICKET_NUM_TXT,PRINT_NUM_TXT,
                    INVOICE_DATE3_TXT,DYNAMICTEXT_EXIT_TXT,TAX_PAID_PROOF_NO_TXT,CUSTOM_DECLARATION_NO_TXT,NUMBER_TXT);
            this.getModel().setValue(INVOICE_DATE_TXT,null);
            this.getModel().setValue(INVOICE_DATE4_TXT,null);
            this.getModel().setValue(PRINTING_SEQUENCE_NO_TXT,null);
            this.getModel().setValue(PASSENGER_NAME_TXT,null);
            this.getModel().setValue(TRAIN_NUM_TXT,null);
            this.getModel().setValue(ELECTRONIC_TICKET_NUM_TXT,null);
            this.getModel().setValue(PRINT_NUM_TXT,null);
            this.getModel().setValue(INVOICE_DATE3_TXT,null);
            this.getModel().setValue(DYNAMICTEXT_EXIT_TXT,null);
            this.getModel().setValue(TAX_PAID_PROOF_NO_TXT,null);
            this.getModel().setValue(CUSTOM_DECLARATION_NO_TXT,null);
            this.getModel().setValue(NUMBER_TXT,null);
        }
        // 过路、过桥费发票 ：发票号码、开票日期、出入口
        else if(InputInvoiceTypeEnum.ROAD_BRIDGE.getCode().equals(invoiceTypeCode)){
            // Road and bridge tickets drop the invoice code and add the exit field, which
            // queryInvoiceList then requires together with the number.
            this.getView().setVisible(true, INVOICE_NO_TXT,INVOICE_DATE_TXT,DYNAMICTEXT_EXIT_TXT);
            this.getView().setVisible(false,INVOICE_CODE_TXT, INVOICE_DATE4_TXT,
                    PRINTING_SEQUENCE_NO_TXT, PASSENGER_NAME_TXT,TRAIN_NUM_TXT,ELECTRONIC_TICKET_NUM_TXT,PRINT_NUM_TXT,
                    INVOICE_DATE3_TXT,TAX_PAID_PROOF_NO_TXT,CUSTOM_DECLARATION_NO_TXT,NUMBER_TXT);
            this.getModel().setValue(INVOICE_CODE_TXT, null );
            this.getModel().setValue(INVOICE_DATE4_TXT,null);
            this.getModel().setValue(PRINTING_SEQUENCE_NO_TXT,null);
            this.getModel().setValue(PASSENGER_NAME_TXT,null);
            this.getModel().setValue(TRAIN_NUM_TXT,null);
            this.getModel().setValue(ELECTRONIC_TICKET_NUM_TXT,null);
            this.getModel().setValue(PRINT_NUM_TXT,null);
            this.getModel().setValue(INVOICE_DATE3_TXT,null);
            this.getModel().setValue(TAX_PAID_PROOF_NO_TXT,null);
            this.getModel().setValue(CUSTOM_DECLARATION_NO_TXT,null);
            this.getModel().setValue(NUMBER_TXT,null);
        }
        // 增值税电子普通发票和电子专用发票：发票号码、开票日期
        else if(Arrays.asList(InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode(),InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode()).contains(invoiceTypeCode)){
            this.getView().setVisible(true, INVOICE_NO_TXT,INVOICE_DATE_TXT);
            this.getView().setVisible(false,INVOICE_CODE_TXT, NUMBER_TXT,DYNAMICTEXT_EXIT_TXT,INVOICE_DATE4_TXT,
                    PRINTING_SEQUENCE_NO_TXT, PASSENGER_NAME_TXT,TRAIN_NUM_TXT,ELECTRONIC_TICKET_NUM_TXT,PRINT_NUM_TXT,
                    INVOICE_DATE3_TXT,TAX_PAID_PROOF_NO_TXT,CUSTOM_DECLARATION_NO_TXT);
            this.getModel().setValue(INVOICE_CODE_TXT, null );
            this.getModel().setValue(NUMBER_TXT,null);
            this.getModel().setValue(DYNAMICTEXT_EXIT_TXT,null);
            this.getModel().setValue(INVOICE_DATE4_TXT,null);
            this.getModel().setValue(PRINTING_SEQUENCE_NO_TXT,null);
            this.getModel().setValue(PASSENGER_NAME_TXT,null);
            this.getModel().setValue(TRAIN_NUM_TXT,null);
            this.getModel().setValue(ELECTRONIC_TICKET_NUM_TXT,null);
            this.getModel().setValue(PRINT_NUM_TXT,null);
            this.getModel().setValue(INVOICE_DATE3_TXT,null);
            this.getModel().setValue(CUSTOM_DECLARATION_NO_TXT,null);
            this.getModel().setValue(TAX_PAID_PROOF_NO_TXT,null);
        }
        // 纳税凭证 ：纳税凭证号码
        else if (InputInvoiceTypeEnum.TAX_PROOF.getCode().equals(invoiceTypeCode)) {
            // Tax proofs here, and customs forms and refund receipts in the next branches, each
            // show a single number field and clear every other field.
            this.getView().setVisible(true, TAX_PAID_PROOF_NO_TXT);
            this.getView().setVisible(false, INVOICE_CODE_TXT,INVOICE_NO_TXT, DYNAMICTEXT_EXIT_TXT,INVOICE_DATE_TXT,INVOICE_DATE4_TXT,
                    PRINTING_SEQUENCE_NO_TXT, PASSENGER_NAME_TXT,TRAIN_NUM_TXT,ELECTRONIC_TICKET_NUM_TXT,PRINT_NUM_TXT,
                    INVOICE_DATE3_TXT,CUSTOM_DECLARATION_NO_TXT,NUMBER_TXT);
            this.getModel().setValue(INVOICE_CODE_TXT, null );
            this.getModel().setValue(INVOICE_NO_TXT,null);
            this.getModel().setValue(INVOICE_DATE_TXT,null);
            this.getModel().setValue(DYNAMICTEXT_EXIT_TXT,null);
            this.getModel().setValue(INVOICE_DATE4_TXT,null);
            this.getModel().setValue(PRINTING_SEQUENCE_NO_TXT,null);
            this.getModel().setValue(PASSENGER_NAME_TXT,null);
            this.getModel().setValue(TRAIN_NUM_TXT,null);
            this.getModel().setValue(ELECTRONIC_TICKET_NUM_TXT,null);
            this.getModel().setValue(PRINT_NUM_TXT,null);
            this.getModel().setValue(INVOICE_DATE3_TXT,null);
            this.getModel().setValue(CUSTOM_DECLARATION_NO_TXT,null);
            this.getModel().setValue(NUMBER_TXT,null);
        }
        // 海关缴款书 ：海关缴款书号码
        else if (InputInvoiceTypeEnum.HGJKS.getCode().equals(invoiceTypeCode)) {
            this.getView().setVisible(true, CUSTOM_DECLARATION_NO_TXT);
            this.getView().setVisible(false, INVOICE_CODE_TXT,INVOICE_NO_TXT, DYNAMICTEXT_EXIT_TXT,INVOICE_DATE_TXT,INVOICE_DATE4_TXT,
                    PRINTING_SEQUENCE_NO_TXT, PASSENGER_NAME_TXT,TRAIN_NUM_TXT,ELECTRONIC_TICKET_NUM_TXT,PRINT_NUM_TXT,
                    INVOICE_DATE3_TXT,TAX_PAID_PROOF_NO_TXT,NUMBER_TXT);
            this.getModel().setValue(INVOICE_CODE_TXT, null );
            this.getModel().setValue(INVOICE_NO_TXT,null);
            this.getModel().setValue(INVOICE_DATE_TXT,null);
            this.getModel().setValue(DYNAMICTEXT_EXIT_TXT,null);
            this.getModel().setValue(INVOICE_DATE4_TXT,null);
            this.getModel().setValue(PRINTING_SEQUENCE_NO_TXT,null);
            this.getModel().setValue(PASSENGER_NAME_TXT,null);
            this.getModel().setValue(TRAIN_NUM_TXT,null);
            this.getModel().setValue(ELECTRONIC_TICKET_NUM_TXT,null);
            this.getModel().setValue(PRINT_NUM_TXT,null);
            this.getModel().setValue(INVOICE_DATE3_TXT,null);
            this.getModel().setValue(TAX_PAID_PROOF_NO_TXT,null);
            this.getModel().setValue(NUMBER_TXT,null);
        }
        // 火车退票费用结算单 ：收据号码
        else if (InputInvoiceTypeEnum.TRAIN_REFUND.getCode().equals(invoiceTypeCode)) {
            this.getView().setVisible(true, NUMBER_TXT);
            this.getView().setVisible(false, INVOICE_CODE_TXT,INVOICE_NO_TXT, DYNAMICTEXT_EXIT_TXT,INVOICE_DATE_TXT,INVOICE_DATE4_TXT,
                    PRINTING_SEQUENCE_NO_TXT, PASSENGER_NAME_TXT,TRAIN_NUM_TXT,ELECTRONIC_TICKET_NUM_TXT,PRINT_NUM_TXT,
                    INVOICE_DATE3_TXT,TAX_PAID_PROOF_NO_TXT,CUSTOM_DECLARATION_NO_TXT);
            this.getModel().setValue(INVOICE_CODE_TXT, null );
            this.getModel().setValue(INVOICE_NO_TXT,null);
            this.getModel().setValue(INVOICE_DATE_TXT,null);
            this.getModel().setValue(DYNAMICTEXT_EXIT_TXT,null);
            this.getModel().setValue(INVOICE_DATE4_TXT,null);
            this.getModel().setValue(PRINTING_SEQUENCE_NO_TXT,null);
            this.getModel().setValue(PASSENGER_NAME_TXT,null);
            this.getModel().setValue(TRAIN_NUM_TXT,null);
            this.getModel().setValue(ELECTRONIC_TICKET_NUM_TXT,null);
            this.getModel().setValue(PRINT_NUM_TXT,null);
            this.getModel().setValue(INVOICE_DATE3_TXT,null);
            this.getModel().setValue(CUSTOM_DECLARATION_NO_TXT,null);
            this.getModel().setValue(TAX_PAID_PROOF_NO_TXT,null);
        }
        // 全部发票：隐藏所有查询字段
        if(INVOICE_TYPE_ALL.equals(invoiceTypeCode)){
            this.getView().setVisible(false, INVOICE_CODE_TXT,
                    INVOICE_NO_TXT, INVOICE_DATE_TXT,DYNAMICTEXT_EXIT_TXT,INVOICE_DATE4_TXT,
                    PRINTING_SEQUENCE_NO_TXT, PASSENGER_NAME_TXT,TRAIN_NUM_TXT,ELECTRONIC_TICKET_NUM_TXT,PRINT_NUM_TXT,
                    INVOICE_DATE3_TXT,TAX_PAID_PROOF_NO_TXT,CUSTOM_DECLARATION_NO_TXT,NUMBER_TXT);
            this.getModel().setValue(INVOICE_CODE_TXT, null );
            this.getModel().setValue(INVOICE_NO_TXT,null);
            this.getModel().setValue(INVOICE_DATE_TXT,null);
            this.getModel().setValue(DYNAMICTEXT_EXIT_TXT,null);
            this.getModel().setValue(INVOICE_DATE4_TXT,null);
            this.getModel().setValue(PRINTING_SEQUENCE_NO_TXT,null);
            this.getModel().setValue(PASSENGER_NAME_TXT,null);
            this.getModel().setValue(TRAIN_NUM_TXT,null);
            this.getModel().setValue(ELECTRONIC_TICKET_NUM_TXT,null);
            this.getModel().setValue(PRINT_NUM_TXT,null);
            this.getModel().setValue(INVOICE_DATE3_TXT,null);
            this.getModel().setValue(TAX_PAID_PROOF_NO_TXT,null);
            this.getModel().setValue(CUSTOM_DECLARATION_NO_TXT,null);
            this.getModel().setValue(NUMBER_TXT,null);
        }
    }
    /**
     * 控件值更改事件
     *
     * @param e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only invoice_type changes are handled; a change to any other field has no effect here.
        String fieldKey = e.getProperty().getName();
        if (StringUtils.equals(INVOICE_TYPE_TXT, fieldKey)) {
            ChangeData[] changeDatas = e.getChangeSet();
            // Only the first change entry is read. A null new value, meaning the type was cleared,
            // leaves the fields as they were, so values typed for the old type stay until another
            // type is picked.
            Object newData = changeDatas[0].getNewValue();
            if (newData != null) {
                Long newInvoiceType = Long.valueOf(newData.toString());
                showOrHideFileds(newInvoiceType);
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        // Gets the orgs on which the user holds the given permission item of the
        // rim_invoice_debinding form.
        HasPermOrgResult hasPermOrgResult = PermissionUtils.getAllPermOrgs(getView(), "rim_invoice_debinding", "47150e89000000ac");

        // A user with rights on every org gets an unrestricted F7 list; otherwise an id-in filter
        // limits the list to the permitted orgs.
        if (!hasPermOrgResult.hasAllOrgPerm()) {
            QFilter idQFilter = new QFilter("id", "in", hasPermOrgResult.getHasPermOrgs());

            // The cast assumes the org F7 opens as a list view; the new filter is added alongside
            // any filters already in the list.
            ListShowParameter formShowParameter = (ListShowParameter)event.getFormShowParameter();

            formShowParameter.getListFilterParameter().getQFilters().add(idQFilter);

        }

    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // Only query is handled here. Unbinding and status changes are operations, so they arrive
        // in afterDoOperation instead.
        String itemKey = evt.getItemKey();
        //查询
        if ("query".equals(itemKey)) {
            queryInvoiceList();
        } else if ("reset".equals(itemKey)) {
            // 重置

        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // Runs after the framework has executed the toolbar operation, and the operation key
        // rather than the item key selects the branch.
        String itemKey = afterDoOperationEventArgs.getOperateKey();
        // Unbinding does not act here. This branch only checks that rows are selected and opens a
        // confirmation whose callback id, bar_save, sends the Yes answer to confirmCallBack, where
        // the real work happens.
        if ("unbunding".equals(itemKey)) {
            //解绑
            EntryGrid qrEntry = this.getControl(INVOICE_LIST_ENTRYENTITY);
            // With no row selected, a two-second tip is shown and the method stops before any
            // dialog opens.
            int[] selectRows = qrEntry.getSelectRows();
            if (selectRows.length < 1) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择需要解绑的发票", "DelExpenseRelationPlugin_1",
                        "imc-rim-formplugin"), 2000);
                return;
            }


            // 点击解绑按钮后，提示用户：”您好！发票解绑后将删除报销单与选中发票的对应关系，发票的报销状态将全部修改为“未用”状态。请确认修改”

            Map<Integer, String> btnMap = new HashMap<>(2);

            // Button captions are keyed by MessageBoxResult values, so the dialog shows localized
            // labels for Cancel and Yes.
            btnMap.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("取消", "DelExpenseRelationPlugin_2", "imc-rim-formplugin"));
            btnMap.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确认", "DelExpenseRelationPlugin_3", "imc-rim-formplugin"));

            getView().showConfirm(UNBUNDLING_CONFIRM_TIPS(), "", MessageBoxOptions.OKCancel,
                    ConfirmTypes.Default, new ConfirmCallBackListener("bar_save"), btnMap);

        } else if ("updatestatus".equals(itemKey)) {

            EntryGrid qrEntry = this.getControl(INVOICE_LIST_ENTRYENTITY);
            int[] selectRows = qrEntry.getSelectRows();
            // Same guard as for unbinding: no modal form opens while the selection is empty.
            if (selectRows.length < 1) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择需要修改状态的发票", "DelExpenseRelationPlugin_4",
                        "imc-rim-formplugin"), 2000);
                return;
            }

            // 修改报销状态指定
            FormShowParameter showParameter = new FormShowParameter();
            // 设置弹出表单标识
            showParameter.setFormId(KEY_POP_FORM);
            // 禁止显示标题
            showParameter.setShowTitle(false);
            // closedCallBack matches on the action id updatestatus; the chosen status arrives as
            // return data when the modal form closes.
            showParameter.setCloseCallBack(new CloseCallBack(this, "updatestatus"));
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(showParameter);
        }
    }

    /**
     * 状态确认后回调
     *
     * @param closedCallBackEvent
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Both the action id and non-null return data are needed, so closing the modal without
        // returning data changes nothing.
        if (StringUtils.equals("updatestatus", closedCallBackEvent.getActionId()) && null != closedCallBackEvent.getReturnData()) {
            // The return data is cast to HashMap and its status to String, so the modal form has
            // to return them in those types.
            HashMap<String, Object> returnData = (HashMap<String, Object>)closedCallBackEvent.getReturnData();
            String currentStatus = (String)returnData.get("status");
            EntryGrid qrEntry = this.getControl(INVOICE_LIST_ENTRYENTITY);
            // The selection is read again here, so the rows acted on are the ones still selected
            // when the modal closes.
            int[] selectRows = qrEntry.getSelectRows();
            // 校验未关联单据的发票不能变更为其他状态
            boolean b = validateChangeStatus(currentStatus, selectRows);
            if (!b) {
                return;
            }
            // Rows are grouped by expense id into two maps, split on expense_status2 "65". Example
            // with target status 3 and rows A (expense E1, status 2), B (E1, status 65), C (E2,
            // status 2) and D (E2, status 3): serialNosMap becomes {E1: [A], E2: [C]} and
            // recordedSerialNosMap becomes {E1: [B]}. D is skipped because its status already
            // matches the target.
            Map<String, List<String>> serialNosMap = new HashMap<>(8);
            Map<String, List<String>> recordedSerialNosMap = new HashMap<>(8);
            for (int i = 0; i < selectRows.length; i++) {
                DynamicObject dynamicObject = this.getModel().getEntryRowEntity(INVOICE_LIST_ENTRYENTITY, selectRows[i]);
                if (!ObjectUtils.isEmpty(dynamicObject)) {
                    String serialNo = dynamicObject.getString("serial_no2");
                    String expenseStatus = dynamicObject.getString("expense_status2");
                    // 状态不变更不做处理
                    if (currentStatus.equals(expenseStatus)) {
                        continue;
                    }
                    String expenseId = dynamicObject.getString("expense_id2");
                    // 65：已记账
                    if ("65".equals(expenseStatus)) {
                        // A missing list is created here and stored by the put below; for an
                        // existing list, the put stores the same list again.
                        List<String> recordedSerialNos = recordedSerialNosMap.get(expenseId);
                        if (recordedSerialNos == null) {
                            recordedSerialNos = new ArrayList<>(8);
                        }

                        recordedSerialNos.add(serialNo);
                        // 按报销id归集发票流水号
                        recordedSerialNosMap.put(expenseId, recordedSerialNos);
                    } else {
                        List<String> serialNos = serialNosMap.get(expenseId);
                        if (serialNos == null) {
                            serialNos = new ArrayList<>(8);
                        }
                        serialNos.add(serialNo);
                        // 按报销id归集发票流水号
                        serialNosMap.put(expenseId, serialNos);
                    }

                }
            }
            // When every selected row already has the target status, nothing is written and the
            // grid is not queried again.
            if (ObjectUtils.isEmpty(serialNosMap) && ObjectUtils.isEmpty(recordedSerialNosMap)) {
                return;
            }

            ExpenseStatusLogService expenseStatusLogService = new ExpenseStatusLogService();
            ExpenseRelationService expenseRelationService = new ExpenseRelationService();
            ExpenseService expenseService = new ExpenseService();
            if (!ObjectUtils.isEmpty(serialNosMap)) {
                // For each expense id the status log is written first, then the relation rows get
                // the new status under that expense id, and finally the invoice main records for
                // the same serial numbers are refreshed.
                for (Map.Entry<String, List<String>> entry : serialNosMap.entrySet()) {
                    List<String> serialNos = entry.getValue();
                    // 变更记录
                    expenseStatusLogService.insertExpenseFormExpense(null, Collections.emptyList(), null, serialNos,
                            "update", Integer.valueOf(currentStatus));
                    // 修改发票关联表状态
                    expenseRelationService.batchUpdateStatus(serialNos, Integer.valueOf(currentStatus), entry.getKey());
                    // 更新发票主表状态
                    expenseService.updateInvoiceMain(serialNos, null);
                }
            }
            // The "65" rows get the same log and relation update, but their last step goes through
            // VoucherService.deleteVouchAndInvoiceMain instead of
            // ExpenseService.updateInvoiceMain.
            if (!ObjectUtils.isEmpty(recordedSerialNosMap)) {
                // 已记账发票
                for (Map.Entry<String, List<String>> recordedEntry : recordedSerialNosMap.entrySet()) {
                    List<String> recordedSerialNos = recordedEntry.getValue();
                    // 变更记录
                    expenseStatusLogService.insertExpenseFormExpense(null, Collections.emptyList(), null, recordedSerialNos,
                            "update", Integer.valueOf(currentStatus));
                    // 修改发票关联表状态
                    expenseRelationService.batchUpdateStatus(recordedSerialNos, Integer.valueOf(currentStatus), recordedEntry.getKey());
                    // 删除凭证信息并更新发票主表
                    VoucherService voucherService = new VoucherService();
                    voucherService.deleteVouchAndInvoiceMain(recordedSerialNos, null);
                }
            }
            // 重新查询
            queryInvoiceList();
        }
    }

    /**
     * Returns false for a blank status. When the status is above 1, it also returns false for the
     * first selected row with a blank expense_num2, after a five-second tip naming that row's
     * invoice number. Example: status "1" passes for every row, while status "2" fails on the
     * first unlinked row. A status that is not numeric makes Integer.parseInt throw
     * NumberFormatException. An empty selection returns true without parsing anything.
     */
    private boolean validateChangeStatus(String currentStatus, int[] selectRows) {
        // 修改状态指定
        if (StringUtils.isBlank(currentStatus)) {
            return false;
        }

        for (int i = 0; i < selectRows.length; i++) {
            DynamicObject dynamicObject = this.getModel().getEntryRowEntity(INVOICE_LIST_ENTRYENTITY, selectRows[i]);
            if (!ObjectUtils.isEmpty(dynamicObject)) {
                String expenseNum = dynamicObject.getString("expense_num2");
                String invoiceNo = dynamicObject.getString("invoice_no2");
                // 状态未报销之外的非关联状态不能变更
                if (Integer.parseInt(currentStatus) > 1 && StringUtils.isBlank(expenseNum)) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("修改状态失败，发票号码 %s 未关联单据，不能修改为其他状态！",
                            "DelExpenseRelationPlugin_5", "imc-rim-formplugin"), invoiceNo), 5000);
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 查询发票列表数据
     *
     */
    private void queryInvoiceList() {
        // 查询前清除所有数据
        clearListData();

        // The grid is emptied before any check runs, so a query that stops on missing input leaves
        // a blank grid rather than old rows. Org ids are read from the fbasedataid_id entries of
        // the multi-value field, and an empty selection stops the query with a tip.
        DynamicObjectCollection orgs = (DynamicObjectCollection)getModel().getValue("org");
        List<Long> orgIds = orgs.stream().map(c -> c.getLong("fbasedataid_id")).collect(Collectors.toList());

        if (CollectionUtils.isEmpty(orgIds)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择核算组织！",
                    "DelExpenseRelationPlugin_6", "imc-rim-formplugin"), 2000);
            return;
        }

        // 发票类型
        Long invoiceTypeCode = ObjectUtils.isEmpty(getModel().getValue(INVOICE_TYPE_TXT)) ? null : Long.valueOf(getModel().getValue(INVOICE_TYPE_TXT).toString());
        // A missing type stops the query, because the type decides both the required fields and
        // the path getResultMaps takes.
        if (invoiceTypeCode == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择发票类型！",
                    "DelExpenseRelationPlugin_7", "imc-rim-formplugin"), 2000);
            return;
        }
        // 报销单号
        String expenseNum = (String)getModel().getValue("expense_num_tag");


        // 组装查询条件
        List<QFilter> qFilters = getqFilters(invoiceTypeCode);

        // 校验报销单号和查询条件必填项
        if (CollectionUtils.isEmpty(qFilters) && ObjectUtils.isEmpty(expenseNum)) {
            // At least one filter or an expense number is needed. An expense number alone is
            // enough, because it supplies the serial numbers to search.
            this.getView().showTipNotification(ResManager.loadKDString("请输入查询条件！",
                    "DelExpenseRelationPlugin_8", "imc-rim-formplugin"), 2000);
            return;
        }

        // 其他发票类型：发票代码、发票号码必填
        if (!Arrays.asList(

                InputInvoiceTypeEnum.ROAD_BRIDGE.getCode(),
                InputInvoiceTypeEnum.TRAIN_INVOICE.getCode(),
                InputInvoiceTypeEnum.AIR_INVOICE.getCode(),
                InputInvoiceTypeEnum.TAX_PROOF.getCode(),
                InputInvoiceTypeEnum.HGJKS.getCode(),
                InputInvoiceTypeEnum.TRAIN_REFUND.getCode(),
                InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode(),
                InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode()).contains(invoiceTypeCode)
                && StringUtils.isBlank(expenseNum)) {

            // Types outside the list above need both invoice code and number unless an expense
            // number is given. Whenever an expense number is filled in, all the type-specific
            // checks below are skipped as well.
            if (ObjectUtils.isEmpty(this.getModel().getValue(INVOICE_CODE_TXT))) {
                this.getView().showTipNotification(ResManager.loadKDString("请输入发票代码！",
                        "DelExpenseRelationPlugin_9", "imc-rim-formplugin"), 2000);
                return;
            }
            if (ObjectUtils.isEmpty(this.getModel().getValue(INVOICE_NO_TXT))) {
                this.getView().showTipNotification(ResManager.loadKDString("请输入发票号码！",
                        "DelExpenseRelationPlugin_10", "imc-rim-formplugin"), 2000);
                return;
            }
        }

        // 各票据类型必填项校验
        if (InputInvoiceTypeEnum.TRAIN_INVOICE.getCode().equals(invoiceTypeCode)
                && StringUtils.isBlank(expenseNum)) {
            // Each branch names the fields that identify one ticket of that type. TAX_PROOF has no
            // branch here, so only the earlier check for a filter or expense number applies to it.
            if (ObjectUtils.isEmpty(this.getModel().getValue(TRAIN_NUM_TXT))) {
                this.getView().showTipNotification(ResManager.loadKDString("请输入车次！",
                        "DelExpenseRelationPlugin_11", "imc-rim-formplugin"), 2000);
                return;
            }
            if (ObjectUtils.isEmpty(this.getModel().getValue(PRINTING_SEQUENCE_NO_TXT))) {
                this.getView().showTipNotification(ResManager.loadKDString("请输入印刷序号！",
                        "DelExpenseRelationPlugin_12", "imc-rim-formplugin"), 2000);
                return;
            }
        }else if (InputInvoiceTypeEnum.AIR_INVOICE.getCode().equals(invoiceTypeCode)
                && StringUtils.isBlank(expenseNum)) {
            if (ObjectUtils.isEmpty(this.getModel().getValue(ELECTRONIC_TICKET_NUM_TXT))) {
                this.getView().showTipNotification(ResManager.loadKDString("请输入电子客票号码！",
                        "DelExpenseRelationPlugin_13", "imc-rim-formplugin"), 2000);
                return;
            }
            if (ObjectUtils.isEmpty(this.getModel().getValue(PRINT_NUM_TXT))) {
                this.getView().showTipNotification(ResManager.loadKDString("请输入印刷序号！",
                        "DelExpenseRelationPlugin_12", "imc-rim-formplugin"), 2000);
                return;
            }
        } else if (InputInvoiceTypeEnum.ROAD_BRIDGE.getCode().equals(invoiceTypeCode)
                && StringUtils.isBlank(expenseNum)) {
            if (ObjectUtils.isEmpty(this.getModel().getValue(INVOICE_NO_TXT))) {
                this.getView().showTipNotification(ResManager.loadKDString("请输入发票号码！",
                        "DelExpenseRelationPlugin_10", "imc-rim-formplugin"), 2000);
                return;
            }
            if (ObjectUtils.isEmpty(this.getModel().getValue(DYNAMICTEXT_EXIT_TXT))) {
                this.getView().showTipNotification(ResManager.loadKDString("请输入出口！",
                        "DelExpenseRelationPlugin_14", "imc-rim-formplugin"), 2000);
                return;
            }
        } else if (InputInvoiceTypeEnum.HGJKS.getCode().equals(invoiceTypeCode)
                && StringUtils.isBlank(expenseNum)) {
            if (ObjectUtils.isEmpty(this.getModel().getValue(CUSTOM_DECLARATION_NO_TXT))) {
                this.getView().showTipNotification(ResManager.loadKDString("请输入缴款书号码！",
                        "DelExpenseRelationPlugin_15", "imc-rim-formplugin"), 2000);
                return;
            }
        } else if (InputInvoiceTypeEnum.TRAIN_REFUND.getCode().equals(invoiceTypeCode)
                && StringUtils.isBlank(expenseNum)) {
            if (ObjectUtils.isEmpty(this.getModel().getValue(NUMBER_TXT))) {
                this.getView().showTipNotification(ResManager.loadKDString("请输入收据号码！",
                        "DelExpenseRelationPlugin_16", "imc-rim-formplugin"), 2000);
                return;
            }
        } else if (Arrays.asList(InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode(), InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode()).contains(invoiceTypeCode)
                && StringUtils.isBlank(expenseNum)) {
            if (ObjectUtils.isEmpty(this.getModel().getValue(INVOICE_NO_TXT))) {
                this.getView().showTipNotification(ResManager.loadKDString("请输入发票号码！",
                        "DelExpenseRelationPlugin_10", "imc-rim-formplugin"), 2000);
                return;
            }
        }

        // Each returned map becomes one grid row: serial_no is written to serial_no2, expense_num
        // to expense_num2, and so on for every key in the map.
        List<Map<String, Object>> resultList = getResultMaps(orgIds, invoiceTypeCode, qFilters, expenseNum);

        // 将查询结果填充到明细行，字段标识加后缀 2
        this.getModel().beginInit();
        for (Map<String, Object> map : resultList) {
            int row = this.getModel().createNewEntryRow(INVOICE_LIST_ENTRYENTITY);
            for (Map.Entry<String, Object> modelEntry : map.entrySet()) {
                this.getModel().setValue(modelEntry.getKey() + "2", modelEntry.getValue(), row);
            }
        }
        this.getModel().endInit();
        // The view is refreshed before the empty-result check, so an empty search still shows the
        // cleared grid along with the tip.
        getView().updateView();
        if(CollectionUtils.isEmpty(resultList)){

            this.getView().showTipNotification(ResManager.loadKDString( "查询结果为空！",
                    "DelExpenseRelationPlugin_17", "imc-rim-formplugin"), 2000);
            return;
        }

    }

    /**
     * 查询发票列表数据
     *
     * @param orgIds
     * @param invoiceTypeCode
     * @param qFilters
     * @param expenseNum
     * @return
     */
    private List<Map<String, Object>> getResultMaps(List<Long> orgIds, Long invoiceTypeCode,
                                                    List<QFilter> qFilters, String expenseNum) {
        // Works in three stages: turn an expense number into serial numbers, fetch invoices by
        // type, then pair each invoice with its expense relations. Rows come out in invoice order,
        // one row per relation, or one row with empty relation fields when an invoice has no
        // relation.
        InvoiceQueryService invoiceQueryService = new InvoiceQueryService();
        ExpenseRelationService expenseRelationService = new ExpenseRelationService();

        // 根据报销单编号获取所有流水号
        List<String> serialNos = Lists.newArrayList();
        // Without an expense number, serialNos stays empty and the invoice query uses only orgs,
        // type and filters.
        if (StringUtils.isNotBlank(expenseNum)) {
            // 查询包含多个单据
            if (expenseNum.contains(",")) {
                // Comma-separated input is split and empty parts are dropped, so "A,,B" gives [A,
                // B]. Input without a comma goes to the single-number lookup.
                List<String> expenseNums = Arrays.stream(expenseNum.split(","))
                        .filter(StringUtils::isNotEmpty).collect(Collectors.toList());
                // 单据编号对应的所有发票数据
                List<Map<String, Object>> expenseRelations = expenseRelationService.querySerialNoByExpenseNums(expenseNums);
                serialNos = expenseRelations.stream().map(c -> MapUtils.getString(c, "serial_no"))
                        .collect(Collectors.toList());
            } else {
                // 单据编号对应的所有发票数据
                List<Map<String, Object>> expenseRelations = expenseRelationService.querySerialNoByExpenseNum(expenseNum);
                serialNos = expenseRelations.stream().map(c -> MapUtils.getString(c, "serial_no"))
                        .collect(Collectors.toList());
            }

            // If the expense numbers match no invoices, the search ends here with no rows, even
            // when other filters were filled in.
            if (CollectionUtils.isEmpty(serialNos)) {
                return Collections.emptyList();
            }
        }

        // 父级发票查询
        String tenantNo = TenantUtils.getTenantNo();
        List<Map<String, Object>> invoiceList;
        // These ticket types are looked up in their detail data first: queryChildInvoiceData
        // applies the filters there, and only the serial numbers it finds are used to load the
        // main invoice records. That second call passes no type and no filter.
        if (Arrays.asList(
                InputInvoiceTypeEnum.TRAIN_INVOICE.getCode(),
                InputInvoiceTypeEnum.AIR_INVOICE.getCode(),
                InputInvoiceTypeEnum.ROAD_BRIDGE.getCode(),
                InputInvoiceTypeEnum.TAX_PROOF.getCode(),
                InputInvoiceTypeEnum.HGJKS.getCode(),
                InputInvoiceTypeEnum.TRAIN_REFUND.getCode()).contains(invoiceTypeCode)) {

            // 查询子级非税发票所有对应的流水号
            List<Map<String, Object>> childInvoiceList = invoiceQueryService.queryChildInvoiceData(invoiceTypeCode, serialNos, qFilters);
            serialNos = childInvoiceList.stream().map(c -> MapUtils.getString(c, "serial_no"))
                    .collect(Collectors.toList());

            invoiceList = invoiceQueryService.queryBySerialNos(orgIds, tenantNo, serialNos);
        } else {
            // All other types are filtered directly on the main invoice query, together with orgs,
            // type, tenant and any serial numbers from the expense lookup.
            invoiceList = invoiceQueryService.queryBySerialNosAndFilter(orgIds, invoiceTypeCode, tenantNo, serialNos, qFilters);
        }

        // 发票与报销单关联结果
        List<Map<String, Object>> resultList = Lists.newLinkedList();

        // 填充旅客姓名
        fillPassengerName(invoiceList);

        // fillPassengerName has already written passenger_name into these invoice maps, so every
        // row copied below carries it. For each invoice, relations are looked up by expense number
        // and serial number.
        invoiceList.stream()

                .forEach(invoice -> {
                    // 获取流水号
                    String serialNo = MapUtils.getString(invoice, "serial_no", null);

                    // 根据报销单号和流水号关联到发票信息
                    List<Map<String, Object>> expenseRelationList = expenseRelationService.queryExpenseRelationData(expenseNum, serialNo);

                    // 若为空则填入一条空关系数据在界面进行展示
                    if (CollectionUtils.isEmpty(expenseRelationList)) {
                        // An invoice with no relation still produces a row, with status, expense
                        // id, expense number and time set to null. valiteEntityProperties later
                        // refuses to unbind such a row because its expense_num2 is blank.
                        Map<String, Object> temMap = Maps.newLinkedHashMap();
                        temMap.putAll(invoice);
                        temMap.put("status", null);
                        temMap.put("expense_id", null);
                        temMap.put("expense_num", null);
                        temMap.put("create_time", null);
                        temMap.put("view_invoice", ResManager.loadKDString("查看发票", "DelExpenseRelationPlugin_18", "imc-rim-formplugin"));
                        resultList.add(temMap);
                    }
                    // One row is added per relation, so an invoice linked to two expense claims
                    // appears twice with the same invoice data and different relation fields.
                    // Missing relation values become empty strings rather than null.
                    expenseRelationList.stream().forEach(relation -> {
                        // 填充关联信息
                        Map<String, Object> relationMap = Maps.newLinkedHashMap();
                        relationMap.putAll(invoice);
                        relationMap.put("status", MapUtils.getString(relation, "status", ""));
                        relationMap.put("expense_id", MapUtils.getString(relation, "expense_id", ""));
                        relationMap.put("expense_num", MapUtils.getString(relation, "expense_num", ""));
                        relationMap.put("create_time", MapUtils.getString(relation, "create_time", ""));
                        relationMap.put("view_invoice", ResManager.loadKDString("查看发票", "DelExpenseRelationPlugin_18", "imc-rim-formplugin"));
                        resultList.add(relationMap);
                    });
                });

        return resultList;
    }

    /**
     * 获取过滤查询条件
     *
     * @param invoiceTypeCode
     * @return
     */
    private List<QFilter> getqFilters(Long invoiceTypeCode) {
        // Builds one equality filter for each non-empty query field. Because showOrHideFileds
        // clears hidden fields, normally only the fields of the selected type contribute. All
        // three date fields of the form filter the same invoice_date column.
        List<QFilter> qFilters = Lists.newLinkedList();
        // 发票代码
        if (!ObjectUtils.isEmpty(getModel().getValue(INVOICE_CODE_TXT))) {
            qFilters.add(new QFilter("invoice_code", "=", getModel().getValue(INVOICE_CODE_TXT)));
        }
        // 发票号码
        if (!ObjectUtils.isEmpty(getModel().getValue(INVOICE_NO_TXT))) {
            qFilters.add(new QFilter("invoice_no", "=", getModel().getValue(INVOICE_NO_TXT)));
        }
        // 开票日期
        if (!ObjectUtils.isEmpty(this.getModel().getValue(INVOICE_DATE_TXT))) {
            qFilters.add(new QFilter("invoice_date", "=", this.getModel().getValue(INVOICE_DATE_TXT)));
        }
        // 开票日期
        if (!ObjectUtils.isEmpty(this.getModel().getValue(INVOICE_DATE4_TXT))) {
            qFilters.add(new QFilter("invoice_date", "=", this.getModel().getValue(INVOICE_DATE4_TXT)));
        }
        // 印刷序号
        if (!ObjectUtils.isEmpty(this.getModel().getValue(PRINTING_SEQUENCE_NO_TXT))) {
            qFilters.add(new QFilter("sequence_no", "=", this.getModel().getValue(PRINTING_SEQUENCE_NO_TXT)));
        }
        // 旅客姓名
        if (!ObjectUtils.isEmpty(this.getModel().getValue(PASSENGER_NAME_TXT))) {
            // For air tickets the entered passenger name is matched against customer_name, the
            // same column fillPassengerName reads for that type.
            if(InputInvoiceTypeEnum.AIR_INVOICE.getCode().equals(invoiceTypeCode)){
                qFilters.add(new QFilter("customer_name", "=", this.getModel().getValue(PASSENGER_NAME_TXT)));
            }else {
                qFilters.add(new QFilter("passenger_name", "=", this.getModel().getValue(PASSENGER_NAME_TXT)));
            }
        }
        // 车次
        if (!ObjectUtils.isEmpty(this.getModel().getValue(TRAIN_NUM_TXT))) {
            qFilters.add(new QFilter("train_num", "=", this.getModel().getValue(TRAIN_NUM_TXT)));
        }
        // 电子客票号码
        if (!ObjectUtils.isEmpty(this.getModel().getValue(ELECTRONIC_TICKET_NUM_TXT))) {
            qFilters.add(new QFilter("eticket_no", "=", this.getModel().getValue(ELECTRONIC_TICKET_NUM_TXT)));
        }
        // 印刷序号
        if (!ObjectUtils.isEmpty(this.getModel().getValue(PRINT_NUM_TXT))) {
            qFilters.add(new QFilter("print_num", "=", this.getModel().getValue(PRINT_NUM_TXT)));
        }
        // 开票日期
        if (!ObjectUtils.isEmpty(this.getModel().getValue(INVOICE_DATE3_TXT))) {
            qFilters.add(new QFilter("invoice_date", "=", this.getModel().getValue(INVOICE_DATE3_TXT)));
        }
        // 出口
        if (!ObjectUtils.isEmpty(this.getModel().getValue(DYNAMICTEXT_EXIT_TXT))) {
            qFilters.add(new QFilter("exit", "=", this.getModel().getValue(DYNAMICTEXT_EXIT_TXT)));
        }
        // 完税凭证号码
        if (!ObjectUtils.isEmpty(this.getModel().getValue(TAX_PAID_PROOF_NO_TXT))) {
            qFilters.add(new QFilter("tax_paid_proof_no", "=", this.getModel().getValue(TAX_PAID_PROOF_NO_TXT)));
        }
        // 海关缴款单号码
        if (!ObjectUtils.isEmpty(this.getModel().getValue(CUSTOM_DECLARATION_NO_TXT))) {
            qFilters.add(new QFilter("custom_declaration_no", "=", this.getModel().getValue(CUSTOM_DECLARATION_NO_TXT)));
        }
        // 收据号码
        if (!ObjectUtils.isEmpty(this.getModel().getValue(NUMBER_TXT))) {
            qFilters.add(new QFilter("number", "=", this.getModel().getValue(NUMBER_TXT)));
        }
        return qFilters;
    }

    /**
     * 填充旅客姓名
     *
     * @param invoiceList
     */
    private void fillPassengerName(List<Map<String, Object>> invoiceList) {
        // Changes the invoice maps in place. For transport, train, air and boat invoices it looks
        // up the detail record by type and serial number and writes passenger_name, one query per
        // matching invoice. A missing invoice_type defaults to 0 and is left out by the filter.
        InvoiceQueryService invoiceQueryService = new InvoiceQueryService();
        invoiceList.stream().filter(c -> Arrays.asList(InputInvoiceTypeEnum.TRANSPORT_INVOICE.getCode(),
                InputInvoiceTypeEnum.TRAIN_INVOICE.getCode(), InputInvoiceTypeEnum.AIR_INVOICE.getCode(),
                InputInvoiceTypeEnum.BOAT_INVOICE.getCode()).contains(MapUtils.getLong(c,"invoice_type",0L)))
                .forEach(invoice -> {
            Long invoiceType = MapUtils.getLong(invoice, "invoice_type", 0L);
            // 查询非税发票表对应的数据
            Map<String, Object> mainMap = invoiceQueryService.queryNoVatInvoiceData(invoiceType, MapUtils.getString(invoice, "serial_no", ""));

            // 航空行程单的旅客姓名取字段：customer_name
            if(InputInvoiceTypeEnum.AIR_INVOICE.getCode().equals(invoiceType)){
                // Air itineraries hold the name as customer_name, so it is copied under the
                // passenger_name key and the grid keeps a single column for it.
                invoice.put("passenger_name", mainMap.get("customer_name"));
            }else {
                invoice.put("passenger_name", mainMap.get("passenger_name"));
            }

        });
    }

    private void clearListData() {
        // Removes every row of the result grid; queryInvoiceList calls this first so that each
        // search replaces the old rows instead of appending to them.
        getModel().deleteEntryData(INVOICE_LIST_ENTRYENTITY);
    }

    /**
     * 确认确定回调
     *
     * @param messageBoxClosedEvent
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Only the bar_save id set by afterDoOperation is handled, and only on Yes; any other
        // answer or id does nothing.
        String callBackId = messageBoxClosedEvent.getCallBackId();

        if ("bar_save".equals(callBackId)) {
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {

                //获取明细行，判断选中明细行，报销单号是否为空，（如为空则提示：解绑失败，第n行发票没有关联报销单，无需解绑！---n为具体空行）
                EntryGrid qrEntry = this.getControl(INVOICE_LIST_ENTRYENTITY);
                // The selection is read again when the dialog closes, and valiteEntityProperties
                // stops the whole unbind if any selected row has no expense number.
                int[] selectRows = qrEntry.getSelectRows();

                if (!valiteEntityProperties(selectRows)) {
                    return;
                }

                //拿到选中的明细行，删除解绑的单据关系并更新发票状态
                List<String> serialList = new ArrayList<>(2);
                List<String> expenseIdList = new ArrayList<>(2);
                List<String> recordedSerialNos = new ArrayList<>(2);
                List<String> recordedExpenseIds = new ArrayList<>(2);
                for (int i = 0; i < selectRows.length; i++) {
                    DynamicObject dynamicObject = this.getModel().getEntryRowEntity(INVOICE_LIST_ENTRYENTITY, selectRows[i]);
                    if (!ObjectUtils.isEmpty(dynamicObject)) {
                        String serialNo = dynamicObject.getString("serial_no2");
                        String expenseStatus = dynamicObject.getString("expense_status2");
                        String expenseId = dynamicObject.getString("expense_id2");
                        // 65：已记账
                        if ("65".equals(expenseStatus)) {
                            recordedSerialNos.add(serialNo);
                            recordedExpenseIds.add(expenseId);
                        } else {
                            serialList.add(serialNo);
                            expenseIdList.add(expenseId);
                        }
                    }

                }

                ExpenseStatusLogService expenseStatusLogService = new ExpenseStatusLogService();
                ExpenseRelationService expenseRelationService = new ExpenseRelationService();
                ExpenseService expenseService = new ExpenseService();
                // serialList 变更记录
                if (CollectionUtils.isNotEmpty(serialList)) {
                    // For this group the delete is logged with status 1 first, then the relation
                    // rows are removed, then the invoice main records are refreshed.
                    expenseStatusLogService.insertExpenseFormExpense(null, expenseIdList, null,
                            serialList, "delete", 1);
                    expenseRelationService.deleteBySerialNoAndExpenseId(serialList, expenseIdList);
                    expenseService.updateInvoiceMain(serialList, null);
                }
                // The "65" rows are logged with an empty expense id list, and their last step goes
                // through VoucherService instead of ExpenseService.
                if (CollectionUtils.isNotEmpty(recordedSerialNos)) {
                    // 已记账发票单独处理
                    expenseStatusLogService.insertExpenseFormExpense(null, Collections.emptyList(), null,
                            recordedSerialNos, "delete", 1);
                    expenseRelationService.deleteBySerialNoAndExpenseId(recordedSerialNos, recordedExpenseIds);
                    // 删除凭证信息并更新发票主表
                    VoucherService voucherService = new VoucherService();
                    voucherService.deleteVouchAndInvoiceMain(recordedSerialNos, null);
                }

                // 重新查询
                queryInvoiceList();
            }
        }


    }

    /**
     * 校验明细行的一些属性
     *
     * @param selectRows
     * @return
     */
    private boolean valiteEntityProperties(int[] selectRows) {
        // Row indices start at zero, so the tip shows selectRows[i] + 1: a blank expense_num2 at
        // index 2 is reported as row 3. The first failing row stops the loop, and an empty
        // selection returns true.
        for (int i = 0; i < selectRows.length; i++) {
            DynamicObject dynamicObject = this.getModel().getEntryRowEntity(INVOICE_LIST_ENTRYENTITY, selectRows[i]);
            if (!ObjectUtils.isEmpty(dynamicObject)) {
                String expenseNum = dynamicObject.getString("expense_num2");
                if (StringUtils.isBlank(expenseNum) && selectRows[i] > -1) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("解除绑定失败，第 %s 行发票没有关联报销单，无需解绑！",
                            "DelExpenseRelationPlugin_19", "imc-rim-formplugin"), selectRows[i] + 1), 2000);
                    return false;
                }
            }

        }
        return true;
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        // Only the view_invoice2 column, filled by getResultMaps with the localized view-invoice
        // text, opens a detail view; the row's serial_no2 identifies the invoice to open.
        if (StringUtils.equals("view_invoice2", event.getFieldName())) {
            DynamicObject dynamicObject = this.getModel().getEntryRowEntity(INVOICE_LIST_ENTRYENTITY, event.getRowIndex());
            // If the row entity is empty, the click ends without opening anything.
            if (ObjectUtils.isEmpty(dynamicObject)) {
                return;
            }
            String serialNo = dynamicObject.getString("serial_no2");
            // 根据发票流水号打开编辑详情界面
            OpenInvoiceDetailService.openEditViewBySerialNo(this, serialNo);
        }
    }
}
