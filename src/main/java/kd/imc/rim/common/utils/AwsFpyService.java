/*
 * Client for the invoice cloud: reads the base url and client credentials from a parameter group,
 * gets and caches an access token by signed request, and posts JSON to named interfaces.
 * postAppJson(key, orgId, param) chains getAccessToken, getUrl and the private post, which turns
 * I/O errors into a failure envelope, so configuration, token and transport failures all come back
 * as a result object. Instances hold only the chosen group.
 */
package kd.imc.rim.common.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.IOUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.message.exception.MsgException;

/**
 * 发票云（aws）接口客户端：地址与 client_id/client_secret 取参数分组 dim_imc_config_fpy（url、clientid、clientsecret），
 * 按 client 签名换取 access_token，接口按名称（key）访问 {url}/api/{key}；加密报文的密钥为 encryptkey
 */
public class AwsFpyService {

    private static final Log LOGGER = LogFactory.getLog(AwsFpyService.class);
    private static final String DEFAULT_CONFIG = "dim_imc_config_fpy";

    private final String configType;

    private AwsFpyService(String configType) {
        // A null or empty group falls back to dim_imc_config_fpy, which newInstance() always uses.
        this.configType = StringUtils.isEmpty(configType) ? DEFAULT_CONFIG : configType;
    }

    public static AwsFpyService newInstance() {
        return new AwsFpyService(null);
    }

    /**
     * @param configType 参数分组，为空时取发票云默认分组
     */
    public static AwsFpyService newInstance(String configType) {
        return new AwsFpyService(configType);
    }

    public JSONObject getGlobalConfig() {
        JSONObject config = new JSONObject();
        config.put("baseUrl", ImcConfigUtil.getValue(configType, "url"));
        config.put("client_id", ImcConfigUtil.getValue(configType, "clientid"));
        config.put("client_secret", ImcConfigUtil.getValue(configType, "clientsecret"));
        config.put("encrypt_key", ImcConfigUtil.getValue(configType, "encryptkey"));
        return config;
    }

    /**
     * 组织使用的发票云参数（租户统一配置），未配置时为 null
     */
    public JSONObject getAwsConfig(Long orgId) {
        JSONObject config = getGlobalConfig();
        // Configuration counts as present only when client_id is non-empty; the other settings are
        // not checked here.
        return StringUtils.isEmpty(config.getString("client_id")) ? null : config;
    }

    public String getBaseUrl() {
        return ImcConfigUtil.getValue(configType, "url");
    }

    public String getAccessToken(Long orgId) {
        JSONObject config = getAwsConfig(orgId);
        if (config == null) {
            throw new MsgException(ErrorType.FAIL.getCode(), ResManager.loadKDString("当前组织未配置发票云接口参数，请先配置发票云接口参数",
                    "AwsFpyService_0", "imc-rim-common"));
        }
        return getAccessToken(config.getString("client_id"), config.getString("client_secret"));
    }

    public String getAccessToken(String clientId, String clientSecret) {
        // Tokens are cached per client id, so groups sharing a client id share one token.
        String cacheKey = "aws_token_" + clientId;
        String token = CacheHelper.get(cacheKey);
        if (token != null) {
            return token;
        }
        String timestamp = String.valueOf(System.currentTimeMillis());
        JSONObject param = new JSONObject();
        param.put("client_id", clientId);
        // The signature is the MD5 hex of client id, secret and millisecond timestamp joined
        // without separator; the same timestamp is sent with it.
        param.put("sign", DigestUtils.md5Hex(clientId + clientSecret + timestamp));
        param.put("timestamp", timestamp);
        JSONObject result = post(getBaseUrl() + "/base/oauth/token", param.toJSONString());
        if (!ResultContant.isSuccess(result)) {
            throw new MsgException(result.getString(ResultContant.ERRCODE), result.getString(ResultContant.DESCRIPTION));
        }
        JSONObject data = result.getJSONObject(ResultContant.DATA);
        token = data.getString("access_token");
        // Cached for 60 seconds less than the reported lifetime with a floor of 60: expires_in
        // 7200 gives 7140, while 90 or a missing value gives 60.
        CacheHelper.put(cacheKey, token, Math.max(60, data.getIntValue("expires_in") - 60));
        return token;
    }

    /**
     * 报文加密：AES（密钥为 encryptKey（发票云加密密钥或 access_token）的 MD5），结果 Base64
     */
    public String encrypt(String content, String encryptKey) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            // The key's MD5 is 16 bytes, so AES runs with a 128-bit key; the same key string
            // always yields the same cipher key.
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(DigestUtils.md5(encryptKey), "AES"));
            return Base64.getEncoder().encodeToString(cipher.doFinal(content.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new MsgException(ErrorType.FAIL.getCode(), e.getMessage());
        }
    }

    public String getUrl(String key, String token) {
        return getBaseUrl() + "/api/" + key + "?access_token=" + token;
    }

    /**
     * 以组织的发票云参数调用名称为 key 的接口
     */
    public JSONObject postAppJson(String key, Long orgId, java.util.Map<String, Object> param) {
        String token;
        try {
            // A missing configuration and a rejected token request both arrive as MsgException and
            // become an error envelope here.
            token = getAccessToken(orgId);
        } catch (MsgException e) {
            return ResultContant.createJSONObject(e.getErrorCode(), e.getErrorMsg());
        }
        return post(getUrl(key, token), JSON.toJSONString(param));
    }

    public JSONObject postAppJson(String url, String body) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(60000);
        conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
        try (OutputStream out = conn.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        // Status 400 and above reads the error stream, so the server's error body is still parsed
        // instead of getInputStream raising an IOException.
        try (InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream()) {
            return JSON.parseObject(IOUtils.toString(in, StandardCharsets.UTF_8));
        }
    }

    /**
     * 请求失败时为失败结果的 POST
     */
    private JSONObject post(String url, String body) {
        // Only IOException is caught, logged with the url and returned as a FAIL result quoting
        // the exception message.
        try {
            return postAppJson(url, body);
        } catch (IOException e) {
            LOGGER.error("请求发票云失败：" + url, e);
            return ResultContant.createJSONObject(ErrorType.FAIL.getCode(), String.format(ResManager.loadKDString("请求发票云失败：%1$s",
                    "AwsFpyService_1", "imc-rim-common"), e.getMessage()));
        }
    }

    /**
     * GET 请求名称为 key 的接口地址（getUrl(key)，带查询参数）
     */
    public JSONObject getAppJson(String url) throws IOException {
        // Same timeouts and error-stream handling as the POST variant, using the default GET
        // method.
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(60000);
        try (InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream()) {
            return JSON.parseObject(IOUtils.toString(in, StandardCharsets.UTF_8));
        }
    }

    /**
     * 不带 access_token 的接口地址（按 client 签名或 userKey 访问的接口）
     */
    public String getUrl(String key) {
        return getBaseUrl() + "/api/" + key;
    }
}
