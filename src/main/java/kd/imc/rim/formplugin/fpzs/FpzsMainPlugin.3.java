package kd.imc.rim.formplugin.fpzs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.rim.common.constant.FpzsConstant;
import kd.imc.rim.common.invoice.collector.ScannerService;
import kd.imc.rim.common.invoice.fpzs.FpzsMainService;
import kd.imc.rim.common.invoice.verify.VerifyService;
import kd.imc.rim.common.license.LicenseFormPlugin;
import kd.imc.rim.formplugin.fpzs.operate.FpzsOperateService;
import org.apache.commons.lang3.StringUtils;

/**
 * 发票助手主页面
 */
public class FpzsMainPlugin extends LicenseFormPlugin implements RowClickEventListener, UploadListener, TabSelectListener {

	private static Log logger = LogFactory.getLog(FpzsMainPlugin.class);

	@Override
	public void tabSelected(TabSelectEvent tabSelectEvent) {
		String tab = tabSelectEvent.getTabKey();
		getPageCache().put("tabSelect", tab);
		String entityId = this.getView().getEntityId();
		if (tab.equalsIgnoreCase("tab_invoice")
				|| tab.equalsIgnoreCase("tab_oversea")) {
			JSONObject param = FpzsMainService.cacheCustomParam(this);
			String billType = param.getString("billType");

			Boolean hasPerm = FpzsMainService.showOperateFpzs(this, billType, tab);
			if (!hasPerm) {
				//无操作权限时切换显示的面板
				getView().setVisible(true, "flexpanelap11");
				getView().setVisible(false, "flexpanelap1");
			}
			if (!hasPerm && "tab_invoice".equals(tab)) {
				getView().setVisible(false, "tab_invoice"); //设置不可见
			} else if (!hasPerm && "tab_oversea".equals(tab)) {
				getView().setVisible(false, "tab_oversea"); //设置不可见
			}

			//判断上传功能权限
			JSONObject pcConfigMap = FpzsMainService.getOperateConfigMap(billType, "pc_config_tag");
			String operate_upload = (String) pcConfigMap.get("operate_upload");
			String operate_upload_perm = (String) FpzsConstant.createPermMap().get("operate_upload");
			String overSea_operate_upload = (String) pcConfigMap.get("pc_oversea_file_upload");
			String overSea_operate_upload_perm = (String) FpzsConstant.createPermMap().get("pc_oversea_file_upload");
			Boolean flag = FpzsMainService.getPermissionResult(operate_upload, operate_upload_perm, entityId);
			Boolean flag_oversea = FpzsMainService.getPermissionResult(overSea_operate_upload, overSea_operate_upload_perm, entityId);
			CustomControl customControl = this.getControl("custom_upload");
			String keID = "";
			//境外单判断权限
			if (flag_oversea && tab.equalsIgnoreCase("tab_oversea")) {
				ScannerService.initUpload(customControl, true, keID);
			} else if (!flag_oversea && tab.equalsIgnoreCase("tab_oversea")) {
				//移除上传插件
				ScannerService.removeUpload(customControl);
			}
			//境内单判断权限
			if (flag && tab.equalsIgnoreCase("tab_invoice")) {
				ScannerService.initUpload(customControl, true, keID);
			} else if (!flag && tab.equalsIgnoreCase("tab_invoice")) {
				//移除上传插件
				ScannerService.removeUpload(customControl);
			}
		}
		//刷新当前的table
        showFlex();
	}

