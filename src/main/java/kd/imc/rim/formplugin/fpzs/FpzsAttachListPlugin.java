/*
 * Shows a list of the current user's attachment records and lets the user delete one, open one
 * read-only, or send the checked ones back to the form that opened this list. loadData builds a
 * QFilter from the form's date, category and name fields plus the "rim_user" custom parameter,
 * then hands it to the bill list and refreshes. It runs once after the default dates are set, and
 * again whenever one of the four filter fields changes. afterDoOperation acts only on successful
 * operations. Delete goes through a confirmation whose answer comes back in confirmCallBack, keyed
 * by the same "delete" id.
 */
package kd.imc.rim.formplugin.fpzs;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.imc.rim.common.invoice.query.AttachSaveService;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.ViewUtil;

import org.apache.commons.lang3.StringUtils;

public class FpzsAttachListPlugin extends AbstractListPlugin {

	/**
	 * Key of the bill list control that every handler looks up.
	 */
	private static final String BILL_LIST_AP = "billlistap";
	/**
	 * Serves both as the delete operation key and as the confirm callback id, which is how
	 * confirmCallBack recognises the answer to the prompt raised in afterDoOperation.
	 */
	private static final String DELETE_BUTTON = "delete";

	@Override
	public void registerListener(EventObject e) {
		addItemClickListeners(new String[] { "toolbarap" });
		// 列表双击
		BillList billList = (BillList) this.getControl(BILL_LIST_AP);
		// Without this registration listRowDoubleClick would never be called.
		billList.addListRowDoubleClickListener(this);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// beginInit/endInit keep these default assignments from firing propertyChanged, so
		// loadData runs once, explicitly, rather than once per field.
		getModel().beginInit();
		// Default window is the last year up to today.
		getModel().setValue("start_date", DateUtils.addYear(new Date(), -1));
		getModel().setValue("end_date", new Date());
		getModel().endInit();
		loadData();
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String name = e.getProperty().getName();
		// Only these four fields change the query; other field edits leave the list as it is.
		if ("search_category".equals(name) || "search_name".equals(name) || "end_date".equals(name)
				|| "start_date".equals(name)) {
			loadData();
		}
	}

