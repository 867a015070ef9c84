/*
 * Issues a one-time event code that stands for a prepared request context. The method resolves the
 * calling user and organization, records them in the request JSON, and caches that JSON under
 * "rim_event_code:" plus a random code with expiry value 7200. The code is returned so that a
 * later step can read the context back from the cache.
 */
package kd.imc.rim.formplugin.message.service;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.InvoiceSaveConstant;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.MD5;
import kd.imc.rim.common.utils.RimUserService;
import kd.imc.rim.common.utils.TenantUtils;
import kd.imc.rim.common.utils.UUID;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 说明：事件码service
 */
public class EventCodeService extends AbstractMessageServie {

    @Override
    public ApiResult doBusiness(Object reqObject) {
        if (reqObject == null) {
            throw new MsgException(ErrorType.PARAM_NULL.getCode(),
                    ErrorType.PARAM_NULL.getName());
        }
        String jsonString = SerializationUtils.toJsonString(reqObject);
        JSONObject json = JSONObject.parseObject(jsonString);

        RequestContext context = RequestContext.get();
        // Defaults to the session user's name; it is replaced below when the external user maps to
        // a known bos_user.
        json.put("UserName", context.getUserName());

        String extenduserId = json.getString("userId");
        String userType = json.getString("userType");
        String resource = json.getString("resource");

        // Returns null when userId or userType is empty. Throws MsgException (0001, 0002, 0003)
        // for a bad id, an unknown type or a user that is not found.
        Pair<String, String> userInfo = getUser(extenduserId, userType);
        Long rimUser = 0L;
        String openId = null;
        String userId = null;

        // For an unknown user the openId hashes tenant, source and external id. A rim user is
        // created only when an external id was given; otherwise rim_user stays 0 and the session
        // user id is used.
        if (userInfo == null) {
            openId = MD5.md5Hex(context.getTenantId() + resource + extenduserId);
            if (!StringUtils.isEmpty(extenduserId)) {
                rimUser = RimUserService.createRimUser(extenduserId, resource, "third", openId, "");
            }
            userId = context.getUserId();
        } else {
            userId = userInfo.getLeft();
            json.put("UserName", userInfo.getRight());// 如果是星空认识的人，UserName以星空的为准
            // For a known user the openId hashes only tenant and user id, so it is the same
            // whatever the source.
            openId = MD5.md5Hex(context.getTenantId() + userId);
        }
        json.put("rim_user", rimUser);
        json.put("openId", openId);
        json.put(InvoiceSaveConstant.OPERATE_USER_ID, userId);

        String thirdOrg = json.getString("thirdOrg");
        // Organization resolution falls through three steps: the third-party org number, then the
        // org number or tax number, and finally the session's own organization.
        Long orgId = TenantUtils.getOrgByThirdOrgNo(thirdOrg);
        if (orgId <= 0L) {
            orgId = TenantUtils.getOrgByNumberOrTaxNo(json.getString("orgNumber"), json.getString("billTaxNo"));
        }
        if (orgId > 0L) {
            json.put("orgId", orgId);
        } else {
            json.put("orgId", context.getOrgId());
        }
        // The random code is both the cache key suffix and the value handed back to the caller.
        String eventCode = UUID.randomUUIDZero();
        CacheHelper.put("rim_event_code:" + eventCode, json.toJSONString(), 60 * 60 * 2);
        ApiResult result = successResult();
        Map<String,String> map = new HashMap<>(2);
        map.put("eventCode",eventCode);
        result.setData(map);
        return result;
    }

    /**
     * 根据用户编码获取用户
     *
     * @param userId   用户编码
     * @param userType 编码类型, 1为number, 2为id
     * @return 用户id和名称
     */
    private Pair<String, String> getUser(String userId, String userType) {
        // userType "1" looks the user up by number; "2" parses userId as a numeric id.
        if (StringUtils.isNotEmpty(userType) && StringUtils.isNotEmpty(userId)) {
            QFilter filter = null;
            if ("1".equals(userType)) {
                filter = new QFilter("number", "=", userId);
            } else if ("2".equals(userType)) {
                // Ids that parse to zero or less, such as "0" or "-5", are rejected with 0001
                // before any query.
                Long id = BigDecimalUtil.transDecimal(userId).longValue();
                if (id <= 0) {
                    throw new MsgException("0001", ResManager.loadKDString("userId参数错误", "EventCodeService_0", "imc-rim-formplugin"));
                }
                filter = new QFilter("id", "=", id);
            }
            // Any userType other than "1" or "2" leaves the filter unset and fails with 0002.
            if (filter == null) {
                throw new MsgException("0002", ResManager.loadKDString("userType参数错误", "EventCodeService_1", "imc-rim-formplugin"));
            }
            DynamicObject receiverObj = BusinessDataServiceHelper.loadSingleFromCache("bos_user", "id,name",
                    filter.toArray());
            if (receiverObj == null) {
                throw new MsgException("0003", String.format(ResManager.loadKDString("用户%1$s不存在", "EventCodeService_2", "imc-rim-formplugin"), userId));
            } else {
                ILocaleString localeString = receiverObj.getLocaleString("name");
                String name = "";
                if (localeString != null) {
                    name = localeString.getLocaleValue();
                }
                // The id is returned as a string, together with the localized name, or an empty
                // string when no name is stored.
                return Pair.of(String.valueOf(receiverObj.getLong("id")), name);
            }
        }
        return null;
    }
}
