/*
 * Drives an invoice list form whose show parameters decide whether it lists a person's or a
 * company's invoices. loadData turns the date range, status, original state and search text fields
 * into a QFilter, applies it to the bill list and refreshes it; it runs once after creation and
 * again whenever one of those fields changes. The baritemap1 toolbar item hands the selected
 * invoice ids back to the opening form, and a double-click opens a row's detail. Deleting takes
 * two steps: the donothing operation shows a confirm box, and a Yes answer, delivered to
 * confirmCallBack under the callback id DELETE_USER_INVOICE_BUTTON, calls deleteRelation for the
 * current row and refreshes the list.
 */
package kd.imc.rim.formplugin.fpzs;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.imc.rim.common.constant.InvoiceSaveConstant;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.InvoiceConfigUtils;
import kd.imc.rim.formplugin.query.OpenInvoiceDetailService;

import org.apache.commons.lang3.StringUtils;

public class FpzsInvoiceLisNewtPlugin extends AbstractListPlugin {

    /**
     * Key of the bill list control; filtering, selection and refresh all look the list up through
     * it.
     */
    public static final String BILL_LIST_AP = "billlistap";
    /**
     * Callback id of the delete confirm box; afterDoOperation passes the same literal "bardelete"
     * and confirmCallBack acts only on this id, so the two must stay equal.
     */
    public static final String DELETE_USER_INVOICE_BUTTON = "bardelete";

    @Override
    public void registerListener(EventObject e) {
        // Toolbar clicks reach itemClick and double-clicks reach listRowDoubleClick only because
        // of these registrations.
        addItemClickListeners("toolbarap");
        BillList billList = this.getControl(BILL_LIST_AP);
        billList.addListRowDoubleClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        if (!InvoiceConfigUtils.showInvoiceInfo()) {
            this.getView().setVisible(Boolean.FALSE, "invoice_info");
        }
        // The default dates are set inside beginInit/endInit so they do not each fire
        // propertyChanged and reload the list; a single explicit loadData follows instead.
        this.getModel().beginInit();
        // Default window runs from one year before today to today, e.g. opening on day D lists
        // invoices created from D minus one year through the end of D.
        this.getModel().setValue("start_date", DateUtils.addYear(new Date(), -1));
        this.getModel().setValue("end_date", new Date());
        this.getModel().endInit();
        loadData();
        //初始化列表删除按钮列是否显示
        initDeleteOperateColumnVisible();
    }

