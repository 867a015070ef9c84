/*
 * General helpers that hold no state. They read the first usable value among alternative keys of a
 * JSON message, mask sensitive text and set null fields to empty. They also collect thread-pool
 * results in batches, split multi-select values and look up cached test responses through
 * InvoiceConvertUtils and CacheHelper.
 */
package kd.imc.rim.common.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import com.alibaba.fastjson.JSONObject;

/**
 * 通用工具
 */
public class CommonUtils {

    private static final Log LOGGER = LogFactory.getLog(CommonUtils.class);
    private static final String MASK = "******";

    private CommonUtils() {
    }

    /**
     * 敏感值脱敏显示：保留首尾各两位，中间以*代替；不超过4位的原样返回
     */
    /**
     * 报文中 keys 依次的第一个值（notEmpty 时跳过空串），转为 clazz；都没有时为 null
     */
    public static <T> T getJsonValue(com.alibaba.fastjson.JSONObject json, Class<T> clazz, boolean notEmpty, String... keys) {
        for (String key : keys) {
            Object value = json.get(key);
            // Keys are tried in order. A null value always moves on to the next key; an empty
            // string moves on only when notEmpty is set. Example: with keys ("a","b") and
            // {"a":"","b":"5"}, notEmpty true returns the value of "b" and false returns the value
            // of "a".
            if (value != null && !(notEmpty && "".equals(value.toString()))) {
                return json.getObject(key, clazz);
            }
        }
        return null;
    }

    public static <T> T getJsonValue(com.alibaba.fastjson.JSONObject json, Class<T> clazz, String... keys) {
        return getJsonValue(json, clazz, false, keys);
    }

    public static <T> T getJsonValue(java.util.Map<String, Object> map, Class<T> clazz, String... keys) {
        // The map is wrapped in a JSONObject, so the same key order and conversion rules apply as
        // for JSON input.
        return getJsonValue(new com.alibaba.fastjson.JSONObject(map), clazz, false, keys);
    }

    /**
     * Keeps the first and last two characters around a fixed six-star mask, whatever the length.
     * "13800001234" becomes "13******34". Null, or text of four characters or fewer, comes back
     * unchanged.
     */
    public static String encrypt(String value) {
        if (value == null || value.length() <= 4) {
            return value;
        }
        return value.substring(0, 2) + MASK + value.substring(value.length() - 2);
    }

    /**
     * 报文中为 null 的字段置为空字符串
     */
    public static void jsonNullToEmptyString(JSONObject json, String[] keys) {
        if (json == null || keys == null) {
            return;
        }
        for (String key : keys) {
            if (json.get(key) == null) {
                json.put(key, "");
            }
        }
    }

    /**
     * 提交到线程池的任务数达到线程数（index 为线程数的倍数）时，等所有任务结束并清空列表；返回结束的任务的非空结果
     */
    public static <T> List<T> futureWait(List<Future<T>> futureList, int poolSize, int index) {
        List<T> results = new ArrayList<>(futureList.size());
        // The call blocks only when index is a multiple of poolSize; otherwise it returns an empty
        // list at once and leaves the futures pending. Example: with poolSize 5, index 10 waits
        // and index 7 returns immediately. A poolSize of zero or less never waits, which also
        // keeps the modulo from dividing by zero.
        if (poolSize <= 0 || index % poolSize != 0) {
            return results;
        }
        for (Future<T> future : futureList) {
            try {
                T result = future.get();
                if (result != null) {
                    results.add(result);
                }
            } catch (InterruptedException e) {
                // The interrupt flag is restored and the loop goes on to the remaining futures.
                // Failed tasks are logged and add no result.
                Thread.currentThread().interrupt();
            } catch (ExecutionException e) {
                LOGGER.error("线程执行异常", e);
            }
        }
        // Clearing the caller's list makes the next batch start empty. Futures left pending by a
        // skipped call are collected at the next multiple.
        futureList.clear();
        return results;
    }

    /**
     * 多选下拉的值（",a,b,"）拆为列表
     */
    public static List<String> getMultiValues(String value) {
        List<String> values = new ArrayList<>(8);
        if (value != null) {
            // Example: ",a, b,," gives [a, b]. Blank pieces between commas are dropped and the
            // rest are trimmed.
            for (String v : value.split(",")) {
                if (!v.trim().isEmpty()) {
                    values.add(v.trim());
                }
            }
        }
        return values;
    }

    /**
     * 发票代码号码组合的显示：代码-号码（无代码时为号码）
     */
    public static String getInvoiceCodeNoGroup(String invoiceCode, String invoiceNo) {
        return InvoiceConvertUtils.getInvoiceCodeAndNo(invoiceCode, invoiceNo, "-");
    }

    /**
     * 测试用的返回数据（LeqiTestPlugin 按 前缀+接口 放入缓存），没有时为空
     */
    public static String getUnitTestResult(String prefix, String api) {
        return CacheHelper.get(prefix + api);
    }
}
