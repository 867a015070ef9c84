/*
 * Manages document image covers and notices to an external image system. Covers live in rim_cover
 * and are tied to documents through rim_cover_relation. getImageNumber reads the newest link,
 * while createImageNumber and saveCover create covers and links without duplicating them.
 * imageNotify builds a JSON notice from an ExpenseDTO, and both of its forms go through
 * notifyAndLog, which posts the notice over HTTP and stores one rim_image_notify_log row per
 * attempt holding the full JSON; a failed notice can be fed back to the list form of imageNotify
 * to be resent.
 */
package kd.imc.rim.common.expense.service;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.expense.domain.ExpenseDTO;
import kd.imc.rim.common.expense.domain.ExpenseInvoiceDTO;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.ImcConfigUtil;
import kd.imc.rim.common.utils.StringUtils;
import kd.imc.rim.common.utils.UUID;

/**
 * 影像：单据的影像封面号（rim_cover、rim_cover_relation）与影像系统通知（rim_image_notify_log）
 */
public class InvoiceImageNotifyService {

    private InvoiceImageNotifyService() {
    }

    /**
     * 单据已有的影像封面号，没有时为 null
     */
    public static String getImageNumber(String expenseType, String expenseId) {
        // A blank expenseType drops the type condition, so links from documents of any type with
        // this id are considered.
        QFilter filter = new QFilter("expense_id", "=", expenseId);
        if (StringUtils.isNotBlank(expenseType)) {
            filter.and("expense_type", "=", expenseType);
        }
        // Sorting by id in descending order makes the first row the most recently created link
        // when a document has several covers.
        DynamicObjectCollection relations = QueryServiceHelper.query("rim_cover_relation", "cover_id", filter.toArray(), "id desc");
        if (relations.isEmpty()) {
            return null;
        }
        // If the cover has been removed while its link remains, null is returned rather than an
        // error being raised.
        DynamicObject cover = QueryServiceHelper.queryOne("rim_cover", "cover_no", new QFilter("id", "=", relations.get(0).getLong("cover_id")).toArray());
        return cover == null ? null : cover.getString("cover_no");
    }

    /**
     * 为单据生成影像封面号：FM + 日期 + 6 位随机数
     */
    public static String createImageNumber(String expenseId, String expenseNum, String userId, String orgId, String expenseType) {
        // The number is the prefix FM, then today's date in yyyyMMdd form, then six random digits:
        // 16 characters in all.
        String coverNo = "FM" + DateUtils.format(new Date(), "yyyyMMdd") + UUID.getRandomNum(6);
        // If the generated number already exists, saveCover reuses that cover instead of creating
        // a second one. saveCover has already stored a new cover without org and creator, so the
        // cover is saved a second time here with both set.
        DynamicObject cover = saveCover(coverNo, 1, expenseId, expenseNum, expenseType, null);
        cover.set("org", orgId);
        cover.set("creator", userId);
        SaveServiceHelper.save(new DynamicObject[] {cover});
        return coverNo;
    }

    /**
     * 记封面（按封面号取或建）与单据的关联
     */
    public static DynamicObject saveCover(String coverNo, int fileType, String expenseId, String expenseNum, String expenseType, String resource) {
        // Only the id is loaded, which is enough to get the primary key for the link.
        DynamicObject cover = BusinessDataServiceHelper.loadSingle("rim_cover", "id", new QFilter("cover_no", "=", coverNo).toArray());
        // A new cover is saved before the link is built so that its primary key exists for
        // cover_id; a fileType of 1 is stored as the string "1".
        if (cover == null) {
            cover = BusinessDataServiceHelper.newDynamicObject("rim_cover");
            cover.set("cover_no", coverNo);
            cover.set("cover_type", String.valueOf(fileType));
            cover.set("create_time", new Date());
            SaveServiceHelper.save(new DynamicObject[] {cover});
        }
        QFilter filter = new QFilter("cover_id", "=", cover.getPkValue()).and("expense_id", "=", expenseId);
        // This existence check stops repeated calls for the same cover and document from adding
        // duplicate links; an existing link keeps its old number, type and source.
        if (!QueryServiceHelper.exists("rim_cover_relation", filter.toArray())) {
            DynamicObject relation = BusinessDataServiceHelper.newDynamicObject("rim_cover_relation");
            relation.set("cover_id", cover.getPkValue());
            relation.set("expense_id", expenseId);
            relation.set("expense_num", expenseNum);
            relation.set("expense_type", expenseType);
            relation.set("resource", resource);
            SaveServiceHelper.save(new DynamicObject[] {relation});
        }
        return cover;
    }

