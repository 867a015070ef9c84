/*
 * Runs a batch of deduction-selection log records (rim_select_log) through the tax-period
 * statistics-table workflow and records each outcome on the log. batchDeduct clears a stop flag in
 * CacheHelper and then calls the public deduct for each log id in order. stop() sets that flag, so
 * later records are marked as force-stopped instead of processed. The public deduct takes a lock
 * per tax number, loads that tax number's config, handles login for channel type 4 and then hands
 * off to the private deduct, which queries, creates and confirms the statistics table. Outcomes go
 * through setHandleStatus, which only changes the log in memory, so callers save it.
 */
package kd.imc.rim.formplugin.deduction;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.constant.StatisticsStatusEnum;
import kd.imc.rim.common.invoice.deduction.DeductInvoiceOperateService;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.common.invoice.deduction.DeductServiceFactory;
import kd.imc.rim.common.invoice.deduction.impl.NewEtaxDeductService;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.LockUtils;
import kd.imc.rim.common.utils.UUID;

import org.apache.commons.lang3.StringUtils;

public class BatchDeductService {
    private static Log LOGGER = LogFactory.getLog(BatchDeductService.class);

    /**
     * Returns false as soon as one record returns false, which happens only when a manual login
     * page has been opened; the remaining ids are then left unprocessed. Every other outcome
     * returns true and the loop continues, including failures written onto a log. An empty array
     * returns true after only clearing the stop flag.
     */
    public static boolean batchDeduct(Object[] logIdList, AbstractFormPlugin plugin) {
        start();
        for (Object logId : logIdList) {
            if (!deduct(logId, plugin, false)) {
                return false;
            }
        }

        return true;

    }


    /**
     * Returns false only when it has shown a manual login page on plugin. Every other path returns
     * true, with failures recorded as handle_status "2" on the log, and an id with no log record
     * is ignored. Passing isLogin true skips the channel-4 login step; for any other channel the
     * method sets it to true itself.
     */
    public static boolean deduct(Object logId, AbstractFormPlugin plugin, boolean isLogin) {
        DynamicObject logObject = BusinessDataServiceHelper.loadSingle(logId, "rim_select_log");
        if (logObject == null) {
            return true;
        }
        //是否被停止
        if (isStop()) {
            setHandleStatus(logObject, "2", ResManager.loadKDString("强制停止", "BatchDeductService_0", "imc-rim-formplugin"));
            SaveServiceHelper.save(new DynamicObject[]{logObject});
            return true;
        }
        String taxNo = logObject.getString("tax_no");
        // The lock key is built from the tax number, so two records with the same tax number
        // cannot be processed at once, while different tax numbers can.
        DLock dLock = LockUtils.createDLockByMd5("batch_deduct_" + taxNo, "batch_deduct_lock");
        try {
            //尝试获取这个税号的锁
            if (dLock.tryLock()) {
                String handleStatus = logObject.getString("handle_status");
                // A record already at status "1" is skipped without being saved again, so
                // rerunning a batch does not repeat finished records.
                if ("1".equals(handleStatus)) {
                    LOGGER.info("批量勾选日志记录{}状态为{}不需要处理", logId, handleStatus);
                    return true;
                }

                DynamicObject configObject = getConfig(logObject.getString("tax_no"));
                if (configObject == null) {
                    setHandleStatus(logObject, "2", ResManager.loadKDString("配置不存在", "BatchDeductService_1", "imc-rim-formplugin"));
                } else {
                    String dkType = DeductionConstant.getDkType(taxNo);
                    LOGGER.info("批量勾选{}收票通道:{},是否登录{}", taxNo, dkType, isLogin);
                    // 通道类型为4时需要先登录
                    if (!isLogin && "4".equals(dkType)) {
                        NewEtaxDeductService service = new NewEtaxDeductService(0L);
                        JSONObject loginResult = service.login(taxNo);
                        JSONObject data = loginResult.getJSONObject("data");
                        if (!ResultContant.isSuccess(loginResult)) {
                            setHandleStatus(logObject, "2", String.format(ResManager.loadKDString("登录失败%1$s", "BatchDeductService_3", "imc-rim-formplugin"), loginResult.getString("description")));
                        } else {
                            // needOpenLoginPage decides from the login data whether an interactive
                            // step remains; if none does, isLogin becomes true and deduction
                            // continues in this same call.
                            isLogin = !service.needOpenLoginPage(data);
                            //依然需要手工登录
                            if (!isLogin) {
                                if (plugin != null) {
                                    // The log id is stored in the page cache under loginTaxNo so
                                    // that the login page, opened with the callback key
                                    // deduct_login_batch_deduct, can be matched back to this
                                    // record.
                                    plugin.getPageCache().put("loginTaxNo", logId.toString());
                                    service.showLoginPage(data, plugin, "deduct_login_batch_deduct");
                                    return false;
                                } else {
                                    setHandleStatus(logObject, "2", ResManager.loadKDString("登录失败,需要手工登录", "BatchDeductService_2", "imc-rim-formplugin"));
                                    // Without a form there is no page to show, so the record is
                                    // failed and saved here and the batch moves on.
                                    SaveServiceHelper.save(new DynamicObject[]{logObject});
                                    return true;
                                }
                            }
                        }
                    } else {
                        isLogin = true;
                    }
                    if (isLogin) {
                        deduct(logObject, configObject, dkType);
                    }

                }
                // One save covers the missing-config, failed-login and deduction outcomes, all of
                // which only changed the log in memory.
                SaveServiceHelper.save(new DynamicObject[]{logObject});
            } else {
                LOGGER.info("批量勾选获取税号锁失败{}", taxNo);
                return true;
            }
        } finally {
            // The finally block runs on every return inside try, including the early ones, so the
            // tax-number lock is released whether or not it was acquired.
            if (dLock != null) {
                dLock.close();
            }
        }
        return true;

    }