	/**
	 * 单选框切换时重新刷新发票展示
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		IDataEntityProperty proper = e.getProperty();
		if ("radiogroup".equals(proper.getName())) {
			//切换数据源，重新刷新展示的table
			showSelectInvoice(null, null, null);
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		String key = afterDoOperationEventArgs.getOperateKey();
		//弹出上传附件界面
		if ("upload_attach".equals(key)) {
			String serialNo = getInvoiceCardSerialNo("invoice_card_entry");
			if (StringUtils.isNotEmpty(serialNo)) {
				this.getPageCache().put("add_attach", serialNo);
			}
			showAttachUpload();
		}
		//弹出上传附件界面
		if ("upload_attach_unimport".equals(key)) {
			String serialNo = getInvoiceCardSerialNo("error_invoice_card_entry");
			if (StringUtils.isNotEmpty(serialNo)) {
				this.getPageCache().put("add_attach", serialNo);
			}
			showAttachUpload();
		}
		//查看/修改发票
		if ("invoice_view".equals(key)) {
			String serialNo = getInvoiceCardSerialNo("invoice_card_entry");
			if (StringUtils.isNotEmpty(serialNo)) {
				showInvoiceEdit(serialNo);
			}
		}
		//查看/修改未导入发票
		if ("invoice_view_unimport".equals(key)) {
			String serialNo = getInvoiceCardSerialNo("error_invoice_card_entry");
			if (StringUtils.isNotEmpty(serialNo)) {
				showInvoiceEdit(serialNo);
			}
		}
		//附件列表界面删除当前行
		if ("delete_attach".equals(key)) {
			deleteCurrentEntry("attach_grid_entry");
		}
		//编辑附件信息
		if ("edit_attach".equals(key)) {
			showAttachEdit();
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		String actionId = closedCallBackEvent.getActionId();
		Object returnData = closedCallBackEvent.getReturnData();
		if (returnData != null && "rim_fpzs_company_invoice".equals(actionId)) {
			Map<String, Object> returnDataMap = (Map<String, Object>) returnData;
			List<Long> invoiceIds = (List<Long>) returnDataMap.get("invoiceIds");
			showSelectInvoice(invoiceIds, null, null);
			String isPerson = (String) returnDataMap.get("isPerson");
			if ("1".equals(isPerson)) {
				addPersonalAttach(invoiceIds);
			}
		} else if (returnData != null && "rim_fpzs_attach_list".equals(actionId)) {
			Map<String, Object> returnDataMap = (Map<String, Object>) returnData;
			Object[] attachIds = (Object[]) returnDataMap.get("attachIds");
			if (ObjectUtils.isEmpty(attachIds)) {
				return;
			}
			DynamicObject[] attachs = BusinessDataServiceHelper.load(attachIds,
					EntityMetadataCache.getDataEntityType("rim_attach"));
			//把附件展示到界面
			showAttachs(attachs, "");
			int attachCount = getModel().getEntryRowCount("attach_grid_entry");
			showAttachFlex(attachCount);
		} else if (returnData != null && "rim_inv_collect_enter".equals(actionId)) {
			Map<String, Object> returnDataMap = (Map<String, Object>) returnData;
			if (null != returnDataMap.get("invoiceIds")) {
				List<Long> invoiceIds = (List<Long>) returnDataMap.get("invoiceIds");
				showSelectInvoice(invoiceIds, null, null);
			}
		} else if (returnData != null && "rim_fpzs_attach_edit".equals(actionId)) {
			//修改附件信息后 回调的处理
			Map<String, Object> returnDataMap = (Map<String, Object>) returnData;
			updateAttachData(returnDataMap);
		} else if (returnData != null && "rim_inv_collect_edit".equals(actionId)) {
			//修改发票后刷新发票列表数据
			Map<String, Object> returnDataMap = (Map<String, Object>) returnData;
			logger.info("修改结果：" + SerializationUtils.toJsonString(returnData));
			updateInvoiceData(returnDataMap);
		} else if (returnData != null && "rim_san_gun".equals(actionId)) {
			//返回了扫码的发票id
			Map<String, Object> returnDataMap = (Map<String, Object>) returnData;
			List<Long> invoiceIds = (List<Long>) returnDataMap.get("invoiceIds");
			showSelectInvoice(invoiceIds, null, null);
		} else if (returnData != null && "retryCallback".equals(actionId)) {
			Map<String, Object> returnDataMap = (Map<String, Object>) returnData;
			JSONArray successData = JSONArray.parseArray(returnDataMap.get("successData").toString());
			logger.info("发票助手采集重试处理完毕:" + successData);
			if (successData.size() > 0) {
				List<Long> invoiceIds = new ArrayList<>(8); //下载成功有mainId的
				List<Long> uncheckInvoiceIds = new ArrayList<>(8); //下载成功有uncheckId的
				JSONArray showInvoiceArray = new JSONArray(); //下载成功mainId为空的要单独处理
				for (int invoiceIndex = 0, invoiceSize = successData.size(); invoiceIndex < invoiceSize; invoiceIndex++) {
					JSONObject invoice = successData.getJSONObject(invoiceIndex);
					String mainId = invoice.getString("mainId");
					String unCheckId = invoice.getString("unCheckId");
					if (StringUtils.isNotEmpty(unCheckId)) {
						uncheckInvoiceIds.add(Long.valueOf(unCheckId));
					} else if (StringUtils.isNotEmpty(mainId)) {
						invoiceIds.add(Long.valueOf(mainId));
					} else {
						showInvoiceArray.add(invoice);
					}
				}
				//展示发票数据
				showSelectInvoice(invoiceIds, uncheckInvoiceIds, showInvoiceArray);
			}
		} else if (returnData != null && "rim_attach_upload".equals(actionId)) {
			Map<String, Object> returnDataMap = (Map<String, Object>) returnData;
			if (!ObjectUtils.isEmpty(returnDataMap.get("uploadUrls"))) {
				String uploadUrlsStr = returnDataMap.get("uploadUrls").toString();
				JSONArray uploadUrls = JSONArray.parseArray(uploadUrlsStr);
				Tab tabAp = this.getControl("tabap");
				tabAp.activeTab("tab_attach");
				updateAttachView(uploadUrls);
			}
		} else if (returnData != null && "bdm_attach_type".equals(actionId)) {
			ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) returnData;
			modifyAttachType(selectedRows);
		} else if (returnData != null && "editclass_callback".equals(actionId)) {
			Map<String, Object> callBackReturn = (Map<String, Object>) returnData;
			JSONArray mainIds = (JSONArray) callBackReturn.get("mainIds");
			JSONArray uncheckIds = (JSONArray) callBackReturn.get("uncheckIds");
			JSONArray showArray = new JSONArray();
			if (!CollectionUtils.isEmpty(mainIds)) {
				for (Object mainId : mainIds) {
					JSONObject obj = new JSONObject();
					obj.put("mainId", mainId);
					showArray.add(obj);
				}
			}
			if (!CollectionUtils.isEmpty(uncheckIds)) {
				for (Object uncheckId : uncheckIds) {
					JSONObject obj = new JSONObject();
					obj.put("unCheckId", uncheckId);
					showArray.add(obj);
				}
			}

			showTipRefresh(showArray, false);
		}

		FpzsOperateService service = FpzsOperateService.newInstance(this, actionId);
		if (service != null) {
			service.closedCallBack(closedCallBackEvent);
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		String callBackId = messageBoxClosedEvent.getCallBackId();
		if ("downJsScanner".equals(callBackId)) {
			if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
				ScannerService.downJsScanner(this);
			}
		} else if ("del_attach".equals(callBackId)) {
			if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
				//删除附件列表行
				deleteEntryData("attach_grid_entry", false);
			}
		} else if ("clear_attach".equals(callBackId)) {
			if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
				//清空附件列表行
				deleteEntryData("attach_grid_entry", true);
			}
		} else if ("clear_import_invoice_List".equals(callBackId)) {
			if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
				//清空正常发票表格行
				operateCustomTable("import", "clearTable");
			}
		} else if ("clear_error_invoice_List".equals(callBackId)) {
			if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
				//清空异常发票表格行
				operateCustomTable("error", "clearTable");
			}
		} else if ("delete_import_invoice_List".equals(callBackId)) {
			if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
				//删除正常发票表格选中行
				operateCustomTable("import", "deleteRow");
			}
		} else if ("delete_error_invoice_List".equals(callBackId)) {
			if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
				//删除异常发票表格选中行
				operateCustomTable("error", "deleteRow");
			}
		} else if ("editclass_callback".equals(callBackId)) {
			if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
				FormShowParameter param = new FormShowParameter();
				param.getOpenStyle().setShowType(ShowType.Modal); // 设置打开样式
				param.setFormId("rim_chose_invoice_class");
				CloseCallBack closeCallBack = new CloseCallBack(this, "editclass_callback");
				param.setCloseCallBack(closeCallBack);
				String cacheMainIds = getView().getPageCache().get("cache_mainIds");
				String cacheUncheckIds = getView().getPageCache().get("cache_uncheckIds");

				JSONArray mainIds = JSONArray.parseArray(cacheMainIds);
				JSONArray uncheckIds = JSONArray.parseArray(cacheUncheckIds);

				param.setCustomParam("mainIds", mainIds);
				param.setCustomParam("uncheckIds", uncheckIds);
				getView().showForm(param);
			}
		}
	}

	/**
	 * 清空表格数据
	 *
	 * @param eventArgs
	 */
	private void clearInvoiceTable(String eventArgs) {
		JSONObject json = JSON.parseObject(eventArgs);
		String tableId = json.getString("tableId");
		String tableType = tableId.indexOf("error") >= 0 ? "error" : "import";

		JSONObject dataJson = FpzsMainService.getInvoiceDataCache(getView().getPageId());
		JSONArray invoiceVerifyData2 = new JSONArray();
		if (dataJson != null) {
			Iterator<Map.Entry<String, Object>> iterator = dataJson.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry<String, Object> entry = iterator.next();
				String key = entry.getKey(); //直接取key  方便后边直接删除元素
				JSONObject obj = dataJson.getJSONObject(key);
				//删除不规范数据的缓存   导入的缓存满足 非过滤数据 这些都是有效数据
				Boolean filterFlag = FpzsMainService.isFilter(obj);
				String verifyInvoiceKey = obj.getString("serialNo");
				if ("error".equals(tableType) && filterFlag) {
					invoiceVerifyData2.add(obj);
					iterator.remove(); //避免 java.util.ConcurrentModificationException
				}
				if ("import".equals(tableType) && !filterFlag) {
					invoiceVerifyData2.add(obj);
					iterator.remove();
				}
			}
			//保存到缓存 供下个界面使用
			saveInvoiceDataCache(dataJson.toJSONString());
			saveVerifyResult(invoiceVerifyData2);
			//刷新当前的table
            showFlex();
		}
	}

	private JSONArray getSelectedCardInvoice(String tableId) {
		JSONArray array = new JSONArray();
		if (StringUtils.isNotEmpty(tableId) && tableId.endsWith("import")) {
			CardEntry importCardEntry = getControl("invoice_card_entry");
			int[] importSelectedRows = importCardEntry.getSelectRows();
			if (importSelectedRows == null || importSelectedRows.length == 0) {
				this.getView().showTipNotification(ResManager.loadKDString("请先选择需要删除的发票", "FpzsMainPlugin_123", "imc-rim-formplugin"),
						2000);
				return array;
			}
			for (int i = 0; i < importSelectedRows.length; i++) {
				String serialNo = getModel().getValue("import_serial_no", importSelectedRows[i]).toString();
				array.add(serialNo);
			}
		} else if (StringUtils.isNotEmpty(tableId) && tableId.endsWith("error")) {
			CardEntry errorCardEntry = getControl("error_invoice_card_entry");
			int[] errorSelectedRows = errorCardEntry.getSelectRows();
			if (errorSelectedRows == null || errorSelectedRows.length == 0) {
				this.getView().showTipNotification(ResManager.loadKDString("请先选择需要删除的发票", "FpzsMainPlugin_123", "imc-rim-formplugin"),
						2000);
				return array;
			}
			for (int i = 0; i < errorSelectedRows.length; i++) {
				String serialNo = getModel().getValue("error_serial_no", errorSelectedRows[i]).toString();
				array.add(serialNo);
			}
		}
		return array;
	}

	/**
	 * 卡片删除发票
	 *
	 * @param tableId 表格id
	 * @param array   要删除的发票流水号，为空时取卡片选中行
	 */
	private void deleteCardInvoiceRow(String tableId, JSONArray array) {
		if (array == null || array.size() == 0) {
			array = getSelectedCardInvoice(tableId);
		}

		DynamicObjectCollection invoiceCardDatas = getModel().getEntryEntity("invoice_card_entry");
		DynamicObjectCollection errorInvoiceCardDatas = getModel().getEntryEntity("error_invoice_card_entry");

		if (!CollectionUtils.isEmpty(invoiceCardDatas) && StringUtils.isNotEmpty(tableId) && tableId.endsWith("import")) {
			List<Integer> importIndexList = new ArrayList<>(invoiceCardDatas.size());
			int i = 0;
			for (DynamicObject invoiceCardData : invoiceCardDatas) {
				if (invoiceCardData == null) {
					continue;
				}
				String importSerialNo = invoiceCardData.getString("import_serial_no");
				if (array.size() > 0 && array.contains(importSerialNo)) {
					importIndexList.add(i);
				}
				i++;
			}
			if (!CollectionUtils.isEmpty(importIndexList)) {
				int[] importIndex = new int[importIndexList.size()];
				for (int m = 0; m < importIndex.length; m++) {
					importIndex[m] = importIndexList.get(m);
				}
				getView().getModel().deleteEntryRows("invoice_card_entry", importIndex);
			}
		}

		if (!CollectionUtils.isEmpty(errorInvoiceCardDatas) && StringUtils.isNotEmpty(tableId)
				&& tableId.endsWith("error")) {
			List<Integer> errorIndexList = new ArrayList<>(errorInvoiceCardDatas.size());
			int i = 0;
			for (DynamicObject errorInvoiceCardData : errorInvoiceCardDatas) {
				if (errorInvoiceCardData == null) {
					continue;
				}
				if (array.contains(errorInvoiceCardData.getString("error_serial_no"))) {
					errorIndexList.add(i);
				}
				i++;
			}
			if (!CollectionUtils.isEmpty(errorIndexList)) {
				int[] errorIndex = new int[errorIndexList.size()];
				for (int m = 0; m < errorIndex.length; m++) {
					errorIndex[m] = errorIndexList.get(m);
				}
				getView().getModel().deleteEntryRows("error_invoice_card_entry", errorIndex);
			}
		}
	}

	private void deleteInvoiceRow(String eventArgs) {
		JSONObject json = JSON.parseObject(eventArgs);
		String tableId = json.getString("tableId");
		JSONArray array = new JSONArray();
		array = json.getJSONArray("rows");
		if (CollectionUtils.isEmpty(array)) {
			this.getView().showTipNotification(ResManager.loadKDString("请先选择需要删除的发票", "FpzsMainPlugin_123", "imc-rim-formplugin"), 2000);
			return;
		}

		this.updateInvoiceCache(array); // 更新缓存发票信息
		this.deleteCardInvoiceRow(tableId, array);

		//刷新当前的table
        showFlex();
	}

	private void updateInvoiceCache(JSONArray array) {
		JSONObject dataJson = FpzsMainService.getInvoiceDataCache(getView().getPageId());
		JSONArray invoiceVerifyData = new JSONArray();
		if (dataJson != null) {
			for (int i = 0; i < array.size(); i++) {
				invoiceVerifyData.add(dataJson.getJSONObject(array.getString(i)));
				dataJson.remove(array.getString(i));
			}
			//删除数据后 需要对重复的数据进行重新验证
			if (!dataJson.isEmpty()) {
				String uuid = this.getView().getPageId();
				Map<String, Object> customParam = FpzsMainService.getCustomParam(this);
				//做一次查重验证 判断是否重复
				VerifyService.verifySequenceNo(customParam, dataJson);
				//更新界面展示的数据
				FpzsMainService.updateInvoiceGrid(this, dataJson);
			}
			//保存到缓存 供下个界面使用
			saveInvoiceDataCache(dataJson.toJSONString());
			saveVerifyResult(invoiceVerifyData);
		}
	}

	/**
	 * 卡片模式下取当前行的发票流水号
	 *
	 * @param invoiceEntry 操作的分录
	 */
	private String getInvoiceCardSerialNo(String invoiceEntry) {
		String serialNo = null;
		String invoiceModel = this.getView().getPageCache().get("invoice_list_model");
		if (!StringUtils.isEmpty(invoiceModel) && "card".equals(invoiceModel)) {
			int rowIndex = getModel().getEntryCurrentRowIndex(invoiceEntry);
			if ("invoice_card_entry".equals(invoiceEntry)) {
				serialNo = getModel().getValue("import_serial_no", rowIndex).toString();
			} else if ("error_invoice_card_entry".equals(invoiceEntry)) {
				serialNo = getModel().getValue("error_serial_no", rowIndex).toString();
			}
			return serialNo;
		}
		return serialNo;
	}
}