    /**
     * 通知影像系统单据的封面与发票（地址为参数 rim_config.image_notify_url），结果记日志以便重发
     */
    public static void imageNotify(ExpenseDTO dto) {
        JSONObject json = new JSONObject();
        json.put("billId", dto.getExpenseId());
        json.put("billNo", dto.getExpenseNum());
        json.put("billType", dto.getExpenseType());
        json.put("resource", dto.getResource());
        json.put("orgId", dto.getOrgId());
        // Only the first cover's number is sent; with no cover, coverNo is null.
        json.put("coverNo", dto.getCoverDTOList() == null || dto.getCoverDTOList().isEmpty() ? null : dto.getCoverDTOList().get(0).getCoverNo());
        List<String> serialNos = new ArrayList<>(8);
        // A null invoice list sends an empty array rather than null.
        if (dto.getInvoiceList() != null) {
            for (ExpenseInvoiceDTO invoice : dto.getInvoiceList()) {
                serialNos.add(invoice.getSerialNo());
            }
        }
        json.put("serialNos", serialNos);
        // The tenant id comes from the current request context at the time of the call.
        json.put("tenantId", RequestContext.get().getTenantId());
        notifyAndLog(dto.getExpenseId(), json.toJSONString());
    }

    /**
     * 重发通知：每个报文（imageNotify 记下的 json）再发一次影像系统，各记一条日志
     */
    public static void imageNotify(List<String> jsonParams) {
        // Each stored notice is resent unchanged; only its billId is read back, to fill the new
        // log row, and the earlier log rows are left as they are.
        for (String json : jsonParams) {
            notifyAndLog(JSONObject.parseObject(json).getString("billId"), json);
        }
    }

    /**
     * 把报文发给影像系统，结果记一条通知日志（未配置地址时记为未发送）
     */
    private static void notifyAndLog(String expenseId, String json) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("rim_image_notify_log");
        log.set("expense_id", expenseId);
        log.set("json", json);
        log.set("create_time", new Date());
        // The URL is read on every send, so a changed setting takes effect on the next notice,
        // resends included.
        String url = ImcConfigUtil.getValue("rim_config", "image_notify_url");
        if (StringUtils.isBlank(url)) {
            // Status "0" marks a notice that was never sent.
            log.set("status", "0");
            log.set("result", ResManager.loadKDString("未配置影像系统地址", "InvoiceImageNotifyService_0", "imc-rim-common"));
        } else {
            try (CloseableHttpClient client = HttpClients.createDefault()) {
                HttpPost post = new HttpPost(url);
                post.setEntity(new StringEntity(json, ContentType.APPLICATION_JSON));
                try (CloseableHttpResponse response = client.execute(post)) {
                    // Status "1" is set only for HTTP 200, and "2" for any other code, such as 500
                    // or even 201; the response body is kept as the result.
                    log.set("status", response.getStatusLine().getStatusCode() == 200 ? "1" : "2");
                    log.set("result", EntityUtils.toString(response.getEntity(), "UTF-8"));
                }
            } catch (IOException e) {
                log.set("status", "2");
                log.set("result", e.getMessage());
            }
        }
        // The log is saved once at the end, whichever branch ran.
        SaveServiceHelper.save(new DynamicObject[] {log});
    }
}
