/*
 * Pushes the invoices and attachments selected on a mobile invoice-assistant page either back to a
 * mobile or expense caller or to a still-open PC page. operate reads the selection from
 * CacheHelper entries keyed by indexPageId. On the PC path it forwards only the raw ids, either
 * through the cache or through a message sender. On the mobile path it verifies the invoices,
 * converts the importable ones, orders them and hands them to pushData. If any invoice is filtered
 * out, it stores the importable data under page-cache keys "importInvoice" and "importAttach" and
 * opens a verification list; closing that list with "import" makes closedCallBack read those keys
 * and push. getAttachList and getInvoiceAttachList turn attachment ids and invoice serial numbers
 * into attachment rows from the attachment tables.
 */
package kd.imc.rim.formplugin.mobile.home.operate;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.msgjet.MsgSendFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.expense.domain.ExpenseAttachDTO;
import kd.imc.rim.common.expense.domain.ExpenseDTO;
import kd.imc.rim.common.expense.domain.ExpenseInvoiceDTO;
import kd.imc.rim.common.expense.service.ExpenseService;
import kd.imc.rim.common.invoice.fpzs.FpzsMainService;
import kd.imc.rim.common.invoice.query.AttachQueryService;
import kd.imc.rim.common.invoice.query.convert.InvoiceConvertService;
import kd.imc.rim.common.invoice.verify.VerifyService;
import kd.imc.rim.common.invoice.verify.VerifyUtil;
import kd.imc.rim.common.service.InvoiceLog;
import kd.imc.rim.common.service.RecognitionCheckService;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.MobileIndexMinUtils;
import kd.imc.rim.common.utils.RimConfigUtils;

import org.apache.commons.lang.StringUtils;

public class PushPcOperateService extends AbstractOperateService {

    private static Log logger = LogFactory.getLog(PushPcOperateService.class);

    /**
     * type is kept because operate later uses it as the action id of the CloseCallBack, which
     * routes the verification list's close event back to closedCallBack.
     */
    public PushPcOperateService(String type, AbstractFormPlugin plugin) {
        this.plugin = plugin;
        this.type = type;
    }

