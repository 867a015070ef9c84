/*
 * After the tax login step, this runs batch deduction confirmation for every organisation chosen
 * in configObj and reports one combined result. For each organisation it reads five
 * comma-separated ID lists from the plugin's page cache and sends each non-empty list to
 * ReadyDeductConfirmService. Success and failure counts go into shared counters. Messages go into
 * one StringBuilder through the two extracted overloads, which share orgFlagMap so an
 * organisation's name header is written at most once, before its first message line. The totals
 * and text are finally stored with setOperationResult2Cache.
 */
package kd.imc.rim.formplugin.query.operate.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.deduction.ReadyDeductConfirmService;
import kd.imc.rim.common.utils.ViewUtil;
import kd.imc.rim.formplugin.query.operate.DeductionLoginOperateService;

public class ReadySelectConfirmLoginOperateService extends DeductionLoginOperateService {

    private static Log LOGGER = LogFactory.getLog(ReadySelectConfirmLoginOperateService.class);

    public ReadySelectConfirmLoginOperateService(String type, Long currentOrgId, AbstractFormPlugin plugin) {
        super(type, currentOrgId, plugin);
    }

    public ReadySelectConfirmLoginOperateService(String type, Long currentOrgId, AbstractFormPlugin plugin, Consumer<String> consumer) {
        super(type, currentOrgId, plugin, consumer);
    }

