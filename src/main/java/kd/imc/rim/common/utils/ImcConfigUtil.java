/*
 * Reads tax-cloud parameters by group, caching each group's map for an hour after the first
 * database read. removeCache makes the next read go back to the database. The single-key and
 * defaulted lookups build on the group map.
 */
package kd.imc.rim.common.utils;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 税务云参数（invsm_param_configuration）读取：按参数分组缓存，参数中心保存后清除该分组缓存
 */
public class ImcConfigUtil {

    private static final String ENTITY = "invsm_param_configuration";
    private static final int CACHE_SECONDS = 3600;

    private ImcConfigUtil() {
    }

    /**
     * 分组的全部参数：key 为保存的参数名（<分组>_<参数>），另以去掉分组前缀的参数名各存一份
     */
    public static Map<String, String> getValue(String configType) {
        String cache = CacheHelper.get(configType);
        // A cached group is rebuilt from its JSON text, with values turned back into strings. The
        // cache key is the bare group name.
        if (cache != null) {
            Map<String, String> map = new HashMap<>(16);
            for (Map.Entry<String, Object> entry : JSON.parseObject(cache).entrySet()) {
                map.put(entry.getKey(), entry.getValue() == null ? null : entry.getValue().toString());
            }
            return map;
        }
        DynamicObjectCollection rows = QueryServiceHelper.query(ENTITY, "config_key,config_value",
                new QFilter("config_type", "=", configType).toArray());
        Map<String, String> map = new HashMap<>(16);
        String prefix = configType + "_";
        for (DynamicObject row : rows) {
            String key = row.getString("config_key");
            map.put(key, row.getString("config_value"));
            // Example: in group "rim", key "rim_mode" is stored as both "rim_mode" and "mode". If
            // the group also has a key that is literally "mode", the row read later wins.
            if (key != null && key.startsWith(prefix)) {
                map.put(key.substring(prefix.length()), row.getString("config_value"));
            }
        }
        // An empty group is cached as well, so it stays empty without another query until it
        // expires or removeCache is called.
        CacheHelper.put(configType, new JSONObject(new HashMap<>(map)).toJSONString(), CACHE_SECONDS);
        return map;
    }

    public static String getValue(String configType, String key) {
        return getValue(configType).get(key);
    }

    public static String getValue(Map<String, String> configMap, String key, String defaultValue) {
        String value = configMap == null ? null : configMap.get(key);
        // An empty value counts as missing, so "" also yields defaultValue.
        return StringUtils.isEmpty(value) ? defaultValue : value;
    }

    public static void removeCache(String configType) {
        CacheHelper.remove(configType);
    }
}
