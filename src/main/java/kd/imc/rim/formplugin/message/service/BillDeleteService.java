/*
 * Deletes an expense bill on request: the JSON fields billId, billNo, resource, billType and
 * status fill an ExpenseDTO, optional serialNos become invoice entries, ExpenseService deletes the
 * bill and an expense log records the raw request.
 */
package kd.imc.rim.formplugin.message.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.api.ApiResult;
import kd.imc.rim.common.expense.domain.ExpenseDTO;
import kd.imc.rim.common.expense.domain.ExpenseInvoiceDTO;
import kd.imc.rim.common.expense.service.ExpenseService;
import kd.imc.rim.common.service.InvoiceLog;

import org.apache.commons.lang3.StringUtils;

public class BillDeleteService extends AbstractMessageServie {

    @Override
    public ApiResult doBusiness(Object reqObject) {
        String json = SerializationUtils.toJsonString(reqObject);
        JSONObject jsonObj = JSONObject.parseObject(json);
        ExpenseDTO dto = new ExpenseDTO();
        dto.setExpenseId(jsonObj.getString("billId"));
        dto.setExpenseNum(jsonObj.getString("billNo"));
        dto.setResource(jsonObj.getString("resource"));
        dto.setExpenseType(jsonObj.getString("billType"));
        dto.setStatus(jsonObj.getString("status"));
        String serialNos = jsonObj.getString("serialNos");
        // Presence is tested on the string form: a missing or empty value leaves the invoice list
        // unset, while an empty array prints as "[]" and gives an empty list.
        if (!StringUtils.isEmpty(serialNos)) {
            JSONArray array = jsonObj.getJSONArray("serialNos");
            List<ExpenseInvoiceDTO> list = new ArrayList<>(array.size());
            for (int i = 0; i < array.size(); i++) {
                String invoice = array.getString(i);
                ExpenseInvoiceDTO invoiceDto = new ExpenseInvoiceDTO();
                invoiceDto.setSerialNo(invoice);
                list.add(invoiceDto);
            }
            dto.setInvoiceList(list);
        }
        ExpenseService service = new ExpenseService();
        service.delete(dto);
        // Runs after the delete, so if the delete throws, nothing is logged and the exception
        // reaches the caller.
        InvoiceLog.insertExpenseLog("api删除单据", dto.getExpenseId(), dto.getExpenseNum(), json);
        return successResult();
    }


}