    /**
     * Moves the statistics table through its states. It queries the table, creates it when the
     * status is UN_CREATE, confirms it when the status is CREATED_CONFIRM and accepts CONFIRMED as
     * already done. Any other status, or a failed query, create or confirm call, sets
     * handle_status "2" with the service's description. Each call derives a new batch number from
     * the tax number.
     */
    private static void deduct(DynamicObject logObject, DynamicObject configObject, String dkType) {
        String taxNo = logObject.getString("tax_no");
        String batchNo = UUID.getBatchNoByTaxNo(taxNo);
        JSONObject statisticData = new JSONObject();
        Long orgId = DynamicObjectUtil.getDynamicObjectLongValue(configObject.get("taxpayer_org"));
        DeductService deductService = DeductServiceFactory.newInstanceForDeduct(dkType, orgId);
        JSONObject param = new JSONObject();
        param.put("taxNo", taxNo);
        param.put("batchNo", batchNo);
        String taxPeriod = "";
        // If this query fails, statisticData is still the empty object, so setHandleStatus writes
        // "{}" to result_json_tag and a null statistics_status.
        JSONObject statisticTable = deductService.getStatisticTable(param);
        String createTjbbStatus = "";
        if (ResultContant.isSuccess(statisticTable)) {
            statisticData = statisticTable.getJSONObject("data");
            createTjbbStatus = statisticData.getString("createTjbbStatus");
            taxPeriod = statisticData.getString("taxPeriod");
            if (StatisticsStatusEnum.UN_CREATE.getCode().equals(createTjbbStatus)) {
                param.put("requestId", UUID.randomUUID());
                statisticTable = deductService.createStatisticTable(param);
                if (!ResultContant.isSuccess(statisticTable)) {
                    String failMsg = String.format(ResManager.loadKDString("生成统计表失败:%1$s", "BatchDeductService_5", "imc-rim-formplugin"), statisticTable.getString("description"));
                    setHandleStatus(logObject, "2", failMsg, statisticData);
                    return;
                }
                // Status and period are read again from the create response so the branches below
                // act on the table just created; a create that already reports CONFIRMED goes
                // straight to the success branch.
                statisticData = statisticTable.getJSONObject("data");
                createTjbbStatus = statisticData.getString("createTjbbStatus");
                taxPeriod = statisticData.getString("taxPeriod");
            }
            //已生成未签名，进行签名
            if (StatisticsStatusEnum.CREATED_CONFIRM.getCode().equals(createTjbbStatus)) {
                param.put("requestId", UUID.randomUUID());
                String confirmSecret = configObject.getString("confirm_secret");
                // The same confirm_secret from the config is sent under both password and
                // confirmSecret.
                param.put("password", confirmSecret);
                param.put("confirmSecret", confirmSecret);
                statisticTable = deductService.confirmStatisticTable(param);
                if (ResultContant.isSuccess(statisticTable)) {
                    // The confirm response is not read back; the local data is marked CONFIRMED
                    // and timestamped so the log stores the confirmed state.
                    statisticData.put("createTjbbStatus", StatisticsStatusEnum.CONFIRMED.getCode());
                    statisticData.put("updateTime", new Date());
                    if (StringUtils.isEmpty(taxPeriod)) {
                        // Falls back to the period from DeductionConstant when neither the query
                        // nor the create response gave one, because the invoice update below
                        // parses it as yyyyMM.
                        taxPeriod = DeductionConstant.getSkssq(taxNo);
                    }
                    DeductInvoiceOperateService deductInvoiceOperateService = new DeductInvoiceOperateService();
                    // The invoice flag update runs before the log is set to "1"; an exception
                    // thrown here leaves the record unsaved, since the caller's save is then
                    // skipped.
                    deductInvoiceOperateService.updateAuthenticateFlag("2", taxNo,
                            DateUtils.stringToDate(taxPeriod, "yyyyMM"), new String[]{"1", "2"});
                    setHandleStatus(logObject, "1", "", statisticData);
                } else {
                    String failMsg = String.format(ResManager.loadKDString("确认签名失败:%1$s", "BatchDeductService_6", "imc-rim-formplugin"), statisticTable.getString("description"));
                    setHandleStatus(logObject, "2", failMsg, statisticData);
                }
            } else if (StatisticsStatusEnum.CONFIRMED.getCode().equals(createTjbbStatus)) {
                setHandleStatus(logObject, "1", "", statisticData);
            } else {
                String failMsg = String.format(ResManager.loadKDString("当前统计表状态是[%1$s]，不能确认签名", "BatchDeductService_7", "imc-rim-formplugin"),
                        StatisticsStatusEnum.getNameByCode(createTjbbStatus));
                setHandleStatus(logObject, "2", failMsg, statisticData);
            }
        } else {
            String failMsg = String.format(ResManager.loadKDString("查询统计表失败:%1$s", "BatchDeductService_4", "imc-rim-formplugin"), statisticTable.getString("description"));
            setHandleStatus(logObject, "2", failMsg, statisticData);
        }
    }

