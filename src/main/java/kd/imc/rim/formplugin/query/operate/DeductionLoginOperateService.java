/*
 * Runs a deduction operation for each taxpayer number queued in the page cache under
 * "deduct_tax_no", a JSON object that maps each tax number to its config. Where the number's
 * channel needs it, the service first logs in to the new e-tax client. operate handles each number
 * that needs no login, that uses another channel, or whose login succeeds without a page, by
 * calling the inherited afterLoginDoOperation. When a login page must be shown, it caches the
 * remaining numbers and stops, and closedCallBack later records that number's outcome and either
 * finishes or re-enters operate for the rest. When no numbers remain, the showResult consumer
 * receives the cached title, and setOperationResult2Cache merges per-operation counts into the
 * "operation_result" cache entry.
 */
package kd.imc.rim.formplugin.query.operate;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.deduction.impl.NewEtaxDeductService;
import kd.imc.rim.common.utils.DeductionUtils;

/**
 * 抵扣登录相关操作
 */
public class DeductionLoginOperateService extends InvoiceOperateService {

    private static Log LOGGER = LogFactory.getLog(DeductionLoginOperateService.class);


    /**
     * 使用默认的结果展示
     */
    public DeductionLoginOperateService(String type, Long currentOrgId, AbstractFormPlugin plugin) {
        this.plugin = plugin;
        this.type = type;
        this.currentOrgId = currentOrgId;
        // By default the result is shown through DeductionUtils.showResult, which receives the
        // plugin alone.
        this.showResult = this::showResult;
    }

    /**
     * @param consumer 处理完成后的结果展示回调
     */
    public DeductionLoginOperateService(String type, Long currentOrgId, AbstractFormPlugin plugin,Consumer<String> consumer) {
        this.plugin = plugin;
        this.type = type;
        this.currentOrgId = currentOrgId;
        // The consumer lets the caller decide how to present the outcome; it receives the value
        // cached under "deduct_title".
        this.showResult = consumer;
    }

    @Override
    public void operate() {
        // 从页面缓存读取待处理的税号及其配置
        String cache = (String) plugin.getPageCache().get("deduct_tax_no");
        String title = (String) plugin.getPageCache().get("deduct_title");
        // Two separate guards: the first catches a missing cache string, the second catches a
        // string that parses to a null or empty object.
        if(StringUtils.isEmpty(cache)){
            plugin.getView().showTipNotification(ResManager.loadKDString("数据错误,缓存为空", "DeductionLoginOperateService_0", "imc-rim-formplugin", new Object[0]));
            return;
        }
        JSONObject cacheJson = JSONObject.parseObject(cache);
        if(ObjectUtils.isEmpty(cacheJson)){
                plugin.getView().showTipNotification(ResManager.loadKDString("数据错误,缓存为空", "DeductionLoginOperateService_0", "imc-rim-formplugin", new Object[0]));
                return;
        }
        // Handled numbers are collected here and removed after the loop, because removing them
        // from cacheJson while iterating its entry set would break the iteration.
        List<String> list = new ArrayList<>(cacheJson.size());
        LOGGER.info("登录检测税号:{}", cacheJson.keySet());
        for(Map.Entry<String, Object> entry : cacheJson.entrySet()){
            //纳税人税号
            String taxNo = entry.getKey();
            JSONObject configObj = cacheJson.getJSONObject(taxNo);
            //获取收票通道配置
            String dkType = DeductionConstant.getDkType(taxNo);
            LOGGER.info("{}收票通道:{}", taxNo, dkType);
            //无需登录时直接执行操作
            if(Boolean.TRUE.equals(configObj.getBoolean("noLogin"))){
                afterLoginDoOperation(dkType, taxNo, configObj, null);
                list.add(taxNo);
                continue;
            }
            //仅新版电子税务局客户端通道需要登录
            if("4".equals(dkType)){
                boolean isBreak = loginEleClient(cacheJson, list, taxNo, configObj, dkType);
                // True means a login page is now open; loginEleClient has already cached the
                // unhandled numbers, so this returns without showing a result.
                if (isBreak) {
                    return;
                }
            }else {
                afterLoginDoOperation(dkType, taxNo, configObj, null);
                list.add(taxNo);
            }
        }
        // Every branch that finishes the loop adds its number to the list, so when this point is
        // reached the object ends up empty and the result is shown.
        for(String tt : list){
            cacheJson.remove(tt);
        }
        if(cacheJson.isEmpty()){
            showResult.accept(title);
        }
    }

