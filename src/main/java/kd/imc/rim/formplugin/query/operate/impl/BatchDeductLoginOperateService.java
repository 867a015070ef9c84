/*
 * Runs the batch statistics-table flow for one tax number after a tax-bureau login, under a
 * distributed lock keyed by that tax number so that concurrent runs for the same number are
 * skipped. afterLoginDoOperation queries the statistics table through the DeductService chosen for
 * the channel type and org. It creates the table when it is uncreated, confirms it when it is
 * awaiting confirmation, and on confirmation updates the invoices' authentication flag for the tax
 * period. Each path that gets the lock and returns normally ends in one insertLog call, which
 * turns the message and the last statistics data into a SelectLog record.
 */
package kd.imc.rim.formplugin.query.operate.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.function.Consumer;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.constant.StatisticsStatusEnum;
import kd.imc.rim.common.invoice.deduction.DeductInvoiceOperateService;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.common.invoice.deduction.DeductServiceFactory;
import kd.imc.rim.common.invoice.deduction.SelectAccountService;
import kd.imc.rim.common.invoice.model.SelectLog;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.LockUtils;
import kd.imc.rim.common.utils.UUID;
import kd.imc.rim.formplugin.query.operate.DeductionLoginOperateService;

public class BatchDeductLoginOperateService extends DeductionLoginOperateService {
    private static Log LOGGER = LogFactory.getLog(BatchDeductLoginOperateService.class);

    public BatchDeductLoginOperateService(String type, Long currentOrgId, AbstractFormPlugin plugin) {
        super(type, currentOrgId, plugin);
    }

    public BatchDeductLoginOperateService(String type, Long currentOrgId, AbstractFormPlugin plugin, Consumer<String> consumer) {
        super(type, currentOrgId, plugin, consumer);
    }