	private void loadData() {
		Date start = (Date) getModel().getValue("start_date");
		Date end = (Date) getModel().getValue("end_date");
		DynamicObject searchCategory = (DynamicObject) getModel().getValue("search_category");
		String searchName = (String) getModel().getValue("search_name");

		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();

		String userIdStr = RequestContext.get().getUserId();
		Long userId = Long.valueOf(userIdStr);
		// A rim_user of zero or less adds no restriction, so the list is then filtered by the
		// logged-in user alone.
		long rimUser = BigDecimalUtil.transDecimal(customParams.get("rim_user")).longValue();
		QFilter filter = new QFilter("user", "=", userId);
		if (rimUser > 0) {
			filter.and("rim_user", "=", rimUser);
		}
		if (start != null) {
			// The start is truncated to midnight, so the whole start day is included.
			filter.and("create_time", ">=", DateUtils.trunc(start));
		}
		if (end != null) {
			// The end is pushed to the next midnight and compared with "<", so the end day is
			// inclusive: an end value of 15:30 becomes 00:00 of the following day.
			filter.and("create_time", "<", DateUtils.trunc(DateUtils.addDay(end, 1)));
		}
		// An empty category, or one with id 0, means all categories.
		if (searchCategory != null && searchCategory.getLong("id") > 0) {
			filter.and("attach_category", "=", searchCategory.getLong("id"));
		}
		if (!StringUtils.isEmpty(searchName)) {
			// Substring match anywhere in the attachment name.
			filter.and("attach_name", "like", "%" + searchName + "%");
		}

		BillList billList = (BillList) this.getView().getControl(BILL_LIST_AP);
		FilterParameter fp = new FilterParameter();
		fp.setFilter(filter);
		// Newest attachments appear first.
		fp.setOrderBy("create_time desc");
		billList.setFilterParameter(fp);

		// The new filter parameter takes effect only on refresh.
		billList.refresh();
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		OperationResult result = afterDoOperationEventArgs.getOperationResult();
		// Failed or missing results are ignored, so no prompt or navigation follows an
		// unsuccessful operation.
		if (result == null || !result.isSuccess()) {
			return;
		}

		String operateKey = afterDoOperationEventArgs.getOperateKey();
		if (DELETE_BUTTON.equals(operateKey)) {

			BillList billList = (BillList) this.getView().getControl(BILL_LIST_AP);
			//选中单据行数据
			ListSelectedRow currentListSelectedRow = billList.getCurrentSelectedRowInfo();
			// Delete works on the focused row only, not on every checked row.
			if (currentListSelectedRow == null){
				getView().showTipNotification(ResManager.loadKDString("请先选择附件", "FpzsAttachListPlugin_0", "imc-rim-formplugin", new Object[0]),2000);
				return;
			}

			// Custom captions for the two buttons of the Yes/No confirm box.
			Map<Integer, String> btnNameMaps = new HashMap<>(2);
			btnNameMaps.put(MessageBoxResult.No.getValue(),
					ResManager.loadKDString("取消", "FpzsAttachListPlugin_1", "imc-rim-formplugin", new Object[0]));
			btnNameMaps.put(MessageBoxResult.Yes.getValue(),
					ResManager.loadKDString("确认", "FpzsAttachListPlugin_2", "imc-rim-formplugin", new Object[0]));
			getView().showConfirm(
					ResManager.loadKDString("删除后数据无法查看，是否确认删除？", "FpzsAttachListPlugin_3", "imc-rim-formplugin", new Object[0]),
					"", MessageBoxOptions.YesNo, ConfirmTypes.Delete, new ConfirmCallBackListener(DELETE_BUTTON, this),
					btnNameMaps);
		} else if ("import".equals(operateKey)) {
			BillList billList = (BillList) this.getView().getControl(BILL_LIST_AP);
			ListSelectedRowCollection selectedRows = billList.getSelectedRows();
			if (CollectionUtils.isEmpty(selectedRows)) {
				getView().showTipNotification(ResManager.loadKDString("请选择至少一条数据再执行导入操作", "FpzsAttachListPlugin_4",
						"imc-rim-formplugin", new Object[0]));
				return;
			}
			Map<String, Object> returnData = new HashMap<>(8);
			// Import, unlike delete, uses all checked rows and returns their primary keys under
			// "attachIds".
			returnData.put("attachIds", selectedRows.getPrimaryKeyValues());
			this.getView().returnDataToParent(returnData);

			// The view is closed after the data is handed to the parent.
			getView().close();
		} else if ("view_detail".equals(operateKey)) {
			// 查看详情
			BillList billlistap = (BillList) this.getView().getControl(BILL_LIST_AP);
			ListSelectedRow currentRow = billlistap.getCurrentSelectedRowInfo();
			if (currentRow == null) {
				getView().showTipNotification(ResManager.loadKDString("请先选择附件", "FpzsAttachListPlugin_0", "imc-rim-formplugin", new Object[0]),2000);
				return;
			}
			viewDetail(currentRow.getPrimaryKeyValue());
		}
	}

	private void viewDetail(Object attachId) {
		Map<String, Object> customParams = new HashMap<>(8);
		customParams.put("attachid", attachId);
		// The dialog receives the attachment id and an editFlag of "0".
		customParams.put("editFlag", "0");
		ViewUtil.openDialog(this, customParams, "rim_fpzs_attach_edit", "rim_fpzs_attach_edit");
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		if (DELETE_BUTTON.equals(messageBoxClosedEvent.getCallBackId())) {
			// Anything other than Yes, or another callback id, leaves the record untouched.
			if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
				BillList billlistap = (BillList) this.getView().getControl(BILL_LIST_AP);
				// The focused row is read again at confirmation time, and its key is expected to
				// be a Long.
				Long primaryKeyValue = (Long) billlistap.getCurrentSelectedRowInfo().getPrimaryKeyValue();
				AttachSaveService.deleteAttach(primaryKeyValue, null);
				// Refresh so the deleted row disappears before the success tip shows.
				billlistap.refresh();
				getView().showSuccessNotification(
						ResManager.loadKDString("删除成功", "FpzsAttachListPlugin_5", "imc-rim-formplugin", new Object[0]),
						2000);
			}
		}
	}
	@Override
	public void listRowDoubleClick(ListRowClickEvent evt) {
		// 查看详情
		ListSelectedRow currentListSelectedRow = evt.getCurrentListSelectedRow();
		// The event carries the clicked row, so no selection check is needed here.
		viewDetail(currentListSelectedRow.getPrimaryKeyValue());
	}
}
