/*
 * Opens voucher views for invoices and creates, updates or removes the links between invoices and
 * vouchers. An invoice is found in rim_invoice, and its serial number is the billid key for rows
 * in rim_vouch_relation. Rows whose resource is "1" are shown together in the rim_vouch_list
 * dialog; other rows are read as gl_voucher primary keys and opened as a bill or as a list.
 * updateVouch either rewrites account dates on existing relation rows or deletes the old link and
 * saves a new one through VoucherService, and deleteVouch removes relation rows before refreshing
 * the invoices. openAddVouch stores the selected serials in the page cache before it opens
 * rim_add_vouch or asks for confirmation, and every method is static.
 */
package kd.imc.rim.formplugin.query;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.expense.service.ExpenseService;
import kd.imc.rim.common.expense.service.VoucherService;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.service.InvoiceLog;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.ViewUtil;

import org.apache.commons.collections.CollectionUtils;

/**
 * 打开凭证详情页
 */
public class OpenVoucherDetailService {
    /**
     * Looks up the invoice by primary key and reads only id, serial_no and vouch_no; a null result
     * is passed on, and openView ignores it without showing any tip.
     */
    public static void openVoucherViewByMainId(AbstractFormPlugin plugin, Long mainId, String type) {
        QFilter filter = new QFilter("id", "=", mainId);
        DynamicObject invoice = QueryServiceHelper.queryOne("rim_invoice", "id,serial_no,vouch_no", new QFilter[]{filter});
        openView(plugin, invoice, type);
    }

    /**
     * Same lookup as openVoucherViewByMainId, but it matches on serial_no instead of id.
     */
    public static void openVoucherViewBySerialNo(AbstractFormPlugin plugin, String serialNo, String type) {
        QFilter filter = new QFilter("serial_no", "=", serialNo);
        DynamicObject invoice = QueryServiceHelper.queryOne("rim_invoice", "id,serial_no,vouch_no", new QFilter[]{filter});
        openView(plugin, invoice, type);
    }

    /**
     * Relation rows are matched on billid, which holds the invoice serial number, not the invoice
     * id. A missing invoice or an empty serial number ends here without any message.
     */
    private static void openView(AbstractFormPlugin plugin, DynamicObject invoice, String type) {
        if (null != invoice) {
            String serialNo = invoice.getString("serial_no");
            if (StringUtils.isNotEmpty(serialNo)) {
                QFilter billidFilter = new QFilter("billid", "=", serialNo);
                DynamicObjectCollection list = QueryServiceHelper.query("rim_vouch_relation", "resource,vouch_no,vouchid,billid,account_date,account_time", new QFilter[]{billidFilter});
                if (CollectionUtils.isEmpty(list)) {
                    // No relation rows for this serial: shows a tip for 2000 ms and opens nothing.
                    plugin.getView().showTipNotification(ResManager.loadKDString("没有凭证单信息", "OpenVoucherDetailService_0", "imc-rim-formplugin", new Object[0]), 2000);
                } else {
                    List<Long> voucherIdList = new ArrayList<>(list.size());
                    List<String> voucherEnterList = new ArrayList<>(list.size());
                    // Splits the relation rows by source: for resource "1" the vouchid is kept as
                    // a string, and for any other resource it is parsed as a numeric gl_voucher
                    // primary key.
                    for (DynamicObject vouch : list) {
                        String vouchid = vouch.getString("vouchid");
                        if ("1".equals(vouch.getString("resource"))) {
                            voucherEnterList.add(vouchid);
                        } else {
                            Long pkId = BigDecimalUtil.transDecimal(vouchid).longValue();
                            // Non-positive keys are dropped, so a vouchid of "0" never reaches the
                            // gl_voucher query.
                            if (pkId > 0) {
                                voucherIdList.add(pkId);
                            }
                        }
                    }
                    // A single resource "1" row is enough to send the whole collection to the
                    // dialog, and the collected gl_voucher ids are then ignored. For example, one
                    // "1" row and two other rows give a dialog listing all three.
                    if (!voucherEnterList.isEmpty()) {
                        showEnterVouch(plugin, list, serialNo, type);
                    } else {
                        showStandardVouch(plugin, voucherIdList);
                    }
                }
            }
        }
    }

