/*
 * Pulls an expense bill's invoices and images from the remote service on request.
 * invoiceHisDataSyncBill gets a token from the global config and fetches the bill by expense id.
 * Unless told not to, it re-queries the bill's invoices by serial number and saves them, then
 * hands the bill data to the image sync service. Exceptions while getting the token or the bill
 * return 9999. A failed invoice download, a failed bill query, or a missing cover without forced
 * sync return 8888. A missing cover with forced sync returns 6666, and a present cover returns
 * success. queryCover delegates to the cover query open service and converts its result to a map.
 */
package kd.imc.rim.servicehelper.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.collector.InvoiceHisDataSyncService;
import kd.imc.rim.common.invoice.collector.InvoiceHisImageSyncService;
import kd.imc.rim.common.utils.AwsFpyService;
import kd.imc.rim.common.utils.UUID;
import kd.imc.rim.formplugin.message.service.QueryCoverOpenService;

/**
 * @description: 影像服务
 */
public class ImageFileService {


    private static Log LOGGER = LogFactory.getLog(ImageFileService.class);


    public Map<String, Object> queryCover(Map<String, Object> param) {
        return ApiResult.toMap(new QueryCoverOpenService().doCustomService(param));
    }

    /**
     * Reads orgId (anything whose toString parses as a long, or absent), billId, syncInvoice ("0"
     * skips the invoice download) and noCoverNeedSync ("1" runs the image sync even without a
     * cover).
     */
    public Map<String, Object> invoiceHisDataSyncBill(Map<String, Object> param) {
        LOGGER.info("【影像同步】收到同步请求：{}", JSONObject.toJSONString(param));
        String errcode;
        String description;

        // An absent orgId stays null and is passed as null to saveInvoice.
        Long orgId = param.get("orgId") == null ? null : Long.valueOf(param.get("orgId").toString());
        String billId = (String) param.get("billId");
        String syncInvoice = (String) param.get("syncInvoice");
        // 当aws没有封面时，是否仍需同步影像
        String noCoverNeedSync = (String) param.get("noCoverNeedSync");

        // The service is built with an empty-string argument, and the credentials come from its
        // global config rather than from an org.
        AwsFpyService service = AwsFpyService.newInstance("");
        String clientId = service.getGlobalConfig().getString("client_id");
        String clientSecret = service.getGlobalConfig().getString("client_secret");
        String encryptKey = service.getGlobalConfig().getString("encrypt_key");
        String token = null;
        try {
            token = service.getAccessToken(clientId, clientSecret);
        } catch (Exception e) {
            LOGGER.info("【影像同步】获取token报错：{}", e);
            errcode = "9999";
            description = String.format(ResManager.loadKDString("获取token失败：%1$s", "ImageFileService_0",
                    "imc-rim-formplugin", new Object[0]), e.getMessage());
            return ResultContant.createJSONObject(errcode, description);
        }
        String url = service.getUrl("msg_getInvoiceByExpense_id", token);
        JSONObject awsParam = new JSONObject();
        awsParam.put("expenseId", billId);
        // The expense query body is encrypted with encrypt_key from the global config, not with
        // the token.
        String postContent = service.encrypt(awsParam.toJSONString(), encryptKey);
        JSONObject expenseInfo = null;
        try {
            // Adds a reqid made of the current millisecond time followed by the value from
            // UUID.getRandomNum(3), so repeated requests carry different ids.
            url = url + "&reqid=" + System.currentTimeMillis() + UUID.getRandomNum(3);
            expenseInfo = service.postAppJson(url, postContent);
            LOGGER.info("【影像同步】请求信息：url：{}， postContent：{}， result：{}", url, postContent, expenseInfo);
        } catch (Exception e) {
            LOGGER.info("【影像同步】报错了：url：{}, postContent：{}", url, postContent);
            errcode = "9999";
            description = String.format(ResManager.loadKDString("获取报销单信息失败：%1$s", "ImageFileService_1",
                    "imc-rim-formplugin", new Object[0]), e.getMessage());
            return ResultContant.createJSONObject(errcode, description);
        }
        if (ResultContant.isSuccess(expenseInfo)) {
            JSONObject data = expenseInfo.getJSONObject(ResultContant.DATA);
            JSONArray coverArr = data.getJSONArray("cover");
            JSONArray array = data.getJSONArray("invoice");
            // The empty branch is intentional: with no invoices, or with syncInvoice "0", control
            // falls through straight to the cover and image handling below.
            if (CollectionUtils.isEmpty(array) || "0".equals(syncInvoice)) {
                // 发票为空或者不需要下载发票，直接同步影像
            } else {
                List<String> serialList = new ArrayList<>(16);
                for (int i = 0; i < array.size(); i++) {
                    JSONObject invoice = array.getJSONObject(i);
                    // Serial numbers are collected in the order the bill lists its invoices and
                    // sent together in one query.
                    serialList.add(invoice.getString("serialNo"));
                }
                String syncUrl = service.getUrl("query_invoice", token);
                awsParam = new JSONObject();
                awsParam.put("serialNo", serialList);
                awsParam.put("syncWcy", "1");
                // 同步报销单信息
                awsParam.put("expenseInfo", "1");
                try {
                    LOGGER.info("同步aws发票{},{}", syncUrl, awsParam.toJSONString());
                    // This body is posted as plain JSON with syncWcy and expenseInfo both set to
                    // "1"; the expense query above was encrypted.
                    JSONObject result = service.postAppJson(syncUrl, awsParam.toJSONString());
                    // A non-success answer is ignored and processing continues to the image sync;
                    // only a thrown exception returns 8888.
                    if (ResultContant.isSuccess(result)) {
                        JSONArray invoiceData = result.getJSONArray(ResultContant.DATA);
                        InvoiceHisDataSyncService.saveInvoice(orgId, RequestContext.get(), invoiceData);
                    }
                } catch (Exception e) {
                    LOGGER.info("【影像同步】发票下载失败：{}", e);
                    errcode = "8888";
                    description = String.format(ResManager.loadKDString("下载发票数据失败：%1$s", "ImageFileService_2",
                            "imc-rim-formplugin", new Object[0]), e.getMessage());
                    return ResultContant.createJSONObject(errcode, description);
                }
            }
            // Covers both a missing and an empty cover array.
            if (CollectionUtils.isEmpty(coverArr)) {
                if (StringUtils.equals(noCoverNeedSync, "1")) {
                    // Uses the threaded instance even when syncInvoice is "0", and still reports
                    // 6666 after syncing.
                    InvoiceHisImageSyncService.getInstance().syncAttachAndCover(data, billId);
                    errcode = "6666";
                    description = ResManager.loadKDString("无封面", "ImageFileService_5",
                            "imc-rim-formplugin", new Object[0]);
                    return ResultContant.createJSONObject(errcode, description);
                } else {
                    errcode = "8888";
                    description = ResManager.loadKDString("单据数据不存在需要等待重新推送", "ImageFileService_3",
                            "imc-rim-formplugin", new Object[0]);
                    return ResultContant.createJSONObject(errcode, description);
                }
            } else {
                // 封面内有数据，同步附件及封面
                if ("0".equals(syncInvoice)) {
                    // syncInvoice "0" selects the instance obtained by getInstanceNoThread; every
                    // other value uses getInstance.
                    InvoiceHisImageSyncService.getInstanceNoThread().syncAttachAndCover(data, billId);
                } else {
                    InvoiceHisImageSyncService.getInstance().syncAttachAndCover(data, billId);
                }
                LOGGER.info("【影像同步】同步结束");
                return ResultContant.createSuccessJSONObject();
            }
        } else {
            errcode = "8888";
            // The whole response object, which may be null, is formatted into the description.
            description = String.format(ResManager.loadKDString("查询报销单失败：%1$s", "ImageFileService_4",
                    "imc-rim-formplugin", new Object[0]), expenseInfo);
            return ResultContant.createJSONObject(errcode, description);
        }
    }

}