    @Override
    public void filterColumnSetFilter(SetFilterEvent args) {
        super.filterColumnSetFilter(args);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // Only baritemap1 is handled: it returns the selected invoice ids to the opening form and
        // closes this one.
        if (StringUtils.equals("baritemap1", evt.getItemKey())) {
            BillList billList = this.getView().getControl(BILL_LIST_AP);
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            Map<String, Object> customParams = new HashMap<>(8);
            // With nothing selected the form stays open and only shows a tip.
            if (CollectionUtils.isEmpty(selectedRows)) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择至少一条数据再执行导入操作", "FpzsInvoiceLisNewtPlugin_0", "imc-rim-formplugin", new Object[0]));
                return;
            }
            List<Long> primaryKeys = new ArrayList<>(8);
            for (ListSelectedRow selectedRow : selectedRows) {
                // Empty entries are skipped; if every entry is empty the map stays empty but is
                // still returned and the form still closes.
                if (ObjectUtils.isEmpty(selectedRow)) {
                    continue;
                }
                // The primary key is cast straight to Long, so the list's key must be a long id.
                primaryKeys.add((Long) selectedRow.getPrimaryKeyValue());
            }
            if (!CollectionUtils.isEmpty(primaryKeys)) {
                customParams.put("invoiceIds", primaryKeys);
                Map<String, Object> preCustomParams = this.getView().getFormShowParameter().getCustomParams();
                // isPerson is copied from this form's own show parameters, and only when at least
                // one id was collected.
                customParams.put("isPerson", preCustomParams.get("isPerson"));
            }
            this.getView().returnDataToParent(customParams);
            this.getView().close();
        }

    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // A change to any of these five fields rebuilds the filter and refreshes the list; changes
        // to other fields do not.
        if ("status".equals(name)
                || "start_date".equals(name)
                || "end_date".equals(name)
                || "search_text".equals(name)
                || "original_state".equals(name)) {
            loadData();
        }
    }

    private void loadData() {
        Date start = (Date) this.getModel().getValue("start_date");
        Date end = (Date) this.getModel().getValue("end_date");
        String status = (String) this.getModel().getValue("status");
        String originalState = (String) this.getModel().getValue("original_state");
        String searchText = (String) this.getModel().getValue("search_text");
        QFilter filter = null;
        // Every query starts from delete = "1", and each condition below is ANDed onto it.
        filter = new QFilter("delete", "=", "1");
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // The user comes from the OPERATE_USER_ID show parameter and falls back to the logged-in
        // user when that value is zero or negative.
        Long userId = BigDecimalUtil.transDecimal(customParams.get(InvoiceSaveConstant.OPERATE_USER_ID)).longValue();
        if (userId <= 0) {
            userId = Long.valueOf(RequestContext.get().getUserId());
        }
        // A company list filters by collecting org (the orgId parameter, or the current org when
        // below 1); any other listType filters by collecting user and also by rim_user when that
        // parameter is present.
        if ("operate_company_invoice".equals(customParams.get("listType"))) {
            long orgId = BigDecimalUtil.transDecimal(customParams.get("orgId")).longValue();
            if (orgId < 1) {
                orgId = RequestContext.get().getOrgId();
            }
            filter = filter.and(new QFilter("collect_org_entry.collect_org", "=", orgId));
        } else {
            filter = filter.and(new QFilter("collect_user_entry.collect_user", "=", userId));
            Object rimUser = customParams.get("rim_user");
            if (rimUser != null) {
                filter = filter.and(new QFilter("collect_user_entry.rim_user", "=", rimUser));
            }
        }
        if (StringUtils.isNotEmpty(originalState)) {
            filter = filter.and(new QFilter("original_state", "=", originalState));
        }
        // Status "0" keeps rows with expense_status 1, any other non-empty status keeps the rest,
        // and an empty status adds no condition.
        if ("0".equals(status)) {
            filter = filter.and(new QFilter("expense_status", "=", "1"));
        } else if (!StringUtils.isEmpty(status)) {
            filter = filter.and(new QFilter("expense_status", "!=", "1"));
        }
        if (start != null) {
            filter = filter.and(new QFilter("createtime", ">=", DateUtils.trunc(start)));
        }
        if (end != null) {
            // The end bound is midnight after the end date and is exclusive, so the whole end day
            // is included: end date D gives createtime < start of D+1.
            filter = filter.and(new QFilter("createtime", "<", DateUtils.trunc(DateUtils.addDay(end, 1))));
        }
        if (!StringUtils.isEmpty(searchText)) {
            // The search text matches anywhere in the seller name.
            filter = filter.and(new QFilter("saler_name", "like", "%" + searchText + "%"));
        }
        BillList billList = this.getView().getControl(BILL_LIST_AP);
        FilterParameter fp = new FilterParameter();
        fp.setFilter(filter);
        fp.setOrderBy("createtime desc");
        billList.setFilterParameter(fp);
        billList.refresh();
    }

    public void listRowDoubleClick(ListRowClickEvent evt) {
        ListSelectedRow currentListSelectedRow = evt.getCurrentListSelectedRow();
        // Opens the detail view of the double-clicked row by its primary key.
        OpenInvoiceDetailService.openEditViewByMainId(this, (Long) currentListSelectedRow.getPrimaryKeyValue());
    }

    /**
     * 初始化列表删除按钮列是否显示
     */
    private void initDeleteOperateColumnVisible() {
        // The same person-list check guards deletion again in afterDoOperation.
        this.getView().setVisible(this.isPersonInvoice(), "listdeletenap");
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {

        // donothing is the entry point of deleting: company lists are refused, a current row is
        // required, and then a Yes/No confirm with relabelled buttons is shown, whose answer
        // arrives in confirmCallBack.
        if ("donothing".equals(afterDoOperationEventArgs.getOperateKey())) {
            if (!isPersonInvoice()) {
                this.getView().showTipNotification(ResManager.loadKDString("企业票夹列表不支持删除发票", "FpzsInvoiceLisNewtPlugin_1", "imc-rim-formplugin", new Object[0]));
                return;
            }
            BillList billList = this.getView().getControl(BILL_LIST_AP);
            ListSelectedRow currentListSelectedRow = billList.getCurrentSelectedRowInfo();
            if (currentListSelectedRow == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择发票", "FpzsInvoiceLisNewtPlugin_2", "imc-rim-formplugin", new Object[0]), 2000);
                return;
            }
            Map<Integer, String> btnNameMaps = new HashMap<>(2);
            btnNameMaps.put(MessageBoxResult.No.getValue(), ResManager.loadKDString("取消", "FpzsInvoiceLisNewtPlugin_3", "imc-rim-formplugin", new Object[0]));
            btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确认", "FpzsInvoiceLisNewtPlugin_4", "imc-rim-formplugin", new Object[0]));
            this.getView().showConfirm(ResManager.loadKDString("删除后数据无法查看，是否确认删除？", "FpzsInvoiceLisNewtPlugin_5", "imc-rim-formplugin", new Object[0]),
                    "", MessageBoxOptions.YesNo, ConfirmTypes.Delete, new ConfirmCallBackListener("bardelete", this), btnNameMaps);
        }
    }

    /**
     * 判断是否是个人票夹
     */
    private boolean isPersonInvoice() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // String.valueOf turns a missing listType into the text "null", so a form opened without
        // it is not a person list and cannot delete.
        String listType = String.valueOf(customParams.get("listType"));
        return "operate_person_invoice".equals(listType);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if (DELETE_USER_INVOICE_BUTTON.equals(callBackId)) {
            // Only a Yes answer deletes; any other result leaves the list untouched.
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                BillList billlistap = this.getView().getControl(BILL_LIST_AP);
                // The row is read again at confirm time, so the invoice deleted is the row that is
                // current when Yes is pressed.
                Long primaryKeyValue = (Long) billlistap.getCurrentSelectedRowInfo().getPrimaryKeyValue();
                InvoiceSaveService invoiceSaveService = new InvoiceSaveService();
                Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
                // The OPERATE_USER_ID parameter is used, or the current user id when that value is
                // zero or negative.
                long userId = BigDecimalUtil.transDecimal(customParams.get(InvoiceSaveConstant.OPERATE_USER_ID)).longValue();
                if (userId <= 0) {
                    userId = RequestContext.get().getCurrUserId();
                }
                invoiceSaveService.deleteRelation(primaryKeyValue, userId, 0L);
                // The list is refreshed with its existing filter, so the deleted invoice drops
                // out.
                billlistap.refresh();
                this.getView().showSuccessNotification(ResManager.loadKDString("删除成功", "FpzsInvoiceLisNewtPlugin_6", "imc-rim-formplugin", new Object[0]), 2000);
            }
        }
    }
}
