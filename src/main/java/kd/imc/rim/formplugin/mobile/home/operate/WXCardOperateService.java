/*
 * Opens a floating mobile iframe form that shows a WeChat mini-program link for the invoice card
 * package. operate reads the custom params and builds the form parameter. It stores that form's
 * page id in the plugin page cache, then asks getWxMiniScheme for the link and opens the form only
 * if the link is non-empty. getWxMiniScheme reuses a link cached under a key derived from the
 * index page id. On a cache miss it signs a userKey request, uses the userKey to fetch the link,
 * caches the link and starts polling.
 */
package kd.imc.rim.formplugin.mobile.home.operate;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.utils.AwsFpyService;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.MD5;
import kd.imc.rim.common.utils.PollAwsFpyService;
import kd.imc.rim.common.utils.TenantUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description 微信卡包
 */
public class WXCardOperateService extends AbstractOperateService {
    private static Log logger = LogFactory.getLog(WXCardOperateService.class);

    /**
     * The type and plugin fields belong to the parent class; operate and both helpers call through
     * plugin, so it must not be null.
     */
    public WXCardOperateService(String type, AbstractFormPlugin plugin) {
        this.type = type;
        this.plugin = plugin;
    }

    @Override
    public void operate() {
        Map<String, Object> params = getCustomParams();
        // 发票云首页id
        String indexPageId = (String) params.get("indexPageId");
        // An orgId below 1 is replaced with the request context's org id inside getWxMiniScheme.
        Long orgId = BigDecimalUtil.transDecimal(params.get("orgId")).longValue();
        MobileFormShowParameter frameParameter = new MobileFormShowParameter();
        frameParameter.setFormId("rim_mobile_iframe");
        frameParameter.getOpenStyle().setShowType(ShowType.Floating);
        frameParameter.setCloseCallBack(new CloseCallBack(plugin, "rim_mobile_iframe"));
        String wxUrl = getWxMiniScheme(indexPageId, orgId);
        // The page id is cached before the empty-link check, so it is written even when no form is
        // opened.
        String framePageId = frameParameter.getPageId();
        plugin.getPageCache().put("frame_page_id", framePageId);
        // Every failure path in getWxMiniScheme returns an empty or null link, so this stops the
        // form from opening without a URL.
        if (StringUtils.isEmpty(wxUrl)) {
            return;
        }
        logger.info("微信卡包首页pageId" + indexPageId);
        frameParameter.setCustomParam("url", wxUrl);
        this.plugin.getView().showForm(frameParameter);
    }

    /**
     * Returns the cached link when present. Otherwise it performs two remote calls (userKey, then
     * URL scheme) and returns the new link, or an empty or null value after showing a notification
     * on most failures.
     */
    private String getWxMiniScheme(String indexPageId, Long orgId) {
        if (StringUtils.isEmpty(indexPageId)) {
            // An empty indexPageId falls back to the current view's page id, which then becomes
            // both the cache key source and the polling target.
            indexPageId = plugin.getView().getPageId();
        }
        String linkKey = getIndexWebsocketId(indexPageId);
        String socketVersion = "2";
        socketVersion = "1";
        // A cache hit skips every remote call and the polling setup.
        String wxMiniUrl = CacheHelper.get(linkKey);
        if (StringUtils.isEmpty(wxMiniUrl)) {
            AwsFpyService service = AwsFpyService.newInstance();
            RequestContext request = RequestContext.get();
            if (orgId < 1L) {
                orgId = request.getOrgId();
            }
            // The last two characters of linkKey are dropped; for example, "pageXY" becomes
            // "page", which is sent as linkKey, billNumber and bxd_key.
            String webSocketId = linkKey.substring(0, linkKey.length() - 2);
            JSONObject config = service.getAwsConfig(orgId);
            String timestamp = String.valueOf(System.currentTimeMillis());
            // The signature is the MD5 hex of client_id, client_secret and timestamp concatenated
            // in that order. The same timestamp string is sent in the body beside it.
            String sign = MD5.md5Hex(config.getString("client_id") + config.getString("client_secret") + timestamp);
            //获取userKey
            JSONObject map = new JSONObject();
            map.put("tin", TenantUtils.getTaxNoByOrgId(orgId));
            map.put("eid", request.getUserId());
            map.put("client_id", config.getString("client_id"));
            map.put("sign", sign);
            map.put("timestamp", timestamp);
            map.put("linkKey", webSocketId);
            map.put("random", System.currentTimeMillis());
            map.put("billNumber", webSocketId);
            map.put("bxd_key", webSocketId);
            map.put("ticketParam", "00000");
            String url = service.getUrl("get_user_key");
            JSONObject userKeyResult = null;
            try {
                // Only IOException is caught here; any other exception from the call propagates to
                // operate.
                userKeyResult = service.postAppJson(url, map.toJSONString());
            } catch (IOException e) {
                plugin.getView().showErrorNotification(String.format(ResManager.loadKDString("获取userKey失败:%1$s", "WXCardOperateService_10", "imc-rim-formplugin"), e.getMessage()));
                // wxMiniUrl is still the empty cache value at this point, so operate opens no
                // form.
                return wxMiniUrl;
            }
            String reqUrl = service.getUrl("get_url_scheme");
            StringBuilder sb = new StringBuilder();
            sb.append(reqUrl);
            // socketVersion has been reassigned to "1" by this point, so "1" goes into the query.
            // The userKey is appended only after the success check.
            sb.append("?sourceType=2&socketVersion=").append(socketVersion);
            sb.append("&pushData=1&linkKey=").append(webSocketId);
            if (ResultContant.isSuccess(userKeyResult)) {
                JSONObject userKeyResultData = userKeyResult.getJSONObject("data");
                // This return shows no notification, unlike the other failure paths.
                if (userKeyResultData == null) {
                    return wxMiniUrl;
                }
                String userKey = userKeyResultData.getString("userKey");
                sb.append("&userKey=").append(userKey);
                logger.info("showMiniUrl:{}", sb);
                JSONObject wxMiniResult;
                try {
                    wxMiniResult = service.getAppJson(sb.toString());
                    logger.info("showMiniUrl-result:{}", wxMiniResult);
                } catch (IOException e) {
                    plugin.getView().showErrorNotification(String.format(ResManager.loadKDString("获取微信小程序地址失败:%1$s", "WXCardOperateService_11", "imc-rim-formplugin"), e.getMessage()));
                    return wxMiniUrl;
                }
                // A null response gets an error notification, while a response without data gets a
                // tip notification below.
                if (wxMiniResult == null) {
                    plugin.getView().showErrorNotification(ResManager.loadKDString("获取微信小程序地址失败", "WXCardOperateService_13", "imc-rim-formplugin"));
                    return wxMiniUrl;
                }
                JSONObject wxMiniResultData = wxMiniResult.getJSONObject("data");
                if (wxMiniResultData == null) {
                    plugin.getView().showTipNotification(ResManager.loadKDString("获取微信小程序地址失败", "WXCardOperateService_13", "imc-rim-formplugin"));
                    return wxMiniUrl;
                }
                wxMiniUrl = wxMiniResultData.getString("miniUrlLink");
                if (StringUtils.isEmpty(wxMiniUrl)) {
                    // The message includes the description field of the whole response, not of
                    // data.
                    plugin.getView().showTipNotification(String.format(ResManager.loadKDString("获取微信小程序地址失败：%1$s", "WXCardOperateService_12", "imc-rim-formplugin"), wxMiniResult.getString("description")));
                    return wxMiniUrl;
                }
                // The link is stored under the full linkKey for 10 * 60 = 600 units of
                // CacheHelper's timeout. Later calls from the same index page within that window
                // reuse it and do not start another poll.
                CacheHelper.put(linkKey, wxMiniUrl, 10 * 60);
                PollAwsFpyService pollService = new PollAwsFpyService();
                // Polling starts only after the link is cached, and it gets the same config, index
                // page id and full linkKey.
                pollService.receive(config, indexPageId, linkKey);
            } else if (userKeyResult == null) {
                plugin.getView().showErrorNotification(ResManager.loadKDString("获取userKey失败", "WXCardOperateService_14", "imc-rim-formplugin"));
            } else {
                plugin.getView().showErrorNotification(String.format(ResManager.loadKDString("获取userKey失败:%1$s", "WXCardOperateService_10", "imc-rim-formplugin"), userKeyResult.toJSONString()));
            }
        }
        return wxMiniUrl;
    }

