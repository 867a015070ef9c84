/*
 * Handles an open-API invoice edit: it validates the posted JSON, finds the stored invoice by
 * serial number, and refuses edits the stored record does not allow. It then saves the data
 * through InvoiceCollectService, keeping the stored collect type and resource. After a successful
 * save it marks superseded rim_invoice rows as deleted ("3") and may re-run the compliance check
 * for the saved invoice. Finally it attaches an errorCode and description taken from
 * rim_invoice_uncheck and returns the invoice with its type turned back into the external code.
 * The stored invoice's checkStatus and invoiceType are overwritten with the requested ones before
 * canEdit runs, so that check judges the invoice as it will be after the edit.
 */
package kd.imc.rim.formplugin.message.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.CollectTypeEnum;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.collector.InvoiceCollectPluginService;
import kd.imc.rim.common.invoice.collector.InvoiceCollectService;
import kd.imc.rim.common.invoice.query.convert.InvoiceConvertService;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;
import kd.imc.rim.common.invoice.verify.VerifyUtil;
import kd.imc.rim.common.message.constant.ErrorType;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.InvoiceCheckUtils;
import kd.imc.rim.common.utils.TenantUtils;

public class InvoiceEditOpenService extends AbstractMessageServie {

	private static Log logger = LogFactory.getLog(InvoiceEditOpenService.class);

	/**
	 * One collector per service instance; its checkAndSaveInvoice result carries saveFlag,
	 * checkStatus and the saved invoice under "data", which the rest of doBusiness reads.
	 */
	private InvoiceCollectService invoiceCollectService = new InvoiceCollectService();