    private static void showEnterVouch(AbstractFormPlugin plugin, DynamicObjectCollection list, String serialNo, String type) {
        if (CollectionUtils.isEmpty(list)) {
            plugin.getView().showTipNotification(ResManager.loadKDString("没有凭证单信息", "OpenVoucherDetailService_0", "imc-rim-formplugin", new Object[0]), 2000);
        } else {
            // The rim_vouch_list dialog receives the serial number and the relation rows as custom
            // params, and type is also passed to ViewUtil.openDialog after the form id.
            Map<String, Object> customParams = new HashMap<>(8);
            // The openInvoice flag is only set when type is exactly "openInvoice".
            if ("openInvoice".equals(type)) {
                customParams.put("openInvoice", type);
            }
            customParams.put("serials", serialNo);
            // Converts the relation rows into a list of maps so they can travel as a custom
            // parameter.
            List<Map<String, Object>> vouchList = DynamicObjectUtil.dynamicObjectColletction2ListMap(list);
            customParams.put("vouch", vouchList);
            ViewUtil.openDialog(plugin, null, customParams, "rim_vouch_list",type);
        }
    }

    private static void showStandardVouch(AbstractFormPlugin plugin, List<Long> voucherIdList) {
        if (!CollectionUtils.isEmpty(voucherIdList)) {
            QFilter filter1 = new QFilter("id", "in", voucherIdList);
            // Keeps only the ids that still exist in gl_voucher, with the result capped at the
            // number of ids requested.
            List<Object> pkList = QueryServiceHelper.queryPrimaryKeys("gl_voucher", new QFilter[]{filter1}, null, voucherIdList.size());
            if (CollectionUtils.isEmpty(pkList)) {
                plugin.getView().showTipNotification(ResManager.loadKDString("没有凭证单信息", "OpenVoucherDetailService_0", "imc-rim-formplugin", new Object[0]), 2000);
            } else {
                // Exactly one existing voucher opens as a single bill in view mode in a new main
                // tab; two or more open a gl_voucher list instead.
                if (pkList.size() == 1) {
                    BillShowParameter showParameter = new BillShowParameter();
                    showParameter.setPkId(pkList.get(0));
                    showParameter.setFormId("gl_voucher");
                    showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    showParameter.setStatus(OperationStatus.VIEW);
                    plugin.getView().showForm(showParameter);
                } else {
                    ListShowParameter showParameter = new ListShowParameter();
                    showParameter.setBillFormId("gl_voucher");
                    List<QFilter> qFilters = new ArrayList<>(1);
                    // The list is filtered by the keys returned from the query, not the requested
                    // ids, so vouchers that no longer exist do not appear.
                    qFilters.add(new QFilter("id", "in", pkList));
                    showParameter.getListFilterParameter().setQFilters(qFilters);
                    showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    // Hides the list's filter and quick filter panels so that only the given
                    // vouchers are shown.
                    showParameter.setShowFilter(false);
                    showParameter.setShowQuickFilter(false);
                    // The org and booktype custom params are passed to the list as empty strings.
                    showParameter.getCustomParams().put("org", "");
                    showParameter.getCustomParams().put("booktype", "");
                    plugin.getView().showForm(showParameter);
                }
            }
        } else {
            // Reached when no positive id was collected, for example when every vouchid parsed to
            // zero.
            plugin.getView().showTipNotification(ResManager.loadKDString("没有凭证单信息", "OpenVoucherDetailService_0", "imc-rim-formplugin", new Object[0]), 2000);
        }
    }

