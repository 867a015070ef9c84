/*
 * Shows a scan-to-upload QR code in a popup whose content depends on the qrcodeType show
 * parameter: "cloudhub" builds a mobile H5 login link rendered by a QR control, and any other
 * value fetches a WeChat QR image from an external invoice service into an image control. Creating
 * the form records its page id in the parent view's page cache under qrCodePage and then starts a
 * progress bar whose ticks call onProgress. Each tick checks that cache entry and closes the popup
 * once it is empty, so clearing the key in the parent closes the popup. WeChat image URLs are
 * cached per link key, and the serverPolling source also starts a polling receiver.
 */
package kd.imc.rim.formplugin.fpzs;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.EventObject;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.QRCode;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.utils.AwsFpyService;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.ImcConfigUtil;
import kd.imc.rim.common.utils.MD5;
import kd.imc.rim.common.utils.PollAwsFpyService;
import kd.imc.rim.common.utils.TenantUtils;
import kd.imc.rim.common.utils.itextpdf.UrlServiceUtils;

import org.apache.commons.lang3.StringUtils;

public class FpzsQrCodePlugin extends AbstractFormPlugin implements ProgresssListener {
    private static final Log LOGGER = LogFactory.getLog(FpzsQrCodePlugin.class);

    @Override
    public void registerListener(EventObject e) {
        ProgressBar progressbar = this.getControl("progressbarap");
        progressbar.addProgressListener(this);//监听轮询服务
    }

