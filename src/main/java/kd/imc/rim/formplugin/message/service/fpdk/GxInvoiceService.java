/*
 * Validates an invoice selection request and sends its invoices to a DeductService, either
 * synchronously or in a background task. getResult calls checkParam first. checkParam rejects bad
 * input and also fills defaults into the request, such as asyncFlag, billType and invoiceType, so
 * the values read afterwards depend on it. It then adds a task number and deductible mode and
 * branches on asyncFlag. syncSelect groups invoices by month and merges each group's result
 * through handleResult. asyncSelect returns at once, while a pooled task groups and chunks the
 * invoices in selectForGroups. Every batch result ends in asyncUpdateInvoiceStatus, which records
 * statuses through a DeductSelectService chosen by dkType.
 */
package kd.imc.rim.formplugin.message.service.fpdk;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.threads.ThreadPools;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.InvoiceDownloadConstant;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.deduction.DeductSelectService;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.common.invoice.deduction.DeductServiceFactory;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DeductionUtils;
import kd.imc.rim.common.utils.ListUtils;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.UUID;
import kd.imc.rim.formplugin.message.service.RimApiHelper;

/**
 * <p>
 * description: 发票勾选服务
 * </p>
 */
public class GxInvoiceService extends AbstractFpdkService {
	private static Log LOGGER = LogFactory.getLog(GxInvoiceService.class);

	/**
	 * Fallback chunk size passed to getPageSizeFromConfig whenever the per-call limit is looked up
	 * from configuration, both in checkParam and in selectForGroups.
	 */
	private static final int MAX_SIZE = 100;

	/**
	 * The no-argument constructor uses the type "invoiceSelect"; the other constructor lets the
	 * caller choose the type.
	 */
	public GxInvoiceService() {
		this.type = "invoiceSelect";
	}

	public GxInvoiceService(String type) {
		this.type = type;
	}

	/**
	 * 获取结果信息
	 */
	@Override
	public ApiResult getResult(JSONObject reqObject) {
		String taxNo = reqObject.getString("taxNo");
		// 校验参数
		checkParam(reqObject);

		// These flags are read after checkParam, so asyncFlag already holds its default "0" when
		// the request left it empty.
		String asyncFlag = reqObject.getString("asyncFlag");
		String authenticateFlag = reqObject.getString("authenticateFlag");
		String deductionPurpose = reqObject.getString("deductionPurpose");
		// 获取task number
		String taskNo = UUID.randomUUID();
		// The task number is stored in the request so asyncSelect can hand it back to the caller
		// through setBatchNo2Result.
		reqObject.put("taskNo", taskNo);
		String deductibleMode = DeductionConstant.getDeductibleMode(deductionPurpose, authenticateFlag);
		// 抵扣方式
		reqObject.put("deductibleMode", deductibleMode);

		DeductService deductService = this.getDeductService(taxNo, reqObject.getLong("orgId"));
		// Only the exact value "1" takes the asynchronous path; any other asyncFlag that passed
		// validation runs synchronously.
		if ("1".equals(asyncFlag)) {
			return asyncSelect(reqObject, taxNo, deductService);
		}
		return syncSelect(reqObject, taxNo, deductService);
	}

