/*
 * Shows a grid of invoices passed in by the opener as a list of maps under the "vouch" parameter.
 * From that grid the user can select rows and start adding vouchers for them, or click a voucher
 * number to view that row's voucher. Toolbar clicks go through itemClick and grid hyperlink clicks
 * through hyperLinkClick, and both open child forms via OpenVoucherDetailService tagged with
 * CALL_BACK_KEY. When a confirm box or child form carrying that key closes, the grid is rebuilt
 * from a rim_invoice query on the "serials" parameter. Both the first load and each refresh fill
 * the grid through viewList.
 */
package kd.imc.rim.formplugin.collector;

import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.ViewUtil;
import kd.imc.rim.formplugin.query.OpenVoucherDetailService;

import org.apache.commons.collections.CollectionUtils;

public class InvoiceVouchListPlugin extends AbstractFormPlugin implements HyperLinkClickListener {

                /**
                 * Shared action and callback id. confirmCallBack and closedCallBack react only to
                 * events carrying this exact key and ignore all others.
                 */
                private static final String CALL_BACK_KEY = "vouch_list";

                @Override
                public void registerListener(EventObject e) {
                                super.registerListener(e);
                                this.addItemClickListeners("toolbarap");// 监听工具栏点击事件
                                // Registering on the grid lets hyperLinkClick receive clicks on
                                // linked cells such as vouch_no.
                                EntryGrid entryGrid = this.getView().getControl("entryentity");
                                entryGrid.addHyperClickListener(this);
                }

                @Override
                public void afterCreateNewData(EventObject e) {
                                // The first fill takes the rows straight from the opener's
                                // parameters without a query. If "vouch" is absent, the list is
                                // null and viewList leaves an empty grid.
                                Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
                                List<Map<String, Object>> vouchList = (List<Map<String, Object>>) customParams.get("vouch");
                                viewList(vouchList);
                }

                private void viewList(List<Map<String, Object>> vouchList) {
                                // Deleting all rows first means each call replaces the grid rather
                                // than appending to it. A null or empty list therefore leaves it
                                // empty.
                                this.getModel().deleteEntryData("entryentity");
                                if (!CollectionUtils.isEmpty(vouchList)) {
                                                for (Map<String, Object> map : vouchList) {
                                                                // The returned index is used for every setValue
                                                                // below, so all seven values land on the same new
                                                                // row. A key missing from the map yields null from
                                                                // map.get, and that null is written.
                                                                int index = this.getModel().createNewEntryRow("entryentity");
                                                                this.getModel().setValue("serial_no", map.get("serial_no"), index);
                                                                this.getModel().setValue("vouch_no", map.get("vouch_no"), index);
                                                                this.getModel().setValue("invoice_code", map.get("invoice_code"), index);
                                                                this.getModel().setValue("invoice_no", map.get("invoice_no"), index);
                                                                this.getModel().setValue("invoice_type", map.get("invoice_type"), index);
                                                                this.getModel().setValue("total_amount", map.get("total_amount"), index);
                                                                // This id is what addVouch later reads back for the
                                                                // selected rows.
                                                                this.getModel().setValue("id", map.get("id"), index);
                                                }
                                }
                }

                private void addVouch() {
                                EntryGrid entryGrid = this.getControl("entryentity");
                                // Selected indexes refer to rows of the current grid, which
                                // refreshList clears and rebuilds.
                                int[] selectRows = entryGrid.getSelectRows();
                                if (selectRows != null && selectRows.length > 0) {
                                                // Collecting into a set collapses duplicate ids. The
                                                // cast below assumes each row's id value is stored
                                                // as a Long.
                                                Set<Long> ids = new HashSet<>(selectRows.length);
                                                for (int selectRow : selectRows) {
                                                                ids.add((Long) this.getModel().getValue("id", selectRow));
                                                }
                                                OpenVoucherDetailService.openAddVouch(this, CALL_BACK_KEY, ids.toArray());
                                } else {
                                                this.getView().showTipNotification(ResManager.loadKDString("请先选择发票", "InvoiceVouchListPlugin_0", "imc-rim-formplugin"));
                                }
                }

                @Override
                public void itemClick(ItemClickEvent evt) {
                                // Keys other than close and add_vouch are ignored.
                                String itemKey = evt.getItemKey();
                                if ("close".equals(itemKey)) {
                                                this.getView().close();
                                } else if ("add_vouch".equals(itemKey)) {
                                                addVouch();
                                }
                }