    @Override
    public void afterLoginDoOperation(String dkType, String taxNo, JSONObject configObj, String failMsg) {
        LOGGER.info("批量生成统计表:{}-税局通道{}", taxNo, dkType);
        // The try-with-resources releases the lock on every exit, the early returns included; when
        // tryLock returns false the call only logs that the tax number is in progress and writes
        // no record.
        try (DLock dLock = LockUtils.createDLockByMd5("batch_deduct_" + taxNo, "batch_deduct_lock")) {
            // 如果获取到锁,就执行操作
            if (dLock.tryLock()) {
                String batchNo = UUID.getBatchNoByTaxNo(taxNo);
                JSONObject statisticData = new JSONObject();
                // statisticData starts empty, so failures before the query log no status or
                // period, and insertLog gives them handle status "2".
                Long orgId = configObj.getLong("taxpayer_org");
                // 判断登录时候是否已经报错
                if (StringUtils.isNotEmpty(failMsg)) {
                    // 报错插入记录并返回
                    insertLog(batchNo, taxNo, orgId, failMsg, statisticData);
                    return;
                }
                // 如果是异步接口直接报失败,无法批量操作
                if ("3".equals(dkType) || "5".equals(dkType)) {
                    // Channel types "3" and "5" are refused before any service is built, since the
                    // message says those interfaces are asynchronous and cannot be run in a batch.
                    failMsg = ResManager.loadKDString("航信接口是异步操作,无法批量操作", "BatchDeductLoginOperateService_14",
                            "imc-rim-formplugin", new Object[0]);
                    insertLog(batchNo, taxNo, orgId, failMsg, statisticData);
                    return;
                }
                DeductService deductService = DeductServiceFactory.newInstanceForDeduct(dkType, orgId);
                JSONObject param = new JSONObject();
                param.put("taxNo", taxNo);
                param.put("batchNo", batchNo);
                String taxPeriod = "";
                // 查询统计表
                JSONObject statisticTable = deductService.getStatisticTable(param);
                String createTjbbStatus = "";
                if (!ResultContant.isSuccess(statisticTable)) {
                    failMsg = String.format(ResManager.loadKDString("查询统计表失败:%1$s", "BatchDeductLoginOperateService_10", "imc-rim-formplugin", new Object[0]), statisticTable.getString("description"));
                    insertLog(batchNo, taxNo, orgId, failMsg, statisticData);
                    return;
                }
                // From here statisticData holds the queried data; if creation then fails, this
                // queried data is what insertLog records.
                statisticData = statisticTable.getJSONObject("data");
                createTjbbStatus = statisticData.getString("createTjbbStatus");
                taxPeriod = statisticData.getString("taxPeriod");
                // 如果是未生成状态生成统计表
                if (StatisticsStatusEnum.UN_CREATE.getCode().equals(createTjbbStatus)) {
                    // Each create or confirm call gets a fresh requestId, overwriting the earlier
                    // one in the shared param.
                    param.put("requestId", UUID.randomUUID());
                    statisticTable = deductService.createStatisticTable(param);
                    // 如果生成失败返回
                    if (!ResultContant.isSuccess(statisticTable)) {
                        failMsg = String.format(ResManager.loadKDString("生成统计表失败:%1$s", "BatchDeductLoginOperateService_11", "imc-rim-formplugin", new Object[0]), statisticTable.getString("description"));
                        insertLog(batchNo, taxNo, orgId, failMsg, statisticData);
                        return;
                    }
                    // The create response replaces status and period, so a table created in this
                    // run is confirmed straight away if its new status is awaiting confirmation.
                    statisticData = statisticTable.getJSONObject("data");
                    createTjbbStatus = statisticData.getString("createTjbbStatus");
                    taxPeriod = statisticData.getString("taxPeriod");
                }
                // 如果生成已经成功就要确认统计表了
                if (StatisticsStatusEnum.CREATED_CONFIRM.getCode().equals(createTjbbStatus)) {
                    param.put("requestId", UUID.randomUUID());
                    // 已建立未确认才进行确认统计表
                    String confirmSecret = configObj.getString("confirm_secret");
                    param.put("password", confirmSecret);
                    param.put("confirmSecret", confirmSecret);
                    statisticTable = deductService.confirmStatisticTable(param);
                    // 确认成功则更新状态和抵扣标志
                    if (ResultContant.isSuccess(statisticTable)) {
                        // Marking the local data confirmed is what makes insertLog count the run
                        // as a success; the confirm response itself is not merged in.
                        statisticData.put("createTjbbStatus", StatisticsStatusEnum.CONFIRMED.getCode());
                        statisticData.put("updateTime", new Date());
                        // When the bureau data has no period, one is derived from the tax number,
                        // because the flag update needs a yyyyMM date.
                        if (StringUtils.isEmpty(taxPeriod)) {
                            taxPeriod = DeductionConstant.getSkssq(taxNo);
                        }
                        DeductInvoiceOperateService deductInvoiceOperateService = new DeductInvoiceOperateService();
                        deductInvoiceOperateService.updateAuthenticateFlag("2", taxNo, DateUtils.stringToDate(taxPeriod, "yyyyMM"), new String[]{"1", "2"});
                    } else {
                        failMsg = String.format(ResManager.loadKDString("确认签名失败:%1$s", "BatchDeductLoginOperateService_12", "imc-rim-formplugin", new Object[0]), statisticTable.getString("description"));
                    }
                } else {
                    // Reached when the queried status was neither uncreated nor awaiting
                    // confirmation, or when a newly created table came back in another state.
                    failMsg = String.format(ResManager.loadKDString("当前统计表状态是[%1$s]，不能确认签名", "BatchDeductLoginOperateService_13", "imc-rim-formplugin", new Object[0]), StatisticsStatusEnum.getNameByCode(createTjbbStatus));
                }
                // failMsg is still empty here only after a successful confirmation.
                insertLog(batchNo, taxNo, orgId, failMsg, statisticData);
            } else {
                LOGGER.info("批量生成统计表:{}正在处理中", taxNo);
            }
        }
    }

    private void insertLog(String batchNo, String taxNo, Long orgId, String failMsg, JSONObject statisticData) {
        String skssq = statisticData.getString("taxPeriod");
        String status = statisticData.getString("createTjbbStatus");
        LOGGER.info("批量抵扣结果{}-{}-[{}]", taxNo, StringUtils.isEmpty(failMsg) ? "成功" : failMsg, status);
        SelectLog selectLog = new SelectLog();
        selectLog.setBatchNo(batchNo);
        selectLog.setDescription(failMsg);
        selectLog.setSelectType("6");
        selectLog.setOperateType("9");
        selectLog.setSelectOperaType("1");
        selectLog.setOrgId(orgId);
        selectLog.setTaxNo(taxNo);
        // Success needs both an empty message and the confirmed status; a confirmed run gives
        // handle status "1", and a login failure, with empty data and a message, gives "2".
        boolean success = StringUtils.isEmpty(failMsg) && StatisticsStatusEnum.CONFIRMED.getCode().equals(status);
        selectLog.setHandleStatus(success ? "1" : "2");
        selectLog.setSelectType("6");
        selectLog.setStatisticsStatus(status);
        selectLog.setResultJson(statisticData);
        Date taxPeriod = null;
        if (StringUtils.isNotEmpty(skssq)) {
            taxPeriod = DateUtils.stringToDate(skssq, "yyyyMM");
            selectLog.setTaxPeriod(taxPeriod);
        }
        SelectAccountService.insertSelectLog(selectLog);
    }
}
