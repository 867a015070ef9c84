/*
 * Backs a dialog listing files whose invoice recognition failed, so the user can run recognition
 * on them again. Rows come from the "retryArray" custom parameter. A retry is started either by
 * the toolbar "retry" item, for any number of rows, or by the "retry_recognition" operation, for
 * exactly one row. Each retry sends the file through recognition services chosen by its extension.
 * Successful results pile up in the page cache under "successData", and their row indices under
 * "remove_index". Those rows are deleted once the whole batch ends, and the gathered "successData"
 * is handed back to the parent form when the dialog closes.
 */
package kd.imc.rim.formplugin.collector;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.service.EInvoiceZipXmlDealService;
import kd.imc.rim.common.service.ElectAccVoucherService;
import kd.imc.rim.common.service.ExcelInvoiceUploadService;
import kd.imc.rim.common.service.RecognitionCheckService;
import kd.imc.rim.common.utils.FileUtils;

import org.apache.commons.lang3.StringUtils;

public class InvoiceRecognitionRetryPlugin extends AbstractFormPlugin implements HyperLinkClickListener {

	private static Log logger = LogFactory.getLog(InvoiceRecognitionRetryPlugin.class);

	/**
	 * 识别失败可重试列表
	 */
	private static final String retryList = "retry_list";

	/**
	 * 注册事件监听
	 * @param e
	 */
	@Override
	public void registerListener(EventObject e) {
		// Without these registrations neither hyperLinkClick nor itemClick would be called, since
		// the grid links and the "toolbarap" toolbar only report to listeners added here.
		EntryGrid entryGrid = this.getView().getControl(retryList);
		entryGrid.addHyperClickListener(this);
		this.addItemClickListeners("toolbarap");
	}

	/**
	 * 按钮点击事件监听
	 * @param evt
	 */
	@Override
	public void itemClick(ItemClickEvent evt) {
		String operateKey = evt.getItemKey();
		if ("retry".equals(operateKey)) {
			EntryGrid entryGrid = this.getControl(retryList);
			int[] selectRows = entryGrid.getSelectRows();
			if (selectRows.length < 1) {
				this.getView().showTipNotification(
						ResManager.loadKDString("请选择数据!", "InvoiceRecognitionRetryPlugin_0", "imc-rim-formplugin"),
						3000);
				return;
			}
			DynamicObjectCollection entryEntity = this.getView().getModel().getEntryEntity(retryList);
			if (entryEntity.size() == 0) {
				this.getView().showTipNotification(ResManager.loadKDString("请重新上传文件",
						"InvoiceRecognitionRetryPlugin_5", "imc-rim-formplugin"), 3000);
				return;
			}
			// Rows are retried in selection order while their indices still match the grid.
			// Deletion waits until after the loop because deleting a row inside it would shift the
			// indices of the selected rows still to come. An IOException on one row is only
			// logged, and the loop goes on to the next row.
			for (int index : selectRows) {
				try {
					this.retry(index);
				} catch (IOException e) {
					logger.info("InvoiceRecognitionRetryPlugin IOException:{}", e);
				}
			}
			// Deletes every row that succeeded in this batch in one call, using the indices that
			// retry gathered.
			removeEntryList(getPageCache().get("remove_index"));
		}
	}

