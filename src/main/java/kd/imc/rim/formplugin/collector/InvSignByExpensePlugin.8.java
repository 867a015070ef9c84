package kd.imc.rim.formplugin.collector;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.BeforeUploadEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPools;
import kd.bos.util.StringUtils;
import kd.imc.rim.common.constant.CollectTypeEnum;
import kd.imc.rim.common.constant.RimPermItemEnum;
import kd.imc.rim.common.invoice.collector.InvoiceCollectPluginService;
import kd.imc.rim.common.invoice.collector.InvoiceCollectService;
import kd.imc.rim.common.invoice.collector.InvoiceCollectTask;
import kd.imc.rim.common.invoice.verify.VerifyService;
import kd.imc.rim.common.invoice.verify.dto.VerifyResultDto;
import kd.imc.rim.common.license.LicenseFormPlugin;
import kd.imc.rim.common.utils.TenantUtils;

/**
 * 按单签收
 */
public class InvSignByExpensePlugin extends LicenseFormPlugin implements UploadListener, RowClickEventListener {
    /**
     * 日志句柄
     */
    private static Log logger = LogFactory.getLog(InvSignByExpensePlugin.class);
    private InvoiceCollectService invoiceCollectService = new InvoiceCollectService();


    /**
     * @description: 人工删除自定义表格中勾选的行
     * @return: void
     */
    private void operateCustomTable() {
        TreeEntryGrid treeEntryGrid = getView().getControl("treeEntryEntity");
        int[] selectRows = treeEntryGrid.getSelectRows();
        if (ArrayUtils.isEmpty(selectRows)) {
            this.getView().showTipNotification(ResManager.loadKDString("请勾选进行删除", "InvSignByExpensePlugin_105", "imc-rim-formplugin"), 3000);
            return;
        }
        JSONObject dataJson = InvoiceCollectPluginService.getInvoiceDataCache(this.getView().getPageId());
        if (dataJson == null) {
            return;
        }
        batchDeleteRow(selectRows, dataJson);
    }

