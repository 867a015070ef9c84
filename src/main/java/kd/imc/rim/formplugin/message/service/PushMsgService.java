/*
 * Waits for a pushed message to appear in the cache under "rim_push:" plus the request's linkKey
 * and returns it as the result data. A distributed lock per key makes requests with the same
 * linkKey run one at a time.
 */
package kd.imc.rim.formplugin.message.service;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.api.ApiResult;
import kd.imc.rim.common.utils.CacheHelper;

/**
 * @description 核心平台推送业务类
 */
public class PushMsgService extends AbstractMessageServie {

	@Override
	public ApiResult doBusiness(Object reqObject) {
		String json = SerializationUtils.toJsonString(reqObject);
		JSONObject jsonObj = JSONObject.parseObject(json);
		String linkKey = jsonObj.getString("linkKey");
		String cacheKey = "rim_push:" + linkKey;    // 消息唯一linkKey
		ApiResult result = successResult();
        // A null linkKey returns the success result with no data.
        if(linkKey != null){
        	DLock lock = DLock.create("pushMsgService"+ cacheKey , ResManager.loadKDString("获取推送信息锁","PushMsgService_0","imc-rim-formplugin"));
        	try (DLock tmpLock = lock) {
        		// 保证相同linkKey的请求顺序执行
        		if(lock.tryLock(500)) {
					try {
	        			// 这里会判断6次，每次休息3秒
	                    for (int i=0;i<6;i++) {
	                        String cache = CacheHelper.get(cacheKey);
	                        if (cache != null) {
	                        	result.setData(JSONObject.parse(cache));
	                        	CacheHelper.remove(cacheKey);
                                return result;
                            }
	                		try {
								Thread.sleep(3000);
							}catch (InterruptedException e) {
							}
	                    }
	        		}finally {
	        			lock.unlock();
					}
                }
        	}
        }
		return result;
	}

}