	/**
	 * Validates and normalizes the request in place, throwing MsgException with PARAM_ERROR at the
	 * first problem, so one bad invoice rejects the whole request.
	 */
	private void checkParam(JSONObject reqObject) {
		// 1是异步，0是同步
		String asyncFlag = Optional.ofNullable(reqObject.getString("asyncFlag")).filter(StringUtils::isNotEmpty)
				.orElse("0");
		checkValue(asyncFlag, "asyncFlag");
		reqObject.put("asyncFlag", asyncFlag);

		String authenticateFlag = reqObject.getString("authenticateFlag");
		String deductionPurpose = reqObject.getString("deductionPurpose");
		JSONArray invoiceArray = reqObject.getJSONArray("invoices");
		// Both flags are required before their allowed values are checked; deductionPurpose may
		// only be 1, 2 or 3.
		if (StringUtils.isEmpty(authenticateFlag) || StringUtils.isEmpty(deductionPurpose)) {
			throw new MsgException(ErrorType.PARAM_ERROR.getCode(), ResManager.loadKDString(
					"authenticateFlag,deductionPurpose均不允许为空", "GxInvoiceService_46", "imc-rim-formplugin", new Object[0]));
		}
		checkValue(authenticateFlag, "authenticateFlag");
		checkValue(deductionPurpose, "deductionPurpose", new String[] { "1", "2", "3" });
		if (CollectionUtils.isEmpty(invoiceArray)) {
			throw new MsgException(ErrorType.PARAM_ERROR.getCode(),
					ResManager.loadKDString("发票数据不能为空", "GxInvoiceService_47", "imc-rim-formplugin", new Object[0]));
		}
		// The invoice count limit depends on the mode. Sync requests use holytax_select_size with
		// 100 as the fallback, and async requests use async_select_size with 50000 as the
		// fallback. Example: 150 invoices sent synchronously with the fallback limit are rejected.
		int size = InvoiceDownloadConstant.getPageSizeFromConfig(MAX_SIZE, "holytax_select_size");
		if ("1".equals(asyncFlag)) {
			size = InvoiceDownloadConstant.getPageSizeFromConfig(50000, "async_select_size");
		}
		if (invoiceArray.size() > size) {
			throw new MsgException(ErrorType.PARAM_ERROR.getCode(),
					String.format(ResManager.loadKDString("单次勾选发票数量不能超过%s张", "GxInvoiceService_48",
							"imc-rim-formplugin", new Object[0]), size));
		}

		// 0是增值税，1是海关缴款书
		String billType = Optional.ofNullable(reqObject.getString("billType")).filter(StringUtils::isNotEmpty)
				.orElse("0");
		checkValue(billType, "billType");
		reqObject.put("billType", billType);

		// dkType is derived once from the tax number; within this method it is used only to decide
		// whether invoiceType is mandatory.
		String dkType = DeductionConstant.getDkType(reqObject.getString("taxNo"));
		for (int i = 0; i < invoiceArray.size(); i++) {
			JSONObject invoice = invoiceArray.getJSONObject(i);
			// Null entries in the invoice array are skipped without error.
			if (invoice != null) {
				// Normalizes these three fields before the emptiness and length tests below read
				// them.
				CommonUtils.jsonNullToEmptyString(invoice,
						new String[] { "invoiceCode", "invoiceType", "etaxInvoiceNo" });
				String invoiceCode = invoice.getString("invoiceCode");
				String invoiceNo = invoice.getString("invoiceNo");

				// Each invoice needs a number of at most 32 characters; the missing-number message
				// reports the 1-based position, e.g. "3" for index 2.
				if (StringUtils.isEmpty(invoiceNo)) {
					throw new MsgException(ErrorType.PARAM_ERROR.getCode(),
							String.format(ResManager.loadKDString("第%s张发票,缺少发票号码", "GxInvoiceService_49",
									"imc-rim-formplugin", new Object[0]), String.valueOf(i + 1)));
				} else if (invoiceNo.length() > 32) {
					throw new MsgException(ErrorType.PARAM_ERROR.getCode(),
							String.format(ResManager.loadKDString("发票:%s,发票号码不合规,请检查", "GxInvoiceService_50",
									"imc-rim-formplugin", new Object[0]), invoiceNo));
				} else if ("1".equals(billType)) {
					// 海关缴款书不应有发票代码，发票号码即缴款书号码
					if (StringUtils.isNotEmpty(invoiceCode)) {
						throw new MsgException(ErrorType.PARAM_ERROR.getCode(),
								String.format(
										ResManager.loadKDString("发票:%s,海关缴款书没有发票代码,请检查", "GxInvoiceService_51",
												"imc-rim-formplugin", new Object[0]),
										invoiceNo));
					}
					// Customs payment bills get their type forced to the HGJKS value, and the bill
					// number is copied into customDeclarationNo.
					invoice.put("invoiceType", InputInvoiceTypeEnum.HGJKS.getAwsType());
					invoice.put("customDeclarationNo", invoiceNo);
				} else {
					// Only a 20-character number may come without an invoice code. Example: an
					// 8-digit number with an empty code is rejected.
					if (invoiceNo.length() != 20) {
						if (StringUtils.isEmpty(invoiceCode)) {
							throw new MsgException(ErrorType.PARAM_ERROR.getCode(),
									String.format(ResManager.loadKDString("发票:%s,发票代码不能为空,请检查",
											"GxInvoiceService_52", "imc-rim-formplugin", new Object[0]), invoiceNo));
						}
					}
					if (StringUtils.isNotEmpty(invoiceCode)) {
						if (invoiceCode.length() > 32) {
							throw new MsgException(ErrorType.PARAM_ERROR.getCode(),
									String.format(ResManager.loadKDString("发票:%s,发票代码不合规,请检查",
											"GxInvoiceService_53", "imc-rim-formplugin", new Object[0]), invoiceNo));
						}
					}
					String etaxInvoiceNo = invoice.getString("etaxInvoiceNo");
					if (StringUtils.isNotEmpty(etaxInvoiceNo)) {
						if (etaxInvoiceNo.length() > 30) {
							throw new MsgException(ErrorType.PARAM_ERROR.getCode(),
									String.format(ResManager.loadKDString("发票:%s,数电号码不合规,请检查",
											"GxInvoiceService_54", "imc-rim-formplugin", new Object[0]), invoiceNo));
						}
					}
					String invoiceType = invoice.getString("invoiceType");
					// For dkType 3 or 5 every non-customs invoice must carry an invoiceType.
					if (("3".equals(dkType) || "5".equals(dkType)) && StringUtils.isEmpty(invoiceType)) {
						throw new MsgException(ErrorType.PARAM_ERROR.getCode(),
								String.format(ResManager.loadKDString("发票:%s,发票类型不能为空", "GxInvoiceService_55",
										"imc-rim-formplugin", new Object[0]), invoiceNo));
					}
				}
				// When deductionPurpose is 2 and authenticateFlag is 1, each invoice must give
				// notDeductibleType as one of "1" to "5".
				if ("2".equals(deductionPurpose) && "1".equals(authenticateFlag)) {
					String notDeductibleType = invoice.getString("notDeductibleType");
					if (StringUtils.isEmpty(notDeductibleType)) {
						throw new MsgException(ErrorType.PARAM_ERROR.getCode(), String.format(
								ResManager.loadKDString("发票:%s,抵扣用途为不抵扣时，必须填不抵扣原因", "GxInvoiceService_56",
										"imc-rim-formplugin", new Object[0]),
								invoiceNo));
					}
					if (!Arrays.asList("1", "2", "3", "4", "5").contains(notDeductibleType)) {
						throw new MsgException(ErrorType.PARAM_ERROR.getCode(),
								String.format(ResManager.loadKDString("发票:%s,不抵扣原因不合规,请检查", "GxInvoiceService_57",
										"imc-rim-formplugin", new Object[0]), invoiceNo));
					}
				}
				String invoiceDate = invoice.getString("invoiceDate");
				// An empty invoice date is rejected; a non-empty one must parse as a date.
				if (!StringUtils.isNotEmpty(invoiceDate)) {
					throw new MsgException(ErrorType.PARAM_ERROR.getCode(),
							String.format(ResManager.loadKDString("发票:%1$s,%2$s", "GxInvoiceService_42",
									"imc-rim-formplugin", new Object[0]), invoiceNo, ResManager.loadKDString(
									"发票日期不能为空", "GxInvoiceService_59", "imc-rim-formplugin", new Object[0])));
				} else {
					try {
						// The parsed date is discarded; the call only proves the string parses,
						// and the original string stays in the invoice.
						invoice.getDate("invoiceDate");
					} catch (Exception e) {
						throw new MsgException(ErrorType.PARAM_ERROR.getCode(),
								String.format(ResManager.loadKDString("发票:%1$s,%2$s", "GxInvoiceService_42",
										"imc-rim-formplugin", new Object[0]), invoiceNo, ResManager.loadKDString(
										"发票日期不合规,请检查", "GxInvoiceService_58", "imc-rim-formplugin", new Object[0])));
					}
				}
				// The amount fields are optional, but any that is present must pass
				// BigDecimalUtil.isNumber.
				if (StringUtils.isNotEmpty(invoice.getString("invoiceAmount"))) {
					if (!BigDecimalUtil.isNumber(invoice.getString("invoiceAmount"))) {
						throw new MsgException(ErrorType.PARAM_ERROR.getCode(),
								String.format(
										ResManager.loadKDString("发票:%1$s,发票金额不合规,请检查", "GxInvoiceService_43",
												"imc-rim-formplugin", new Object[0]),
										invoice.getString("invoiceNo")));
					}
				}
				if (StringUtils.isNotEmpty(invoice.getString("totalTaxAmount"))) {
					if (!BigDecimalUtil.isNumber(invoice.getString("totalTaxAmount"))) {
						throw new MsgException(ErrorType.PARAM_ERROR.getCode(),
								String.format(
										ResManager.loadKDString("发票:%1$s,发票税额不合规,请检查", "GxInvoiceService_44",
												"imc-rim-formplugin", new Object[0]),
										invoice.getString("invoiceNo")));
					}
				}
				if (StringUtils.isNotEmpty(invoice.getString("effectiveTaxAmount"))) {
					if (!BigDecimalUtil.isNumber(invoice.getString("effectiveTaxAmount"))) {
						throw new MsgException(ErrorType.PARAM_ERROR.getCode(),
								String.format(
										ResManager.loadKDString("发票:%1$s,有效税额不合规,请检查", "GxInvoiceService_45",
												"imc-rim-formplugin", new Object[0]),
										invoice.getString("invoiceNo")));
					}
				}
			}
		}
	}

