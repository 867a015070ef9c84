/*
 * Records in the cache that a page is waiting for a pushed result. The record holds the link key,
 * the client id and the start time, and it lasts ten minutes.
 */
package kd.imc.rim.common.utils;

import com.alibaba.fastjson.JSONObject;

/**
 * 轮询发票云推送：记下页面等待的推送（linkKey、发票云 client），页面定时（interval）取推送结果
 */
public class PollAwsFpyService {

    /** 轮询保持的秒数 */
    private static final int POLL_SECONDS = 600;

    /**
     * 开始为页面 indexPageId 轮询发往 linkKey 的推送
     */
    public void receive(JSONObject config, String indexPageId, String linkKey) {
        JSONObject poll = new JSONObject();
        poll.put("linkKey", linkKey);
        poll.put("clientId", config == null ? null : config.getString("client_id"));
        poll.put("startTime", System.currentTimeMillis());
        // The key is per page, so a second call for the same page replaces the earlier record and
        // restarts its 600-second lifetime. A null config stores a null client id.
        CacheHelper.put("PollAwsTime" + indexPageId, poll.toJSONString(), POLL_SECONDS);
    }
}