    /**
     * 推送PC端
     */
    @Override
    public void operate() {
        // The custom params drive every branch below: fpzsPageId chooses PC or mobile, pushType
        // chooses how pushData delivers, and billId/billNo are written to the expense log.
        Map<String, Object> customParam = FpzsMainService.getCustomParam(plugin);
        String fpzsPageId = (String) customParam.get("fpzsPageId");
        String indexPageId = (String) customParam.get("indexPageId");
        String pushType = (String) customParam.get("pushType");
        String linkKey = (String) plugin.getView().getFormShowParameter().getCustomParams().get("linkKey");
        // The linkKey from the form show parameter wins; the customParam value is used only when
        // that one is null, so an empty string from the show parameter is kept as is.
        linkKey = (String) Optional.ofNullable(linkKey).orElseGet(() -> (String) customParam.get("linkKey"));
        // Both selections are stored under indexPageId plus a fixed suffix: invoices as a JSON
        // object keyed by invoice id, attachments as a JSON array of attachment ids.
        String invoiceCacheStr = CacheHelper.get(indexPageId + "cache_selected_invoice");
        String attachCacheStr = CacheHelper.get(indexPageId + "cache_selected_attach");
        if (StringUtils.isEmpty(invoiceCacheStr) && StringUtils.isEmpty(attachCacheStr)) {
            plugin.getView().showTipNotification(ResManager.loadKDString("请先选择需要导入的发票", "PushPcOperateService_17", "imc-rim-formplugin", new Object[0]), 2000);
            return;
        }
        // OrderedField keeps the keys in the order they were stored, so invoiceIds below follows
        // the selection order, and that order later decides uploadSeq.
        JSONObject invoiceObj = JSONObject.parseObject(invoiceCacheStr, Feature.OrderedField);
        JSONArray attachObj = JSONArray.parseArray(attachCacheStr);
        // This second check catches cache strings that parse to null or to an empty object or
        // array, which the raw string check above lets through.
        if (CollectionUtils.isEmpty(invoiceObj) && CollectionUtils.isEmpty(attachObj)) {
            plugin.getView().showTipNotification(ResManager.loadKDString("请先选择需要导入的发票", "PushPcOperateService_17", "imc-rim-formplugin", new Object[0]), 2000);
            return;
        }
        boolean isInvoiceBox = StringUtils.equals((String) customParam.get("invoiceBox"), "1");
        // String.valueOf turns a missing resource into the text "null", so resource is never null
        // and the equals checks below cannot throw.
        String resource = String.valueOf(customParam.get("resource"));
        // The mobile path is taken when there is no PC page id, or when the caller is the mobile
        // expense form even if a PC page id is present.
        if (StringUtils.isEmpty(fpzsPageId) || "expense_mobile".equals(resource)) {
            logger.info("推送单据移动端{}", fpzsPageId);
            // 只有附件
            if (ObjectUtils.isEmpty(invoiceObj) && !isInvoiceBox) {
                JSONObject returnData = new JSONObject();
                JSONArray attachArray = getAttachList(attachObj);
                returnData.put("attachData", attachArray);
                InvoiceLog.insertExpenseLog("发票助手H5导入单据",
                        String.valueOf(customParam.get("billId")), String.valueOf(customParam.get("billNo")), returnData.toJSONString());
                pushData(pushType, linkKey, returnData);
                plugin.getView().close();
                clearCache();
                return;
            } else {
                // 走查重逻辑
                Set<String> keySet = invoiceObj == null ? new HashSet<String>() : invoiceObj.keySet();
                Iterator<String> iterator = keySet.iterator();
                List<Long> invoiceIds = new ArrayList<>(keySet.size());
                while (iterator.hasNext()) {
                    // Every key must be a numeric string; any other key makes Long.parseLong throw
                    // NumberFormatException and aborts the push.
                    invoiceIds.add(Long.parseLong(iterator.next()));
                }
                // 查重
                JSONArray list = VerifyUtil.verifyByMainIds(customParam, invoiceIds, false);
                VerifyService.verifySequenceNo(customParam, list);
                // errorLevel为0的发票被过滤
                JSONArray filterArray = new JSONArray();
                // 其余的可导入
                JSONArray importArray = new JSONArray();
                JSONArray importArrayCache = new JSONArray();
                JSONArray importConvertArray = new JSONArray();
                // Only errorLevel "0" filters an invoice out; any other value, including a missing
                // one, counts as importable.
                for (int i = 0; i < list.size(); i++) {
                    JSONObject mainObj = list.getJSONObject(i);
                    String level = mainObj.getString("errorLevel");
                    if ("0".equals(level)) {
                        filterArray.add(mainObj);
                    } else {
                        importArray.add(mainObj);
                        Long invoiceType = mainObj.getLong("invoice_type");
                        // A converter is picked per invoice_type and resource. The verification
                        // fields and the id are copied onto its output, so later steps can match
                        // the converted invoice back to invoiceIds by id.
                        InvoiceConvertService convertService = InvoiceConvertService.newInstance(invoiceType, resource);
                        JSONObject result = convertService.convert(mainObj);
                        result.put("errorLevel", mainObj.get("errorLevel"));
                        result.put("validateMessage", mainObj.get("validateMessage"));
                        result.put("verifyResult", mainObj.get("verifyResult"));
                        result.put("id", mainObj.getLong("id"));
                        // Both arrays hold the same JSONObject instances, so a field added to one
                        // entry shows in both.
                        importArrayCache.add(result);
                        importConvertArray.add(result);
                    }
                }
                // 更新
                if (!CollectionUtils.isEmpty(importConvertArray)) {
                    // The rim user is looked up once and reused for every status update in the
                    // loop.
                    Long rimUser = FpzsMainService.getRimUser(customParam);
                    for (int i = 0; i < importConvertArray.size(); i++) {
                        JSONObject anImport = importConvertArray.getJSONObject(i);
                        String level = anImport.getString("errorLevel");
                        String serialNo = anImport.getString("serialNo");
                        // The invoice type passed here comes from the converted "invoiceType"
                        // value, mapped through InputInvoiceTypeEnum, not from the raw
                        // invoice_type.
                        VerifyUtil.updateDataStatus(level, serialNo, InputInvoiceTypeEnum.getInvoiceTypeByAwsType(anImport.getString("invoiceType")), Boolean.TRUE, rimUser);
                    }
                }
                // When nothing was filtered out, the importable invoices are pushed at once and no
                // dialog is shown.
                if (filterArray.isEmpty()) {
                    // 直接导入
                    // 附件和发票
                    JSONObject returnData = new JSONObject();
                    JSONArray importAttachArray = getAttachList(attachObj);

                    JSONArray orderedImportArray = new JSONArray();
                    // The converted array is in the order verifyByMainIds returned it. This map
                    // lets the next loop walk invoiceIds again so the pushed invoices follow the
                    // selection order.
                    Map<Long, JSONObject> importArrayMap = new HashMap<>(importConvertArray.size());
                    for (int i = 0; i < importConvertArray.size(); i++) {
                        JSONObject importInvoice = importConvertArray.getJSONObject(i);
                        importArrayMap.put(importInvoice.getLong("id"), importInvoice);
                    }
                    int index = 0;
                    // One timestamp is shared by the whole batch, and index grows only for
                    // invoices that are found. For ids [5,7,9] where 7 is not in the map, 5 gets
                    // index 0 and 9 gets index 1.
                    String uploadIndex = String.valueOf(System.currentTimeMillis());
                    for (Long invoiceId : invoiceIds) {
                        JSONObject orderedImportInvoice = importArrayMap.get(invoiceId);
                        // Ids that have no converted entry are left out of the pushed data.
                        if (!ObjectUtils.isEmpty(orderedImportInvoice)) {
                            Long uploadSeq = RecognitionCheckService.getInvoiceSeq(uploadIndex, 0, index);
                            orderedImportInvoice.put("uploadSeq", uploadSeq);
                            orderedImportArray.add(orderedImportInvoice);
                            index++;
                        }
                    }
                    logger.info("推送发票信息到移动端:{}", orderedImportArray);
                    returnData.put("attachData", importAttachArray);
                    returnData.put("invoiceData", orderedImportArray);

                    InvoiceLog.insertExpenseLog("发票助手H5导入单据",
                            String.valueOf(customParam.get("billId")), String.valueOf(customParam.get("billNo")), returnData.toJSONString());
                    pushData(pushType, linkKey, returnData);
                    clearCache();
                    plugin.getView().close();
                } else {
                    // 弹框
                    // 页面缓存到另一个界面
                    IPageCache pageCache = plugin.getPageCache();
                    String pageId = MobileIndexMinUtils.mobileIndex(plugin.getView());
                    if (pageId != null && !"rim_inv_collect_mobile".equals(plugin.getView().getEntityId())) {
                        pageCache = new PageCache(pageId);
                    }
                    // 发票信息
                    pageCache.put("importInvoice", SerializationUtils.toJsonString(importArrayCache));
                    // 附件
                    Set<Long> attachIds = null;
                    // The attachment set starts from the selected ids, drops attachments linked to
                    // filtered invoices and adds those linked to importable ones. Selected {1,2},
                    // filtered links {2} and import links {3} give {1,3}. If no attachment was
                    // selected, none are added.
                    if (!CollectionUtils.isEmpty(attachObj)) {
                        attachIds = new HashSet<>(attachObj.size());
                        for (int i = 0; i < attachObj.size(); i++) {
                            attachIds.add(attachObj.getLong(i));
                        }
                        // Both lists come from the raw verification objects, which carry
                        // "serial_no", not from the converted results.
                        List<Long> filterAttachIds = getInvoiceAttachList(filterArray);
                        List<Long> importAttachIds = getInvoiceAttachList(importArray);
                        if (!CollectionUtils.isEmpty(filterAttachIds)) {
                            attachIds.removeAll(filterAttachIds);
                        }
                        if (!CollectionUtils.isEmpty(importAttachIds)) {
                            attachIds.addAll(importAttachIds);
                        }
                    }
                    if (!CollectionUtils.isEmpty(attachIds)) {
                        // The Set<Long> is turned into a JSONArray by a JSON round trip because
                        // getAttachList takes a JSONArray.
                        String attachIdsStr = SerializationUtils.toJsonString(attachIds);
                        JSONArray importAttachIds = JSONArray.parseArray(attachIdsStr);
                        JSONArray importAttach = getAttachList(importAttachIds);
                        pageCache.put("importAttach", SerializationUtils.toJsonString(importAttach));
                    }
                    MobileFormShowParameter showParameter = new MobileFormShowParameter();
                    // The verification list form receives the raw filtered and importable arrays
                    // so it can show both groups.
                    Map<String, Object> customParams = getCustomParams();
                    customParams.put("filterInvoice", filterArray);
                    customParams.put("importInvoice", importArray);
                    showParameter.setCustomParams(customParams);
                    showParameter.setFormId("rim_h5_inv_verify_list");
                    showParameter.getOpenStyle().setShowType(ShowType.Floating);
                    CloseCallBack closeCallBack = new CloseCallBack(plugin, type);
                    showParameter.setCloseCallBack(closeCallBack);
                    plugin.getView().showForm(showParameter);
                }
            }
        } else {
            logger.info("推送单据pc端{}", fpzsPageId);
            // The PC page is looked up in the current session by its page id, and a null view is
            // reported as a closed PC page.
            IFormView formView = SessionManager.getCurrent().getView(fpzsPageId);
            if (formView == null) {
                plugin.getView().showTipNotification(ResManager.loadKDString("推送失败：PC端页面已经关闭", "PushPcOperateService_18", "imc-rim-formplugin", new Object[0]), 2000);
                return;
            }
            if (linkKey != null) {
                JSONObject returnData = ResultContant.createSuccessJSONObject();
                returnData.put("resource", "rim");
                JSONObject data = new JSONObject();
                if (!CollectionUtils.isEmpty(invoiceObj)) {
                    // The PC side receives only the selected invoice ids (the key set), not
                    // converted data. attachIds is the parsed attachment array and may be null.
                    data.put("invoiceData", invoiceObj.keySet());
                }
                data.put("attachIds", attachObj);
                returnData.put("data", data);
                // 区分socket和轮询
                if ("0".equals(RimConfigUtils.getConfig("rim_fpzs", "enablesocket"))) {
                    CacheHelper.put(linkKey, returnData.toJSONString(), 120);
                } else {
                    MsgSendFactory.getSender().send(linkKey, returnData.toJSONString());
                }
                plugin.getView().showSuccessNotification(ResManager.loadKDString("推送成功", "PushPcOperateService_19", "imc-rim-formplugin", new Object[0]), 2000);
                // The PC path clears the selection cache but leaves the mobile view open, unlike
                // the mobile branches.
                clearCache();
            } else {
                plugin.getView().showTipNotification(ResManager.loadKDString("推送失败", "PushPcOperateService_20", "imc-rim-formplugin", new Object[0]), 2000);
            }
        }
    }