	@Override
	public ApiResult doBusiness(Object reqObject) {
		long start = System.currentTimeMillis();
		// The request object is serialized and parsed again so every later step works on a
		// fastjson JSONObject; a null parse result fails with EMPTY_PARAM.
		JSONObject data = JSONObject.parseObject(SerializationUtils.toJsonString(reqObject));
		logger.info("【发票云API】发票编辑，传过来的发票数据：" + data);
		if (data == null) {
			return ApiResult.fail(ErrorType.EMPTY_PARAM.getName(), ErrorType.EMPTY_PARAM.getCode());
		}

		// edit时check
		ApiResult checkResult = InvoiceCheckUtils.checkMust(data, true);
		// Each validator returns null when the data passes and a ready failure result otherwise,
		// so the first failure goes back to the caller unchanged.
		if (checkResult != null)
			return checkResult;
		// edit时checkFieldFormat
		checkResult = InvoiceCheckUtils.checkFieldFormat(data);
		if (checkResult != null)
			return checkResult;
		// 发票类型无效时不能修改
		InvoiceSaveService invoiceSaveService = InvoiceSaveService.newInstance(data.getString("invoiceType"));
		// A null save service means the requested invoiceType has no save implementation, so
		// nothing is looked up or saved.
		if (null == invoiceSaveService) {
			return ApiResult.fail(
					ResManager.loadKDString("当前发票类型有误", "InvoiceEditOpenService_0", "imc-rim-formplugin", new Object[0]),
					"9999");
		}

		JSONObject needEditInvoice = getInvoiceInfoOfDB(data);
		// Kept before the fallback below may overwrite serialNo in data; deleteOldInvoice compares
		// it with the serial number the save produces.
		String oldSerialNo = data.getString("serialNo");
		// With a blank or unknown serialNo, the save service is asked for an existing record
		// matching the data, and the lookup is retried with that record's serial_no.
		if (null == needEditInvoice) {
			DynamicObject invoiceDynamicObject = invoiceSaveService.getInvoiceDynamicObject(data);
			if (null != invoiceDynamicObject) {
				data.put("serialNo", invoiceDynamicObject.getString("serial_no"));
				needEditInvoice = getInvoiceInfoOfDB(data);
			}
		}

		// 修改发票类型时，原发票为需抵扣认证的发票且已认证则不能修改
		if (null != needEditInvoice
				&& !StringUtils.equals(needEditInvoice.getString("invoiceType"), data.getString("invoiceType"))) {
			// The stored type is held in the external code, so it is mapped to the internal Long
			// before needCheck; this check runs even when forceEdit is "1".
			Long type = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(needEditInvoice.getString("invoiceType"));
			if (InputInvoiceTypeEnum.needCheck(type) && "1".equals(needEditInvoice.getString("checkStatus")))// 已认证发票不能修改
			{
				return ApiResult.fail(ResManager.loadKDString("当前发票无法修改", "InvoiceEditOpenService_1", "imc-rim-formplugin",
						new Object[0]), "9999");
			}
		}
		if (null != needEditInvoice) {
			needEditInvoice.put("checkStatus", data.getString("checkStatus"));
			needEditInvoice.put("invoiceType", data.getString("invoiceType"));
		}

		// 防止安全漏洞（如果已认证的抵扣发票需要强制修改的话，请传forceEdit）
		if (!"1".equals(data.getString("forceEdit")) && null != needEditInvoice
				&& !InvoiceCollectPluginService.canEdit(needEditInvoice))// 过了校验，判断能否修改
		{
			// forceEdit "1" skips only the canEdit check, not the type-change check above.
			return ApiResult.fail(ResManager.loadKDString("当前发票无法修改", "InvoiceEditOpenService_1", "imc-rim-formplugin",
					new Object[0]), "9999");
		}
		// Defaults apply to new invoices and to stored ones whose values are blank; non-blank
		// stored values win, so an edit keeps the original collect type and resource.
		String collectType = CollectTypeEnum.MSG_SERVICE.getCode();
		String resource = "第三方";
		if (null != needEditInvoice) {
			if (StringUtils.isNotBlank(needEditInvoice.getString("collect_type")))
				collectType = needEditInvoice.getString("collect_type");
			if (StringUtils.isNotBlank(needEditInvoice.getString("resource")))
				resource = needEditInvoice.getString("resource");
		}
		data.put("collect_type", collectType);
		data.put("resource", resource);

		JSONObject saveResult = invoiceCollectService.checkAndSaveInvoice(data, false);
		long end = System.currentTimeMillis();
		logger.info("【发票云API】发票编辑，修改数据所耗费的时间：" + (end - start) + "ms，修改完成后获得的数据：" + saveResult);
		if (!saveResult.getBoolean("saveFlag")) {
			return ApiResult.fail(
					ResManager.loadKDString("修改失败", "InvoiceEditOpenService_2", "imc-rim-formplugin", new Object[0]),
					"9999");
		}
		logger.info("【发票云API】发票编辑，修改delete开始");
		// Runs only after a successful save, so a failed save never marks the old record deleted.
		deleteOldInvoice(saveResult, oldSerialNo);
		logger.info("【发票云API】发票编辑，修改delete结束");
		ApiResult result = successResult();
		JSONObject invoiceResult = saveResult.getJSONObject("data");
		// When the save reports checkStatus true, the compliance check result replaces the saved
		// invoice, provided it returns at least one element.
		if (saveResult.getBoolean("checkStatus")) {
			JSONArray verifyInvoice = verify(invoiceResult);
			if (null != verifyInvoice && !verifyInvoice.isEmpty())
				invoiceResult = verifyInvoice.getJSONObject(0);
		}
		// addErrorCode works on arrays, so the single invoice is wrapped; the null fileMap means
		// no file URLs are filled in when serialNo is missing.
		JSONArray resultAddError = new JSONArray();
		resultAddError.add(invoiceResult);
		addErrorCode(resultAddError, null);
		// If the internal type has no external code, the internal value is left in the response.
		String invoiceType = InputInvoiceTypeEnum.getAwsType(invoiceResult.getLong("invoiceType"));
		if (StringUtils.isNotEmpty(invoiceType)) {
			invoiceResult.put("invoiceType", invoiceType);
		}
		result.setData(invoiceResult);
		logger.info("【发票云API】发票编辑，返回给调用方的数据：" + invoiceResult);
		return result;
	}

	/**
	 * Returns null for a blank serialNo or when no records are found; otherwise the main, file and
	 * detail records are merged into one map, converted by the converter chosen for the stored
	 * invoice_type, and given the stored collect_type.
	 */
	private JSONObject getInvoiceInfoOfDB(JSONObject data) {
		String serialNo = data.getString("serialNo");
		if (StringUtils.isBlank(serialNo)) {
			return null;
		}
		Map<String, DynamicObject> mainDetailMap = VerifyUtil.queryInvoiceDynamicObjectBySerialNo(serialNo);
		if (mainDetailMap.isEmpty()) {
			return null;
		}
		DynamicObject mainObj = mainDetailMap.get("main");
		Long invoiceType = mainObj.getLong("invoice_type");
		InvoiceConvertService convertService = InvoiceConvertService.newInstance(invoiceType, null);
		Map<String, Object> mainMap = DynamicObjectUtil.dynamicObjectToMap(mainObj);
		Map<String, Object> fileMap = DynamicObjectUtil.dynamicObjectToMap(mainDetailMap.get("file"));
		Map<String, Object> bodyMap = DynamicObjectUtil.dynamicObjectToMap(mainDetailMap.get("detail"));
		InvoiceConvertService.putAll(mainMap, fileMap);
		InvoiceConvertService.putAll(mainMap, bodyMap);
		JSONObject oldInvoiceInfo = convertService.convert(mainMap);
		setInvoiceFiled(oldInvoiceInfo);
		return oldInvoiceInfo;
	}