	/**
	 * 同步勾选 按月份分组请求接口，并将返回结果汇总到成功和失败集合里面
	 */
	public ApiResult syncSelect(JSONObject param, String taxNo, DeductService deductService) {
		JSONArray invoiceArray = param.getJSONArray("invoices");
		// checkParam already rejects an empty list, so this branch returns a failure result only
		// for callers that skip getResult.
		if (CollectionUtils.isEmpty(invoiceArray)) {
			return ApiResult.fail(
					ResManager.loadKDString("发票信息不能为空", "GxInvoiceService_60", "imc-rim-formplugin", new Object[0]),
					ErrorType.PARAM_ERROR.getCode());
		}
		// Removing the list lets putAll below copy only the shared request fields; each group then
		// adds its own invoices.
		param.remove("invoices");
		// Reparsing through a JSON string gives invoice objects separate from the request's array.
		List<JSONObject> invoiceList = JSONObject.parseArray(invoiceArray.toJSONString(), JSONObject.class);
		Map<String, List<JSONObject>> listToMonth = ListUtils.splitListToMonth(invoiceList, "invoiceDate");
		if (CollectionUtils.isEmpty(listToMonth)) {
			throw new MsgException(ErrorType.PARAM_ERROR.getCode(),
					ResManager.loadKDString("发票分组失败", "GxInvoiceService_61", "imc-rim-formplugin", new Object[0]));
		}
		JSONArray success = new JSONArray();
		JSONArray fail = new JSONArray();
		// One gxInvoices call is made per month group, each with a fresh batch number derived from
		// the tax number. Every call's outcome is merged into the shared success and fail arrays.
		for (List<JSONObject> list : listToMonth.values()) {
			JSONObject selectParam = new JSONObject();
			selectParam.putAll(param);
			selectParam.put("invoices", list);
			String batchNo = UUID.getBatchNoByTaxNo(taxNo);
			selectParam.put("batchNo", batchNo);
			JSONObject resultJson = deductService.gxInvoices(selectParam);
			handleResult(success, fail, list, resultJson);
			// 异步保存数据
			asyncSaveSelectLog(selectParam, resultJson, batchNo);

		}
		JSONObject data = new JSONObject();
		data.put("success", success);
		data.put("fail", fail);
		// The overall result is success even when invoices failed; the per-invoice outcomes are
		// carried in the fail array.
		return RimApiHelper.convertApiResult(ResultContant.createSuccessJSONObject(data));
	}

