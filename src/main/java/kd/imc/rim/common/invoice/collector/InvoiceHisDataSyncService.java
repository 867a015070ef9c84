package kd.imc.rim.common.invoice.collector;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDBizException;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.expense.domain.ExpenseDTO;
import kd.imc.rim.common.expense.domain.ExpenseInvoiceDTO;
import kd.imc.rim.common.expense.service.ExpenseService;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;
import kd.imc.rim.common.utils.AwsFpyService;
import kd.imc.rim.common.utils.StringUtils;

/**
 * 从发票云同步历史数据：单据（报销单）与其发票
 */
public class InvoiceHisDataSyncService {

    private InvoiceHisDataSyncService() {
    }

    /**
     * 同步发票云上一张单据的发票（接口 msg_getInvoiceByExpense_id，再 query_invoice），或按流水号同步发票
     *
     * @param orgId     发票的组织，为空时取当前组织
     * @param clientId  数据在发票云上所属的企业
     * @param expenseId 单据id，为空时按 serialNos 同步
     * @return 同步的发票数
     */
    public static int syncExpenseInfo(Long orgId, String clientId, String expenseId, JSONArray serialNos) {
        Long org = orgId == null ? RequestContext.get().getOrgId() : orgId;
        AwsFpyService aws = AwsFpyService.newInstance();
        JSONObject body = new JSONObject();
        body.put("clientId", clientId);
        JSONObject expense = null;
        if (StringUtils.isNotBlank(expenseId)) {
            body.put("expenseId", expenseId);
            expense = (JSONObject) data(aws.postAppJson("msg_getInvoiceByExpense_id", org, body));
            serialNos = expense.getJSONArray("serialNos");
        }
        body.put("serialNos", serialNos);
        JSONArray invoices = (JSONArray) data(aws.postAppJson("query_invoice", org, body));
        List<ExpenseInvoiceDTO> saved = new ArrayList<>(invoices.size());
        for (String serialNo : saveInvoice(org, RequestContext.get(), invoices)) {
            ExpenseInvoiceDTO invoiceDTO = new ExpenseInvoiceDTO();
            invoiceDTO.setSerialNo(serialNo);
            saved.add(invoiceDTO);
        }
        if (expense != null) {
            ExpenseDTO dto = new ExpenseDTO();
            dto.setExpenseId(expenseId);
            dto.setExpenseNum(expense.getString("expenseNum"));
            dto.setExpenseType(expense.getString("billType"));
            dto.setResource(expense.getString("resource"));
            dto.setStatus(expense.getString("status"));
            dto.setOrgId(org);
            dto.setInvoiceList(saved);
            new ExpenseService().save(dto);
        }
        return saved.size();
    }

    /**
     * 发票云的发票（报文）存入收票云，类型无效的不存
     *
     * @param orgId 发票的组织，为空时取 context 的组织
     * @return 保存的发票流水号
     */
    public static List<String> saveInvoice(Long orgId, RequestContext context, JSONArray invoices) {
        Long org = orgId == null || orgId <= 0L ? context.getOrgId() : orgId;
        List<String> serialNos = new ArrayList<>(invoices.size());
        for (int i = 0; i < invoices.size(); i++) {
            JSONObject invoice = invoices.getJSONObject(i);
            InvoiceSaveService saveService = InvoiceSaveService.newInstance(invoice.getString("invoiceType"));
            if (saveService != null) {
                invoice.put("org_id", org);
                serialNos.add(saveService.save(invoice).getSerialNo());
            }
        }
        return serialNos;
    }

    private static Object data(JSONObject result) {
        if (!ResultContant.isSuccess(result)) {
            throw new KDBizException(result.getString(ResultContant.DESCRIPTION));
        }
        return result.get(ResultContant.DATA);
    }
}