	/**
	 * Only the first matching row supplies collect_type; with no rows the JSON is left as it is.
	 */
	private void setInvoiceFiled(JSONObject invoiceJson) {
		String serialNo = invoiceJson.getString("serialNo");
		if (StringUtils.isBlank(serialNo)) {
			return;
		}
		QFilter qFilter = new QFilter("serial_no", "=", serialNo);
		kd.imc.rim.common.invoice.query.InvoiceQueryService invoiceQueryService = new kd.imc.rim.common.invoice.query.InvoiceQueryService();
		DynamicObjectCollection collection = invoiceQueryService.findByFilter("collect_type", qFilter);
		if (!CollectionUtils.isEmpty(collection)) {
			invoiceJson.put("collect_type", ((DynamicObject) collection.get(0)).getString("collect_type"));
		}
	}

	/**
	 * Acts only when the saved type needs certification and the save reported checkStatus true. If
	 * the serial number changed and rows with the old one exist, those rows get delete "3" and the
	 * method stops. Example: old "A", new "B", a row "A" exists, so row "A" is marked and nothing
	 * else is touched. Otherwise every row with the same tenant, type, number and code, except the
	 * new serial number, is marked.
	 */
	private void deleteOldInvoice(JSONObject saveResult, String oldSerialNo) {
		JSONObject invoiceResult = saveResult.getJSONObject("data");
		Long invoiceType = invoiceResult.getLong("invoiceType");
		if (InputInvoiceTypeEnum.needCheck(invoiceType) && saveResult.getBoolean("checkStatus")) {
			String newSerialNo = invoiceResult.getString("serialNo");
			if (!StringUtils.equals(newSerialNo, oldSerialNo) && StringUtils.isNotBlank(oldSerialNo)) {
				DynamicObject[] invoices = BusinessDataServiceHelper.load("rim_invoice", "serial_no,delete",
						new QFilter[] { new QFilter("serial_no", "=", oldSerialNo) });
				if (invoices != null && invoices.length > 0) {
					for (DynamicObject invoice : invoices) {
						invoice.set("delete", "3");
					}
					SaveServiceHelper.save(invoices);
					return;
				}
			}
			String tenantNo = TenantUtils.getTenantNo();
			String invoiceNo = invoiceResult.getString("invoiceNo");
			QFilter tenantFilter = new QFilter("tenant_no", "=", tenantNo);
			QFilter invoiceTypeFilter = new QFilter("invoice_type", "=", invoiceType);
			// Electric ordinary and special invoices are matched without invoice_code, so this
			// filter stays null for them.
			QFilter invoiceCodeFilter = null;
			if ((!InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(invoiceType))
					&& (!InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode().equals(invoiceType))) {
				invoiceCodeFilter = new QFilter("invoice_code", "=", invoiceResult.getString("invoiceCode"));
			}
			QFilter invoiceNoFilter = new QFilter("invoice_no", "=", invoiceNo);
			DynamicObject[] invoices = BusinessDataServiceHelper.load("rim_invoice", "serial_no,delete",
					new QFilter[] { tenantFilter, invoiceCodeFilter, invoiceNoFilter, invoiceTypeFilter });
			for (DynamicObject invoice : invoices) {
				if (!StringUtils.equals(newSerialNo, invoice.getString("serial_no"))) {
					invoice.set("delete", "3");
				}
			}
			SaveServiceHelper.save(invoices);
		}
	}