    /**
     * 推送数据到不同的端
     */
    private void pushData(String pushType, String linkKey, JSONObject returnData) {
        // Delivery rules: "socket" with a non-empty linkKey sends a message, and "poll" with a
        // non-empty linkKey caches under "rim_push:" plus linkKey. Any other case, such as a null
        // pushType or an empty linkKey, returns the data to the parent view.
        logger.info("移动端推送{},{}", pushType, linkKey);
        if (StringUtils.isEmpty(linkKey) || !"socket".equals(pushType)) {
            // 轮询
            if (!StringUtils.isEmpty(linkKey) && "poll".equals(pushType)) {
                CacheHelper.put("rim_push:" + linkKey, returnData.toJSONString(), 120);
            } else {
                plugin.getView().returnDataToParent(returnData);
            }
        } else {
            MsgSendFactory.getSender().send(linkKey, returnData.toJSONString());
        }
    }

    /**
     * 选票页面关闭回调
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // 选票页面关闭
        String data = (String) closedCallBackEvent.getReturnData();
        // Only the return value "import" from the verification list triggers a push; any other
        // value, including null, closes the list without action.
        if ("import".equals(data)) {
            //取缓存
            IPageCache pageCache = plugin.getPageCache();
            String invoiceJson = pageCache.get("importInvoice");
            String attachJson = pageCache.get("importAttach");
            JSONObject returnData = new JSONObject();
            JSONArray attachArray = new JSONArray();
            if (!StringUtils.isEmpty(attachJson)) {
                attachArray = JSONArray.parseArray(attachJson);
            }
            Map<String, Object> customParam = FpzsMainService.getCustomParam(plugin);
            // The rim user is fetched here, but its return value is not used in this method.
            FpzsMainService.getRimUser(customParam);

            JSONArray invoiceArray = new JSONArray();
            // Missing cache entries become empty arrays, so the pushed payload always has both
            // invoiceData and attachData keys.
            if (!StringUtils.isEmpty(invoiceJson)) {
                invoiceArray = JSONArray.parseArray(invoiceJson);
            }
            returnData.put("invoiceData", invoiceArray);
            returnData.put("attachData", attachArray);
            String pushType = (String) customParam.get("pushType");
            // linkKey is read only from customParam here, while operate first looks at the form
            // show parameter.
            String linkKey = (String) customParam.get("linkKey");

            InvoiceLog.insertExpenseLog(ResManager.loadKDString("发票助手H5导入单据", "PushPcOperateService_21", "imc-rim-formplugin", new Object[0]),
                    String.valueOf(customParam.get("billId")), String.valueOf(customParam.get("billNo")), returnData.toJSONString());
            pushData(pushType, linkKey, returnData);
            clearCache();
            plugin.getView().close();
        }
    }

    /**
     * 存入自带开票结果表的单据
     */
    private void saveFpyExpense(JSONArray orderedImportArray, JSONArray importAttachArray) {
        // Saves the importable invoices and attachments as an expense document through
        // ExpenseService, then writes the invoice count and total amount back onto the
        // rim_expense_manage record.
        Map<String, Object> customParam = FpzsMainService.getCustomParam(plugin);
        String expenseId = String.valueOf(customParam.get("billId"));
        String entityId = String.valueOf(customParam.get("entityId"));
        // An empty or null invoice array only shows an error, and nothing is saved.
        if (orderedImportArray == null || orderedImportArray.size() <= 0) {
            plugin.getView().showErrorNotification(ResManager.loadKDString("没有可导入的合规发票", "PushPcOperateService_22", "imc-rim-formplugin", new Object[0]));
            return;
        }
        if (StringUtils.isEmpty(expenseId)) {
            plugin.getView().showErrorNotification(ResManager.loadKDString("找不到报销单id", "PushPcOperateService_23", "imc-rim-formplugin", new Object[0]));
            return;
        }
        logger.info("保存发票信息到苍穹本地单据:{}", orderedImportArray);
        ExpenseService expenseService = new ExpenseService();
        ExpenseDTO expenseDTO = new ExpenseDTO();
        String expenseNum = (String) customParam.get("billNo");
        expenseDTO.setExpenseId(expenseId);
        expenseDTO.setExpenseNum(expenseNum);
        expenseDTO.setEntityId(entityId);
        expenseDTO.setReimbursingId((String) customParam.get("rim_user"));
        expenseDTO.setBillUser((String) customParam.get("bill_user"));
        // orgId may come in any numeric form; transDecimal plus longValue turns it into a long id.
        expenseDTO.setOrgId(BigDecimalUtil.transDecimal(customParam.get("orgId")).longValue());
        expenseDTO.setExpenseType((String) customParam.get("billType"));
        List<ExpenseInvoiceDTO> invoiceList = new ArrayList<>(8);
        List<ExpenseAttachDTO> attachList = new ArrayList<>(8);
        // 计算单据总金额
        BigDecimal expenseAmount = BigDecimal.ZERO;
        // 先处理附件
        if (importAttachArray != null && importAttachArray.size() > 0) {
            for (int j = 0; j < importAttachArray.size(); j++) {
                JSONObject attach = importAttachArray.getJSONObject(j);
                ExpenseAttachDTO attachDTO = new ExpenseAttachDTO();
                attachDTO.setAttachId(attach.getString("attachId"));
                attachDTO.setAttachName(attach.getString("attachName"));
                attachDTO.setAttachNo(attach.getString("attachNo"));
                attachDTO.setSerialNo(attach.getString("serialNo"));
                attachDTO.setAttachRemark(attach.getString("remark"));
                attachDTO.setAttachType(attach.getString("attachType"));
                attachDTO.setAttachUrl(attach.getString("attachUrl"));
                attachList.add(attachDTO);
            }
        }
        // 发票
        for (int i = 0; i < orderedImportArray.size(); i++) {
            JSONObject orderedInvoice = orderedImportArray.getJSONObject(i);
            ExpenseInvoiceDTO invoiceDTO = new ExpenseInvoiceDTO();
            invoiceDTO.setSerialNo(orderedInvoice.getString("serialNo"));
            invoiceDTO.setExpenseAmount(orderedInvoice.getBigDecimal("totalAmount"));
            if (orderedInvoice.getBigDecimal("totalAmount") != null) {
                expenseAmount = expenseAmount.add(orderedInvoice.getBigDecimal("totalAmount"));
            }
            invoiceDTO.setDeductionFlag(orderedInvoice.getString("deductionFlag"));
            invoiceDTO.setDeductionPurpose(orderedInvoice.getString("deductionPurpose"));
            invoiceDTO.setOrgId(orderedInvoice.getLong("org"));
            invoiceDTO.setOriginalState(orderedInvoice.getString("originalState"));
            invoiceDTO.setRemark(orderedInvoice.getString("remark"));
            invoiceList.add(invoiceDTO);
        }
        expenseDTO.setInvoiceList(invoiceList);
        // The attachment list is set on the DTO only when there is at least one attachment.
        if (attachList.size() > 0) {
            expenseDTO.setAttachDTOList(attachList);
        }
        expenseDTO.setStatus("30");
        expenseService.save(expenseDTO);
        // 将单据总金额和张数回写到单据上
        QFilter expenseFilter = new QFilter("id", "=", BigDecimalUtil.transDecimal(expenseId).longValue());
        DynamicObject expenseObj = BusinessDataServiceHelper.loadSingle("rim_expense_manage", "id, invoice_num, invoice_total_amount, billstatus, modifytime", expenseFilter.toArray());
        if (expenseObj == null) {
            plugin.getView().showErrorNotification(String.format(ResManager.loadKDString("找不到报销单:%1$s", "PushPcOperateService_16", "imc-rim-formplugin", new Object[0]), expenseId));
            return;
        }
        // invoice_num is the count of invoices passed in, including any whose totalAmount was
        // null.
        expenseObj.set("invoice_num", invoiceList.size());
        expenseObj.set("invoice_total_amount", expenseAmount);
        expenseObj.set("billstatus", "B");
        expenseObj.set("modifytime", new Date());
        SaveServiceHelper.update(new DynamicObject[]{expenseObj});
    }

