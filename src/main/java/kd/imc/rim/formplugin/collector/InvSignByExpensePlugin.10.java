package kd.imc.rim.formplugin.collector;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.imc.rim.common.constant.CollectTypeEnum;
import kd.imc.rim.common.invoice.collector.InvoiceCollectPluginService;
import kd.imc.rim.common.invoice.collector.ScannerService;
import kd.imc.rim.common.invoice.fpzs.ExpenseRelationService;
import kd.imc.rim.common.invoice.recognition.impl.RecognitionProgress;
import kd.imc.rim.common.invoice.recognition.impl.RecognitionProgressError;
import kd.imc.rim.common.invoice.verify.VerifyUtil;
import kd.imc.rim.common.license.LicenseFormPlugin;
import kd.imc.rim.common.service.DialogService;
import kd.imc.rim.common.utils.FileUtils;

public class InvSignByExpensePlugin extends LicenseFormPlugin implements UploadListener, RowClickEventListener {

	private static Log logger = LogFactory.getLog(InvSignByExpensePlugin.class);

	private ExpenseRelationService expenseRelationService = new ExpenseRelationService();

	private void progressBarVisible(Boolean visibleFlag, String[] descriptionArray) {

		CustomControl customcontrol = getControl("progressBar_customcontrol");
		DialogService service = new DialogService(customcontrol);

		if (visibleFlag) {
			if (null != descriptionArray) {
				service.show("1", descriptionArray, 500);
			} else {
				service.show("1",
						new String[] { ResManager.loadKDString("进行中...", "InvSignByExpensePlugin_108", "imc-rim-formplugin") },
						500);
			}
		} else {
			service.hide();
		}
	}