	/**
	 * Builds the file URLs from the invoice (the map is new, so it is always filled), runs
	 * VerifyUtil.noVerify for the invoice's mainId with an empty unchecked list, and returns its
	 * "data" array after addErrorCode.
	 */
	private JSONArray verify(JSONObject invoice) {
		long start = System.currentTimeMillis();
		JSONArray result = new JSONArray();
		List<Long> mainIdList = Lists.newArrayListWithExpectedSize(1);
		List<Long> uncheckIdList = Lists.newArrayListWithExpectedSize(1);
		Map<String, String> fileMap = Maps.newHashMap();
		if (fileMap.isEmpty()) {
			fileMap.put("snapshotUrl", invoice.getString("snapshotUrl"));
			fileMap.put("imageUrl", invoice.getString("imageUrl"));
			fileMap.put("ofdUrl", invoice.getString("ofdUrl"));
			fileMap.put("pdfUrl", invoice.getString("pdfUrl"));
			fileMap.put("fileType", invoice.getString("fileType"));
		}
		mainIdList.add(invoice.getLong("mainId"));
		Map<String, Object> map = VerifyUtil.noVerify(mainIdList, uncheckIdList, null);
		result.addAll((JSONArray) map.get("data"));
		addErrorCode(result, fileMap);
		logger.info("【发票云API】识别查验，合规性校验耗时{}", Long.valueOf(System.currentTimeMillis() - start));
		return result;
	}

	/**
	 * Looks up check_result per serial number among rim_invoice_uncheck rows not marked deleted;
	 * Collectors.toMap throws IllegalStateException if two such rows share a serial_no.
	 */
	private void addErrorCode(JSONArray result, Map<String, String> fileMap) {
		logger.info("openservice addErrorCode fileMap:{}", fileMap);
		List<String> serialNos = result.toJavaList(JSONObject.class).stream()
				.map(v -> v.getString("serialNo")).collect(Collectors.toList());
		QFilter qf = new QFilter("serial_no", "in", serialNos);
		QFilter deleteFilter = new QFilter("delete", "!=", "3");
		DynamicObject[] checkResultArr = BusinessDataServiceHelper.load("rim_invoice_uncheck",
				"check_result,serial_no", new QFilter[] { qf, deleteFilter });
		Map<String, String> serialNoMapChechResult = Maps.newHashMap();
		if (checkResultArr != null && checkResultArr.length > 0) {
			serialNoMapChechResult = Arrays.asList(checkResultArr).stream()
					.collect(Collectors.toMap(v -> v.getString("serial_no"), v -> v.getString("check_result")));
		}
		for (int i = 0; i < result.size(); i++) {
			JSONObject json = result.getJSONObject(i);
			String serialNo = json.getString("serialNo");
			String checkStatus = json.getString("checkStatus");
			// Each invoice starts as success "0000" and is overwritten only by the cases below.
			json.put("errorCode", "0000");
			json.put("description",
					ResManager.loadKDString("成功", "InvoiceEditOpenService_3", "imc-rim-formplugin", new Object[0]));
			// No serial number gives 3006; downloadUrl defaults to imageUrl and is replaced by
			// pdfUrl for fileType "1" or ofdUrl for "4".
			if (StringUtils.isEmpty(serialNo)) {
				json.put("errorCode", "3006");
				json.put("description",
						ResManager.loadKDString("发票必要字段缺失，请编辑补全", "InvoiceEditOpenService_4", "imc-rim-formplugin",
								new Object[0]));
				if (null != fileMap && !fileMap.isEmpty()) {
					String fileType = fileMap.get("fileType");
					json.put("snapshotUrl", fileMap.get("snapshotUrl"));
					json.put("imageUrl", fileMap.get("imageUrl"));
					json.put("downloadUrl", fileMap.get("imageUrl"));
					json.put("fileType", fileType);
					if ("1".equals(fileType)) {
						json.put("pdfUrl", fileMap.get("pdfUrl"));
						json.put("downloadUrl", fileMap.get("pdfUrl"));
					} else if ("4".equals(fileType)) {
						json.put("ofdUrl", fileMap.get("ofdUrl"));
						json.put("downloadUrl", fileMap.get("ofdUrl"));
					}
				}
			} else {
				String checkResult = serialNoMapChechResult.get(serialNo);
				// check_result is read as "[code]text" and applied only when checkStatus is not
				// "1". Example: "[12]bad" gives leftIndex 0, rightIndex 3, errorCode "12",
				// description "bad".
				if (StringUtils.isNotBlank(checkResult) && !"1".equals(checkStatus)) {
					int rightIndex = checkResult.indexOf(']');
					int leftIndex = checkResult.indexOf('[');
					String errorCode = "";
					String description = "";
					errorCode = checkResult.substring(leftIndex + 1, rightIndex);
					description = checkResult.substring(rightIndex + 1);
					json.put("errorCode", errorCode);
					json.put("description", description);
				}
			}
		}
	}
}
