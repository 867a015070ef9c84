/*
 * Stores a bill's cover and attachment images received from the invoice cloud. syncAttachAndCover
 * runs sync() either in a one-off background job that keeps the request context or directly in the
 * caller's thread, depending on which of the two singletons is used. sync() saves each cover
 * through InvoiceImageNotifyService and sets its URLs, then rewrites the attachment URLs and
 * passes the whole list to ExpenseService.saveAttachs. fileUrl decides, entry by entry, whether to
 * keep the given URL or upload inline base64 content and use the stored path.
 */
package kd.imc.rim.common.invoice.collector;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.imc.rim.common.expense.domain.ExpenseDTO;
import kd.imc.rim.common.expense.service.ExpenseService;
import kd.imc.rim.common.expense.service.InvoiceImageNotifyService;
import kd.imc.rim.common.utils.FileUploadUtils;
import kd.imc.rim.common.utils.StringUtils;
import kd.imc.rim.common.utils.UUID;

/**
 * 从发票云同步单据的影像：封面（rim_cover 与单据的关联 rim_cover_relation）与附件（rim_attach 与单据的关联
 * rim_attach_relation）；报文带文件内容（base64）时先存入文件服务
 */
public class InvoiceHisImageSyncService {

    /**
     * The two singletons differ only in the async flag.
     */
    private static final InvoiceHisImageSyncService INSTANCE = new InvoiceHisImageSyncService(true);
    private static final InvoiceHisImageSyncService INSTANCE_NO_THREAD = new InvoiceHisImageSyncService(false);

    private final boolean async;

    private InvoiceHisImageSyncService(boolean async) {
        this.async = async;
    }

    /**
     * 在后台线程中同步
     */
    public static InvoiceHisImageSyncService getInstance() {
        return INSTANCE;
    }

    public static InvoiceHisImageSyncService getInstanceNoThread() {
        return INSTANCE_NO_THREAD;
    }

    /**
     * @param data 发票云的单据 {expenseNum, billType, resource, cover: [{coverNo, coverType 1 pdf/2 图片, coverUrl, snapshotUrl,
     *             fileName, base64}], attachment: [{attachNo, attachName, attachType, attachUrl, remark, base64}]}
     */
    public void syncAttachAndCover(JSONObject data, String billId) {
        // In async mode this returns before anything is saved, so the caller does not see failures
        // from sync().
        if (async) {
            ThreadPools.executeOnceIncludeRequestContext("InvoiceHisImageSync", () -> sync(data, billId));
        } else {
            sync(data, billId);
        }
    }

    private static void sync(JSONObject data, String billId) {
        JSONArray covers = data.getJSONArray("cover");
        for (int i = 0; covers != null && i < covers.size(); i++) {
            JSONObject cover = covers.getJSONObject(i);
            // coverType 2 maps to 2; any other value, including a missing one, maps to 1.
            DynamicObject obj = InvoiceImageNotifyService.saveCover(cover.getString("coverNo"), "2".equals(cover.getString("coverType")) ? 2 : 1,
                    billId, data.getString("expenseNum"), data.getString("billType"), data.getString("resource"));
            // Only the cover URL may be replaced by an uploaded path; the snapshot URL is stored
            // as received.
            obj.set("cover_url", fileUrl(cover, "coverUrl", "cover"));
            obj.set("snapshot_url", cover.getString("snapshotUrl"));
            SaveServiceHelper.save(new DynamicObject[] {obj});
        }
        JSONArray attachs = data.getJSONArray("attachment");
        if (attachs != null) {
            for (int i = 0; i < attachs.size(); i++) {
                // Rewrites attachUrl inside the caller's data, so the list passed on below carries
                // the stored paths.
                attachs.getJSONObject(i).put("attachUrl", fileUrl(attachs.getJSONObject(i), "attachUrl", "attach"));
            }
            ExpenseDTO dto = new ExpenseDTO();
            dto.setExpenseId(billId);
            // The bill type serves as the entity id for the attachment relation.
            dto.setEntityId(data.getString("billType"));
            dto.setResource(data.getString("resource"));
            JSONObject attachList = new JSONObject();
            attachList.put("attachments", attachs);
            dto.setAttachList(attachList);
            ExpenseService.saveAttachs(dto);
        }
    }

    /**
     * 文件地址：带 base64 内容时为存入文件服务后的路径
     */
    private static String fileUrl(JSONObject file, String urlKey, String type) {
        // Without base64 content the URL under urlKey is returned unchanged.
        if (StringUtils.isBlank(file.get("base64"))) {
            return file.getString(urlKey);
        }
        // The stored path is the type directory plus the name; for example, type cover with
        // fileName a.pdf gives getInvoiceDir("cover") + "a.pdf", and a missing fileName gives a
        // random UUID name.
        String name = StringUtils.isBlank(file.get("fileName")) ? UUID.randomUUID() : file.getString("fileName");
        return FileUploadUtils.uploadBase64(FileUploadUtils.getInvoiceDir(type) + name, name, file.getString("base64"));
    }
}