	private void process(String eventArgs) {

		if (eventArgs != null && eventArgs.indexOf("scanner") >= 0) {
			scannerProcess("dialog");
			return;
		}
		String startProgress = (String) this.getPageCache().get("startprogress");
		if (StringUtils.isBlank(startProgress)) {
			progressBarVisible(false, null);
			return;
		}
		// 进度
		int progress = 0;
		// 获取进度
		String cacheProgress = this.getPageCache().get("progress");
		RecognitionProgress recognitionProgress = null;
		if (StringUtils.isNotEmpty(cacheProgress)) {
			logger.info("进度结果：" + cacheProgress);
			try {
				recognitionProgress = JSON.parseObject(cacheProgress, RecognitionProgress.class);
			} catch (Exception e1) {
				this.getView().showErrorNotification(
						String.format(ResManager.loadKDString("%1$s转换对象异常", "InvSignByExpensePlugin_86", "imc-rim-formplugin"),
								cacheProgress));
			}
		}
		if (recognitionProgress != null) {
			// 获取进度
			progress = recognitionProgress.getProgress();
			// 正在处理链接
			String handleUrl = recognitionProgress.getHandleUrl();
			// 处理链接索引
			recognitionProgress.getHandleUrlIndex();
			// 正在处理链接大小（总）
			int handleUrlSize = recognitionProgress.getHandleUrlSize();
			handleUrlSize = handleUrlSize == 0 ? 1 : handleUrlSize;
			// 剩余未处理链接大小
			int unHandleSize = recognitionProgress.getUnHandleSize();
			// 正在处理链接大小
			int handleSize = recognitionProgress.getHandleSize();
			if (StringUtils.isNotEmpty(handleUrl)) {
				String[] descriptionArray = new String[2];
				descriptionArray[0] = String.format(
						ResManager.loadKDString("待处理文件剩余%1$s个", "InvSignByExpensePlugin_84", "imc-rim-formplugin"), unHandleSize);
				descriptionArray[1] = String.format(
						ResManager.loadKDString("正在处理中(%1$s/%2$s)", "InvSignByExpensePlugin_85", "imc-rim-formplugin"),
						handleSize - unHandleSize, handleSize);
				progressBarVisible(true, descriptionArray);
			}
		}
		String taskUrls = (String) this.getPageCache().get("taskUrls");
		if (progress >= 100 && StringUtils.isEmpty(taskUrls)) {
			if (null != recognitionProgress && null != recognitionProgress.getRecognitionProgressErrors()
					&& recognitionProgress.getRecognitionProgressErrors().size() > 0) {
				List<RecognitionProgressError> recognitionProgressErrors = recognitionProgress
						.getRecognitionProgressErrors();
				recognitionProgress.setRecognitionProgressErrors(null);
				this.getPageCache().put("progress", JSONObject.toJSONString(recognitionProgress));

				JSONArray retryArray = new JSONArray();
				for (RecognitionProgressError error : recognitionProgressErrors) {
					String errUrl = error.getUrl();
					String fileName = errUrl.substring(errUrl.lastIndexOf('/') + 1, errUrl.length());
					if (FileUtils.isExcel(fileName)) {
						if (!StringUtils.isEmpty(error.getDescription())) {
							this.getView().showErrorNotification(error.getDescription());
						}
						if (!StringUtils.isEmpty(error.getTipDescription())) {
							this.getView().showTipNotification(error.getTipDescription());
						}

					} else {
						JSONObject retry = new JSONObject();
						retry.put("fileUrl", errUrl);
						retry.put("fileName", errUrl.substring(errUrl.lastIndexOf('/') + 1, errUrl.length()));
						retry.put("failDescription", error.getDescription());
						retryArray.add(retry);
					}
				}
				JSONObject businessParam = getBusinessParam(CollectTypeEnum.PC_UPLOAD.getCode());
				Map<String, Object> customParams = new HashMap<>(4);
				customParams.put("retryArray", retryArray);
				customParams.put("businessParam", businessParam);
				FormShowParameter showParameter = newPage("rim_inv_recognition_retry", customParams, "retryCallback");
				showParameter.setCaption(ResManager.loadKDString("识别失败重试列表", "InvSignByExpensePlugin_111", "imc-rim-formplugin"));
				if (!CollectionUtils.isEmpty(retryArray)) {
					getView().showForm(showParameter);
				}
			}

			logger.info("台账发票采集:识别查验结果处理完毕：" + JSONObject.toJSONString(recognitionProgress));
			this.getPageCache().remove("progress");
			this.getPageCache().remove("taskUrls");
			this.getView().setEnable(true, "btn_upload");
			showUploadCount();
			progressBarVisible(false, null);
			// 处理失败的发票
			String failedInvoiceStr = this.getPageCache().get("failed_invoice");
			if (StringUtils.isNotEmpty(failedInvoiceStr)) {
				FormShowParameter failedListForm = new FormShowParameter();
				failedListForm.setFormId("rim_inv_import_fail");
				failedListForm.setCustomParam("invoiceFailedList", failedInvoiceStr);
				failedListForm.getOpenStyle().setShowType(ShowType.Modal);
				getView().showForm(failedListForm);
				this.getPageCache().remove("failed_invoice");
			}

		}
		if (StringUtils.isNotEmpty(taskUrls)) {
			String[] urls = taskUrls.split(",");
			int length = urls.length;
			for (int i = 0; i < length; i++) {
				String url = urls[i];
				// 判断是否有导出结果
				String resultFile = this.getPageCache().get("exportResult_" + url);
				if (StringUtils.isNotEmpty(resultFile)) {
					// 获取到导出文件信息，执行下载
					this.getView().openUrl(resultFile);
					this.getView().getPageCache().remove("exportResult_" + url);
				}
				String fileName = url.substring(url.lastIndexOf('/') + 1, url.length());
				String taskResultSize = this.getPageCache().get("task_" + url);
				if (StringUtils.isNotEmpty(taskResultSize)) {
					int consumeSize = Integer.parseInt(taskResultSize);
					int taskIndex = 1;
					String taskHandleIndex = this.getPageCache().get("task_handle_" + url);
					if (StringUtils.isNotEmpty(taskHandleIndex)) {
						taskIndex = Integer.parseInt(taskHandleIndex);
					}

					JSONArray invoiceArray = new JSONArray();
					String taskResult = this.getPageCache().get("task_" + url + "_" + taskIndex);
					String failedResult = this.getPageCache().get("failed_task_" + url + "_" + taskIndex);
					logger.info(taskResultSize + "台账发票采集:" + fileName + "第" + taskIndex + "页识别查验处理中:" + taskResult);
					if (StringUtils.isNotEmpty(taskResult)) {
						invoiceArray = JSON.parseArray(taskResult);
						logger.info(
								taskResultSize + "台账发票采集:" + fileName + "第" + taskIndex + "页识别查验结果处理开始：" + invoiceArray);
						this.getPageCache().remove("task_" + url + "_" + taskIndex);
						this.getPageCache().put("task_handle_" + url, taskIndex + 1 + "");
					}
					// 解析失败发票
					if (StringUtils.isNotEmpty(failedResult)) {
						JSONArray invoiceFailedResultArray = JSONArray.parseArray(failedResult);
						// 此处加载缓存，缓存存在则合并
						String cachedFailedInvoice = this.getPageCache().get("failed_invoice");
						if (StringUtils.isNotEmpty(cachedFailedInvoice)) {
							JSONArray cachedFailedInvoiceArray = JSONArray.parseArray(cachedFailedInvoice);
							invoiceFailedResultArray.addAll(cachedFailedInvoiceArray);
						}
						this.getPageCache().put("failed_invoice", invoiceFailedResultArray.toJSONString());
					}
					if (!CollectionUtils.isEmpty(invoiceArray)) {
						int invoiceSize = invoiceArray.size();
						for (int invoiceIndex = 0; invoiceIndex < invoiceSize; invoiceIndex++) {
							JSONObject invoice = invoiceArray.getJSONObject(invoiceIndex);
							invoice.put("invoiceMessage", invoice.getString("invoice_info"));
							logger.info("发票索引是[{}]", invoice.getString("fileIndex"));
							recountFileIndex(invoiceIndex, invoice);
							refreshInvoiceDate(invoice);
						}
						refreshInvoiceGrid("recognition_check");
						logger.info(taskResultSize + "台账发票采集:" + fileName + "第" + taskIndex + "页识别查验结果处理完毕:"
								+ invoiceArray);
					}

					if (consumeSize == 0 || taskIndex > consumeSize) {
						this.getPageCache().remove("task_" + url);
						this.getPageCache().remove("task_handle_" + url);
						// 剔除已处理的
						if (taskUrls.indexOf(',') != -1) {
							int sort = taskUrls.indexOf(',') + 1;
							taskUrls = taskUrls.substring(sort);
							this.getPageCache().put("taskUrls", taskUrls);
						} else {
							this.getPageCache().remove("taskUrls");
							this.getView().setEnable(true, "btn_upload");
						}
					}
				}
			}
		}
	}