    /**
     * Returns true only when a login page had to be opened. In that case the current number is
     * left in the cache for closedCallBack. A successful login without a page, or a failed login,
     * is handled immediately and returns false.
     */
    private boolean loginEleClient(JSONObject cacheJson, List<String> list, String taxNo, JSONObject configObj, String dkType) {
        NewEtaxDeductService service = new NewEtaxDeductService(0L);
        JSONObject loginResult = service.login(taxNo);
        JSONObject data = loginResult.getJSONObject("data");
        if(ResultContant.isSuccess(loginResult)){
            // The tax number is added to the page data, and is also cached as "loginTaxNo" so that
            // closedCallBack knows which number the page was for.
            if(service.needOpenLoginPage(data)){
                data.put("taxNo", taxNo);
                service.showLoginPage(data, plugin, type);
                plugin.getPageCache().put("loginTaxNo", taxNo);
                // Numbers already handled in this pass are removed before caching, so they are not
                // processed again when operate re-enters.
                for(String tt : list){
                    cacheJson.remove(tt);
                }
                //暂存尚未处理的税号
                plugin.getPageCache().put("deduct_tax_no", cacheJson.toJSONString());
                return true;
            }
            afterLoginDoOperation(dkType, taxNo, configObj, null);
            //登录成功，可执行操作
            list.add(taxNo);
        }else {
            // A failed login still calls afterLoginDoOperation, but passes the service's
            // description as the error text.
            afterLoginDoOperation(dkType, taxNo, configObj, loginResult.getString("description"));
            //登录失败的税号视为已处理，按失败记录
            list.add(taxNo);
        }
        return false;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        //处理当前登录流程
        String taxNo = (String)plugin.getPageCache().get("loginTaxNo");
        String cache = (String) plugin.getPageCache().get("deduct_tax_no");
        String title = (String) plugin.getPageCache().get("deduct_title");
        if(StringUtils.isEmpty(cache)){
            plugin.getView().showTipNotification(ResManager.loadKDString("数据错误,缓存为空", "DeductionLoginOperateService_0", "imc-rim-formplugin", new Object[0]));
            return;
        }
        JSONObject json = JSONObject.parseObject(cache);
        if(ObjectUtils.isEmpty(json)){
                plugin.getView().showTipNotification(ResManager.loadKDString("数据错误,缓存为空", "DeductionLoginOperateService_0", "imc-rim-formplugin", new Object[0]));
                return;
        }
        // The channel is fixed to "4" because only that channel opens the login page that leads
        // here.
        String dkType = "4";
        JSONObject configObj = json.getJSONObject(taxNo);
        // Non-blank return data counts as a successful login; blank data, for example when the
        // page is closed, is recorded as a failure with the "登录失败" text.
        if(StringUtils.isNotBlank(closedCallBackEvent.getReturnData())){
            afterLoginDoOperation(dkType, taxNo, configObj, null);
        }else{
            afterLoginDoOperation(dkType, taxNo, configObj, ResManager.loadKDString("登录失败", "DeductionLoginOperateService_1", "imc-rim-formplugin", new Object[0]));
        }
        // Once this number is removed, either the result is shown or operate walks the remaining
        // numbers again, possibly opening another login page; the cycle repeats until the object
        // is empty.
        json.remove(taxNo);
        if(json.isEmpty()){
            showResult.accept(title);
        }else {
            //重新缓存剩余待处理的数据
            plugin.getPageCache().put("deduct_tax_no", json.toJSONString());
            this.operate();
        }
    }


    /**
     * Adds this operation's counts to any totals already cached. For example, a cache holding 2
     * successes and 1 failure, merged with a result of 3 and 0, becomes 5 and 1.
     */
    protected void setOperationResult2Cache(JSONObject operationRtn) {
        String resultCache = plugin.getPageCache().get("operation_result");
        JSONObject resultInfo = null;
        int successNum = 0, failNum = 0;
        StringBuilder message = new StringBuilder();
        if (resultCache != null) {
            resultInfo = JSONObject.parseObject(resultCache);
            successNum += resultInfo.getIntValue("successNum");
            failNum += resultInfo.getIntValue("failNum");
            String msg = resultInfo.getString("message");
            if (msg != null) {
                message.append(msg);
            }
        } else {
            resultInfo = ResultContant.createSuccessJSONObject();
        }
        // The error code is copied only from failed results, so once a failure is recorded its
        // code stays until a later failure replaces it.
        if (!ResultContant.isSuccess(operationRtn)) {
            resultInfo.put("errcode", operationRtn.get("errcode"));
        }
        successNum += operationRtn.getInteger("successNum");
        failNum += operationRtn.getInteger("failNum");
        // Messages are concatenated with no separator, in the order the operations finish.
        message.append(operationRtn.get("message"));

        resultInfo.put("successNum", successNum);
        resultInfo.put("failNum", failNum);
        resultInfo.put("message", message.toString());

        plugin.getPageCache().put("operation_result", resultInfo.toJSONString());
    }

    private void showResult(String title) {
        DeductionUtils.showResult(plugin);
    }

}
