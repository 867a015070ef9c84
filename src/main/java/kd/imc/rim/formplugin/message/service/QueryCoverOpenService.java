/*
 * Answers a web API call for one bill by gathering its cover pages, attachments and invoices into
 * a single JSON result, then adding amount totals and item counts. doCustomService wraps
 * doBusiness and turns any thrown exception into a failed ApiResult. doBusiness first validates
 * billId and billType, then queries ExpenseRelationService and InputService and renames the
 * attachment keys. It then calls otherInfo for the sums, and finally checks a config flag to
 * decide whether extResultHandle URL-encodes the file links.
 */
package kd.imc.rim.formplugin.message.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.util.Map;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.invoice.fpzs.ExpenseRelationService;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.ImcConfigUtil;
import kd.imc.rim.formplugin.message.InputService;

/**
 * @description 开放查询接口
 */
public class QueryCoverOpenService implements IBillWebApiPlugin {

	/**
	 * Shared logger used for request, result and failure logging.
	 */
	private static Log LOGGER = LogFactory.getLog(QueryCoverOpenService.class);

	/**
	 * Starts from a failed result with code "0000". A MsgException keeps its own error code and
	 * puts its text in the message, while any other exception gets the FAIL code and puts its text
	 * in data rather than message.
	 */
	public ApiResult doCustomService(Map<String, Object> params) {
		ApiResult result = new ApiResult();
		result.setSuccess(Boolean.FALSE);
		result.setErrorCode("0000");
		try {
			return doBusiness(params);
		} catch (MsgException e) {
			LOGGER.info("【发票云API】查询封面失败：", e);
			result.setErrorCode(e.getErrorCode());
			result.setMessage(e.getMessage());
		} catch (Exception e) {
			LOGGER.error("【发票云API】查询封面失败：", e);
			result.setErrorCode(ErrorType.FAIL.getCode());
			result.setData(e.getMessage());
		}
		return result;
	}

	/**
	 * 查询传入的单据的封面信息和附件信息
	 * @param reqObject reqObject
	 * @return ApiResult
	 */
	public ApiResult doBusiness(Object reqObject) {
		// The request map is serialized and parsed back so fields can be read as JSON strings; a
		// null parse result returns the PARAM_NULL error.
		JSONObject data = JSONObject.parseObject(SerializationUtils.toJsonString(reqObject));
		LOGGER.info("【发票云API】查询封面，data:{}",data);
		if(data == null){
			return getErrorResult(ErrorType.PARAM_NULL);
		}
		String expenseId = data.getString("billId");
		if(StringUtils.isBlank(expenseId)){
			return ApiResult.fail(ResManager.loadKDString("billId为空","QueryCoverOpenService_0","imc-rim-formplugin"),ErrorType.PARAM_NULL.getCode());
		}
		// billType is required unless needBillType is exactly "1", in which case a blank entityId
		// is passed on unchanged to both queries.
		String entityId = data.getString("billType");
		String needBillType = data.getString("needBillType");
		// needBillType为1时可不传billType
		if(StringUtils.isBlank(entityId)){
			if(!StringUtils.equals(needBillType,"1")){
				return ApiResult.fail(ResManager.loadKDString("billType为空","QueryCoverOpenService_1","imc-rim-formplugin"),ErrorType.PARAM_NULL.getCode());
			}
		}
		JSONObject result = new JSONObject();
		// 封面 附件
		ExpenseRelationService ers = new ExpenseRelationService();
		JSONObject coverAndAttach = ers.queryCoverAndAttach(expenseId,entityId,null,null);
		JSONArray cover = coverAndAttach.getJSONArray("cover");
		result.put("cover",cover);
		JSONArray attachment = coverAndAttach.getJSONArray("attachment");
		// Attachment keys are renamed in place before the array is stored, so the caller sees
		// attachmentType, attachmentName and gatherTime.
		tranceAttachment(attachment);
		result.put("attachment", attachment);
		//发票
		InputService inputService = new InputService();
		// Sized for the two entries put next.
		Map<String, String> param = Maps.newHashMapWithExpectedSize(2);
		param.put("expenseId",expenseId);
		param.put("entityId",entityId);
		Map<String, Object> invoiceInfo = inputService.queryInvoiceByExpense(param);
		Object invoiceData = invoiceInfo.get("data");
		// A missing invoice list becomes an empty array, so otherInfo and pathEncode always find
		// an "invoice" array.
		if(invoiceData != null){
			result.put("invoice",invoiceData);
		}else{
			result.put("invoice", new JSONArray());
		}
		// Totals and counts are computed before any encoding, from the raw invoice values.
		otherInfo(result);
		// Link encoding happens only when the rim_config value url_encode equals "1"; an encoding
		// failure returns a FAIL result instead of the data.
		String urlEncode = ImcConfigUtil.getValue("rim_config", "url_encode");
		if(StringUtils.equals(urlEncode,"1")) {
			try {
				extResultHandle(result);
			}catch (UnsupportedEncodingException e) {
				LOGGER.info("【发票云API】查询封面，错误信息：{}",e);
				return ApiResult.fail(ResManager.loadKDString("转换path路径失败。","QueryCoverOpenService_2","imc-rim-formplugin"), ErrorType.FAIL.getCode());
			}
		}
		LOGGER.info("【发票云API】查询封面，结果：{}",result.toJSONString());
		ApiResult apiResult = successResult();
		apiResult.setData(result);
		return apiResult;
	}

