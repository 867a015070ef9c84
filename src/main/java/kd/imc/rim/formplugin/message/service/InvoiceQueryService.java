/*
 * Answers an open-API invoice query: the request becomes JSON, the common query service finds
 * matching serial numbers, and FpzsService loads those invoices for the request's orgType. When
 * queryAttach is "1", each returned invoice gets an attachment field looked up by its serialNo.
 * FpzsService's errcode and description become the result's error code and message, and no matches
 * give "0000" with an empty array.
 */
package kd.imc.rim.formplugin.message.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.imc.rim.common.invoice.fpzs.FpzsService;
import kd.imc.rim.common.invoice.query.AttachQueryService;

public class InvoiceQueryService extends AbstractMessageServie {

	private static Log LOGGER = LogFactory.getLog(InvoiceQueryService.class);

	@Override
	public ApiResult doBusiness(Object reqObject) {
		ApiResult result = new ApiResult();
		String json = SerializationUtils.toJsonString(reqObject);
		LOGGER.info("InvoiceQueryService:" + json);
		JSONObject jsonObj = JSONObject.parseObject(json);
		// Fully qualified because this class has the same simple name.
		List<String> list = kd.imc.rim.common.invoice.query.InvoiceQueryService.querySerialByCondition(jsonObj);
		if (!CollectionUtils.isEmpty(list)) {
			FpzsService server = new FpzsService();
			Map<String, Object> map = server.query(list, null, jsonObj.getString("orgType"));
			if ("1".equals(jsonObj.getString("queryAttach"))) {
				JSONArray data = (JSONArray) map.get("data");
				if (data != null && data.size() > 0) {
					AttachQueryService attachService = new AttachQueryService();
					JSONObject attach = attachService.getAttachsByInvoiceSerialNo(list);
					for (int i = 0; i < data.size(); i++) {
						JSONObject invoice = data.getJSONObject(i);
						// Invoices without an entry in the attachment lookup are returned without
						// an attachment field.
						Object attachInfo = attach.get(invoice.getString("serialNo"));
						if (attachInfo != null) {
							invoice.put("attachment", attachInfo);
						}
					}
				}
				// Set even when data is null or empty, in which case no attachment lookup is made.
				result.setData(data);
			} else {
				result.setData(map.get("data"));
			}
			result.setErrorCode((String) map.get("errcode"));
			result.setMessage((String) map.get("description"));
		} else {
			result.setErrorCode("0000");
			result.setData(new JSONArray());
		}
		return result;
	}
}