	/**
	 * Merges one group's service result into the caller's arrays; it does nothing when either
	 * array is null or the group is empty.
	 */
	private void handleResult(JSONArray success, JSONArray fail, List<JSONObject> invoices, JSONObject resultJson) {
		if (success == null || fail == null || CollectionUtils.isEmpty(invoices)) {
			return;
		}
		// A missing result is treated as the failure code 0202 with a generic message.
		if (resultJson == null) {
			resultJson = ResultContant.createJSONObject("0202",
					ResManager.loadKDString("勾选发票失败", "GxInvoiceService_62", "imc-rim-formplugin", new Object[0]));
		}
		JSONObject resultData = resultJson.getJSONObject("data");
		// When data carries both success and fail arrays, the service's own per-invoice split is
		// trusted. Otherwise every invoice of the group is reported as failed.
		if (resultData != null && resultData.get("success") != null && resultData.get("fail") != null) {
			success.addAll(resultData.getJSONArray("success"));
			fail.addAll(resultData.getJSONArray("fail"));
		} else {
			// Error code 10006 maps to selectResult "33" and any other failure to "34". Example:
			// errcode "0200" gives "34" for each invoice in the group.
			String selectResult = Objects.equals("10006", resultJson.getString("errcode")) ? "33" : "34";
			for (JSONObject invoice : invoices) {
				JSONObject rtnJson = new JSONObject();
				rtnJson.put("invoiceCode", invoice.get("invoiceCode"));
				rtnJson.put("invoiceNo", invoice.get("invoiceNo"));
				// etaxInvoiceNo is copied only when non-empty, so the key is absent for invoices
				// without it.
				if (StringUtils.isNotEmpty(invoice.getString("etaxInvoiceNo"))) {
					rtnJson.put("etaxInvoiceNo", invoice.get("etaxInvoiceNo"));
				}
				rtnJson.put("invoiceDate", invoice.get("invoiceDate"));
				rtnJson.put("selectResult", selectResult);
				rtnJson.put("description", resultJson.getString("description"));
				fail.add(rtnJson);
			}
		}
	}

