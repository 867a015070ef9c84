// Stand-in for the Kingdee Cosmic platform: puts the session's access token into an address.
package kd.bos.session;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class EncreptSessionUtils {

    public static String encryptAcessToken(String url, String token) throws UnsupportedEncodingException {
        return url + (url.contains("?") ? "&" : "?") + "access_token=" + URLEncoder.encode(token == null ? "" : token, "UTF-8");
    }
}