	private void showUploadCount() {
		String cover = getPageCache().get("upload_cover_count");
		String invoice = getPageCache().get("upload_invoice_count");
		String attachment = getPageCache().get("upload_attachment_count");
		cover = Optional.ofNullable(cover).orElse("0");
		invoice = Optional.ofNullable(invoice).orElse("0");
		attachment = Optional.ofNullable(attachment).orElse("0");
		if (!("0".equals(cover) && "0".equals(invoice) && "0".equals(attachment))) {
			getView().showSuccessNotification(String.format(
					ResManager.loadKDString("识别查验完成，封面%1$s份，发票%2$s份，附件%3$s份。",
							"InvSignByExpensePlugin_87", "imc-rim-formplugin"),
					cover, invoice, attachment), 15000);
			deleteUploadCountCache();
		}
	}

	private void deleteUploadCountCache() {
		this.getPageCache().remove("upload_invoice_count");
		this.getPageCache().remove("upload_cover_count");
		this.getPageCache().remove("upload_attachment_count");
	}

	private void recountFileIndex(int invoiceIndex, JSONObject invoice) {
		// 获取当前发票在扫描件中的索引
		logger.info("当前发票在扫描件中的索引是：[{}]", invoiceIndex);
		recountFileIndex(getView().getPageId(), getCustomParam(), invoiceIndex, invoice);

	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		String operateKey = args.getOperateKey();
		if ("scanner".equals(operateKey)) {
			deleteUploadCountCache();
			this.getPageCache().remove("invoice_rescan");
			CustomControl scannerControl = getControl("custom_scanner");
			ScannerService.scanner(scannerControl, getView().getPageId(), "invoice");
		} else if (Arrays.asList("select_edit", "select_view").contains(operateKey)) {
			int index = getModel().getEntryCurrentRowIndex("treeEntryEntity");
			DynamicObject dynamicObject = (DynamicObject) this.getModel().getEntryRowEntity("treeEntryEntity", index);
			if (ObjectUtils.isEmpty(dynamicObject)) {
				return;
			}
			String serialNo = dynamicObject.getString("serial_no");
			String imageType = dynamicObject.getString("image_type");
			if ("batch".equals(imageType)) {
				showExpenseEdit(serialNo);
			} else if ("cover".equals(imageType)) {
				showExpenseEdit(serialNo);
			} else if ("invoice".equals(imageType)) {
				showInvoiceEdit(serialNo);
			} else {
				showAttachEdit(serialNo);
			}
		} else if ("delete_row".equals(operateKey)) {
			deleteRow();
		} else if ("invoice_sign_list".equals(operateKey)) {
			signInvoiceList(true);
		} else if ("compel_sign".equals(operateKey)) {
			signInvoiceList(false);
		} else if ("invoice_rescan".equals(operateKey)) {
			// 触发补扫
			TreeEntryGrid entryGrid = getView().getControl("treeEntryEntity");
			int[] selectRows = entryGrid.getSelectRows();
			if (selectRows.length != 1) {
				// 个数不正确，提示并返回
				getView().showTipNotification(ResManager.loadKDString("请勾选补扫插入的一个位置!", "InvSignByExpensePlugin_112",
						"imc-rim-formplugin"), 3000);
				return;
			}
			// 正确，启动扫描
			// 获取行的总数
			DynamicObjectCollection collection = getModel().getEntryEntity("treeEntryEntity");
			// 获取最后一行索引位置
			int maxRowIndex = (collection.size() - 1);
			// 获取选中的行索引
			int selectRow = selectRows[0];
			logger.info("切入点的索引是：[{}]", selectRow);
			if (selectRow < maxRowIndex) {
				getPageCache().put("rescan_begin_index", String.valueOf(selectRow + 1));
				getPageCache().put("rescan_end_index", String.valueOf(maxRowIndex));
				logger.info("补扫插入起始索引是：[{}]，终止索引是：[{}]", String.valueOf(selectRow + 1), maxRowIndex);
			}

			CustomControl scannerControl = getControl("custom_scanner");
			ScannerService.scanner(scannerControl, getView().getPageId(), "invoice");
		}
	}

