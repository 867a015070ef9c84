/*
 * Queries incremental invoices for one taxpayer key of the form taxNo-orgId. Inbound invoices are
 * always queried; outbound ones only when the tax number's download setting contains 2. Numeric
 * invoice type ids are first converted to the service's codes. Each direction that returns
 * invoices gets its own download log, already in downloaded status, followed by its pending input
 * rows. The result is false if any direction's query failed, but the other directions still run.
 */
package kd.imc.rim.common.invoice.download;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.utils.AwsFpyService;
import kd.imc.rim.common.utils.UUID;

/**
 * 乐企增量发票查询：一个纳税人（"税号-组织"）上次查询后新开给它（进项）或它开出（配置了销项下载时）的发票
 * （lq_increment_query），各记一条下载日志（sync_type 4）并记入 rim_down_input 待处理
 */
public class LqIncrementDownResultDealTask implements Callable<Boolean> {

    private static final Log LOGGER = LogFactory.getLog(LqIncrementDownResultDealTask.class);

    private final RequestContext requestContext;
    private final String taxNoOrg;
    private final List<String> invoiceTypes;
    private final Map<String, List<String>> inoutMap;

    public LqIncrementDownResultDealTask(RequestContext requestContext, String taxNoOrg, List<String> invoiceTypes, Map<String, List<String>> inoutMap) {
        this.requestContext = requestContext;
        this.taxNoOrg = taxNoOrg;
        this.invoiceTypes = invoiceTypes;
        this.inoutMap = inoutMap;
    }

    @Override
    public Boolean call() {
        RequestContext.copyAndSet(requestContext);
        // Splitting at the last hyphen keeps any hyphens inside the tax number; for example,
        // AB-12-900 gives tax number AB-12 and org 900.
        int split = taxNoOrg.lastIndexOf('-');
        String taxNo = taxNoOrg.substring(0, split);
        Long orgId = Long.valueOf(taxNoOrg.substring(split + 1));
        // inoutMap is keyed by tax number alone, not by the combined key.
        List<String> outputDownload = inoutMap.get(taxNo);
        List<String> inouts = new ArrayList<>(2);
        inouts.add("1");
        if (outputDownload != null && outputDownload.contains("2")) {
            inouts.add("2");
        }
        List<String> awsTypes = new ArrayList<>(8);
        // A null type list sends an empty list.
        for (String type : invoiceTypes == null ? new ArrayList<String>() : invoiceTypes) {
            // Values of six or more digits are treated as local type ids and mapped. Shorter or
            // non-numeric values pass through unchanged.
            awsTypes.add(type.matches("\\d{6,}") ? InputInvoiceTypeEnum.getAwsType(Long.valueOf(type)) : type);
        }
        boolean done = true;
        for (String inout : inouts) {
            JSONObject param = new JSONObject();
            param.put("taxNo", taxNo);
            param.put("inout", inout);
            param.put("invoiceTypes", awsTypes);
            JSONObject result = AwsFpyService.newInstance().postAppJson("lq_increment_query", orgId, param);
            if (!ResultContant.isSuccess(result)) {
                LOGGER.info("乐企增量查询失败" + taxNoOrg + result);
                done = false;
                continue;
            }
            JSONArray invoices = result.getJSONObject(ResultContant.DATA).getJSONArray("invoices");
            if (invoices == null || invoices.isEmpty()) {
                continue;
            }
            DynamicObject log = BusinessDataServiceHelper.newDynamicObject("rim_down_log");
            log.set("batch_no", UUID.getBatchNoByTaxNo(taxNo));
            log.set("task_no", result.getJSONObject(ResultContant.DATA).getString("queryNo"));
            log.set("org", orgId);
            log.set("tax_no", taxNo);
            log.set("inout", inout);
            log.set("sync_type", "4");
            log.set("total_num", invoices.size());
            // The log starts in downloaded status because the invoices arrive with the query
            // reply.
            log.set("gov_status", "2");
            log.set("createtime", new Date());
            log.set("modifytime", new Date());
            SaveServiceHelper.save(new DynamicObject[]{log});
            // The log is saved before its rows, and total_num counts every returned invoice,
            // including ones already recorded.
            InvoiceDownHelper.saveDownInput(log, inout, invoices);
        }
        return done;
    }
}
