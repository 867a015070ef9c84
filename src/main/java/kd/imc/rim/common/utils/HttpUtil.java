/*
 * Builds an Apache HttpClient, optionally routed through a proxy.
 */
package kd.imc.rim.common.utils;

import org.apache.http.HttpHost;
import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.HttpClientBuilder;

/**
 * HTTP 连接
 */
public class HttpUtil {

    private HttpUtil() {
    }

    /**
     * @param proxy 代理 host:port，为空时直连
     */
    public static HttpClient getConnection(String proxy) {
        HttpClientBuilder builder = HttpClientBuilder.create();
        if (StringUtils.isNotBlank(proxy)) {
            String[] hostPort = proxy.trim().split(":");
            // "host:8080" proxies on port 8080, and a value without a colon uses port 80. A port
            // that is not numeric makes parseInt throw.
            builder.setProxy(new HttpHost(hostPort[0], hostPort.length > 1 ? Integer.parseInt(hostPort[1]) : 80));
        }
        return builder.build();
    }
}