	/**
	 * 超链接点击事件监听
	 * @param hyperLinkClickEvent
	 */
	@Override
	public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
		// 获取当前行
		DynamicObject dynamicObject = this.getView().getModel().getEntryEntity(retryList).get(hyperLinkClickEvent.getRowIndex());
		String fileName = dynamicObject.getString("file_name");
		// Excel rows stop here with a tip, so only non-Excel files reach the preview form.
		if (FileUtils.isExcel(fileName)) {
			this.getView().showTipNotification(
					ResManager.loadKDString("excel文件不支持预览", "InvoiceRecognitionRetryPlugin_1", "imc-rim-formplugin"), 2000);
			return;
		}
		String fileUrl = dynamicObject.getString("file_url");
		Map<String, Object> customParams = new HashMap<>(4);
		customParams.put("fileUrl", fileUrl);
		// A null callback id means newPage attaches no close callback, so nothing runs here when
		// the preview closes.
		FormShowParameter showParameter = this.newPage("rim_inv_file_preview", customParams, null);
		showParameter.setCaption(ResManager.loadKDString("文件预览", "InvoiceRecognitionRetryPlugin_2", "imc-rim-formplugin"));
		this.getView().showForm(showParameter);
	}

	/**
	 * 单据操作执行完成后事件
	 * @param afterDoOperationEventArgs
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		String operateKey = afterDoOperationEventArgs.getOperateKey();
		if ("retry_recognition".equals(operateKey)) {
			EntryGrid entryGrid = this.getControl(retryList);
			int[] selectRows = entryGrid.getSelectRows();
			// Unlike the toolbar path, this operation refuses zero or several selected rows.
			if (selectRows.length != 1) {
				this.getView().showTipNotification(
						ResManager.loadKDString("请选择一条数据!", "InvoiceRecognitionRetryPlugin_3", "imc-rim-formplugin"),
						3000);
				return;
			}
			try {
				this.retry(selectRows[0]);
			} catch (IOException e) {
				logger.info("InvoiceRecognitionRetryPlugin IOException:{}", e);
			}
			removeEntryList(getPageCache().get("remove_index"));
		}
	}

	/**
	 * 移除单据体中已识别成功的行
	 * @param removeIndex 逗号分隔的行号
	 */
	private void removeEntryList(String removeIndex) {
		if (StringUtils.isEmpty(removeIndex)) {
			return;
		}
		// For example, the cached "0,2" becomes {0, 2}. The cache entry is then removed because
		// those indices are stale once the rows shift, and the next batch must start from empty.
		String[] split = removeIndex.split(",");
		int[] target = new int[split.length];
		for (int i = 0; i < split.length; i++) {
			target[i] = Integer.parseInt(split[i]);
		}
		this.getModel().deleteEntryRows(retryList, target);
		getPageCache().remove("remove_index");
	}

	/**
	 * 重试识别
	 * @param index 单据体行
	 * @throws IOException 程序异常
	 */
	private void retry(int index) throws IOException {
		DynamicObject dynamicObject = this.getView().getModel().getEntryEntity(retryList).get(index);
		String fileUrl = dynamicObject.getString("file_url");
		String fileName = dynamicObject.getString("file_name");
		// A row with an empty file_url is skipped silently: it stays in the grid and its
		// description is left unchanged.
		if (StringUtils.isNotEmpty(fileUrl)) {
			JSONObject invoiceResult = new JSONObject();
			Long orgId = RequestContext.get().getOrgId();
			// 参考识别请求中予以提交上去
			Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
			// The dialog must be opened with a "businessParam" custom parameter. If it is missing,
			// calling toString on the null value throws.
			JSONObject businessParam = JSONObject.parseObject(customParams.get("businessParam").toString());
			// 电票文件处理
			// 是否是待处理类型
			boolean isNeedDeal = FileUtils.checkFileType(fileName, new String[] { "zip", "ofd", "pdf" });
			if (isNeedDeal) {
				ElectAccVoucherService electAccVoucherService = new ElectAccVoucherService();
				invoiceResult = electAccVoucherService.dealVoucher(fileUrl, fileName, orgId, businessParam, null);
			}

			// 电专票文件处理
			boolean isZipXmlEI = FileUtils.checkFileType(fileName, new String[] { "zip", "xml" });
			if (isZipXmlEI) {
				// Zip and xml files reach the zip/xml service only when the voucher step did not
				// return "0000". For example, "a.zip" whose voucher result is "0000" skips this
				// step, while "b.xml" always runs it because its result is still empty.
				if (!"0000".equals(invoiceResult.getString("errcode"))) {
					invoiceResult = EInvoiceZipXmlDealService
							.analysisAndCheckSave(fileUrl, fileName, orgId, businessParam, null);
				}
			}

			// 非成功或者待处理文件走正常流程
			if (!"0000".equals(invoiceResult.getString("errcode"))) {
				if (FileUtils.isExcel(fileName)) {
					// Excel文件识别
					invoiceResult = ExcelInvoiceUploadService.getInstance().uploadExcelInvoice(fileUrl, fileName, null, businessParam);
				} else {
					// 文件识别
					invoiceResult = RecognitionCheckService.getInstance().recognitionCheckInvoice(fileUrl, fileName, null, businessParam);
				}
			}
			logger.info(fileUrl + "重试识别结果：" + invoiceResult);
			// A result counts as success only if ResultContant accepts it and it has at least one
			// entry in "data" or in "attach". A successful but empty result goes to the failure
			// branch.
			boolean dataFlag = null != invoiceResult.get("data") && invoiceResult.getJSONArray("data").size() > 0;
			boolean attachFlag = null != invoiceResult.get("attach") && invoiceResult.getJSONArray("attach").size() > 0;
			if (ResultContant.isSuccess(invoiceResult) && (dataFlag || attachFlag)) {
				// 数据和附件
				JSONArray invoiceData = invoiceResult.getJSONArray("data");
				JSONArray attachData = invoiceResult.getJSONArray("attach");
				JSONArray successData = new JSONArray();
				if (null != getPageCache().get("successData")) {
					// 前端存在成功数据
					JSONArray successDataCache = JSONArray.parseArray(getPageCache().get("successData"));
					successData.addAll(successDataCache);
				}

				// Gathers the serial numbers already cached, so an invoice recognized again on a
				// later retry is not added twice.
				Set<String> serialNo = new HashSet<>();
				for (int i = 0; i < successData.size(); i++) {
					JSONObject successInvoice = successData.getJSONObject(i);
					if (StringUtils.isNotEmpty(successInvoice.getString("serialNo"))) {
						serialNo.add(successInvoice.getString("serialNo"));
					}
				}
				// 按流水号去重，已存在的流水号丢弃
				if (invoiceData != null) {
					for (int i = 0; i < invoiceData.size(); i++) {
						JSONObject invoice = invoiceData.getJSONObject(i);
						// Set.add returns false for a serial number already seen, so that invoice
						// is dropped. Invoices with no serialNo are always appended. For example,
						// cached serials {A} and new data [A, B, none] add B and the one without a
						// serial number.
						if (StringUtils.isEmpty(invoice.getString("serialNo")) || serialNo.add(invoice.getString("serialNo"))) {
							successData.add(invoice);
						}
					}
				}
				// 追加附件数据
				if (attachData != null) {
					// Attachments are appended without any duplicate check.
					for (int i = 0; i < attachData.size(); i++) {
						JSONObject attach = attachData.getJSONObject(i);
						successData.add(attach);
					}
				}
				getPageCache().put("successData", successData.toJSONString());
				String postResult = getPageCache().get("remove_index");
				// Indices build up across the retries of one batch. For example, retrying rows 1
				// then 3 leaves "1,3" for removeEntryList.
				if (StringUtils.isEmpty(postResult)) {
					postResult = String.valueOf(index);
					getPageCache().put("remove_index", postResult);
				} else {
					String removeIndex = String.join(",", postResult, String.valueOf(index));
					getPageCache().put("remove_index", removeIndex);
				}

				this.getView().showSuccessNotification(
						ResManager.loadKDString("识别成功", "InvoiceRecognitionRetryPlugin_4", "imc-rim-formplugin"), 3000);
			} else {
				// On failure the row stays in the grid, and its fail_description is replaced with
				// the service's description. If the description is empty, nothing is shown and the
				// row is left unchanged.
				if (null != invoiceResult && StringUtils.isNotEmpty(invoiceResult.getString("description"))) {
					this.getModel().setValue("fail_description", invoiceResult.getString("description"), index);
					this.getView().showErrorNotification(invoiceResult.getString("description"));
				}
			}
		}
	}

	/**
	 * 关闭事件
	 * @param e 关闭事件
	 */
	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		// Returns data only if at least one retry succeeded during the dialog's life. Otherwise
		// the parent gets nothing.
		if (null != getPageCache().get("successData")) {
			Map<String, Object> customParams = new HashMap<>(1);
			customParams.put("successData", getPageCache().get("successData"));
			this.getView().returnDataToParent(customParams);
		}
	}

	/**
	 * 新建数据后初始化页面
	 * @param e 事件
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		initView();
	}

	private void initView() {
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		// Each element of the required "retryArray" parameter needs fileUrl, fileName and
		// failDescription. Every element becomes one new grid row, in array order.
		JSONArray retryArray = JSONObject.parseArray(customParams.get("retryArray").toString());
		int size = retryArray.size();
		for (int i = 0; i < size; i++) {
			JSONObject retry = retryArray.getJSONObject(i);
			String fileName = retry.getString("fileName");
			int row = this.getModel().createNewEntryRow(retryList);
			this.getModel().setValue("file_url", retry.getString("fileUrl"), row);
			this.getModel().setValue("file_name", fileName, row);
			this.getModel().setValue("fail_description", retry.getString("failDescription"), row);
		}
	}

	private FormShowParameter newPage(String formId, Map<String, Object> customParams, String callBackId) {
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setShowTitle(true);
		showParameter.setCustomParams(customParams);
		showParameter.setFormId(formId);
		// Opens the page as a modal dialog, which blocks the retry list until it is closed.
		showParameter.getOpenStyle().setShowType(ShowType.Modal);

		// A close callback, routed back to this plugin under callBackId, is attached only when a
		// non-empty id is given.
		if (StringUtils.isNotEmpty(callBackId)) {
			CloseCallBack closeCallBack = new CloseCallBack(this, callBackId);
			showParameter.setCloseCallBack(closeCallBack);
		}
		return showParameter;
	}


}
