/*
 * Produces identifiers: dash-free random UUIDs, digit strings from a SecureRandom, timestamped
 * batch numbers, and document numbers built from the count of existing records and a cached
 * counter.
 */
package kd.imc.rim.common.utils;

import java.security.SecureRandom;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 唯一标识与随机数
 */
public class UUID {

    private static final SecureRandom RANDOM = new SecureRandom();

    private UUID() {
    }

    /** 32位无横线的 UUID */
    public static String randomUUID() {
        return java.util.UUID.randomUUID().toString().replace("-", "");
    }

    /** 以 0 开头的 32 位 UUID（事件码等对外编码用） */
    public static String randomUUIDZero() {
        // Only the first hex character is replaced, so the result stays 32 characters long.
        return "0" + randomUUID().substring(1);
    }

    /** 指定位数的随机数字串，首位不为 0 */
    public static String getRandomNum(int length) {
        StringBuilder sb = new StringBuilder(length);
        // The first digit is 1 to 9, so the string does not start with 0. Any length of one or
        // less yields exactly one digit.
        sb.append(1 + RANDOM.nextInt(9));
        for (int i = 1; i < length; i++) {
            sb.append(RANDOM.nextInt(10));
        }
        return sb.toString();
    }

    /** 批次号：前缀 + 时间 + 4 位随机数 */
    /**
     * 单据编号：前缀 + 三位顺序号（取该实体已有的同前缀编号数与本机缓存中最后一个号的大者加一）
     */
    public static synchronized String getNumber(String prefix, String cacheKey, String entityId) {
        // The next number is the larger of the like-prefix record count and the cached last
        // number, plus one. For example, 5 records and a cached 7 give prefix + "008". Beyond 999
        // the number grows to four digits. The cache keeps the counter for one day, and
        // synchronized orders calls only within this JVM.
        int count = QueryServiceHelper.query(entityId, "id", new QFilter("number", "like", prefix + "%").toArray()).size();
        String last = CacheHelper.get(cacheKey + prefix);
        int next = Math.max(count, last == null ? 0 : Integer.parseInt(last)) + 1;
        CacheHelper.put(cacheKey + prefix, String.valueOf(next), 86400);
        return prefix + String.format("%03d", next);
    }

    public static String getBatchNo(String prefix) {
        // The batch number is the prefix, then a timestamp down to milliseconds, then four random
        // digits.
        return prefix + new java.text.SimpleDateFormat("yyyyMMddHHmmssSSS").format(new java.util.Date()) + getRandomNum(4);
    }

    /** 按税号的批次号（税局请求批次） */
    public static String getBatchNoByTaxNo(String taxNo) {
        // A null tax number gives a batch number without a prefix.
        return getBatchNo(taxNo == null ? "" : taxNo);
    }

    public static String getBatchNo() {
        return getBatchNo("");
    }
}