                private void refreshList() {
                                EntryGrid entryGrid = this.getControl("entryentity");
                                // Clearing the selection first avoids keeping old row indexes
                                // against the rows that viewList is about to rebuild.
                                entryGrid.selectRows(new int[] {}, 0);
                                Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
                                String serials = (String) customParams.get("serials");
                                // The serial numbers come from the opener's "serials" parameter,
                                // split into a list, so a refresh always reloads the same invoice
                                // set.
                                List<String> serialNos = CommonUtils.getMultiValues(serials);
                                QFilter serialFilter = new QFilter("serial_no", "in", serialNos);
                                // The selected field names are the same keys viewList reads from
                                // each map.
                                DynamicObjectCollection invoices = QueryServiceHelper.query("rim_invoice", "id,serial_no,invoice_type,invoice_code,invoice_no,vouch_no,total_amount", serialFilter.toArray());
                                List<Map<String, Object>> vouchList = DynamicObjectUtil.dynamicObjectColletction2ListMap(invoices);
                                viewList(vouchList);
                }

                @Override
                public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
                                String callBackId = messageBoxClosedEvent.getCallBackId();
                                // Only a Yes answer on this key opens the dialog; any other result
                                // does nothing.
                                if (CALL_BACK_KEY.equals(callBackId)) {
                                                if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                                                                Map<String, Object> customParams = new HashMap<>(1);
                                                                // The serials and the is-vouch flag are read from
                                                                // the page cache, not from this form's parameters.
                                                                String serials = this.getPageCache().get("add_vouch_serials");
                                                                String isVouchSerials = this.getPageCache().get("is_vouch_serials");
                                                                customParams.put("serials", serials);
                                                                customParams.put("isVouchSerials", isVouchSerials);
                                                                // Opening rim_add_vouch with the same key routes its
                                                                // close back into closedCallBack.
                                                                ViewUtil.openDialog(this, null, customParams, "rim_add_vouch", CALL_BACK_KEY);
                                                }
                                }
                }

                @Override
                public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
                                // The return data is treated as a map, and a null result takes the
                                // early branch below.
                                Map<String, Object> data = (Map<String, Object>) closedCallBackEvent.getReturnData();
                                if (data == null) {
                                                // A child form closed without data still refreshes
                                                // the list when it carries this key, since the
                                                // voucher data may have changed.
                                                if (CALL_BACK_KEY.equals(closedCallBackEvent.getActionId())) {
                                                                refreshList();
                                                }
                                                return;
                                }
                                // With data, there are three cases. If updateBillList is "1", the
                                // list only refreshes. If serials parse to a non-empty list,
                                // updateVouch runs, a success notice shows, and the list
                                // refreshes. If serials are empty, nothing happens and the grid is
                                // not refreshed.
                                if (CALL_BACK_KEY.equals(closedCallBackEvent.getActionId())) {
                                                if ("1".equals(data.get("updateBillList"))) {
                                                                refreshList();
                                                                return;
                                                }
                                                String serials = (String) data.get("serials");
                                                List<String> serialnos = CommonUtils.getMultiValues(serials);
                                                // Example: serials parsing to an empty list skips
                                                // the update, the notice and the refresh.
                                                if (!ObjectUtils.isEmpty(serialnos)) {
                                                                OpenVoucherDetailService.updateVouch(data);
                                                                this.getView().showSuccessNotification(ResManager.loadKDString("操作成功", "InvoiceVouchListPlugin_1", "imc-rim-formplugin"));
                                                                refreshList();
                                                }
                                }

                }

                @Override
                public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
                                String fieldName = hyperLinkClickEvent.getFieldName();
                                // contains matches any field name that includes vouch_no, not only
                                // an exact match.
                                if (StringUtils.contains(fieldName, "vouch_no")) {
                                                int rowIndex = hyperLinkClickEvent.getRowIndex();
                                                // The voucher is looked up by the clicked row's
                                                // serial number. Opening it with CALL_BACK_KEY means
                                                // closing that view refreshes this list through
                                                // closedCallBack.
                                                String serialNo = (String) this.getModel().getValue("serial_no", rowIndex);
                                                OpenVoucherDetailService.openVoucherViewBySerialNo(this, serialNo, CALL_BACK_KEY);
                                }

                }
}