    /**
     * Repeats the signed userKey request, keyed on the current view's page id with no linkKey. It
     * returns "" on failure, or the ticket URL built from the base URL and the userKey.
     */
    private String buildWxCardUrl(JSONObject config) {
        AwsFpyService service = AwsFpyService.newInstance();
        RequestContext request = RequestContext.get();
        long orgId = request.getOrgId();
        if (orgId < 1) {
            orgId = request.getOrgId();
        }
        String pageId = plugin.getView().getPageId();
        String timestamp = String.valueOf(System.currentTimeMillis());
        String sign = MD5.md5Hex(config.getString("client_id") + config.getString("client_secret") + timestamp);
        //获取userKey
        JSONObject map = new JSONObject();
        map.put("tin", TenantUtils.getTaxNoByOrgId(orgId));
        map.put("eid", request.getUserId());
        map.put("client_id", config.getString("client_id"));
        map.put("sign", sign);
        map.put("timestamp", timestamp);
        map.put("random", System.currentTimeMillis());
        map.put("ticketParam", "00000");
        map.put("billNumber", pageId);
        map.put("bxd_key", pageId);
        String url = service.getUrl("get_user_key");
        JSONObject userKeyResult = null;
        try {
            userKeyResult = service.postAppJson(url, map.toJSONString());
        } catch (Exception e) {
            plugin.getView().showErrorNotification(String.format(ResManager.loadKDString("获取userKey失败:%1$s", "WXCardOperateService_10", "imc-rim-formplugin"), e.getMessage()));
            return "";
        }
        if (!ResultContant.isSuccess(userKeyResult)) {
            if (userKeyResult == null) {
                plugin.getView().showErrorNotification(ResManager.loadKDString("获取userKey失败", "WXCardOperateService_14", "imc-rim-formplugin"));
            } else {
                // Only the response's description is shown, whereas getWxMiniScheme shows the
                // whole JSON.
                plugin.getView().showErrorNotification(String.format(ResManager.loadKDString("获取userKey失败:%1$s", "WXCardOperateService_10", "imc-rim-formplugin"), userKeyResult.getString("description")));
            }
            return "";
        }
        String baseUrl = service.getBaseUrl();
        // A base URL containing "api-sit" gets "test" appended before the path, so one ending in
        // "api-sit" ends in "api-sittest".
        if (baseUrl.contains("api-sit")) {
            baseUrl = baseUrl.concat("test");
        }
        StringBuilder sb = new StringBuilder();
        sb.append(baseUrl).append("/m4-web/thirdApp/wap/getTicket");
        String userKey = userKeyResult.getJSONObject("data").getString("userKey");
        sb.append("?userKey=").append(userKey);
        return sb.toString();
    }
}
