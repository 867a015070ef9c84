/*
 * Saves an expense bill from a JSON request: it fills an ExpenseDTO with bill fields, the resolved
 * org id and one invoice entry per invoiceData element, attaches the request itself and an
 * optional cover, saves through ExpenseService and logs the raw request. When needCoverNo is "1"
 * it then finds or creates an image number, makes it the only cover, notifies the image service
 * and returns that number as coveNo in the data.
 */
package kd.imc.rim.formplugin.message.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.expense.domain.ExpenseCoverDTO;
import kd.imc.rim.common.expense.domain.ExpenseDTO;
import kd.imc.rim.common.expense.domain.ExpenseInvoiceDTO;
import kd.imc.rim.common.expense.service.ExpenseService;
import kd.imc.rim.common.expense.service.InvoiceImageNotifyService;
import kd.imc.rim.common.service.InvoiceLog;

import org.apache.commons.lang3.StringUtils;

public class BillSaveService extends AbstractMessageServie {

    private static Log LOGGER = LogFactory.getLog(BillSaveService.class);


    @Override
    public ApiResult doBusiness(Object reqObject) {
        String json = SerializationUtils.toJsonString(reqObject);
        LOGGER.info("报销单保存接口请求参数：" + json);
        JSONObject jsonObj = JSONObject.parseObject(json);
        ExpenseDTO dto = new ExpenseDTO();
        dto.setExpenseId(jsonObj.getString("billId"));
        dto.setExpenseNum(jsonObj.getString("billNo"));
        dto.setResource(jsonObj.getString("resource"));
        // billType fills both the entity id and the expense type.
        dto.setEntityId(jsonObj.getString("billType"));
        dto.setExpenseType(jsonObj.getString("billType"));
        dto.setStatus(jsonObj.getString("status"));
        // An unknown or missing orgNumber falls back to the current request's org.
        Long orgId = getOrgIdByNumber(jsonObj.getString("orgNumber"));
        dto.setOrgId(orgId);
        // invoiceData must be present, as its size is read without a null check.
        JSONArray array = jsonObj.getJSONArray("invoiceData");
        List<ExpenseInvoiceDTO> list = new ArrayList<>(array.size());
        for (int i = 0; i < array.size(); i++) {
            JSONObject invoice = array.getJSONObject(i);
            ExpenseInvoiceDTO invoiceDto = new ExpenseInvoiceDTO();
            invoiceDto.setSerialNo(invoice.getString("serialNo"));
            invoiceDto.setDeductionAmount(invoice.getBigDecimal("deductionTaxAmount"));
            invoiceDto.setEffectiveTaxAmount(invoice.getBigDecimal("effectiveTaxAmount"));
            invoiceDto.setDeductionFlag(invoice.getString("deductionFlag"));
            invoiceDto.setOutputAmount(invoice.getBigDecimal("outputAmount"));
            invoiceDto.setRemark(invoice.getString("remark"));
            invoiceDto.setEntryId(invoice.getString("entryId"));
            // An extInfo value that is not a JSON object is skipped instead of failing the save.
            try {
                invoiceDto.setExtInfo(invoice.getJSONObject("extInfo"));
            } catch (Exception e) {
            }
            list.add(invoiceDto);
        }
        dto.setInvoiceList(list);
        dto.setAttachList(jsonObj);

        Object coverData1 = jsonObj.get("coverData");

        JSONObject coverData = null;
        // coverData may be an array, of which only the first element is used, or a single object;
        // an empty array or any other type means no cover.
        if (coverData1 instanceof JSONArray && ((JSONArray) coverData1).size() > 0) {
            coverData = ((JSONArray) coverData1).getJSONObject(0);
        } else if (coverData1 instanceof JSONObject) {
            coverData = (JSONObject) coverData1;
        }
        if (coverData != null) {
            List<ExpenseCoverDTO> coverList = new ArrayList<>(1);
            ExpenseCoverDTO expenseCoverDTO = new ExpenseCoverDTO();
            expenseCoverDTO.setCoverNo(coverData.getString("coveNo"));
            expenseCoverDTO.setBase64(coverData.getString("base64"));
            String type = coverData.getString("coveType");
            // Type "pdf" in any case, or "1", gives file type 1; anything else, including a
            // missing type or "jpg", gives 2.
            if (type != null && (type.equalsIgnoreCase("pdf") || "1".equals(type))) {
                expenseCoverDTO.setFileType(1);
            } else {
                expenseCoverDTO.setFileType(2);
            }
            coverList.add(expenseCoverDTO);
            dto.setCoverDTOList(coverList);

            // The base64 cover is replaced in the request object by a count text; the log below
            // uses the json string taken earlier, so the logged request still holds the cover.
            jsonObj.remove("coverData");
            jsonObj.put("coverMsg", String.format(ResManager.loadKDString("封面数量%1$s", "BillSaveService_0", "imc-rim-formplugin", new Object[0]), coverList.size()));
        }
        ExpenseService service = new ExpenseService();
        service.save(dto);
        InvoiceLog.insertExpenseLog("api保存单据", dto.getExpenseId(), dto.getExpenseNum(), json);

        if (StringUtils.equals("1", jsonObj.getString("needCoverNo"))) {
            String imageNumber = InvoiceImageNotifyService.getImageNumber(dto.getExpenseType(), dto.getExpenseId());
            if (StringUtils.isBlank(imageNumber)) {
                // A new image number is built from the bill id, number and type with the current
                // user and the request context's org id, not the org resolved from orgNumber.
                imageNumber = InvoiceImageNotifyService.createImageNumber(dto.getExpenseId(), dto.getExpenseNum(), RequestContext.get().getUserId(), RequestContext.get().getOrgId() + "", dto.getExpenseType());
            }
            // A found or created number replaces any cover taken from coverData with one entry of
            // file type 1 and empty base64.
            if (StringUtils.isNotBlank(imageNumber)) {
                List<ExpenseCoverDTO> coverList = new ArrayList<>(1);
                ExpenseCoverDTO expenseCoverDTO = new ExpenseCoverDTO();
                coverList.add(expenseCoverDTO);
                expenseCoverDTO.setCoverNo(imageNumber);
                expenseCoverDTO.setBase64("");
                expenseCoverDTO.setFileType(1);
                dto.setCoverDTOList(coverList);
            }
            InvoiceImageNotifyService.imageNotify(dto);
            ApiResult results = successResult();
            JSONObject obj = new JSONObject();
            // Returned data is a JSON string with a single coveNo field, read from the first cover
            // entry.
            obj.put("coveNo", dto.getCoverDTOList().get(0).getCoverNo());
            results.setData(obj.toJSONString());
            return results;
        }

        return successResult();
    }
}