    @Override
    public void afterCreateNewData(EventObject eventObject) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String linkKey = null;
        String qrcodeType = null;
        String sourceType = null;
        String fpzsPageId = null;
        // Without show parameters orgId stays 0; showWxQrCode treats any value below 1 as the
        // current org.
        Long orgId = 0L;
        if (customParams != null) {
            qrcodeType = (String) customParams.get("qrcodeType");
            linkKey = (String) customParams.get("linkKey");
            sourceType = (String) customParams.get("sourceType");
            fpzsPageId = (String) customParams.get("fpzsPageId");
            orgId = BigDecimalUtil.transDecimal(customParams.get("orgId")).longValue();
            String pageId = this.getView().getPageId();
            // onProgress reads this entry on every tick and closes the form when it is empty.
            this.getView().getParentView().getPageCache().put("qrCodePage", pageId);
        }
        Label lb = this.getView().getControl("qrtype");
        Label labelMsg = this.getView().getControl("label_msg");
        // For cloudhub the app type and display name come from the rim_fpzs config, defaulting to
        // "0" and the localized default name when the config or a key is missing or empty.
        if ("cloudhub".equals(qrcodeType)) {
            Map<String, String> config = ImcConfigUtil.getValue("rim_fpzs");
            String apptype = "0";
            String appname = ResManager.loadKDString("云之家", "FpzsQrCodePlugin_11", "imc-rim-formplugin", new Object[]{});
            if (config != null) {
                apptype = StringUtils.defaultIfEmpty(config.get("apptype"), "0");
                appname = StringUtils.defaultIfEmpty(config.get("appname"), ResManager.loadKDString("云之家", "FpzsQrCodePlugin_11", "imc-rim-formplugin", new Object[]{}));
            }
            lb.setText(appname);
            labelMsg.setText(String.format(ResManager.loadKDString("关闭窗口后，再次打开请用%1$s重新扫码！", "FpzsQrCodePlugin_9", "imc-rim-formplugin", new Object[]{}), appname));
            showH5QrCode(linkKey, fpzsPageId, apptype);
        } else {
            // The WeChat branch hides the app label, and its message names WeChat.
            getView().setVisible(Boolean.FALSE, "qrtype");
            labelMsg.setText(ResManager.loadKDString("关闭窗口后，再次打开请用微信重新扫码！", "FpzsQrCodePlugin_12", "imc-rim-formplugin", new Object[]{}));
            showWxQrCode(linkKey, fpzsPageId, sourceType, orgId);
        }
        ProgressBar progressbar = this.getControl("progressbarap");
        // Started last, after the QR content is set; its ticks drive onProgress.
        progressbar.start();
    }

    private void showH5QrCode(String linkKey, String fpzsPageId, String appType) {
        // The H5 branch uses the QR control, so the image control is hidden.
        getView().setVisible(Boolean.FALSE, "imageap");
        RequestContext request = RequestContext.get();
        String sCurrntURL = request.getClientFullContextPath();
        Map<String, String> fpzsConfig = ImcConfigUtil.getValue("rim_fpzs");
        String h5baseurl = fpzsConfig == null ? null : fpzsConfig.get("h5baseurl");
        // A configured h5baseurl replaces the client context path only when it parses as a URL; a
        // missing or malformed one keeps the context path.
        try {
            new URL(h5baseurl);
            sCurrntURL = h5baseurl;
        } catch (MalformedURLException e) {
        }
        try {
            new URL(sCurrntURL);
        } catch (MalformedURLException e) {
        }

        // The same ticket goes into both the inner mobile link and the outer login link.
        String kd_cs_ticket = UrlServiceUtils.getCsrfToken(request.getGlobalSessionId());
        String url = sCurrntURL + "mobile.html?kd_cs_ticket=" + kd_cs_ticket
                + "&form=rim_mobile_index&source=fpzs" + "&linkKey=" + linkKey + "&fpzsPageId=" + fpzsPageId
                + "&appType=" + appType;

        // 日志中隐去令牌
        LOGGER.info("showH5QrCode:{}", StringUtils.replace(url, kd_cs_ticket, "***"));
        try {
            // The whole inner link is URL-encoded so it travels as the single redirect parameter
            // of the outer link; UTF-8 is a required charset, so this catch does not fire.
            url = URLEncoder.encode(url, StandardCharsets.UTF_8.name());
        } catch (UnsupportedEncodingException e1) {
        }
        // The outer link logs in with the global session id as access token, then redirects to the
        // encoded inner link in the request's language.
        String from = sCurrntURL + "accessTokenLogin.do?encode=true&kd_cs_ticket=" + kd_cs_ticket + "&access_token="
                + request.getGlobalSessionId() + "&redirect=" + url + "&language=" + request.getLang().name();
        // Both the ticket and the session id are masked before logging.
        LOGGER.info("showH5QrCode:{}", StringUtils.replace(StringUtils.replace(from, kd_cs_ticket, "***"),
                request.getGlobalSessionId(), "***"));
        QRCode qrCode = this.getView().getControl("qrcodeap");
        qrCode.setUrl(from);
    }


    private void showWxQrCode(String linkKey, String fpzsPageId, String sourceType, Long orgId) {
        // The WeChat branch uses the image control, so the QR control is hidden; without a link
        // key the parent page id is used.
        getView().setVisible(Boolean.FALSE, "qrcodeap");
        if (linkKey == null) {
            linkKey = this.getView().getParentView().getPageId();
        }

        // Server polling uses socket version 1 and keeps the raw link key; other sources use
        // version 2 and the MD5 hex of the key, which then serves as cache key, linkKey,
        // billNumber and bxd_key.
        String socketVersion = "2";
        if ("serverPolling".equals(sourceType)) {
            socketVersion = "1";
        } else {
            linkKey = MD5.md5Hex(linkKey);//长度32位
        }
        // A cached image URL for this link key is reused without calling the service again.
        String cangQiongUrl = CacheHelper.get(linkKey);
        if (StringUtils.isEmpty(cangQiongUrl)) {
            AwsFpyService service = AwsFpyService.newInstance();
            RequestContext request = RequestContext.get();
            // An org below 1 falls back to the request's org, which selects both the service
            // configuration and the tax number.
            if (orgId < 1) {
                orgId = request.getOrgId();
            }

            JSONObject config = service.getAwsConfig(orgId);

            String timestamp = String.valueOf(System.currentTimeMillis());
            // The request is signed with the MD5 of client_id, client_secret and the millisecond
            // timestamp concatenated, and the same timestamp is sent alongside.
            String sign = MD5.md5Hex(config.getString("client_id") + config.getString("client_secret") + timestamp);
            JSONObject map = new JSONObject();
            map.put("tin", TenantUtils.getTaxNoByOrgId(orgId));
            map.put("eid", request.getUserId());
            map.put("client_id", config.getString("client_id"));
            map.put("sign", sign);
            map.put("timestamp", timestamp);
            map.put("linkKey", linkKey);
            map.put("random", System.currentTimeMillis());
            map.put("billNumber", linkKey);
            map.put("bxd_key", linkKey);
            map.put("ticketParam", "00000");

            String url = service.getUrl("get_user_key");
            JSONObject userKeyResult = null;
            try {
                userKeyResult = service.postAppJson(url, map.toJSONString());
            } catch (IOException e) {
                getView().showErrorNotification(String.format(ResManager.loadKDString("获取userKey失败:%1$s", "FpzsQrCodePlugin_10", "imc-rim-formplugin", new Object[]{}), e.getMessage()));
                return;
            }

            String requrl = service.getUrl("get_qrcode");
            StringBuilder sb = new StringBuilder();
            sb.append(requrl);
            // The QR request carries sourceType 2, the socket version, pushData 1 and the link
            // key, plus the userKey once obtained.
            sb.append("?sourceType=2&socketVersion=").append(socketVersion);
            sb.append("&pushData=1&linkKey=").append(linkKey);

            if (ResultContant.isSuccess(userKeyResult)) {
                String userKey = userKeyResult.getJSONObject("data").getString("userKey");
                sb.append("&userKey=").append(userKey);
                LOGGER.info("showWxQrCode:{}", sb);
                // The QR image is downloaded and re-uploaded as a temporary file, and that URL is
                // cached under the link key with the 600 expiry passed to CacheHelper.
                cangQiongUrl = FileUtils.downLoadAndUploadTemp(sb.toString(), null);
                CacheHelper.put(linkKey, cangQiongUrl, 600);
                // Only server polling starts a receiver, given the page id and the link key
                // suffixed with pc.
                if ("serverPolling".equals(sourceType)) {
                    PollAwsFpyService pollService = new PollAwsFpyService();
                    pollService.receive(config, fpzsPageId, linkKey + "pc");
                }
            } else {
                getView().showErrorNotification(String.format(ResManager.loadKDString("获取userKey失败:%1$s", "FpzsQrCodePlugin_10", "imc-rim-formplugin", new Object[]{}), userKeyResult.toJSONString()));
            }
        }
        // The image control gets whichever URL was found in the cache or created above.
        Image image = (Image) this.getControl("imageap");
        image.setUrl(cangQiongUrl);
    }

    public void onProgress(ProgressEvent paramProgressEvent) {
        //轮询服务
        String cachedPageId = this.getView().getParentView().getPageCache().get("qrCodePage");
        // The form closes itself as soon as the parent's qrCodePage entry is empty; the bar itself
        // is never updated here.
        if (StringUtils.isEmpty(cachedPageId)) {
            this.getView().close();//关闭当前页面
        }
    }
}