	/**
	 * 异步勾选
	 */
	public ApiResult asyncSelect(JSONObject param, String taxNo, DeductService deductService) {
		JSONArray invoiceArray = param.getJSONArray("invoices");
		if (CollectionUtils.isEmpty(invoiceArray)) {
			return ApiResult.fail(
					ResManager.loadKDString("发票信息不能为空", "GxInvoiceService_60", "imc-rim-formplugin", new Object[0]),
					ErrorType.PARAM_ERROR.getCode());
		}
		// The task number is read before the background task starts, so the immediate response can
		// return it.
		String taskNo = param.getString("taskNo");
		JSONObject result = ResultContant.createSuccessJSONObject();
		// The grouping and service calls run on a pool thread with the request context. A
		// MsgException thrown inside never reaches this caller, whose response is already built.
		ThreadPools.executeOnceIncludeRequestContext("GxInvoiceService.asyncSelect", () -> {
			param.remove("invoices");
			List<JSONObject> invoiceList = JSONObject.parseArray(invoiceArray.toJSONString(), JSONObject.class);

			String dkType = DeductionConstant.getDkType(taxNo);
			String dateSplit = RimConfigUtils.getConfig("rim_deduction", "all_type_split");
			// 配置开启按月分组，或抵扣类型为1、4时，按月分组
			boolean isDateSplit = "1".equals(dateSplit) || "1".equals(dkType) || "4".equals(dkType);
			if (isDateSplit) {
				// 按发票日期的月份分组
				Map<String, List<JSONObject>> listToMonth = ListUtils.splitListToMonth(invoiceList, "invoiceDate");
				if (CollectionUtils.isEmpty(listToMonth)) {
					throw new MsgException(ErrorType.PARAM_ERROR.getCode(),
							ResManager.loadKDString("发票分组失败", "GxInvoiceService_61", "imc-rim-formplugin", new Object[0]));
				}
				for (List<JSONObject> list : listToMonth.values()) {
					selectForGroups(param, list, deductService, taxNo);
				}
			} else {
				selectForGroups(param, invoiceList, deductService, taxNo);
			}
		});
		// Returns straight away with the success skeleton and the task number; the per-invoice
		// outcomes are only recorded through asyncUpdateInvoiceStatus.
		return RimApiHelper.convertApiResult(DeductionUtils.setBatchNo2Result(result, param.getString("asyncFlag"), null, taskNo));
	}