    /**
     * Inherited callback run once login has finished; failMsg carries the login error, and an
     * empty value means login succeeded.
     */
    @Override
    public void afterLoginDoOperation(String dkType, String taxNo, JSONObject configObj, String failMsg) {
        JSONObject resultInfo = ResultContant.createSuccessJSONObject();
        StringBuilder resultMessage = new StringBuilder();
        // 获取所选机构
        JSONArray orgIds = configObj.getJSONArray("orgIds");
        // A login failure stops all processing: no success, every selected organisation counts as
        // one failure, and the message is the tax number followed by the error.
        if (StringUtils.isNotEmpty(failMsg)) {
            resultMessage.append(taxNo).append("：").append(failMsg);
            resultInfo.put("message", resultMessage.toString());
            resultInfo.put("successNum", 0);
            resultInfo.put("failNum", orgIds.size());
            setOperationResult2Cache(resultInfo);
            return;
        }
        // Overwritten on each pass of the loop below; they only carry the current organisation
        // into the helper calls.
        Long org = 0L;
        String orgName = "";
        // Organisation IDs whose name header is already in resultMessage; the helpers read and
        // fill it so a header is never repeated.
        Map<Long, String> orgFlagMap = Maps.newHashMap();
        // 失败数量
        AtomicInteger failSumNum = new AtomicInteger();
        // 成功数量
        AtomicInteger successSumNum = new AtomicInteger();

        ReadyDeductConfirmService rdcs = new ReadyDeductConfirmService();

        for (int i = 0; i < orgIds.size(); i++) {
            // Each element is an object with orgId and orgName; the cache keys below are the key
            // prefix joined with this orgId.
            JSONObject orgObj = orgIds.getJSONObject(i);
            org = orgObj.getLong("orgId");
            orgName = orgObj.getString("orgName");


            //可抵扣
            String deductIds = (String) plugin.getPageCache().get("ready_deduct_cache_" + org);
            //不可抵扣
            String unDeductIds = (String) plugin.getPageCache().get("ready_undeduct_cache_" + org);
            //海关缴款书可抵扣
            String customDeductIds = (String) plugin.getPageCache().get("custom_ready_deduct_cache_" + org);
            //海关缴款书不可抵扣
            String customUnDeductIds = (String) plugin.getPageCache().get("custom_ready_undeduct_cache_" + org);
            //计算本期抵扣
            String calcIds = (String) plugin.getPageCache().get("ready_calc_cache_" + org);

            //执行正常抵扣发票
            if (StringUtils.isNotEmpty(deductIds)) {
                // Normal deductible IDs are sent with operation code "1" and no invoice type. The
                // non-deductible groups below use "4", and the customs groups pass the HGJKS type
                // code.
                JSONObject result = rdcs.getBatchSelectDeductAndPush(taxNo, deductIds, "1", org, null);
                // With errcode "0000" the counts and per-line messages come from the service
                // result. Otherwise the whole group counts as failed: for deductIds "11,12,13"
                // that is 3 failures, and the result's description is used.
                if ("0000".equals(result.get("errcode"))) {
                    extracted(org, failSumNum, successSumNum, resultMessage, orgFlagMap, orgName, result,
                            ResManager.loadKDString("抵扣勾选：", "ReadySelectConfirmLoginOperateService_6", "imc-rim-formplugin"));
                } else {
                    extracted(org, failSumNum, resultMessage, orgFlagMap, orgName, result,
                            deductIds.split(",").length,
                            ResManager.loadKDString("抵扣勾选：", "ReadySelectConfirmLoginOperateService_6", "imc-rim-formplugin"));
                }
            }
            //执行海关缴款书抵扣
            if (StringUtils.isNotEmpty(customDeductIds)) {
                // Same flow as the normal group, restricted to customs payment documents through
                // the HGJKS type code.
                JSONObject result = rdcs.getBatchSelectDeductAndPush(taxNo, customDeductIds, "1", org, InputInvoiceTypeEnum.HGJKS.getCode());
                if ("0000".equals(result.get("errcode"))) {
                    extracted(org, failSumNum, successSumNum, resultMessage, orgFlagMap, orgName, result,
                            ResManager.loadKDString("海关缴款书抵扣勾选：", "ReadySelectConfirmLoginOperateService_7", "imc-rim-formplugin"));
                } else {
                    extracted(org, failSumNum, resultMessage, orgFlagMap, orgName, result,
                            customDeductIds.split(",").length,
                            ResManager.loadKDString("海关缴款书抵扣勾选：", "ReadySelectConfirmLoginOperateService_7", "imc-rim-formplugin"));
                }
            }
            //执行不抵扣发票
            if (StringUtils.isNotEmpty(unDeductIds)) {
                // Non-deductible selection; its counts go into the same totals as the deductible
                // groups.
                JSONObject result = rdcs.getBatchSelectDeductAndPush(taxNo, unDeductIds, "4", org, null);
                if ("0000".equals(result.get("errcode"))) {
                    extracted(org, failSumNum, successSumNum, resultMessage, orgFlagMap, orgName, result,
                            ResManager.loadKDString("不抵扣勾选：", "ReadySelectConfirmLoginOperateService_8", "imc-rim-formplugin"));
                } else {
                    extracted(org, failSumNum, resultMessage, orgFlagMap, orgName, result,
                            unDeductIds.split(",").length,
                            ResManager.loadKDString("不抵扣勾选：", "ReadySelectConfirmLoginOperateService_8", "imc-rim-formplugin"));
                }
            }
            //执行海关缴款书不抵扣发票
            if (StringUtils.isNotEmpty(customUnDeductIds)) {
                // Customs documents marked non-deductible, with operation code "4" and the HGJKS
                // type.
                JSONObject result = rdcs.getBatchSelectDeductAndPush(taxNo, customUnDeductIds, "4", org, InputInvoiceTypeEnum.HGJKS.getCode());
                if ("0000".equals(result.get("errcode"))) {
                    extracted(org, failSumNum, successSumNum, resultMessage, orgFlagMap, orgName, result,
                            ResManager.loadKDString("海关缴款书不抵扣勾选：", "ReadySelectConfirmLoginOperateService_9", "imc-rim-formplugin"));
                } else {
                    extracted(org, failSumNum, resultMessage, orgFlagMap, orgName, result,
                            customUnDeductIds.split(",").length,
                            ResManager.loadKDString("海关缴款书不抵扣勾选：", "ReadySelectConfirmLoginOperateService_9", "imc-rim-formplugin"));
                }
            }
            //执行旅客运输抵扣
            if (StringUtils.isNotEmpty(calcIds)) {
                // Passenger transport IDs go to a separate service call that takes numeric IDs. A
                // segment that is not a valid long makes Long.valueOf throw, which ends the whole
                // operation before the result is cached.
                List<Long> idList = new ArrayList<>(16);
                String[] ids = calcIds.split(",");
                for (String id : ids) {
                    idList.add(Long.valueOf(id));
                }
                // The same tax period from configObj is used for every organisation.
                Date taxPeriod = configObj.getDate("taxPeriod");
                JSONObject result = rdcs.transportDeduct(idList, "1", taxPeriod);
                // On success only the number of submitted IDs is added. Unlike the other groups,
                // no counts or messages are read from the result.
                if ("0000".equals(result.get("errcode"))) {
                    successSumNum.addAndGet(idList.size());
                } else {
                    extracted(org, failSumNum, resultMessage, orgFlagMap, orgName, result,
                            idList.size(),
                            ResManager.loadKDString("旅客运输抵扣：", "ReadySelectConfirmLoginOperateService_11", "imc-rim-formplugin"));
                }
            }
        }
        // Runs after every organisation and group is processed, so the cached result holds the
        // totals for the whole run.
        resultInfo.put("message", resultMessage.toString());
        resultInfo.put("successNum", successSumNum.get());
        resultInfo.put("failNum", failSumNum.get());
        setOperationResult2Cache(resultInfo);
    }

