/*
 * Lists expense claims, for the organizations picked in the org field, whose linked invoices are
 * not all signed in, with optional filters on expense type and claim number. The query button
 * chains lookups: claims by filter, then drops claims that carry an "ignore" status log, then
 * reads their invoice relations, then the signed-in invoices (original_state "1") among those
 * serial numbers. Claims whose serials are all signed in are dropped, and the rest are written
 * into the entry grid. The ignore button asks for confirmation, logs "ignore" for the selected
 * rows and queries again. Hyperlinks on a row open the claim detail or an invoice view.
 */
package kd.imc.rim.formplugin.query.expense;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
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
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.imc.rim.common.constant.ExpenseConstant;
import kd.imc.rim.common.constant.RimPermItemEnum;
import kd.imc.rim.common.expense.service.ExpenseService;
import kd.imc.rim.common.invoice.fpzs.ExpenseRelationService;
import kd.imc.rim.common.invoice.fpzs.ExpenseStatusLogService;
import kd.imc.rim.common.invoice.query.InvoiceQueryService;
import kd.imc.rim.common.license.LicenseFormPlugin;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.MetadataUtil;
import kd.imc.rim.common.utils.PermissionUtils;
import kd.imc.rim.common.utils.ViewUtil;

import org.apache.commons.collections4.CollectionUtils;

/**
 *
 * <p>
 * Description: 异常签收列表
 * </p>
 */
