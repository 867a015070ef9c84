/*
 * Pulls historical data from the invoice cloud through AwsFpyService and stores it locally.
 * syncExpenseInfo fetches one bill's serial numbers and invoices, or invoices by given serial
 * numbers. saveInvoice saves each invoice through a type-specific InvoiceSaveService and links it
 * to bills, which ExpenseService then saves. For whole companies, start() walks the pending sync
 * logs in a background job, and sync() hands each to InvoiceHisDataTask on a shared two-thread
 * pool, waits for it and records the outcome on the log. Registered accounts are read from
 * rim_his_client.
 */
package kd.imc.rim.common.invoice.collector;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.expense.domain.ExpenseDTO;
import kd.imc.rim.common.expense.domain.ExpenseInvoiceDTO;
import kd.imc.rim.common.expense.service.ExpenseService;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;
import kd.imc.rim.common.utils.AwsFpyService;
import kd.imc.rim.common.utils.StringUtils;
import kd.imc.rim.schedule.invoicehisdata.task.InvoiceHisDataTask;

/**
 * 从发票云同步历史数据：单据（报销单）与其发票
 */
public class InvoiceHisDataSyncService {

    private static final Log LOGGER = LogFactory.getLog(InvoiceHisDataSyncService.class);
    /**
     * Entity of registered invoice cloud accounts, read by needSync, queryClients and sync.
     */
    private static final String CLIENT = "rim_his_client";
    /**
     * Shared by every sync call, so at most two InvoiceHisDataTask instances run at once; further
     * submissions queue while their callers block in get().
     */
    private static final ThreadPool POOL = ThreadPools.newFixedThreadPool("InvoiceHisDataTask", 2);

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
        // Only a null orgId falls back to the context org here, whereas saveInvoice also replaces
        // 0 and negative values.
        Long org = orgId == null ? RequestContext.get().getOrgId() : orgId;
        AwsFpyService aws = AwsFpyService.newInstance();
        JSONObject body = new JSONObject();
        body.put("clientId", clientId);
        JSONObject expense = null;
        if (StringUtils.isNotBlank(expenseId)) {
            body.put("expenseId", expenseId);
            // data() throws KDBizException on an unsuccessful reply, so nothing is saved when the
            // bill lookup fails.
            expense = (JSONObject) data(aws.postAppJson("msg_getInvoiceByExpense_id", org, body));
            // With an expenseId, the caller's serialNos are replaced by the bill's own list.
            serialNos = expense.getJSONArray("serialNos");
        }
        body.put("serialNos", serialNos);
        // The request now carries clientId, the serial numbers and, for a bill, its expenseId.
        JSONArray invoices = (JSONArray) data(aws.postAppJson("query_invoice", org, body));
        List<String> saved = saveInvoice(org, RequestContext.get(), invoices);
        if (expense != null) {
            ExpenseDTO dto = expenseDTO(org, expenseId, expense);
            // Only serial numbers that were actually saved join the bill, so invoices of
            // unsupported types are left out.
            saved.forEach(serialNo -> addInvoice(dto, serialNo));
            new ExpenseService().save(dto);
        }
        // Counts saved invoices only, not the serial numbers requested.
        return saved.size();
    }

    /**
     * Starts the bill with an empty invoice list that addInvoice fills.
     */
    private static ExpenseDTO expenseDTO(Long org, String expenseId, JSONObject expense) {
        ExpenseDTO dto = new ExpenseDTO();
        dto.setExpenseId(expenseId);
        dto.setExpenseNum(expense.getString("expenseNum"));
        dto.setExpenseType(expense.getString("billType"));
        dto.setResource(expense.getString("resource"));
        dto.setStatus(expense.getString("status"));
        dto.setOrgId(org);
        dto.setInvoiceList(new ArrayList<>(8));
        return dto;
    }

    private static void addInvoice(ExpenseDTO dto, String serialNo) {
        ExpenseInvoiceDTO invoiceDTO = new ExpenseInvoiceDTO();
        invoiceDTO.setSerialNo(serialNo);
        dto.getInvoiceList().add(invoiceDTO);
    }

    /**
     * 发票云的发票（报文）存入收票云，类型无效的不存；报文带单据信息（expenseInfo）时发票关联到其单据
     *
     * @param orgId 发票的组织，为空时取 context 的组织
     * @return 保存的发票流水号
     */
    public static List<String> saveInvoice(Long orgId, RequestContext context, JSONArray invoices) {
        // A null, zero or negative orgId uses the context org; for example, orgId 0 becomes
        // context.getOrgId().
        Long org = orgId == null || orgId <= 0L ? context.getOrgId() : orgId;
        List<String> serialNos = new ArrayList<>(invoices.size());
        Map<String, ExpenseDTO> bills = new LinkedHashMap<>(4);
        for (int i = 0; i < invoices.size(); i++) {
            JSONObject invoice = invoices.getJSONObject(i);
            // A null service means the invoice type is not handled; such invoices are skipped and
            // do not appear in the result.
            InvoiceSaveService saveService = InvoiceSaveService.newInstance(invoice.getString("invoiceType"));
            if (saveService != null) {
                JSONArray expenseInfo = invoice.getJSONArray("expenseInfo");
                // The org is written into the caller's invoice object itself before saving.
                invoice.put("org_id", org);
                String serialNo = saveService.save(invoice).getSerialNo();
                serialNos.add(serialNo);
                for (int j = 0; expenseInfo != null && j < expenseInfo.size(); j++) {
                    JSONObject expense = expenseInfo.getJSONObject(j);
                    // Bills are grouped by expenseId: two invoices naming the same expenseId end
                    // up in one DTO, whose bill fields come from the first entry seen.
                    addInvoice(bills.computeIfAbsent(expense.getString("expenseId"), id -> expenseDTO(org, id, expense)), serialNo);
                }
            }
        }
        // Bills are saved only after every invoice is stored, in the order their expenseIds were
        // first met.
        bills.values().forEach(new ExpenseService()::save);
        return serialNos;
    }

    /**
     * Unwraps the data of a successful reply; otherwise throws with the reply's description.
     */
    private static Object data(JSONObject result) {
        if (!ResultContant.isSuccess(result)) {
            throw new KDBizException(result.getString(ResultContant.DESCRIPTION));
        }
        return result.get(ResultContant.DATA);
    }

    /**
     * 有登记了发票云账号（rim_his_client）的企业时才需同步历史数据
     */
    public static boolean needSync() {
        // A null filter makes this true as soon as any account row exists.
        return QueryServiceHelper.exists(CLIENT, null);
    }

    /**
     * 登记的企业：clientid, client_secret, org, tax_no, company_name
     */
    public static List<Map<String, Object>> queryClients() {
        List<Map<String, Object>> clients = new ArrayList<>(8);
        // client_id is aliased so the returned maps use the key clientid.
        for (DynamicObject row : QueryServiceHelper.query(CLIENT, "client_id as clientid,client_secret,org,tax_no,company_name", null)) {
            clients.add(row.getValues());
        }
        return clients;
    }

    /**
     * 唤醒同步：后台逐个处理待处理（status 2）的同步日志
     */
    public static void start() {
        // Runs once in the background with the caller's request context; logs are handled one at a
        // time, each sync blocking until its task ends.
        kd.bos.threads.ThreadPools.executeOnceIncludeRequestContext("InvoiceHisDataSync", () -> {
            QFilter pending = new QFilter("status", "=", "2");
            for (DynamicObject log : QueryServiceHelper.query("rim_his_sync_log", "id,org,clientid,data_date,sync_type", pending.toArray())) {
                // data_date is passed as both start and end; sync forwards only start to the task.
                sync(log.getLong("id"), log.getLong("org"), log.getString("clientid"), log.getString("data_date"), log.getString("data_date"),
                        log.getString("sync_type"));
            }
        });
    }

    /**
     * 按同步日志（rim_his_sync_log）同步一个企业的历史发票：交给下载任务 InvoiceHisDataTask 并等它结束，
     * 结果写回日志（处理次数加一，成功 status 1，失败 status 0）
     */
    public static void sync(long logId, Long orgId, String clientId, String start, String end, String syncType) {
        // The log is loaded again by id so that the save below writes its current state.
        DynamicObject log = BusinessDataServiceHelper.loadSingle(logId, "rim_his_sync_log");
        QFilter filter = new QFilter("client_id", "=", clientId);
        // The org condition is added only for a non-null, non-zero orgId; otherwise the account is
        // matched by client id alone.
        if (orgId != null && orgId != 0L) {
            filter.and("org", "=", orgId);
        }
        DynamicObject client = BusinessDataServiceHelper.loadSingle(CLIENT, "client_id,org", filter.toArray());
        JSONObject result;
        log.set("start_time", new Date());
        // Without a registered account no task is submitted, but the log is still updated below
        // with code 0001.
        if (client == null) {
            result = ResultContant.createJSONObject("0001", String.format(ResManager.loadKDString("企业%s未登记发票云账号",
                    "InvoiceHisDataSyncService_0", "imc-rim-common"), clientId));
        } else {
            try {
                // get() blocks this thread until the task finishes; any exception from the wait or
                // the task becomes a 0002 result carrying its message.
                result = POOL.submit(new InvoiceHisDataTask(RequestContext.get(), client, start)).get();
            } catch (Exception e) {
                LOGGER.error("同步历史发票失败" + clientId, e);
                result = ResultContant.createJSONObject("0002", String.valueOf(e.getMessage()));
            }
        }
        // Every attempt increases deal_times, whatever the outcome.
        log.set("deal_times", log.getInt("deal_times") + 1);
        // Status 1 for success, 0 for failure.
        log.set("status", ResultContant.isSuccess(result) ? "1" : "0");
        log.set("msg", result.getString(ResultContant.DESCRIPTION));
        log.set("end_time", new Date());
        SaveServiceHelper.save(new DynamicObject[]{log});
    }
}