    /**
     * 批量删除选中行，并重置后续行的索引
     *
     * @param selectRows 选中的行
     * @param dataJson   发票数据缓存
     */
    private void batchDeleteRow(int[] selectRows, JSONObject dataJson) {
        JSONObject invoiceSeqCache;
        String cache = this.getPageCache().get("serial_no_index");
        if (StringUtils.isNotEmpty(cache)) {
            invoiceSeqCache = JSON.parseObject(cache);
        } else {
            invoiceSeqCache = new JSONObject();
        }
        JSONObject expenseMaxIndex;
        String expenseMaxSeqCache = this.getPageCache().get("collect_expense_max_seq_cache");
        if (StringUtils.isNotEmpty(expenseMaxSeqCache)) {
            expenseMaxIndex = JSON.parseObject(expenseMaxSeqCache);
        } else {
            expenseMaxIndex = new JSONObject();
        }
        DynamicObjectCollection collection = getModel().getEntryEntity("treeEntryEntity");
        int maxRowIndex = collection.size() - 1;
        int firstRowIndex = selectRows[0];
        logger.info("删除的起始索引是：[{}]", firstRowIndex);
        // 当前索引后面所有，因为可能在前面重新改变过索引，所以要以dynamicobject的serial_no为键来取
        for (int i = firstRowIndex; i < collection.size(); i++) {
            DynamicObject dynamicObject = getModel().getEntryRowEntity("treeEntryEntity", i);
            String serialNo = dynamicObject.getString("serial_no");
            JSONObject invoice = dataJson.getJSONObject(serialNo);
            if (ObjectUtils.isEmpty(invoice)) {
                continue;
            }
            String expenseNumber = invoice.getString("expenseNum");
            if ("cover".equals(invoice.getString("imageType")) && StringUtils.isNotEmpty(expenseNumber)) {
                expenseMaxIndex.remove(expenseNumber);
                invoiceSeqCache.remove(expenseNumber);
                this.getPageCache().put("collect_expense_max_seq_cache", expenseMaxIndex.toJSONString());
            }
            // 清空当前索引之后所有的缓存
            invoiceSeqCache.remove(serialNo);
            this.getPageCache().put("serial_no_index", invoiceSeqCache.toJSONString());
        }
        // 如果选中的是末尾连续的行
        if (collection.size() - firstRowIndex == selectRows.length) {
            int preRowIndex = firstRowIndex - 1;
            // 有上一行就尝试找上一行最近合法的业务单据 "serial_no"
            if (preRowIndex >= 0) {
                DynamicObject preDynamicObject = (DynamicObject) getModel().getEntryEntity("treeEntryEntity").get(preRowIndex);
                String preSerialNo = preDynamicObject.getString("serial_no");
                JSONObject preInvoiceObject = dataJson.getJSONObject(preSerialNo);
                boolean noExpenseNum = true;
                for (int i = preRowIndex; i >= 0; i--) {
                    DynamicObject invoiceObject = (DynamicObject) getModel().getEntryEntity("treeEntryEntity").get(i);
                    String serial_no = invoiceObject.getString("serial_no");
                    JSONObject preInvoice = dataJson.getJSONObject(serial_no);
                    String imageType = preInvoice.getString("imageType");
                    String expenseNum = preInvoice.getString("expenseNum");
                    if ("cover".equals(imageType) && StringUtils.isNotEmpty(expenseNum)) {
                        // 记住封面的序号
                        noExpenseNum = false;
                        String fileIndex = preInvoice.getString("fileIndex");
                        this.getPageCache().put("fileIndex", fileIndex);
                        this.getPageCache().put("collect_expenseNum", expenseNum);

                        expenseMaxIndex.put(expenseNum, preInvoiceObject.getString("fileIndex"));
                        this.getPageCache().put("collect_expense_max_seq_cache", expenseMaxIndex.toJSONString());
                        break;
                    }
                }
                // 往前都没有带业务单据编号的封面，拿preInvoiceObject的序号记住
                if (noExpenseNum) {
                    String fileIndex = preInvoiceObject.getString("fileIndex");
                    this.getPageCache().put("fileIndex", fileIndex);
                    this.getPageCache().remove("collect_expenseNum");
                }
            } else {
                InvoiceCollectPluginService.setInvoiceSeqCache(getView().getPageId(), "{}");
                InvoiceCollectPluginService.setInvoiceVerifyCache(getView().getPageId(), "{}");
                this.getPageCache().remove("fileIndex");
                this.getPageCache().remove("serial_no_index");
                this.getPageCache().remove("collect_expenseNum");
                this.getPageCache().remove("collect_expense_max_seq_cache");
            }
        } else {
            this.getPageCache().put("rescan_begin_index", String.valueOf(firstRowIndex + 1));
            this.getPageCache().put("rescan_end_index", String.valueOf(maxRowIndex));
            logger.info("重置索引的起始rowIndex是：[{}]，终止rowIndex是：[{}]", String.valueOf(firstRowIndex + 1), maxRowIndex);
        }
        // 再根据选中的删除
        for (int i = 0; i < selectRows.length; i++) {
            int index = selectRows[i];
            DynamicObject dynamicObject = getModel().getEntryRowEntity("treeEntryEntity", index);
            if (dynamicObject != null) {
                String serialNo = dynamicObject.getString("serial_no");
                dataJson.remove(serialNo);
            }
        }
        InvoiceCollectPluginService.setInvoiceDataCache(this.getView().getPageId(), dataJson.toJSONString());
        batchDeleteResetIndex();
        getPageCache().remove("rescan_begin_index");
        getPageCache().remove("rescan_end_index");
        refreshInvoiceGrid(null);
        if (firstRowIndex > 0) {
            TreeEntryGrid entryGrid = this.getView().getControl("treeEntryEntity");
            entryGrid.focusCell(firstRowIndex - 1, "operationcolumnap");
        }
    }