public class AbnormalSignInListPlugin extends LicenseFormPlugin implements RowClickEventListener, HyperLinkClickListener,
		BeforeF7SelectListener{
	
	/**
	 * 日志
	 */
	private final static Log LOGGER = LogFactory.getLog(AbnormalSignInListPlugin.class);

	//单据分录key

	public static final String ENTRYENTITY = "entryentity";

	// 主要操作区标签
	private static final String toolBarExit = "close";

	/**
	 * Wires the toolbar, the grid hyperlinks and the org F7. Without these registrations,
	 * itemClick, hyperLinkClick and beforeF7Select would never be called for those controls.
	 */
	@Override
	public void registerListener(EventObject e){
		addItemClickListeners("toolbarap");
		EntryGrid entryGrid = this.getView().getControl(ENTRYENTITY);
		entryGrid.addHyperClickListener(this);
		//组织过滤.
		MulBasedataEdit base = this.getView().getControl("org");
		base.addBeforeF7SelectListener(this);
	}
	

	/**
	 * Runs when new form data is created, so the org default and combo lists exist before the
	 * first query.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		//初始化并隐藏工具栏关闭按钮
		initFormStyle();
		ViewUtil.hideToolbar(this, toolBarExit);
	}

	//初始化.
	private void initFormStyle() {
		//1.初始化组织.
		Object [] list = {RequestContext.get().getOrgId()};
		// The multi-basedata org field takes an array of ids; it defaults to the org of the
		// current request context.
		this.getModel().setValue("org", list);

		//2.初始报销类型.
		DynamicObjectCollection coll = BaseDataServiceHelper.queryBaseData("rim_expense_type", null, null, "id,number,name");
		// Combo items come from every rim_expense_type base-data row, with the name as caption and
		// the number as value. The expense_type1 filter therefore compares claim types against the
		// number.
		ComboEdit comboEdit = this.getControl("expense_type1");
		List<ComboItem> data = new ArrayList<>();
		for (DynamicObject dy : coll) {
			data.add(new ComboItem(new LocaleString(dy.getString("name")), dy.getString("number")));
		}
		comboEdit.setComboItems(data);

		//3.初始回下拉
        ComboEdit comboEdit2 = this.getControl("expense_type_drop");
        // The same item list backs the grid column, so a stored type number is shown with its
        // name.
        comboEdit2.setComboItems(data);
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		String itemKey = evt.getItemKey();
		if ("query".equals(itemKey)) {
			queryList();
		} else if ("ignore".equals(itemKey)) {
			// The permission check for the ignore item runs before the selection is inspected.
			PermissionUtils.checkPermission(this, RimPermItemEnum.ITEM_IGNORE, "ignore");

			EntryGrid qrEntry = this.getControl(ENTRYENTITY);
			int[] selectRows = qrEntry.getSelectRows();
			// With no selected rows, only a two-second tip is shown and no confirmation opens.
			if (selectRows.length < 1) {
				getView().showTipNotification(
						ResManager.loadKDString("请选择需要忽略的业务单据",
								"AbnormalSignInListPlugin_27", "imc-rim-formplugin", new Object[0]),
						2000);
			} else {
				// Button captions are keyed by MessageBoxResult value, relabelling No and Yes for
				// this dialog.
				Map<Integer, String> btnNameMaps = new HashMap<>(2);
				btnNameMaps.put(MessageBoxResult.No.getValue(), ResManager.loadKDString("我再想想",
						"AbnormalSignInListPlugin_28", "imc-rim-formplugin", new Object[0]));
				btnNameMaps.put(MessageBoxResult.Yes.getValue(),
						ResManager.loadKDString("忽略", "AbnormalSignInListPlugin_29",
								"imc-rim-formplugin", new Object[0]));
				// The callback id "expense_ignore" is what confirmCallBack matches on to perform
				// the ignore.
				getView().showConfirm(ResManager.loadKDString("标识忽略的单，将不在签收异常列表中展示",
						"AbnormalSignInListPlugin_30", "imc-rim-formplugin", new Object[0]), "", MessageBoxOptions.YesNo,
						ConfirmTypes.Delete, new ConfirmCallBackListener("expense_ignore"), btnNameMaps);
			}
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		String callBackId = messageBoxClosedEvent.getCallBackId();
		// Acts only for this dialog and only when the user chose Yes; any other result leaves data
		// unchanged.
		if("expense_ignore".equals(callBackId)
				&& MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
			EntryGrid qrEntry = this.getControl(ENTRYENTITY);
			// The selection is read again when the dialog closes, so the rows selected at that
			// moment are the ones ignored.
			int[] selectRows = qrEntry.getSelectRows();
			JSONArray jSONArray = new JSONArray();
			for (int i = 0; i < selectRows.length; i++) {
				DynamicObject dynamicObject = this.getModel().getEntryRowEntity(ENTRYENTITY, selectRows[i]);

				// Empty row entities are skipped, so the batch can be shorter than the selection.
				if (!ObjectUtils.isEmpty(dynamicObject)) {
					JSONObject json = new JSONObject();

					json.put("expense_id", dynamicObject.get("expense_id"));
					json.put("expense_num", dynamicObject.get("expense_num"));
					// Each log entry carries the claim id, number and entry id, while serial_no
					// and prev_status stay null.
					json.put("serial_no", null);
					json.put("prev_status", null);
					json.put("entry_id", dynamicObject.get("entityid"));

					jSONArray.add(json);
				}
			}
			ExpenseStatusLogService expenseStatusLogService = new ExpenseStatusLogService();
			// Writes all entries as one batch with operate type "ignore"; queryList excludes any
			// expense_id that has such a log.
			expenseStatusLogService.newExpenseStatusLog(jSONArray, "ignore", null);
			getView().showSuccessNotification(ResManager.loadKDString("忽略成功",
					"AbnormalSignInListPlugin_31", "imc-rim-formplugin", new Object[0]), 3000);
			// Re-querying rebuilds the grid, so the ignored claims drop out of view.
			queryList();
		}
	}
	
	private void queryList() {
		// Rows are cleared first, so an early return on a failed check leaves an empty grid rather
		// than stale results.
		this.clearListData();
		//1.校验参数
		DynamicObjectCollection orgs = (DynamicObjectCollection)this.getModel().getValue("org");
		// Org ids are read from the fbasedataid_id of each multi-basedata row.
		List<Long> orgIds = orgs.stream().map(c->c.getLong("fbasedataid_id")).collect(Collectors.toList());
		if (CollectionUtils.isEmpty(orgIds)) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择核算组织！", "AbnormalSignInListPlugin_32",
					"imc-rim-formplugin", new Object[0]), 2000);
			return;
		}
		//2，查询所有报销单ids
		QFilter expenseFilters = new QFilter("orgid", "in", orgIds);

		String expenseType = (String) this.getModel().getValue("expense_type1");
		String expenseNum = (String) this.getModel().getValue("expense_num1");
		// Type and number filters are added with AND, and only when they are non-blank.
		if (StringUtils.isNotBlank(expenseType)) {
			expenseFilters.and("expense_type", "=", expenseType);
		}
		if (StringUtils.isNotBlank(expenseNum)) {
			expenseFilters.and("expense_num", "=", expenseNum);
		}
		ExpenseService expenseService = new ExpenseService();
		DynamicObjectCollection collection = expenseService.findByFilter("expense_id, expense_num, expense_type, creator_id, expense_amount, entityid", expenseFilters);
		// With no claims found, a tip is shown and no further queries run.
		if (CollectionUtils.isEmpty(collection)) {
			LOGGER.info("报销单结果为空");
			this.getView().showTipNotification(ResManager.loadKDString("查询报销单结果为空！",
					"AbnormalSignInListPlugin_33", "imc-rim-formplugin", new Object[0]), 2000);
			return;
		}
		List<String> expenseIds = collection.stream().map(c->c.getString("expense_id")).collect(Collectors.toList());
		// 排除忽略状态
		ExpenseStatusLogService expenseStatusLogService = new ExpenseStatusLogService();
		// Looks up ignore logs only for the claims just found.
		QFilter logFilters = new QFilter("expense_id", "in", expenseIds);
		logFilters.and("operate_type", "=", "ignore");
		DynamicObjectCollection logCollection = expenseStatusLogService.findByFilter("expense_id", logFilters);
		List<String> ignoreExpenseIds = logCollection.stream().map(c->c.getString("expense_id"))
				.collect(Collectors.toList());
		// The remaining claims keep the order of the first query, minus those with an ignore log.
		List<DynamicObject> expenses = collection.stream().filter(c->!ignoreExpenseIds.contains(c.getString("expense_id")))
				.collect(Collectors.toList());

		expenseIds = expenses.stream().map(c->c.getString("expense_id")).collect(Collectors.toList());

		// The constant "1 = 1" condition gives a base filter that the claim-id condition can be
		// ANDed onto.
		QFilter qFilters = new QFilter("1", "=", 1);
		qFilters.and("expense_id", "in", expenseIds);
		//3,查询报销单关联票据
		ExpenseRelationService expenseRelationService = new ExpenseRelationService();
		DynamicObject[] relCollection = expenseRelationService.findByFilter2("expense_id, serial_no, expense_amount",
				qFilters);
		// With no relations, a tip is shown and the grid stays empty.
		if (relCollection == null || relCollection.length == 0) {
			LOGGER.info("报销单关系结果为空");
			this.getView().showTipNotification(ResManager.loadKDString("查询报销单关系结果为空！",
					"AbnormalSignInListPlugin_34", "imc-rim-formplugin", new Object[0]), 2000);
			return;
		}

		// Relation rows are grouped per claim; each group holds that claim's serial numbers and
		// amounts.
		Map<String, List<DynamicObject>> groupByExpenseId = Arrays.stream(relCollection).collect(Collectors.
				groupingBy(e->e.getString("expense_id")));

		//4，查询签收票据
		List<String> serialNos = Arrays.stream(relCollection).map(c->c.getString("serial_no"))
				.collect(Collectors.toList());

		// Only invoices with original_state "1" among the related serials count as signed in.
		QFilter invFilters = new QFilter("serial_no", "in", serialNos);
		invFilters.and(new QFilter("original_state", "=", "1"));
		InvoiceQueryService invoiceQueryService = new InvoiceQueryService();
		DynamicObjectCollection invCollection = invoiceQueryService.findByFilter("serial_no, original_time", invFilters);

		List<String> finalSerialNos = invCollection.stream().map(c->c.getString("serial_no")).collect(Collectors.toList());

		// 5，查找未签收的单据
		Map<String, List<String>> totalSerialNosMap = new HashMap<>(groupByExpenseId.size());
		Map<String, List<String>> signInSerialNosMap = new HashMap<>(groupByExpenseId.size());
		Map<String, BigDecimal> totalAmountMap = new HashMap<>(groupByExpenseId.size());
		Map<String, Date> minOriginalTimeMap = new HashMap<>(groupByExpenseId.size());

		// For each claim, the signed serials are its related serials that appear among the signed
		// invoices. For example, with serials A, B and C where only A is signed, the sizes are 3
		// and 1 and the claim is kept. If A, B and C were all signed, the sizes match and the
		// claim is skipped, so it never reaches the maps.
		groupByExpenseId.forEach((k,v)->{
			List<String> totalSerialNos = v.stream().map(c->c.getString("serial_no")).collect(Collectors.toList());
			List<String> signInSerialNos = totalSerialNos.stream().filter(num->finalSerialNos.contains(num))
					.collect(Collectors.toList());

			if(totalSerialNos.size() == signInSerialNos.size()){
				return;
			}
			// Null relation amounts are skipped, and the sum starts at zero, so a claim with only
			// null amounts shows 0.
			BigDecimal totalAmount = v.stream().
							filter(expenseRel->expenseRel.getBigDecimal("expense_amount") != null)
							.map(c->c.getBigDecimal("expense_amount"))
							.reduce(BigDecimal.ZERO, BigDecimal::add);
			totalAmountMap.put(k, totalAmount);
			totalSerialNosMap.put(k, totalSerialNos);
			signInSerialNosMap.put(k, signInSerialNos);

			// The earliest original_time among this claim's signed invoices. The early return
			// below only skips this map, so a claim with no dated signed invoice still appears
			// with an empty time.
			Optional<Date> minOriginalTimeOptional = invCollection.stream()
					.filter(c->signInSerialNos.contains(c.getString("serial_no")))
					.filter(inv->!ObjectUtils.isEmpty(inv.getDate("original_time")))
					.map(inv->inv.getDate("original_time"))
					.min(Date::compareTo);
			if(!minOriginalTimeOptional.isPresent()){
				return;
			}
			minOriginalTimeMap.put(k, minOriginalTimeOptional.get());
		});

		// Keeps only claims present in totalSerialNosMap, which are exactly those with at least
		// one unsigned serial.
		List<Map<String, Object>> resultList = expenses.stream()
				.filter(c->totalSerialNosMap.containsKey(c.getString("expense_id")))
				.map(expense->{
					// Keys match entry field names, and each one is written into the new row in
					// insertion order.
					Map<String,Object> temMap = Maps.newLinkedHashMap();
						temMap.put("expense_id", expense.getString("expense_id"));
						temMap.put("expense_num", expense.getString("expense_num"));
						temMap.put("expense_type", expense.getString("expense_type"));
						temMap.put("expense_type_drop", expense.getString("expense_type"));
						temMap.put("creator_id", expense.getString("creator_id"));
						// Serials are joined with commas; viewInvoice splits this string back
						// apart on commas.
						temMap.put("serial_no", CollectionUtils.isEmpty(totalSerialNosMap.get(temMap.get("expense_id")))
								? null : String.join(",", totalSerialNosMap.get(temMap.get("expense_id"))));
						temMap.put("invoice_cnt", CollectionUtils.isEmpty(totalSerialNosMap.get(temMap.get("expense_id")))
								? 0 : totalSerialNosMap.get(temMap.get("expense_id")).size());
						List<String> signSerials = signInSerialNosMap.get(temMap.get("expense_id"));
						// With no signed serials, the column is null and the count is 0.
						temMap.put("sign_in_serial_no", CollectionUtils.isEmpty(signSerials)
								? null : String.join(",", signSerials));
						temMap.put("sign_in_cnt", CollectionUtils.isEmpty(signSerials)
								? 0 : signSerials.size());
						// Claims without a signed, dated invoice get null here.
						temMap.put("original_time", minOriginalTimeMap.get(temMap.get("expense_id")));
						temMap.put("expense_amount", totalAmountMap.get(temMap.get("expense_id")));
						temMap.put("entityid", expense.getString("entityid"));
					return temMap;
				}).collect(Collectors.toList());
		// Rows are created and filled between beginInit and endInit, and the grid is then pushed
		// to the client with updateView.
		this.getModel().beginInit();
		resultList.stream().forEach(map->{
			int row = this.getModel().createNewEntryRow(AbnormalSignInListPlugin.ENTRYENTITY);
			map.entrySet().stream().forEach(modelEntry->
					this.getModel().setValue(modelEntry.getKey(), modelEntry.getValue(), row));
		});
		this.getModel().endInit();
		this.getView().updateView(AbnormalSignInListPlugin.ENTRYENTITY);
	}

	
	/**
	 * 功能描述：数据清空
	 *
	 */
	private void clearListData() {
		// Removes every row of the entry so the next query starts from an empty grid.
		this.getModel().deleteEntryData(ENTRYENTITY);
	}

	
	@Override
	public void hyperLinkClick(HyperLinkClickEvent event) {
		// Takes the entity of the clicked row; an empty row ends the handler.
		DynamicObject dynamicObject = this.getModel().getEntryRowEntity(ENTRYENTITY, event.getRowIndex());
		if (ObjectUtils.isEmpty(dynamicObject)) {
			return;
		}
		// Dispatches on the clicked column: the claim number opens the claim, and the two counts
		// open the invoice lists. Other columns do nothing.
		if (StringUtils.equals("expense_num", event.getFieldName())) {
			String expenseId = dynamicObject.getString("expense_id");
			this.operate(expenseId);
		} else if (StringUtils.equals("invoice_cnt", event.getFieldName())) {
		   this.viewInvoice(dynamicObject);
		} else if (StringUtils.equals("sign_in_cnt", event.getFieldName())) {
			this.viewSignInInvoice(dynamicObject);
		}
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent event) {
		// Fetches the orgs the user may access for this list form and permission item.
		HasPermOrgResult hasPermOrgResult = PermissionUtils.getAllPermOrgs(this.getView(), "rim_abnormal_sign_in_list", "47150e89000000ac");
		// Users with all-org permission see the F7 unfiltered; otherwise an id-in filter limits it
		// to the permitted orgs.
		if(!hasPermOrgResult.hasAllOrgPerm()) {
			//组织权限过滤
			QFilter idQFilter = new QFilter("id", "in", hasPermOrgResult.getHasPermOrgs());
			// The cast assumes the F7 opens as a list form.
			ListShowParameter formShowParameter = (ListShowParameter)event.getFormShowParameter();
			formShowParameter.getListFilterParameter().getQFilters().add(idQFilter);
		}
	}
	
	/**
	 * 功能描述：查看报销单
	 */
	public void operate(String mainId) {
		// Reads the first rim_expense_relation row for the claim id to get its entity and
		// reimbursement id.
		QFilter filter = new QFilter("expense_id","=", mainId);
		DynamicObject dynamicObject = QueryServiceHelper.queryOne("rim_expense_relation", "resource,view_page,entityid,expense_id,expense_num,expense_type,create_time,reimbursingid"
				, new QFilter[]{filter});
		if (ObjectUtils.isEmpty(dynamicObject)) {
			this.getView().showTipNotification(ResManager.loadKDString("没有报销单信息", "AbnormalSignInListPlugin_35","imc-rim-formplugin", new Object[0]), 2000);
		} else {
			//打开详情
			DynamicObject expense = dynamicObject;
			String expenseId = expense.getString("expense_id");
			String entityid = expense.getString("entityid");
			// The entity id is resolved from the claim id and the stored entityid before its
			// metadata is checked.
			entityid= ExpenseConstant.getExpenseEntityId(expenseId,entityid);
			// Detail opens only when metadata exists for that entity; otherwise a tip is shown.
			if (MetadataUtil.exists(entityid)) {
				String expenseid = expense.getString("expense_id");
				String reimbursingid = expense.getString("reimbursingid");

				// A blank stored reimbursingid is derived from the claim id and entity id.
				if (StringUtils.isEmpty(reimbursingid)){
					reimbursingid = ExpenseConstant.getExpenseReimbursingid(expenseid,entityid);
				}
				LOGGER.info("打开报销单详情{}:{}", entityid, reimbursingid);
				this.showDetail(reimbursingid, entityid);

			} else {
				this.getView().showTipNotification(ResManager.loadKDString("没有报销单详情", "AbnormalSignInListPlugin_36","imc-rim-formplugin", new Object[0]), 2000);
			}
		}
	}

	
	/**
	 * Handles the close of any child form opened with this plugin as callback, without checking
	 * the action id. When a map with reimbursingId and entityid comes back, that detail is opened.
	 */
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		Map<String,String> returnData = (Map<String,String>)closedCallBackEvent.getReturnData();
			if (returnData != null) {
				String expenseid = returnData.get("reimbursingId");
				String entityid = returnData.get("entityid");
				this.showDetail(expenseid, entityid);
			}
	}

	
	private void showDetail(String expenseid, String entityid) {
		// The id string goes through BigDecimalUtil to a long. An id of "0" gives 0, fails the
		// at-least-1 check and shows the tip.
		Long pkId = BigDecimalUtil.transDecimal(expenseid).longValue();
		if (pkId >= 1 && !StringUtils.isEmpty(entityid)) {
			QFilter filter = new QFilter("id","=", pkId);
			// Checks that the record exists in the target entity before opening the form.
			DynamicObject obj = QueryServiceHelper.queryOne(entityid,"id", new QFilter[]{filter});
			if (obj == null) {
				this.getView().showTipNotification(
						String.format(ResManager.loadKDString("id:%1$s单据不存在", "AbnormalSignInListPlugin_26",
								"imc-rim-formplugin", new Object[0]), expenseid),
						2000);
			} else {
				// The tab caption is the entity's display name when one is set.
				MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityid);
				FormShowParameter showParameter = new FormShowParameter();
				Map<String, Object> customParams = new HashMap<>(8);
				customParams.put("entityid",entityid);
				customParams.put("pkId",pkId);
				showParameter.setCustomParams(customParams);
				// The detail form receives the entity id and primary key as custom parameters.
				showParameter.setFormId("rim_expense_detail");
				if (mainEntityType.getDisplayName() != null) {
					showParameter.setCaption(mainEntityType.getDisplayName().getLocaleValue());
				}
				showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
				// Closing the detail routes through closedCallBack with action "view_expense".
				CloseCallBack closeCallBack = new CloseCallBack(this, "view_expense");
				showParameter.setCloseCallBack(closeCallBack);
				this.getView().showForm(showParameter);
			}
		} else {
			this.getView().showTipNotification(ResManager.loadKDString("没有报销单详情", "AbnormalSignInListPlugin_36","imc-rim-formplugin", new Object[0]), 2000);
		}
	}

	/**
	 * 功能描述：查看关联票据
	 */
	public void viewInvoice(DynamicObject dynamicObject) {
		String serialNos = dynamicObject.getString("serial_no");
		// Splits the comma-joined serial string written by queryList back into a list.
		String[] serialNoStr = StringUtils.split(serialNos, ",");
		// A null or empty serial list shows a tip and opens nothing.
		if (serialNoStr == null || serialNoStr.length == 0) {
			this.getView().showTipNotification(ResManager.loadKDString("没有报销单详情", "AbnormalSignInListPlugin_36","imc-rim-formplugin", new Object[0]), 2000);
			return;
		}
		openInvoceList(dynamicObject,Arrays.asList(serialNoStr));
	}
	 /**
	 * 功能描述：查看已签收发票
	 */
	public void viewSignInInvoice(DynamicObject dynamicObject) {
		String signInSerialNo = dynamicObject.getString("sign_in_serial_no");
		// Uses the signed-serial string, which is null when no invoice of the claim is signed.
		String[] signInSerialNos = StringUtils.split(signInSerialNo, ",");
		if (signInSerialNos == null || signInSerialNos.length == 0) {
			this.getView().showTipNotification(ResManager.loadKDString("没有已签收的发票", "AbnormalSignInListPlugin_37","imc-rim-formplugin", new Object[0]), 2000);
			return;
		}
		openInvoceList(dynamicObject, Arrays.asList(signInSerialNos));
	}

	/**
	 * Opens rim_view_invoice in a new main tab for the given serials. It passes the claim type and
	 * id, a resource caption, and the serial list under serialList.
	 */
	private void openInvoceList(DynamicObject dynamicObject, List<String> taxNoList) {
		FormShowParameter param = new FormShowParameter();
 		Map<String,Object> customParams = new HashMap<>(8);
		customParams.put("billType", dynamicObject.getString("expense_type"));
		customParams.put("expenseId", dynamicObject.getString("expense_id"));
		customParams.put("resource", ResManager.loadKDString("发票助手4", "AbnormalSignInListPlugin_38","imc-rim-formplugin", new Object[0]));
		customParams.put("serialList", taxNoList);
		param.setCustomParams(customParams);
		param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		param.setFormId("rim_view_invoice");
		// Uses callback id "rim_view_invoice"; closedCallBack opens a detail only if the invoice
		// view returns a map.
		CloseCallBack closeCallBack = new CloseCallBack(this, "rim_view_invoice");
		param.setCloseCallBack(closeCallBack);
		this.getView().showForm(param);
	}
}