    /**
     * Applies the data returned by the voucher dialog. If the voucher id is unchanged and not
     * empty, only the account date and time on the matching relation rows are rewritten. Otherwise
     * any listed serials that already have links are unlinked, the old voucher link is deleted,
     * and a new link is saved. A null map does nothing.
     */
    public static void updateVouch(Map<String, Object> returnData) {
        if (null != returnData) {
            String oldVouchid = (String) returnData.get("old_vouchid");
            String vouchid = (String) returnData.get("vouchid");
            String vouchNo = (String) returnData.get("vouch_no");
            String serials = (String) returnData.get("serials");
            // serials arrives as a single string and is split into a list by
            // CommonUtils.getMultiValues; that list scopes every later query and call.
            List<String> serialNos = CommonUtils.getMultiValues(serials);
            if (StringUtils.isNotEmpty(oldVouchid) && oldVouchid.equals(vouchid)) {
                QFilter vouchidFilter = new QFilter("vouchid", "=", oldVouchid);
                QFilter billidFilter = new QFilter("billid", "in", serialNos);
                // Loads the rows for the unchanged voucher that belong to the listed serials,
                // ready to be edited and saved.
                DynamicObject[] vouchRelations = BusinessDataServiceHelper.load("rim_vouch_relation", "id,account_date,account_time", new QFilter[]{vouchidFilter, billidFilter});
                // No matching relation rows is treated as an error, and MsgException is thrown
                // with code "0101".
                if (null != vouchRelations && vouchRelations.length > 0) {
                    Date accountDate = (Date) returnData.get("account_date");
                    if (null != accountDate) {
                        // The account date is normalised by DateUtils.getFirstDateOfMonth before
                        // it is stored.
                        accountDate = DateUtils.getFirstDateOfMonth(accountDate);
                    }
                    Date accountTime = getAccountTime(accountDate, (Date) returnData.get("account_time"));
                    for (DynamicObject vouchRelation : vouchRelations) {
                        vouchRelation.set("account_date", accountDate);
                        vouchRelation.set("account_time", accountTime);
                    }
                    // Saves the edited rows first, then ExpenseService.updateInvoiceMain is called
                    // for the same serials.
                    SaveServiceHelper.save(vouchRelations);
                    ExpenseService expenseService = new ExpenseService();
                    expenseService.updateInvoiceMain(serialNos, null);
                } else {
                    throw new MsgException("0101",ResManager.loadKDString("凭证信息数据为空", "OpenVoucherDetailService_2", "imc-rim-formplugin", new Object[0]));
                }
            } else {
                // isVouchSerials is a comma-separated list of serials whose existing relation rows
                // are removed through deleteVouch before the new link is saved.
                String isVouchSerialsStr = (String) returnData.get("isVouchSerials");
                if (StringUtils.isNotEmpty(isVouchSerialsStr)) {
                    String[] isVouchSerials = isVouchSerialsStr.split(",");
                    deleteVouch(isVouchSerials);
                }
                VoucherService voucherService = new VoucherService();
                // The previous voucher link is deleted with resource "1" for the same serials, and
                // only when an old voucher id was supplied.
                if (StringUtils.isNotEmpty(oldVouchid)) {
                    JSONObject delParam = new JSONObject();
                    delParam.put("vouchId", oldVouchid);
                    delParam.put("resource", "1");
                    delParam.put("serialNoArray", serialNos);
                    voucherService.deleteVoucher(delParam);
                }
                Map<String, Object> param = new HashMap<>(8);
                param.put("serialNoArray", serialNos);
                JSONObject voucherInfo = new JSONObject();
                voucherInfo.put("vouchId", vouchid);
                voucherInfo.put("vouchNo", vouchNo);
                // Stays an empty string when no account date was returned, and is then sent to
                // saveVoucher as it is.
                String accountDateStr = "";
                Date accountDate = (Date) returnData.get("account_date");
                if (null != accountDate) {
                    accountDate = DateUtils.getFirstDateOfMonth(accountDate);
                    accountDateStr = DateUtils.format(accountDate);
                }
                // The account time is clamped to the chosen month by getAccountTime before it is
                // formatted.
                Date accountTime = getAccountTime(accountDate, (Date) returnData.get("account_time"));
                voucherInfo.put("accountTime", DateUtils.format(accountTime));
                voucherInfo.put("accountDate", accountDateStr);
                voucherInfo.put("resource", "1");
                param.put("voucherInfo", voucherInfo);
                // Saves the new link through VoucherService, then logs a "voucher" entry with the
                // voucher number for every serial.
                voucherService.saveVoucher(param);
                InvoiceLog.insert("voucher",serialNos,vouchNo);
            }
        }
    }


    /**
     * Picks the entry time to store. A missing time, or one later than the last day of the chosen
     * month, becomes the first day of that month; any other time is kept. Example: with March
     * chosen, a time on 5 April returns 1 March, while a time on 20 March is kept.
     */
    private static Date getAccountTime(Date accountDate, Date accountTime) {
        if (null != accountTime) {
            // 入账时间大于所选年月的最后一天，则使用所选年月的第一天
            if (accountTime.compareTo(DateUtils.getLastDateOfMonth(accountDate)) > 0) {
                return DateUtils.getFirstDateOfMonth(accountDate);
            }
            return accountTime;
        }
        return DateUtils.getFirstDateOfMonth(accountDate);
    }