	/**
	 * 可选择结果做额外处理 eg:转码
	 * @param result
	 * @throws UnsupportedEncodingException
	 */
	private void extResultHandle(JSONObject result) throws UnsupportedEncodingException {
		// 1、封面
		JSONArray cover = result.getJSONArray("cover");
		pathEncode(cover);
		// 2、附件
		JSONArray attachment = result.getJSONArray("attachment");
		pathEncode(attachment);
		// 3、发票/其他
		JSONArray invoice = result.getJSONArray("invoice");
		pathEncode(invoice);
	}

	/**
	 * For each entry, every non-blank value among seven link keys is replaced by its UTF-8
	 * URL-encoded form, for example "a b/c" becomes "a+b%2Fc"; blank or absent keys are left
	 * untouched.
	 */
	private void pathEncode(JSONArray infos) throws UnsupportedEncodingException {
		for(int i=0;i<infos.size();i++){
			JSONObject info = infos.getJSONObject(i);
			String localUrl = info.getString("localUrl");
			if(StringUtils.isNotBlank(localUrl)){
				info.put("localUrl",URLEncoder.encode(localUrl,"utf-8"));
			}
			String pdfurl = info.getString("pdfurl");
			if(StringUtils.isNotBlank(pdfurl)){
				info.put("pdfurl",URLEncoder.encode(pdfurl,"utf-8"));
			}
			String downloadUrl = info.getString("downloadUrl");
			if(StringUtils.isNotBlank(downloadUrl)){
				info.put("downloadUrl",URLEncoder.encode(downloadUrl,"utf-8"));
			}
			String kdcloudUrl = info.getString("kdcloudUrl");
			if(StringUtils.isNotBlank(kdcloudUrl)){
				info.put("kdcloudUrl",URLEncoder.encode(kdcloudUrl,"utf-8"));
			}
			String snapshotUrl = info.getString("snapshotUrl");
			if(StringUtils.isNotBlank(snapshotUrl)){
				info.put("snapshotUrl",URLEncoder.encode(snapshotUrl,"utf-8"));
			}
			String imageUrl = info.getString("imageUrl");
			if(StringUtils.isNotBlank(imageUrl)){
				info.put("imageUrl",URLEncoder.encode(imageUrl,"utf-8"));
			}
			String originalGraphUrl = info.getString("originalGraphUrl");
			if(StringUtils.isNotBlank(originalGraphUrl)){
				info.put("originalGraphUrl",URLEncoder.encode(originalGraphUrl,"utf-8"));
			}
		}
	}

	/**
	 * Success result carrying the SUCCESS code and name; doBusiness attaches the data afterwards.
	 */
	public ApiResult successResult() {
		ApiResult result = new ApiResult();
		result.setSuccess(true);
		result.setErrorCode(ErrorType.SUCCESS.getCode());
		result.setMessage(ErrorType.SUCCESS.getName());
		return result;
	}

	/**
	 * Sums totalAmount over all invoices, and for tax prefers taxAmount, falling back to
	 * totalTaxAmount only when taxAmount is empty. For example, {totalAmount 100, taxAmount 13}
	 * and {totalAmount 50, totalTaxAmount 6.5} give totalAmount 150 and totalTaxAmount 19.5.
	 */
	private void otherInfo(JSONObject result){
		// 1.totalAmount-总金额 totalTaxAmount总税额
		JSONArray invoices = result.getJSONArray("invoice");
		BigDecimal totalAmount = BigDecimal.ZERO;
		BigDecimal totalTaxAmount = BigDecimal.ZERO;
		if(!CollectionUtils.isEmpty(invoices)){
			// 税额优先取taxAmount，没有再取totalTaxAmount
			for(int i=0;i<invoices.size();i++){
				JSONObject invoiceJson = invoices.getJSONObject(i);
				// An empty or absent string value is skipped, so it adds nothing instead of
				// failing the BigDecimal conversion.
				if(StringUtils.isNotEmpty(invoiceJson.getString("totalAmount"))){
					totalAmount = totalAmount.add(invoiceJson.getBigDecimal("totalAmount"));
				}
				if(StringUtils.isNotEmpty(invoiceJson.getString("taxAmount"))){
					totalTaxAmount = totalTaxAmount.add(invoiceJson.getBigDecimal("taxAmount"));
				}else if(StringUtils.isNotEmpty(invoiceJson.getString("totalTaxAmount"))){
					totalTaxAmount = totalTaxAmount.add(invoiceJson.getBigDecimal("totalTaxAmount"));
				}
			}
		}
		result.put("totalAmount",totalAmount);
		result.put("totalTaxAmount",totalTaxAmount);
		// 2.invoiceCount-发票数量 attachmentCount-附件数量
		result.put("invoiceCount",invoices.size());
		// Counts are the sizes of the stored arrays, so an empty invoice list gives invoiceCount
		// 0.
		int attachmentCount = result.getJSONArray("attachment").size();
		result.put("attachmentCount",attachmentCount);
	}

	/**
	 * Renames fileType to attachmentType, attachName to attachmentName and createTime to
	 * gatherTime. Each value is copied before its old key is removed, so a missing source key
	 * leaves the new key with a null value.
	 */
	private void tranceAttachment(JSONArray attachment){
		for(Object object:attachment){
			JSONObject att = (JSONObject)object;
			att.put("attachmentType",att.get("fileType"));
			att.remove("fileType");
			att.put("attachmentName",att.get("attachName"));
			att.remove("attachName");
			att.put("gatherTime",att.get("createTime"));
			att.remove("createTime");
		}
	}

	/**
	 * Uses the error type's name as the message and its code as the error code.
	 */
	private ApiResult getErrorResult(ErrorType error) {
		return ApiResult.fail(error.getName(),error.getCode());
	}

}