    /**
     * Passes null data, so the statistics fields on the log are left untouched.
     */
    public static void setHandleStatus(DynamicObject logObject, String status, String desc) {
        setHandleStatus(logObject, status, desc, null);
    }

    /**
     * Only copies values onto the log and saves nothing. An empty status or desc leaves that field
     * unchanged, so a success with desc "" keeps any earlier description; update_time is refreshed
     * on every call.
     */
    public static void setHandleStatus(DynamicObject logObject, String status, String desc, JSONObject statisticData) {
        if (statisticData != null) {
            String skssq = statisticData.getString("taxPeriod");
            String createTjbbStatus = statisticData.getString("createTjbbStatus");
            logObject.set("result_json_tag", statisticData.toJSONString());
            logObject.set("statistics_status", createTjbbStatus);
            //税款所属期
            if (StringUtils.isNotEmpty(skssq)) {
                Date taxPeriod = DateUtils.stringToDate(skssq, "yyyyMM");
                logObject.set("tax_period", taxPeriod);
            }
        }
        if (StringUtils.isNotEmpty(status)) {
            logObject.set("handle_status", status);
        }
        if (StringUtils.isNotEmpty(desc)) {
            logObject.set("description", desc);
        }
        logObject.set("update_time", new Date());
    }


    /**
     * The aliases flatten the user-org fields, so callers read taxpayer_org and confirm_secret
     * directly. Returns null when no config matches the tax number, which deduct records as a
     * missing config.
     */
    private static DynamicObject getConfig(String taxNo) {
        QFilter taxNoFilter = new QFilter("userorg.taxpayer_tax_no", "=", taxNo);
        DynamicObject collection = QueryServiceHelper.queryOne("rim_batch_deduct",
                "id,name,userorg.taxpayer_org AS taxpayer_org,userorg.taxpayer_name AS taxpayer_name,"
                        + "userorg.taxpayer_tax_no AS taxpayer_tax_no,userorg.confirm_secret AS confirm_secret",
                taxNoFilter.toArray());
        return collection;
    }

    private static boolean isStop() {
        return "1".equals(CacheHelper.get("BatchDeduct_Stop"));
    }

    /**
     * A running batch sees the flag when it reaches its next record; the record already in
     * progress finishes normally.
     */
    public  static  void stop() {
        CacheHelper.put("BatchDeduct_Stop", "1", 300);
    }

    /**
     * Cleared at the start of each batch, so a stop requested for an earlier batch does not cancel
     * this one.
     */
    private static void start() {
        CacheHelper.remove("BatchDeduct_Stop");
    }


}