    /**
     * Opens the detail of one relation row from a dialog's return data. Resource "1" opens the
     * rim_add_vouch dialog prefilled with the voucher fields; any other resource opens the
     * gl_voucher view through showStandardVouch.
     */
    public static void showVouchDetail(AbstractFormPlugin plugin, Map<String, Object> returnData, String type) {
        if (null != returnData) {
            String resource = (String) returnData.get("resource");
            String vouchid = (String) returnData.get("vouchid");
            if ("1".equals(resource)) {
                Map<String, Object> customParams = new HashMap<>(8);
                customParams.put("vouchid", vouchid);
                customParams.put("vouch_no", returnData.get("vouch_no"));
                customParams.put("serials", returnData.get("serials"));
                Date accountDate = (Date) returnData.get("account_date");
                // A missing account date is passed as an empty string rather than null.
                String accountDateStr = null != accountDate ? DateUtils.format(accountDate) : "";
                customParams.put("account_date", accountDateStr);
                Date accountTime = (Date) returnData.get("account_time");
                // Falls back to the account date when no account time was returned, so both fields
                // are blank only when both are missing.
                if (null == accountTime) {
                    accountTime = accountDate;
                }
                String accountTimeStr = null != accountTime ? DateUtils.format(accountTime) : "";
                customParams.put("account_time", accountTimeStr);
                customParams.put("openInvoice", returnData.get("openInvoice"));
                ViewUtil.openDialog(plugin, ResManager.loadKDString("查看入账信息", "OpenVoucherDetailService_1", "imc-rim-formplugin", new Object[0]), customParams, "rim_add_vouch",type);
            } else {
                List<Long> voucherIdList = new ArrayList<>(1);
                // Only one voucher key is possible here; a non-positive value leaves the list
                // empty, so showStandardVouch shows its no-voucher tip.
                Long pkId = BigDecimalUtil.transDecimal(vouchid).longValue();
                if (pkId > 0) {
                    voucherIdList.add(pkId);
                }
                showStandardVouch(plugin, voucherIdList);
            }
        }
    }

    /**
     * Removes every relation row for the given serials, then for each voucher removes the invoice
     * voucher entries and writes a log entry. A null or empty array returns at once.
     */
    public static void deleteVouch(String[] isVouchSerials) {
        if (ObjectUtils.isEmpty(isVouchSerials)) {
            return;
        }

        QFilter serialNoFilter = new QFilter("billid", "in", isVouchSerials);
        DynamicObjectCollection billList = QueryServiceHelper.query("rim_vouch_relation", "id,vouchid,vouch_no,resource,billid", new QFilter[]{serialNoFilter});

        List<Object> pkIds = new ArrayList<>(billList.size());
        // Groups serials by vouchid so each voucher is handled once; vouchNoMap keeps the last
        // vouch_no seen for each vouchid.
        Map<String, List<String>> vouchMap = new HashMap<>(billList.size());
        Map<String, String> vouchNoMap = new HashMap<>(billList.size());
        for (DynamicObject obj : billList) {
            pkIds.add(obj.get("id"));
            String vouchid = obj.getString("vouchid");
            List<String> serialNos = vouchMap.get(vouchid);
            if (null == serialNos) {
                serialNos = new ArrayList<>(8);
            }
            serialNos.add(obj.getString("billid"));
            vouchMap.put(vouchid, serialNos);
            vouchNoMap.put(vouchid, obj.getString("vouch_no"));
        }

        QFilter deleteFlilter = new QFilter("id", "in", pkIds);
        // Relation rows are deleted first, in one call by primary key, before the per-voucher
        // clean-up below.
        DeleteServiceHelper.delete("rim_vouch_relation", deleteFlilter.toArray());

        VoucherService voucherService = new VoucherService();
        for (Map.Entry<String, List<String>> entry : vouchMap.entrySet()) {
            List<String> serialNos = entry.getValue();
            String vouchid = entry.getKey();
            // Resource "1" is passed for every voucher, whatever resource the deleted rows had.
            voucherService.deleteInvoiceVouchEntry(serialNos, "1", vouchid);
            // Writes "delete:" plus the voucher number to the log, falling back to the vouchid
            // when no number was recorded.
            InvoiceLog.insert("voucher",serialNos,"delete:"+vouchNoMap.getOrDefault(vouchid,vouchid));
        }
        ExpenseService expenseService = new ExpenseService();
        // Refreshes all the requested serials, including any that had no relation rows.
        expenseService.updateInvoiceMain(Arrays.asList(isVouchSerials), null);
    }