    /**
     * Returns null for empty input, and callers check for that. Otherwise it runs one relation
     * query per invoice that has a serial_no (relation_type "3") and may return the same
     * attachment id more than once.
     */
    private List<Long> getInvoiceAttachList(JSONArray invoiceArray) {
        if (CollectionUtils.isEmpty(invoiceArray)) {
            return null;
        }
        List<Long> attachIds = new ArrayList<>(16);
        for (int n = 0; n < invoiceArray.size(); n++) {
            // Null or empty entries are skipped, so they do not throw in getJSONObject.
            if (ObjectUtils.isEmpty(invoiceArray.get(n))) {
                continue;
            }
            // Invoices without a serial_no add nothing to the result.
            String serial_no = invoiceArray.getJSONObject(n).getString("serial_no");
            if (!StringUtils.isEmpty(serial_no)) {
                QFilter attachFilter = new QFilter("relation_type", "=", "3").and("relation_id", "=", serial_no);
                DynamicObjectCollection invoiceAttaches = QueryServiceHelper.query("rim_attach_relation", "attach_id", attachFilter.toArray());
                if (!invoiceAttaches.isEmpty()) {
                    for (DynamicObject dynamicObject : invoiceAttaches) {
                        if (ObjectUtils.isEmpty(dynamicObject)) {
                            continue;
                        }
                        attachIds.add(dynamicObject.getLong("attach_id"));
                    }
                }
            }
        }
        return attachIds;
    }