	private void showAttachEdit(String serialNo) {
		FormShowParameter param = new FormShowParameter();
		param.setCaption(ResManager.loadKDString("附件预览", "InvSignByExpensePlugin_113", "imc-rim-formplugin"));
		Map<String, Object> customParams = new HashMap<>(8);
		JSONObject cacheJson = InvoiceCollectPluginService.getInvoiceDataCache(getView().getPageId());
		JSONObject invoice = cacheJson.getJSONObject(serialNo);
		setInvoiceFiled(invoice);
		if (InvoiceCollectPluginService.typeofsalerlist.equals(invoice.getLong("invoiceType"))) {
			JSONArray attachInfoList = new JSONArray();
			attachInfoList.add(invoice);
			customParams.put("attachInfoList", attachInfoList);
			customParams.put("viewAttach", "viewAttach");
		} else {
			customParams.put("serialNo", serialNo);
			String fileName = invoice.getString("fileName");
			String fileType = FileUtils.getFileType(fileName);
			String url = invoice.getString("downloadUrl");
			if (StringUtils.isEmpty(url)) {
				url = invoice.getString("imageUrl");
			}
			if (StringUtils.isBlank(fileType)) {
				fileType = FileUtils.getFileType(url);
			}
			customParams.put("attach_name", fileName);
			customParams.put("file_extension", fileType);
			customParams.put("attach_remark", invoice.getString("attachRemark"));
			customParams.put("upload_date", new Date());
			if ("pdf".equalsIgnoreCase(fileType)) {
				customParams.put("attach_type", "1");
			} else {
				customParams.put("attach_type", "2");
			}
			customParams.put("attach_category", invoice.getLong("attach_category"));
			customParams.put("attach_url", url);
			customParams.put("snapshot_url", invoice.getString("snapshotUrl"));
			customParams.put("attachid", null);
		}
		param.setCustomParams(customParams);
		param.getOpenStyle().setShowType(ShowType.Modal);
		param.setFormId("rim_fpzs_attach_edit");
		CloseCallBack closeCallBack = new CloseCallBack(this, "rim_fpzs_attach_edit");
		param.setCloseCallBack(closeCallBack);
		getView().showForm(param);
	}

	private void showBatchEdit(String serialNo) {
	}

	private void showExpenseEdit(String serialNo) {
		FormShowParameter param = new FormShowParameter();
		param.setCaption(ResManager.loadKDString("单据预览", "InvSignByExpensePlugin_114", "imc-rim-formplugin"));
		Map<String, Object> customParams = new HashMap<>(8);
		JSONObject cacheJson = InvoiceCollectPluginService.getInvoiceDataCache(getView().getPageId());
		JSONObject invoiceJson = cacheJson.getJSONObject(serialNo);
		if (ObjectUtils.isEmpty(invoiceJson)) {
			Map<String, DynamicObject> mainDetailMap = VerifyUtil.queryInvoiceDynamicObjectBySerialNo(serialNo);
			DynamicObject detail = mainDetailMap.get("detail");
			invoiceJson = JSON.parseObject(JSON.toJSONString(detail));
		}
		setInvoiceFiled(invoiceJson);
		int invoiceIndex = 0;
		customParams.put("invoice", invoiceJson);
		customParams.put("row", invoiceIndex);
		if (expenseRelationService.canEdit(invoiceJson.getString("expenseNum"))) {
			customParams.put("editAllow", Boolean.TRUE);
			param.setCaption(ResManager.loadKDString("编辑界面", "InvSignByExpensePlugin_115", "imc-rim-formplugin"));
		}
		customParams.put("resourcePlugin", "sign_by_expense");
		JSONObject businessParam = getBusinessParam(CollectTypeEnum.PC_UPLOAD.getCode());
		invoiceJson.put("org_id", businessParam.getString("org_id"));
		param.setCustomParams(customParams);
		param.getOpenStyle().setShowType(ShowType.Modal);
		param.setFormId("rim_expense_edit");
		CloseCallBack closeCallBack = new CloseCallBack(this, "rim_expense_edit");
		param.setCloseCallBack(closeCallBack);
		getView().showForm(param);
	}

}
