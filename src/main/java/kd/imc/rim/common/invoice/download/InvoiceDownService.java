package kd.imc.rim.common.invoice.download;

import com.alibaba.fastjson.JSONArray;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * 税局发票下载：下载日志（rim_down_log）与下载明细（rim_down_account）；实现按下载类型（表头、统计表）由
 * InvoiceDownServiceFactory 给出
 */
public interface InvoiceDownService {

    /**
     * 新的下载日志（未保存）；inout 1 进项
     */
    DynamicObject getDownLogDynamicObject(String taskNo, String batchNo, Long orgId, String taxNo, int totalNum, String inout, Long invoiceType);

    /**
     * 保存下载到的发票表头明细，并将日志记为完成
     *
     * @param dataTypeTb 数据类型，为空时为 1（发票表头）
     */
    void insertHeaderSyncAccount(DynamicObject downLog, String dataTypeTb, JSONArray invoices);

    /**
     * 按下载配置（rim_down_init）下载一个纳税人（组织、税号）的数据
     */
    void invoiceDown(DynamicObject downInit, RequestContext requestContext, Long orgId, String taxNo);
}