    /**
     * Null or empty input returns an empty array without any query or custom-param lookup. The
     * output order follows the rim_attach query result, not the input order.
     */
    private JSONArray getAttachList(JSONArray attachObj) {
        JSONArray attachCacheArray = new JSONArray();
        if (attachObj != null && !attachObj.isEmpty()) {
            List<Long> attachIds = new ArrayList<>(attachObj.size());
            List<String> attachidStringList = new ArrayList<>(attachObj.size());
            for (int i = 0; i < attachObj.size(); i++) {
                // The ids are kept as longs for the rim_attach id filter and as strings for the
                // relation table's attach_id filter.
                attachIds.add(attachObj.getLong(i));
                attachidStringList.add(attachObj.getString(i));
            }
            QFilter idFilter = new QFilter("id", "in", attachIds);
            DynamicObjectCollection collection = QueryServiceHelper
                    .query("rim_attach", "id,attach_url,attach_type,attach_no,attach_name,original_name,remark,size,create_time", new QFilter[]{idFilter});
            QFilter attachIdFilter = new QFilter("attach_id", "in", attachidStringList);
            DynamicObjectCollection relationCollection = QueryServiceHelper
                    .query("rim_attach_relation","attach_id,expense_id,relation_id", new QFilter[]{attachIdFilter});
            // Maps attach_id to relation_id. When an attachment has several relations with a
            // non-empty relation_id, the last one read wins.
            Map<String, String> serialMap = new HashMap<>(attachIds.size());
            for (DynamicObject relation : relationCollection) {
                String serialNo = relation.getString("relation_id");
                if (StringUtils.isNotEmpty(serialNo)) {
                    serialMap.put(relation.getString("attach_id"), serialNo);
                }
            }
            for (DynamicObject att : collection) {
                JSONObject dataJson = new JSONObject();
                // The id is turned into a string so it matches the string attach_id keys of
                // serialMap; attachments with no relation get a null serialNo.
                String id = String.valueOf(att.get("id"));
                dataJson.put("serialNo", serialMap.get(id));
                dataJson.put("attachId", id);
                dataJson.put("attachUrl", att.get("attach_url"));
                dataJson.put("attachType", att.get("attach_type"));
                dataJson.put("attachNo", att.get("attach_no"));
                dataJson.put("attachName", att.get("attach_name"));
                dataJson.put("originalName", att.get("original_name"));
                dataJson.put("remark", att.get("remark"));
                dataJson.put("attachSize", att.get("size"));
                // createTime is formatted as text in "yyyy-MM-dd HH:mm:ss" form.
                dataJson.put("createTime", DateUtils.format(att.getDate("create_time"), "yyyy-MM-dd HH:mm:ss"));
                attachCacheArray.add(dataJson);
            }
            // 补充单据关联的附件信息
            Map<String, Object> customParam = FpzsMainService.getCustomParam(plugin);
            // A missing billId becomes a real null here, not the text "null" that String.valueOf
            // would give.
            String billId = java.util.Objects.toString(customParam.get("billId"), null);
            String entityId = (String) customParam.get("entityId");
            String resource = (String) customParam.get("resource");
            AttachQueryService attachQueryService = new AttachQueryService();
            // addFpzsAttach receives the bill id, entity id, resource and the result array, so any
            // rows it adds end up in the returned array.
            attachQueryService.addFpzsAttach(billId, entityId, resource, attachCacheArray);
        }
        return attachCacheArray;
    }

}
