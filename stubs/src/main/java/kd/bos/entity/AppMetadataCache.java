// Stand-in for the Kingdee Cosmic platform: application metadata. The menus of an application come
// from menus/<appId>.json on the class path: [{"id", "parentId", "formId", "name", "paramType",
// "params", "shortcutIcon"}].
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.apache.commons.io.IOUtils;

import kd.bos.dataentity.entity.LocaleString;

public class AppMetadataCache {

    /** An app's id and number are its number here. */
    public static AppInfo getAppInfo(String appId) {
        return appId == null ? null : new AppInfo(appId, appId);
    }

    public static String getAppNumberById(String appId) {
        return appId;
    }

    public static List<AppMenuInfo> getAppMenusInfoByAppId(String appId) {
        List<AppMenuInfo> menus = new ArrayList<>();
        try (InputStream in = AppMetadataCache.class.getClassLoader().getResourceAsStream("menus/" + appId + ".json")) {
            if (in == null) {
                return menus;
            }
            for (Object o : JSON.parseArray(IOUtils.toString(in, StandardCharsets.UTF_8))) {
                JSONObject m = (JSONObject) o;
                LocaleString name = new LocaleString((String) m.remove("name"));
                AppMenuInfo menu = m.toJavaObject(AppMenuInfo.class);
                menu.setName(name);
                menus.add(menu);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return menus;
    }
}