    /**
     * Helper for a successful service call: adds the result's failNum and successNum, both cast to
     * Integer, then writes its message lines. If the message is empty, nothing is written and no
     * organisation header is added.
     */
    private void extracted(Long orgId, AtomicInteger failSumNum, AtomicInteger successSumNum, StringBuilder resultMessage, Map<Long, String> orgFlagMap, String orgName, JSONObject result, String operateName) {
        failSumNum.addAndGet((Integer) result.get("failNum"));
        successSumNum.addAndGet((Integer) result.get("successNum"));
        String deductMessage = (String) result.get("message");
        if (StringUtils.isNotEmpty(deductMessage)) {
            String s = orgFlagMap.get(orgId);
            if (null == s) {
                orgFlagMap.put(orgId, orgName);
                // The header is the organisation name put into a localised "%s :" pattern,
                // followed by a line break.
                String format = ResManager.loadKDString("%s :", "ReadySelectConfirmLoginOperateService_5", "imc-rim-formplugin");
                resultMessage.append(String.format(format, orgName));
                resultMessage.append(ViewUtil.LINE_SEPARATOR);
            }
            // Each line of the service message gets the operation label in front. A message "a" +
            // separator + "b" with label L becomes two lines, "La" and "Lb".
            String[] msgs = deductMessage.split(ViewUtil.LINE_SEPARATOR);
            for (int i = 0; i < msgs.length; i++) {
                resultMessage.append(operateName);
                resultMessage.append(msgs[i]);
                resultMessage.append(ViewUtil.LINE_SEPARATOR);
            }
        }
    }

    /**
     * Helper for a failed service call: always makes sure the header exists, counts length items
     * as failed, and writes one line made of the label and the result's description, not its
     * message.
     */
    private void extracted(Long orgId, AtomicInteger failSumNum, StringBuilder resultMessage, Map<Long, String> orgFlagMap, String orgName, JSONObject result, int length, String operateName) {
        String s = orgFlagMap.get(orgId);
        if (null == s) {
            orgFlagMap.put(orgId, orgName);
            String format = ResManager.loadKDString("%s :", "ReadySelectConfirmLoginOperateService_5", "imc-rim-formplugin");
            resultMessage.append(String.format(format, orgName));
            resultMessage.append(ViewUtil.LINE_SEPARATOR);
        }
        failSumNum.addAndGet(length);
        String deductMessage = (String) result.get("description");
        resultMessage.append(operateName);
        resultMessage.append(deductMessage);
        resultMessage.append(ViewUtil.LINE_SEPARATOR);
    }
}