    /**
     * Prepares adding a voucher link for the selected invoices. If none has expense_status "65",
     * the dialog opens straight away. Otherwise the dialog is blocked when any of those invoices
     * has a relation row whose resource is not "1", and the user is asked to confirm when all such
     * rows are resource "1".
     */
    public static void openAddVouch(AbstractFormPlugin plugin, String callBackKey, Object[] mainInvoiceKeys) {
        QFilter filte = new QFilter("id", "in", mainInvoiceKeys);
        DynamicObjectCollection invoiceCollection = QueryServiceHelper.query("rim_invoice", "id,serial_no,expense_status,total_amount,billno", new QFilter[]{filte});
        StringBuilder serialNos = new StringBuilder();
        Set<String> vouchSerialNos = new HashSet<>(8);
        Map<String, String> invoiceMap = new HashMap<>(invoiceCollection.size());
        for (DynamicObject object : invoiceCollection) {
            String expense_status = object.getString("expense_status");
            String serial_no = object.getString("serial_no");
            // Invoices with expense_status "65" are collected for the check below.
            if (!StringUtils.isEmpty(expense_status) && "65".equals(expense_status)) {
                vouchSerialNos.add(serial_no);
            }

            // Skips duplicate serials; the joined string keeps a trailing comma, for example
            // "A,B,".
            if (!invoiceMap.containsKey(serial_no)) {
                serialNos.append(serial_no).append(',');
                invoiceMap.put(serial_no, object.getString("billno"));
            }
        }

        // Saves both serial lists in the page cache so later steps on this page can read them
        // under these keys.
        plugin.getPageCache().put("add_vouch_serials", serialNos.toString());
        plugin.getPageCache().put("is_vouch_serials", String.join(",", vouchSerialNos));

        if (CollectionUtils.isEmpty(vouchSerialNos)) {
            Map<String, Object> customParams = new HashMap<>(1);
            customParams.put("serials", serialNos.toString());
            ViewUtil.openDialog(plugin, null, customParams, "rim_add_vouch", callBackKey);
        } else {
            VoucherService voucherService = new VoucherService();
            // Converts the set to a JSONArray through a JSON string round trip, because the query
            // method takes that type.
            DynamicObjectCollection collection = voucherService.queryVouchRelationBySerialNos(JSONArray.parseArray(JSON.toJSONString(vouchSerialNos)));
            StringBuilder message = new StringBuilder();
            if (!CollectionUtils.isEmpty(collection)) {
                for (DynamicObject dynamicObject : collection) {
                    String resource = dynamicObject.getString("resource");
                    // Each relation row whose resource is not "1" adds one line naming the
                    // invoice's billno, found through invoiceMap by billid.
                    if (!"1".equals(resource)) {
                        String msg = String.format(ResManager.loadKDString("发票:%1$s 非全票池手工维护入账信息,不允许修改",
                                        "OpenVoucherDetailService_3", "imc-rim-formplugin", new Object[0])
                                , invoiceMap.get(dynamicObject.getString("billid")));
                        message.append(msg);
                        message.append(ViewUtil.LINE_SEPARATOR);
                    }
                }
            }
            String str = message.toString();
            // Any blocking line means only the message is shown and no dialog or confirmation
            // follows.
            if (StringUtils.isNotBlank(str)) {
                ViewUtil.showMessage(plugin, message.toString());
            } else {
                // The confirm box answers through a ConfirmCallBackListener keyed by callBackKey,
                // so the plugin's confirm handler must act on that key.
                plugin.getView().showConfirm(ResManager.loadKDString("存在部分发票已入账，请确认是否修改入账信息?",
                        "OpenVoucherDetailService_4", "imc-rim-formplugin", new Object[0]), "", MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener(callBackKey), null);
            }
        }
    }
}