    /**
     * @description: 删除之后重置后面行的索引并重新刷入校验结果
     * @return: void
     */
    private void batchDeleteResetIndex() {
        JSONObject invoiceJson = InvoiceCollectPluginService.getInvoiceDataCache(this.getView().getPageId());

        String rescanBeginIndex = this.getPageCache().get("rescan_begin_index");
        String rescanEndIndex = this.getPageCache().get("rescan_end_index");
        if (StringUtils.isNotEmpty(rescanBeginIndex) && StringUtils.isNotEmpty(rescanEndIndex)) {
            int beginIndex = Integer.parseInt(rescanBeginIndex);
            int endIndex = Integer.parseInt(rescanEndIndex);
            int imagesNum = ObjectUtils.isEmpty(this.getPageCache().get("dealCount")) ? 0 : Integer.parseInt(this.getPageCache().get("dealCount"));
            int count = 0;
            for (int i = beginIndex; i <= endIndex; i++) {
                DynamicObject dynamicObject = (DynamicObject) getModel().getEntryEntity("treeEntryEntity").get(i);
                String serialNo = dynamicObject.getString("serial_no");
                JSONObject invoice = invoiceJson.getJSONObject(serialNo);
                if (ObjectUtils.isEmpty(invoice)) {
                    continue;
                }
                invoice.remove("fileIndex");
                invoice.put("tempFileIndex", imagesNum + count);
                invoice.put("reorderFlag", "1");
                logger.info("删除之后后面行的重置临时索引是：[{}]", imagesNum + count);
                count++;
                // 重新放入invoiceJson
                invoiceJson.put(serialNo, invoice);
                logger.info("删除之后后面行的流水号是：[{}]", serialNo);
            }
            // 找前一封面的页码
            int preRowIndex = beginIndex - 2;
            if (preRowIndex >= 0) {
                DynamicObject preDynamicObject = (DynamicObject) getModel().getEntryEntity("treeEntryEntity").get(preRowIndex);
                String preSerialNo = preDynamicObject.getString("serial_no");
                JSONObject preInvoice = invoiceJson.getJSONObject(preSerialNo);
                boolean noExpenseNum = true;
                JSONObject expenseMaxIndex = new JSONObject();
                for (int i = preRowIndex; i >= 0; i--) {
                    DynamicObject dynamicObject = (DynamicObject) getModel().getEntryEntity("treeEntryEntity").get(i);
                    String serialNo = dynamicObject.getString("serial_no");
                    JSONObject invoice = invoiceJson.getJSONObject(serialNo);
                    if (ObjectUtils.isEmpty(invoice)) {
                        continue;
                    }
                    String imageType = invoice.getString("imageType");
                    String expenseNum = invoice.getString("expenseNum");
                    if ("cover".equals(imageType) && StringUtils.isNotEmpty(expenseNum)) {
                        // 记住封面的序号
                        noExpenseNum = false;
                        String fileIndex = invoice.getString("fileIndex");
                        this.getPageCache().put("fileIndex", fileIndex);
                        this.getPageCache().put("collect_expenseNum", expenseNum);

                        String expenseMaxSeqCache = this.getPageCache().get("collect_expense_max_seq_cache");
                        expenseMaxIndex.clear();
                        if (StringUtils.isNotEmpty(expenseMaxSeqCache)) {
                            expenseMaxIndex = JSON.parseObject(expenseMaxSeqCache);
                        }
                        expenseMaxIndex.put(expenseNum, preInvoice.getString("fileIndex"));
                        this.getPageCache().put("collect_expense_max_seq_cache", expenseMaxIndex.toJSONString());
                        break;
                    }
                }
                // 往前都没有带业务单据编号的封面，拿preInvoice的序号记住
                if (noExpenseNum) {
                    String fileIndex = preInvoice.getString("fileIndex");
                    this.getPageCache().put("fileIndex", fileIndex);
                    this.getPageCache().remove("collect_expenseNum");
                }
            } else {
                InvoiceCollectPluginService.setInvoiceSeqCache(getView().getPageId(), "{}");
                InvoiceCollectPluginService.setInvoiceVerifyCache(getView().getPageId(), "{}");
                this.getPageCache().remove("fileIndex");
                this.getPageCache().remove("serial_no_index");
                this.getPageCache().remove("collect_expenseNum");
                this.getPageCache().remove("collect_expense_max_seq_cache");
            }
        }

        // 重新对这样的数据设置新的索引
        Map<Integer, String> seqMap = new HashMap<>(invoiceJson.entrySet().size());
        for (Map.Entry<String, Object> entry : invoiceJson.entrySet()) {
            JSONObject obj = (JSONObject) entry.getValue();
            if (StringUtils.isNotEmpty(obj.getString("tempFileIndex"))) {
                seqMap.put(obj.getInteger("tempFileIndex"), obj.getString("serialNo"));
                logger.info("删除之后后面行的临时序号：[{}]，流水号：[{}]", obj.getInteger("tempFileIndex"), obj.getString("serialNo"));
            }
        }
        Map<Integer, String> sortMap = seqMap.entrySet().stream().sorted(Map.Entry.comparingByKey()).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue,
                (oleValue, newValue) -> oleValue, LinkedHashMap::new));
        logger.info("删除之后后面行的临时排序是[{}]", sortMap);
        Iterator iter = sortMap.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<Integer, String> entry = (Map.Entry<Integer, String>) iter.next();
            String serialNo = entry.getValue();
            JSONObject invoice = invoiceJson.getJSONObject(serialNo);
            String reorderFlag = invoice.getString("reorderFlag");
            if (StringUtils.isNotEmpty(reorderFlag)) {
                afterReorder(serialNo, invoice);
            } else {
                afterScanner(serialNo, invoice);
            }
            // 重新刷入验证结果里面去
            JSONObject invoiceVerifyJson = InvoiceCollectPluginService.getInvoiceVerifyCache(getView().getPageId());
            JSONObject verify = new JSONObject();
            // invoice
            JSONObject invoiceVerify = new JSONObject(4);
            invoiceVerify.put("errorLevel", invoice.get("errorLevel"));
            invoiceVerify.put("validateMessage", invoice.get("validateMessage"));
            invoiceVerify.put("verifyResult", invoice.get("verifyResult"));
            invoiceVerify.put("validateMessage_html", invoice.get("validateMessage_html"));
            verify.put("invoice", invoiceVerify);
            // cover
            JSONObject expenseVerify = new JSONObject(4);
            String expenseNumber = invoice.getString("expenseNum");
            if (StringUtils.isEmpty(expenseNumber)) {
                List<VerifyResultDto> resultList = new ArrayList<>(2);
                VerifyResultDto dto = new VerifyResultDto();
                dto.setName(ResManager.loadKDString("业务单据编号缺失，请编辑补全", "InvSignByExpensePlugin_88", "imc-rim-formplugin"));
                dto.setConfig("0");
                dto.setMsg(ResManager.loadKDString("业务单据编号缺失，请编辑补全", "InvSignByExpensePlugin_88", "imc-rim-formplugin"));
                resultList.add(dto);
                expenseVerify.put("errorLevel", "0");
                expenseVerify.put("validateMessage", VerifyService.getResultMsg(resultList));
                expenseVerify.put("verifyResult", resultList);
                expenseVerify.put("validateMessage_html", VerifyService.getResultMsgHtml(resultList));
                if ("cover".equals(invoice.getString("imageType"))) {
                    invoice.put("errorLevel", "0");
                    invoice.put("validateMessage", expenseVerify.get("validateMessage"));
                    invoice.put("verifyResult", resultList);
                    invoice.put("validateMessage_html", expenseVerify.get("validateMessage_html"));
                }
            } else {
                expenseVerify.put("errorLevel", "3");
                if ("cover".equals(invoice.getString("imageType"))) {
                    invoice.put("errorLevel", "3");
                }
            }
            verify.put("cover", expenseVerify);
            // attachments
            JSONObject attachVerify = new JSONObject(4);
            String fileName = invoice.getString("fileName");
            if (StringUtils.isEmpty(fileName)) {
                List<VerifyResultDto> resultList = new ArrayList<>(2);
                VerifyResultDto dto = new VerifyResultDto();
                dto.setName(ResManager.loadKDString("附件名称缺失，请编辑补全", "InvSignByExpensePlugin_89", "imc-rim-formplugin"));
                dto.setConfig("0");
                dto.setMsg(ResManager.loadKDString("附件名称缺失，请编辑补全", "InvSignByExpensePlugin_89", "imc-rim-formplugin"));
                resultList.add(dto);
                attachVerify.put("errorLevel", "0");
                attachVerify.put("validateMessage", VerifyService.getResultMsg(resultList));
                attachVerify.put("verifyResult", resultList);
                attachVerify.put("validateMessage_html", VerifyService.getResultMsgHtml(resultList));
                if ("attachment".equals(invoice.getString("imageType"))) {
                    invoice.put("errorLevel", "0");
                    invoice.put("validateMessage", attachVerify.get("validateMessage"));
                    invoice.put("verifyResult", resultList);
                    invoice.put("validateMessage_html", attachVerify.get("validateMessage_html"));
                }
            } else {
                attachVerify.put("errorLevel", "3");
                if ("attachment".equals(invoice.getString("imageType"))) {
                    invoice.put("errorLevel", "3");
                }
            }
            verify.put("attachment", attachVerify);
            invoiceVerifyJson.put(invoice.getString("serialNo"), verify);
            InvoiceCollectPluginService.setInvoiceVerifyCache(this.getView().getPageId(), SerializationUtils.toJsonString(invoiceVerifyJson));
            // 重新刷入为原状态
            invoice.remove("reorderFlag");
            invoiceJson.put(invoice.getString("serialNo"), invoice);
        }
        // 更新一次dataCache
        InvoiceCollectPluginService.setInvoiceDataCache(this.getView().getPageId(), SerializationUtils.toJsonString(invoiceJson));
    }

    /**
     * 删除发票，失败时提示
     *
     * @param serialNo 流水号
     */
    private void extracted(String serialNo) {
        boolean delResult = invoiceCollectService.delInvoice(serialNo);
        if (!delResult) {
            this.getView().showTipNotification(ResManager.loadKDString("删除失败!", "InvSignByExpensePlugin_106", "imc-rim-formplugin"), 3000);
        }
    }


    @Override
    public void beforeUpload(BeforeUploadEvent evt) {
        if (!checkPermission(RimPermItemEnum.RIM_PC_UPLOAD, "btn_upload")) {
            return;
        }
        progressBarVisible(Boolean.TRUE, null);
    }

    /**
     * 获取签收校验参数，结果缓存在页面缓存中
     *
     * @return 校验参数
     */
    private Map<String, Object> getCustomParam() {
        JSONObject json;
        if (this.getView().getPageCache().get("customParam") != null) {
            json = JSON.parseObject(this.getView().getPageCache().get("customParam"));
        } else {
            Long orgId = RequestContext.get().getOrgId();
            Map<String, String> companyInfo = TenantUtils.getCompanyNameAndTaxNoByOrgId(orgId);
            json = new JSONObject();
            json.put("resourcePlugin", "sign_by_expense");
            json.put("orgId", orgId);
            if (companyInfo != null && !companyInfo.isEmpty()) {
                List<String> taxList = new ArrayList<>(1);
                List<String> nameList = new ArrayList<>(1);
                taxList.add(companyInfo.get("taxNo"));
                nameList.add(companyInfo.get("name"));
                json.put("buyer_tax_no", taxList);
                json.put("buyer_name", nameList);
            }
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            if (customParams != null) {
                String billType = (String) customParams.get("billType");
                if (StringUtils.isEmpty(billType)){
                    billType = "adqs";
                }
                json.put("billType",billType );
            }
            this.getView().getPageCache().put("customParam", json.toJSONString());
        }
        logger.info("发票签收校验参数：" + json);
        return json;
    }

    @Override
    public void afterUpload(UploadEvent evt) {
        if (!checkPermission(RimPermItemEnum.RIM_PC_UPLOAD, "btn_upload")) {
            String caption = getView().getFormShowParameter().getCaption();
            if (StringUtils.isEmpty(caption)) {
                caption = ResManager.loadKDString("按单签收", "InvSignByExpensePlugin_107", "imc-rim-formplugin");
            }
            throw new KDBizException(String.format(ResManager.loadKDString("无“%1$s”的“%2$s”权限，请联系管理员。", "InvSignByExpensePlugin_81", "imc-rim-formplugin"),
                    caption, RimPermItemEnum.RIM_PC_UPLOAD.getDescription()));
        }
        deleteUploadCountCache();
        Object[] urls = evt.getUrls();
        if (urls.length > 0) {
            // 组装文件地址参数
            StringJoiner taskUrls = new StringJoiner(",");
            List<Map<String, String>> fileUrls = new ArrayList<>(urls.length);

            int size = urls.length;

            for (int i = 0; i < size; i++) {
                String url = urls[i].toString();
                Map<String, String> map = new HashMap<>(2);
                map.put("url", url);
                fileUrls.add(map);
                taskUrls.add(url);
            }

            // 处理期间禁用上传按钮
            getView().setEnable(Boolean.FALSE, new String[]{"btn_upload"});
            getPageCache().put("taskUrls", taskUrls.toString());

            progressBarVisible(Boolean.TRUE, new String[]{ResManager.loadKDString("进行中...", "InvSignByExpensePlugin_108", "imc-rim-formplugin")});
            getPageCache().put("startprogress", "true");
            JSONObject businessParam = getBusinessParam(CollectTypeEnum.PC_UPLOAD.getCode());
            InvoiceCollectTask collectTask = new InvoiceCollectTask(RequestContext.get(), getView().getPageId(), fileUrls, businessParam);
            ThreadPools.executeOnce("SignCollectorProgressPool", collectTask);
        }
    }

}
