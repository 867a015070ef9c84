/*
 * Handles file-based invoice intake. getFormFileEntity loads a stored file and its SHA-256,
 * recognitionInvoiceFile sends it as Base64 for recognition and tags each result with that hash,
 * and checkInvoiceByRecognitionInfo checks each recognised invoice in turn. The sale-list markers
 * read recognition or check results, while dealInvoiceAttachRelation and checkBind manage the
 * rim_attach_relation rows that link attachments. The organisation comes from the orgId business
 * parameter, or from the current request when it is absent.
 */
package kd.imc.rim.common.helper;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.service.RecognitionCheckAPIService;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.FormFileEntity;
import kd.imc.rim.common.utils.StringUtils;
import kd.imc.rim.common.utils.TenantUtils;
import kd.imc.rim.common.utils.itextpdf.UrlServiceUtils;

/**
 * 识别查验：文件服务中的文件经发票云识别、逐张查验；识别查验的附件处理
 */
public class RecognitionCheckHelper {

    /**
     * 读取文件服务中的文件，摘要为内容的 SHA-256
     */
    /**
     * 查验结果的明细为"详见销货清单"时标为销货清单发票（isSaleListInvoice 1）
     */
    /**
     * 附件是否已关联到发票或单据
     */
    public boolean checkBind(Long attachId) {
        // True if any relation row exists for the attachment, whatever its relation type.
        return QueryServiceHelper.exists("rim_attach_relation", new QFilter("attach_id", "=", attachId).toArray());
    }

    public static void markSaleListByCheckResult(JSONObject invoice) {
        JSONArray items = invoice.getJSONArray("items");
        // A null item list leaves the invoice unchanged; the flag is only ever set to 1 and never
        // cleared.
        for (int i = 0; items != null && i < items.size(); i++) {
            String name = items.getJSONObject(i).getString("goodsName");
            // The first goods name containing 销货清单 decides, and the remaining items are not read.
            if (name != null && name.contains("销货清单")) {
                invoice.put("isSaleListInvoice", "1");
                return;
            }
        }
    }

    /**
     * 识别结果：明细为"详见销货清单"或识别标记 saleListFlag 时标为销货清单发票
     */
    public static void markSaleListInvoice(JSONObject invoice) {
        // The recognition flag short-circuits the item scan.
        if ("1".equals(invoice.getString("saleListFlag"))) {
            invoice.put("isSaleListInvoice", "1");
            return;
        }
        markSaleListByCheckResult(invoice);
    }

    public FormFileEntity getFormFileEntity(String url, String name) {
        // The stream from the file service is decoded and then read fully into memory;
        // try-with-resources closes it on every path.
        try (InputStream in = UrlServiceUtils.getAttachmentDecodedStream(FileServiceFactory.getAttachmentFileService().getInputStream(url))) {
            FormFileEntity entity = new FormFileEntity();
            entity.setFileUrl(url);
            entity.setFileName(name);
            entity.setFileContent(FileUtils.getByte(in));
            // The hash covers only the content bytes, so identical files give the same hash
            // regardless of URL or name.
            entity.setFileHash(DigestUtils.sha256Hex(entity.getFileContent()));
            return entity;
        } catch (IOException e) {
            // The checked exception is wrapped so callers need no throws clause.
            throw new UncheckedIOException(e);
        }
    }

    /**
     * 识别文件中的发票（发票云报文），每张带文件摘要 fileHash
     *
     * @param businessParam orgId：取其发票云参数的组织，无时为当前组织
     */
    public List<JSONObject> recognitionInvoiceFile(FormFileEntity fileEntity, Map<String, Object> businessParam) {
        JSONArray invoices = RecognitionCheckAPIService.getInstance()
                .recognition(Base64.getEncoder().encodeToString(fileEntity.getFileContent()), getOrgId(businessParam));
        List<JSONObject> list = new ArrayList<>(invoices.size());
        for (int i = 0; i < invoices.size(); i++) {
            JSONObject invoice = invoices.getJSONObject(i);
            // Every invoice found in one file shares that file's hash, which ties it back to its
            // source.
            invoice.put("fileHash", fileEntity.getFileHash());
            list.add(invoice);
        }
        return list;
    }

    /**
     * 逐张查验识别出的发票：checkStatus（1 成功、2 失败）、errcode、description，成功时为税局登记的字段
     */
    public List<JSONObject> checkInvoiceByRecognitionInfo(List<JSONObject> recognitionList, JSONObject businessParam) {
        Long orgId = getOrgId(businessParam);
        // The tax number is looked up once for the organisation and reused for every invoice.
        String taxNo = TenantUtils.getTaxNoByOrgId(orgId);
        for (JSONObject invoice : recognitionList) {
            // The return value of check is not used; the method returns the list it was given.
            RecognitionCheckAPIService.getInstance().check(invoice, orgId, taxNo);
        }
        return recognitionList;
    }

    private static Long getOrgId(Map<String, Object> businessParam) {
        Object orgId = businessParam == null ? null : businessParam.get("orgId");
        // Parsing through toString accepts a Long, Integer or numeric string; a non-numeric value
        // throws NumberFormatException.
        return orgId == null ? RequestContext.get().getOrgId() : Long.valueOf(orgId.toString());
    }

    /**
     * 销货清单发票：报文 attachIds 中的附件（销货清单）与发票（按代码、号码找流水号）关联
     */
    public void dealInvoiceAttachRelation(JSONObject invoice) {
        JSONArray attachIds = invoice.getJSONArray("attachIds");
        QFilter filter = new QFilter("invoice_no", "=", invoice.getString("invoiceNo"));
        // The code is added only when present, so an invoice that has only a number is matched on
        // the number alone.
        if (StringUtils.isNotBlank(invoice.getString("invoiceCode"))) {
            filter.and("invoice_code", "=", invoice.getString("invoiceCode"));
        }
        DynamicObject main = QueryServiceHelper.queryOne("rim_invoice", "serial_no", filter.toArray());
        // Nothing is linked when there are no attachIds or no matching invoice.
        if (attachIds == null || main == null) {
            return;
        }
        for (int i = 0; i < attachIds.size(); i++) {
            QFilter relationFilter = new QFilter("attach_id", "=", attachIds.getLong(i)).and("relation_type", "=", "3")
                    .and("relation_id", "=", main.getString("serial_no"));
            // The existence check means repeated calls add no duplicate relation for the same
            // attachment, type 3 and serial number.
            if (!QueryServiceHelper.exists("rim_attach_relation", relationFilter.toArray())) {
                DynamicObject relation = BusinessDataServiceHelper.newDynamicObject("rim_attach_relation");
                relation.set("attach_id", attachIds.getLong(i));
                relation.set("relation_type", "3");
                relation.set("relation_id", main.getString("serial_no"));
                SaveServiceHelper.save(new DynamicObject[] {relation});
            }
        }
    }
}
