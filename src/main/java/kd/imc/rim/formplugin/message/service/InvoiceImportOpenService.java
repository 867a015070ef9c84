/*
 * Handles a custom web API call by handing the parameter map to InvoiceImportService.invoiceImport
 * and returning that result unchanged. On failure it returns a failed ApiResult with an error code
 * and message instead of throwing.
 */
package kd.imc.rim.formplugin.message.service;

import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.message.exception.MsgException;

public class InvoiceImportOpenService implements IBillWebApiPlugin {

	private static Log logger = LogFactory.getLog(InvoiceImportOpenService.class);

	private static final List<String> FOMATDATEFIELD = Collections.unmodifiableList(Lists.newArrayList(
			new String[] { "invoiceDate", "selectTime", "authenticateTime", "taxPeriod" }));

	private static final List<String> FOMATAMOUNTFIELD = Collections.unmodifiableList(Lists.newArrayList(
			new String[] { "airportConstructionFee", "fuelSurcharge", "insurancePremium" }));

	public ApiResult doCustomService(Map<String, Object> params) {
		ApiResult result = new ApiResult();
		result.setSuccess(Boolean.TRUE);
		result.setErrorCode("0000");
		try {
			InvoiceImportService service = new InvoiceImportService();
			return service.invoiceImport(params);
		} catch (MsgException e) {
			logger.info("【发票云API】导入全票池失败：", e);
			result.setErrorCode(e.getErrorCode());
			result.setMessage(e.getMessage());
		} catch (Exception e) {
			logger.error("【发票云API】导入全票池失败：", e);
			result.setMessage(e.getMessage());
			result.setErrorCode(ErrorType.FAIL.getCode());
		}
		// Reached only after a catch block runs, so every error result reports success as false.
		result.setSuccess(Boolean.FALSE);
		return result;
	}

}
