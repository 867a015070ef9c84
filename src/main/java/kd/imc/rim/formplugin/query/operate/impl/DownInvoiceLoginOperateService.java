/*
 * Downloads invoices for the download-log records named in the request after a tax-bureau login,
 * either inline or on a thread pool, depending on the rim_deduction setting
 * batch_down_invoice_sync. downSync loads each rim_down_log record, calls
 * InvoiceDownHelper.downInvoice on it with the login outcome, counts successes and failures, and
 * passes the successful batches to dealInvoice. In inline mode the counts reach the form through
 * setOperationResult2Cache; in background mode the form only gets an immediate placeholder result.
 */
package kd.imc.rim.formplugin.query.operate.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.download.InvoiceDownHelper;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.ViewUtil;
import kd.imc.rim.formplugin.query.operate.DeductionLoginOperateService;

public class DownInvoiceLoginOperateService extends DeductionLoginOperateService {

    public DownInvoiceLoginOperateService(String type, Long currentOrgId, AbstractFormPlugin plugin) {
        super(type, currentOrgId, plugin);
    }

    @Override
    public void afterLoginDoOperation(String dkType, String taxNo, JSONObject configObj, String failMsg) {
        JSONArray batchNoList = configObj.getJSONArray("data");
        JSONObject resultInfo = ResultContant.createSuccessJSONObject();
        StringBuilder message = new StringBuilder();
        // 登陆成功才下载
        boolean isLogin = StringUtils.isEmpty(failMsg);
        // 查看是否有异步调用
        String async = RimConfigUtils.getConfig("rim_deduction", "batch_down_invoice_sync");
        // With setting "1" the caller is answered at once, before any download has run, with every
        // batch counted as a success, no failures and an empty message; three batches, for
        // example, give successNum 3 and failNum 0.
        if ("1".equals(async)) {
            ThreadPools.executeOnceIncludeRequestContext("DownLogPlugin.downSync", () -> downSync(taxNo, batchNoList, async, isLogin));
            resultInfo.put("successNum", batchNoList.size());
            resultInfo.put("failNum", 0);
            resultInfo.put("message", message.toString());
            setOperationResult2Cache(resultInfo);
        } else {
            // Any other value, an absent setting included, downloads on the calling thread.
            downSync(taxNo, batchNoList, async, isLogin);
        }

    }

    private void downSync(String taxNo, JSONArray batchNoList, String async, boolean isLogin) {
        if (batchNoList == null) {
            return;
        }
        List<Long> idList = new ArrayList<>(batchNoList.size());
        for (int i = 0; i < batchNoList.size(); i++) {
            JSONObject logConfig = batchNoList.getJSONObject(i);
            idList.add(logConfig.getLong("id"));
        }
        // 移除登录缓存
        CacheHelper.remove("e_down_login_" + taxNo);
        // Records are loaded by the "id" of each entry in data.
        DynamicObject[] downLogDynamicObject = BusinessDataServiceHelper.load(idList.toArray(), EntityMetadataCache.getDataEntityType("rim_down_log"));
        int successNum = 0;
        int failNum = 0;
        JSONObject resultInfo = ResultContant.createSuccessJSONObject();
        StringBuilder message = new StringBuilder();
        Set<String> succBatchNos = new HashSet<>(idList.size());
        for (DynamicObject dynamicObject : downLogDynamicObject) {
            String batchNo = dynamicObject.getString("batch_no");
            JSONObject downResult = InvoiceDownHelper.downInvoice(dynamicObject, null, RequestContext.get(), isLogin);
            // A null download result ends the method at once, so no counts are cached and no batch
            // goes to dealInvoice, not even earlier successes.
            if (downResult == null) {
                return;
            }
            if (ResultContant.isSuccess(downResult)) {
                succBatchNos.add(batchNo);
                successNum++;
            } else {
                failNum++;
                // Each failure adds a line of the form "batch number：description" to the message.
                message.append(batchNo).append('：').append(downResult.getString("description")).append(ViewUtil.LINE_SEPARATOR);
            }
        }
        resultInfo.put("message", message.toString());
        resultInfo.put("successNum", successNum);
        resultInfo.put("failNum", failNum);
        // 如果是异步的话,直接处理掉
        if ("1".equals(async)) {
            // 异步直接处理掉发票
            InvoiceDownHelper.dealInvoice(succBatchNos);
        } else {
            //下载请求成功后返回结果，不要把后台解析耗时放入查看按钮
            setOperationResult2Cache(resultInfo);
            // Inline mode caches the counts first and hands the successful batches to a background
            // dealInvoice, so parsing time stays out of the response. In async mode this thread is
            // already in the background and calls dealInvoice directly, without caching.
            if (!CollectionUtils.isEmpty(succBatchNos)) {
                ThreadPools.executeOnceIncludeRequestContext("DownLogPlugin.dealInvice", () -> InvoiceDownHelper.dealInvoice(succBatchNos));
            }
        }
    }

}