	/**
	 * 对列表 进行分组 发送请求
	 */
	private void selectForGroups(JSONObject param, List<JSONObject> invoiceList, DeductService deductService,
								 String taxNo) {
		// The chunk size is read per dkType: newtax_select_size for 4, lq_select_size for 5 and
		// holytax_select_size otherwise, each falling back to MAX_SIZE.
		int size;
		String dkType = DeductionConstant.getDkType(taxNo);
		// 按抵扣类型读取分组大小
		if ("4".equals(dkType)) {
			size = InvoiceDownloadConstant.getPageSizeFromConfig(MAX_SIZE, "newtax_select_size");
		} else if ("5".equals(dkType)) {
			size = InvoiceDownloadConstant.getPageSizeFromConfig(MAX_SIZE, "lq_select_size");
		} else {
			size = InvoiceDownloadConstant.getPageSizeFromConfig(MAX_SIZE, "holytax_select_size");
		}
		// A list within the limit is sent in one call. Longer lists are cut by
		// ListUtils.splitList, and each piece is sent separately.
		if (invoiceList.size() <= size) {
			// 不够分组大小的 直接请求并更新勾选状态
			JSONObject selectParam = new JSONObject();
			selectParam.putAll(param);
			// Every call gets its own requestId and batch number, so the batches can be told apart
			// when statuses are recorded.
			selectParam.put("requestId", UUID.randomUUID());
			String batchNo = UUID.getBatchNoByTaxNo(taxNo);
			selectParam.put("batchNo", batchNo);
			selectParam.put("invoices", invoiceList);
			JSONObject result = deductService.gxInvoices(selectParam);
			// Here the status update runs directly on the current background thread, unlike the
			// pooled save in syncSelect.
			asyncUpdateInvoiceStatus(selectParam, result, batchNo);
		} else {
			List<List<JSONObject>> groups = ListUtils.splitList(invoiceList, size);
			if (CollectionUtils.isEmpty(groups)) {
				throw new MsgException(ErrorType.PARAM_ERROR.getCode(),
						ResManager.loadKDString("发票分组失败", "GxInvoiceService_61", "imc-rim-formplugin", new Object[0]));
			}
			for (List<JSONObject> subArray : groups) {
				// 根据分组大小 分别请求接口 同时更新勾选状态
				JSONObject selectParam = new JSONObject();
				selectParam.putAll(param);
				selectParam.put("invoices", subArray);
				selectParam.put("requestId", UUID.randomUUID());
				String batchNo = UUID.getBatchNoByTaxNo(taxNo);
				selectParam.put("batchNo", batchNo);
				JSONObject resultJson = deductService.gxInvoices(selectParam);
				asyncUpdateInvoiceStatus(selectParam, resultJson, batchNo);
			}
		}
	}

