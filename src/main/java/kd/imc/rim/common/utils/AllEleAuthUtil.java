/*
 * Asks the cloud rpa_accounts interface which of the given tax numbers have an account, using the
 * current organization's cloud settings. No path throws on a failed call; each returns a list.
 */
package kd.imc.rim.common.utils;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.constant.ResultContant;

/**
 * 数电（全电）账号：税号在电子税务局登记的 RPA 账号与城市，向发票云查询（接口 rpa_accounts）
 */
public class AllEleAuthUtil {

    private static final Log LOGGER = LogFactory.getLog(AllEleAuthUtil.class);

    private AllEleAuthUtil() {
    }

    /**
     * @return 有账号的税号：{taxNo, account, city}
     */
    public static List<JSONObject> getInputAccounts(List<String> taxNos) {
        List<JSONObject> accounts = new ArrayList<>(8);
        // A null or empty list returns an empty result without any remote call.
        if (taxNos == null || taxNos.isEmpty()) {
            return accounts;
        }
        JSONObject param = new JSONObject();
        param.put("taxNos", taxNos);
        JSONObject result = AwsFpyService.newInstance().postAppJson("rpa_accounts", RequestContext.get().getOrgId(), param);
        // A failed call, including a missing configuration, is only logged, so callers see the
        // same empty list as when no account exists.
        if (!ResultContant.isSuccess(result)) {
            LOGGER.info("查询数电账号失败：" + result);
            return accounts;
        }
        JSONArray data = result.getJSONArray(ResultContant.DATA);
        for (int i = 0; data != null && i < data.size(); i++) {
            accounts.add(data.getJSONObject(i));
        }
        return accounts;
    }
}