	/**
	 * Hands the status update to a pool thread with the request context; the caller must not reuse
	 * reqObject for another batch afterwards.
	 */
	public void asyncSaveSelectLog(JSONObject reqObject, JSONObject jsonResult, String batchNo) {
		ThreadPools.executeOnceIncludeRequestContext("SelectAuthService.invoiceSelect",
				() -> this.asyncUpdateInvoiceStatus(reqObject, jsonResult, batchNo));
	}

	/**
	 * Public overload without a batch number; the private method then derives one from the tax
	 * number.
	 */
	public void asyncUpdateInvoiceStatus(JSONObject reqObject, JSONObject jsonResult) {
		asyncUpdateInvoiceStatus(reqObject, jsonResult, null);
	}

	private void asyncUpdateInvoiceStatus(JSONObject reqObject, JSONObject jsonResult, String batchNo) {
		// A null service result is recorded as the failure code 0202.
		jsonResult = jsonResult != null ? jsonResult : ResultContant.createJSONObject("0202", ResManager.loadKDString("勾选发票失败", "GxInvoiceService_62", "imc-rim-formplugin", new Object[0]));
		JSONObject resultData = jsonResult.getJSONObject("data");
		String taxNo = reqObject.getString("taxNo");
		// The batch number is chosen in this order: a non-empty batchNo in the result data, then
		// the one passed in, then a new one from the tax number.
		final String batchNoRef = Optional.ofNullable(batchNo).orElseGet(() -> UUID.getBatchNoByTaxNo(taxNo));
		batchNo = Optional.ofNullable(resultData).map(s -> s.getString("batchNo")).filter(StringUtils::isNotEmpty)
				.orElse(batchNoRef);
		LOGGER.info("异步更新发票的状态信息{}:{}-{}", taxNo, batchNo, jsonResult);
		int successNum = 0;
		int failNum = 0;
		StringBuilder message = new StringBuilder();
		String asyncFlag = reqObject.getString("asyncFlag");
		// 勾选
		reqObject.put("selectOperationType", "3");
		String dkType = DeductionConstant.getDkType(taxNo);
		DeductSelectService invoiceDeductService = DeductServiceFactory.newInstanceForDeductSelect(dkType);
		// 异步勾选请求的勾选类型为2，否则为1
		String selectType = DeductionConstant.isAsyncGxRequest(dkType) ? "2" : "1";
		// There are four outcomes: per-invoice arrays in the result data, error 10006, an accepted
		// asynchronous request, and any other failure. The last three apply one status to every
		// invoice in reqObject.
		if (resultData != null && resultData.get("success") != null && resultData.get("fail") != null) {
			invoiceDeductService.updateInvoiceStatus(reqObject, resultData, batchNo, message, selectType);
			successNum = resultData.getJSONArray("success").size();
			failNum = resultData.getJSONArray("fail").size();
		} else if (Objects.equals("10006", jsonResult.getString("errcode"))) {
			invoiceDeductService.insertSelectAccount(reqObject, "10006",
					jsonResult.getString("description"), batchNo, "1", "2", false);
			// With no per-invoice split, every invoice of the request is counted as failed.
			failNum = reqObject.getJSONArray("invoices").size();
		} else if (ResultContant.isSuccess(jsonResult)
				&& (DeductionConstant.isAsyncGxRequest(dkType) || "1".equals(asyncFlag))) {
			// 异步请求成功 状态记为处理中
			invoiceDeductService.insertSelectAccount(reqObject, ErrorType.STATUS_HANDLING.getCode(), null,
					batchNo, selectType, "3", false);
			successNum = reqObject.getJSONArray("invoices").size();
		} else {
			invoiceDeductService.insertSelectAccount(reqObject, "0200", jsonResult.getString("description"), batchNo,
					"1", "2", false);
			failNum = reqObject.getJSONArray("invoices").size();
		}
		// The counts are only logged; this method returns nothing to its callers.
		LOGGER.info("SelectAuthService - 调用发票勾选接口，异步更新发票的状态信息，成功数量:{},失败数量:{}", successNum, failNum);
	}
}
