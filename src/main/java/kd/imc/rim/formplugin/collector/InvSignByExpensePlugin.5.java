package kd.imc.rim.formplugin.collector;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.expense.domain.ExpenseDTO;
import kd.imc.rim.common.invoice.collector.InvoiceCollectPluginService;
import kd.imc.rim.common.invoice.verify.VerifyService;
import kd.imc.rim.common.invoice.verify.dto.VerifyResultDto;
import kd.imc.rim.common.license.LicenseFormPlugin;

import org.apache.commons.collections4.MapUtils;

public class InvSignByExpensePlugin extends LicenseFormPlugin implements UploadListener, RowClickEventListener {
    private static Log logger = LogFactory.getLog(InvSignByExpensePlugin.class);

    private void updateExpenseData(Map<String, Object> returnData) {
        JSONObject dataJson = InvoiceCollectPluginService.getInvoiceDataCache(getView().getPageId());
        if (dataJson == null) {
            return;
        }
        String serialNo = MapUtils.getString(returnData, "serialNo");
        JSONObject invoice = dataJson.getJSONObject(serialNo);
        // 业务单据编号，如果删除了则需要提示错误
        JSONObject verifyJson = InvoiceCollectPluginService.getInvoiceVerifyCache(getView().getPageId());
        JSONObject verify = verifyJson.getJSONObject(serialNo);
        if (verify != null) {
            JSONObject coverVerify = verify.getJSONObject("cover");
            if (coverVerify != null) {
                if (StringUtils.isEmpty(MapUtils.getString(returnData, "expenseNum"))) {
                    List<VerifyResultDto> resultList = new ArrayList(2);
                    VerifyResultDto dto = new VerifyResultDto();
                    dto.setName(ResManager.loadKDString("业务单据编号缺失，请编辑补全", "InvSignByExpensePlugin_88",
                            "imc-rim-formplugin", new Object[0]));
                    dto.setConfig("0");
                    dto.setMsg(ResManager.loadKDString("业务单据编号缺失，请编辑补全", "InvSignByExpensePlugin_88",
                            "imc-rim-formplugin", new Object[0]));
                    resultList.add(dto);

                    coverVerify.put("errorLevel", "0");
                    coverVerify.put("validateMessage", VerifyService.getResultMsg(resultList));
                    coverVerify.put("verifyResult", resultList);
                    coverVerify.put("validateMessage_html", VerifyService.getResultMsgHtml(resultList));

                    if ("cover".equals(invoice.getString("imageType"))) {
                        invoice.put("errorLevel", "0");
                        invoice.put("validateMessage", coverVerify.get("validateMessage"));
                        invoice.put("verifyResult", resultList);
                        invoice.put("validateMessage_html", coverVerify.get("validateMessage_html"));
                    }
                } else {
                    coverVerify.put("errorLevel", "3");
                    coverVerify.remove("validateMessage");
                    coverVerify.remove("verifyResult");
                    coverVerify.remove("validateMessage_html");

                    if ("cover".equals(invoice.getString("imageType"))) {
                        invoice.put("errorLevel", "3");
                        invoice.remove("validateMessage");
                        invoice.remove("verifyResult");
                        invoice.remove("validateMessage_html");
                    }
                }
            }
            verify.put("cover", coverVerify);
            verifyJson.put(serialNo, verify);
            InvoiceCollectPluginService.setInvoiceVerifyCache(getView().getPageId(),
                    SerializationUtils.toJsonString(verifyJson));
        }

        //将业务单据编号添加到条形码
        JSONArray barcodeArray = new JSONArray(1);
        barcodeArray.add(returnData.get("expenseNum"));
        invoice.put("barcode", barcodeArray);

        // 冗余一份expenseNum
        invoice.put("expenseNum", returnData.get("expenseNum"));
        dataJson.put(serialNo, invoice);
        logger.info("编辑后的发票信息是：[{}]", invoice);
        InvoiceCollectPluginService.setInvoiceDataCache(getView().getPageId(),
                SerializationUtils.toJsonString(dataJson));
        int selectRow = getModel().getEntryCurrentRowIndex("treeEntryEntity");
        String expenseNum = (String) returnData.get("expenseNum");
        logger.info("切入点的索引是：[{}]", selectRow);
        // 设置补扫插入点
        if (StringUtils.isNotEmpty(expenseNum)) {
            DynamicObjectCollection collection = getModel().getEntryEntity("treeEntryEntity");
            int maxRowIndex = collection.size() - 1;
            if (selectRow <= maxRowIndex) {
                // 表示需要补扫录入
                getPageCache().put("rescan_begin_index", String.valueOf(selectRow));
                getPageCache().put("rescan_end_index", String.valueOf(maxRowIndex));
                logger.info("补扫插入起始rowIndex是：[{}]，终止rowIndex是：[{}]", String.valueOf(selectRow), maxRowIndex);
            }
            sortExpenseInvoice("update");
            getPageCache().remove("rescan_begin_index");
            getPageCache().remove("rescan_end_index");
        }
        refreshInvoiceGrid(null);
    }

    private void updateAttachData(Map<String, Object> returnData) {
        JSONObject dataJson = InvoiceCollectPluginService.getInvoiceDataCache(getView().getPageId());
        if (dataJson == null) {
            return;
        }
        String serialNo = MapUtils.getString(returnData, "serialNo");
        JSONObject invoice = dataJson.getJSONObject(serialNo);
        JSONObject verifyJson = InvoiceCollectPluginService.getInvoiceVerifyCache(getView().getPageId());
        JSONObject verify = verifyJson.getJSONObject(serialNo);
        if (verify != null) {
            JSONObject attachVerify = verify.getJSONObject("attachment");
            if (attachVerify != null) {
                // 如果是删除了，那么需要提示附件名称缺失
                if (StringUtils.isEmpty(MapUtils.getString(returnData, "attach_name"))) {
                    List<VerifyResultDto> resultList = new ArrayList(2);
                    VerifyResultDto dto = new VerifyResultDto();
                    dto.setName(ResManager.loadKDString("附件名称缺失，请编辑补全", "InvSignByExpensePlugin_89",
                            "imc-rim-formplugin", new Object[0]));
                    dto.setConfig("0");
                    dto.setMsg(ResManager.loadKDString("附件名称缺失，请编辑补全", "InvSignByExpensePlugin_89",
                            "imc-rim-formplugin", new Object[0]));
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
                    attachVerify.remove("validateMessage");
                    attachVerify.remove("verifyResult");
                    attachVerify.remove("validateMessage_html");

                    if ("attachment".equals(invoice.getString("imageType"))) {
                        invoice.put("errorLevel", "3");
                        invoice.remove("validateMessage");
                        invoice.remove("verifyResult");
                        invoice.remove("validateMessage_html");
                    }
                }
            }
            verify.put("attachment", attachVerify);
            verifyJson.put(serialNo, verify);
            InvoiceCollectPluginService.setInvoiceVerifyCache(getView().getPageId(),
                    SerializationUtils.toJsonString(verifyJson));
        }

        // 冗余一份
        invoice.put("fileName", returnData.get("attach_name"));
        invoice.put("attachRemark", returnData.get("attach_remark"));
        invoice.put("attach_category", returnData.get("attach_category"));
        dataJson.put(serialNo, invoice);
        InvoiceCollectPluginService.setInvoiceDataCache(getView().getPageId(),
                SerializationUtils.toJsonString(dataJson));
        refreshInvoiceGrid(null);
    }

    private void editCallback(Map<String, Object> returnData) {
        JSONObject dataJson = InvoiceCollectPluginService.getInvoiceDataCache(getView().getPageId());
        if (dataJson == null) {
            dataJson = new JSONObject();
        }
        JSONObject invoice = (JSONObject) returnData.get("invoice");
        String oldSerialNo = (String) returnData.get("oldSerialNo");
        String newSerialNo = invoice.getString("serialNo");
        // 新旧发票流水号一致时覆盖缓存，不一致时移除原有的发票缓存
        if (newSerialNo.equals(oldSerialNo)) {
            dataJson.put(newSerialNo, invoice);
        }
        if (!newSerialNo.equals(oldSerialNo)) {
            dataJson.remove(oldSerialNo);
        }
        InvoiceCollectPluginService.setInvoiceDataCache(getView().getPageId(), dataJson.toJSONString());
        if (StringUtils.isNotEmpty(invoice.getString("serialNo"))) {
            JSONArray invoiceArray = new JSONArray();
            invoiceArray.add(invoice);
            InvoiceCollectPluginService.cacheInvoiceSeqRelation(invoiceArray);
        }

        /**
         * 按unCheckId或mainId重新缓存发票
         */
        Long mainId = invoice.getLong("mainId");
        Long unCheckId = invoice.getLong("unCheckId");
        if (unCheckId != null) {
            InvoiceCollectPluginService.cacheInvoiceList(getView().getPageId(), getCustomParam(), null, Stream.of(unCheckId).collect(Collectors.toList()), null, Boolean.FALSE, Boolean.FALSE);
        } else {
            InvoiceCollectPluginService.cacheInvoiceList(getView().getPageId(), getCustomParam(), Stream.of(mainId).collect(Collectors.toList()), null, null, Boolean.FALSE, Boolean.FALSE);
        }

        //替换原有Invoice
        JSONObject invoiceJson = InvoiceCollectPluginService.getInvoiceDataCache(getView().getPageId());
        JSONObject invoiceTemp = invoiceJson.getJSONObject(invoice.getString("serialNo"));
        invoiceTemp.put("fileIndex", invoice.get("fileIndex"));
        invoiceTemp.put("imageType", invoice.get("imageType"));
        invoiceTemp.put("delete", invoice.get("delete"));

        // 冗余一份业务单据号
        String expenseNum = invoice.getString("expenseNum");
        if (StringUtils.isNotEmpty(expenseNum)) {
            invoiceTemp.put("expenseNum", expenseNum);
        }

        if (InputInvoiceTypeEnum.OTHER_INVOICE.getCode().equals(invoice.getLong("invoiceType"))) {
            JSONArray barcodeArray = invoice.getJSONArray("barcode");
            if (CollectionUtils.isEmpty(barcodeArray) || StringUtils.isEmpty(barcodeArray.get(0) + "")) {
                //编号为空时保持不变
            } else {
                //其他发票在确定编号后，需要更新条码
                barcodeArray.clear();
                barcodeArray.add(expenseNum);
                invoiceTemp.put("barcode", invoice.getJSONArray("barcode"));
                invoiceTemp.put("kdcloudUrl", invoice.get("kdcloudUrl"));
            }
        }

        // 如果是附件，则需要将附件名称和备注更新过来
        String fileName = invoice.getString("fileName");
        if (StringUtils.isNotEmpty(fileName)) {
            invoiceTemp.put("fileName", fileName);
        }

        String attachRemark = invoice.getString("attachRemark");
        if (StringUtils.isNotEmpty(attachRemark)) {
            invoiceTemp.put("attachRemark", attachRemark);
        }
        invoiceJson.put(invoice.getString("serialNo"), invoiceTemp);
        InvoiceCollectPluginService.setInvoiceDataCache(getView().getPageId(),
                SerializationUtils.toJsonString(invoiceJson));
        if (!newSerialNo.equals(oldSerialNo)) {
            JSONObject invoiceVerifyJson = InvoiceCollectPluginService.getInvoiceVerifyCache(getView().getPageId());
            JSONObject verify = invoiceVerifyJson.getJSONObject(oldSerialNo);
            if (!ObjectUtils.isEmpty(verify)) {
                JSONObject invoiceVerify = verify.getJSONObject("invoice");
                invoiceVerify.put("errorLevel", invoice.get("errorLevel"));
                if ("3".equals(invoiceVerify.getString("errorLevel"))) {
                    invoiceVerify.remove("validateMessage");
                    invoiceVerify.remove("verifyResult");
                    invoiceVerify.remove("validateMessage_html");
                } else {
                    invoiceVerify.put("validateMessage", invoice.get("validateMessage"));
                    invoiceVerify.put("verifyResult", invoice.get("verifyResult"));
                    invoiceVerify.put("validateMessage_html", invoice.get("validateMessage_html"));
                }
                verify.put("invoice", invoiceVerify);
                invoiceVerifyJson.put(newSerialNo, verify);
                invoiceVerifyJson.remove(oldSerialNo);
            }
            // 将流水号序号缓存迁移到新流水号
            String cache = getPageCache().get("serial_no_index");
            JSONObject invoiceSeqCache;
            if (StringUtils.isNotEmpty(cache)) {
                invoiceSeqCache = JSON.parseObject(cache);
            } else {
                invoiceSeqCache = new JSONObject();
            }
            invoiceSeqCache.put(newSerialNo, invoiceSeqCache.get(oldSerialNo));
            invoiceSeqCache.remove(oldSerialNo);
            getPageCache().put("serial_no_index", invoiceSeqCache.toJSONString());
        }
        refreshInvoiceGrid(null);
    }

    private void signInvoiceList(boolean isValidate) {
        TreeEntryGrid entryGrid = getView().getControl("treeEntryEntity");
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows.length < 1) {
            getView().showTipNotification(
                    ResManager.loadKDString("请勾选进行签收", "InvSignByExpensePlugin_94", "imc-rim-formplugin",
                            new Object[0]), 3000);
            return;
        }

        // 发票信息
        JSONObject invoiceJson = InvoiceCollectPluginService.getInvoiceDataCache(getView().getPageId());
        if (invoiceJson == null || invoiceJson.size() < 1) {
            getView().showTipNotification(
                    ResManager.loadKDString("无单据发票可签收", "InvSignByExpensePlugin_95",
                            "imc-rim-formplugin", new Object[0]), 3000);
            return;
        }
        DynamicObjectCollection collection = getModel().getEntryEntity("treeEntryEntity");
        Map<String, List<String>> expenseAndInvoiceMap = new HashMap(2);
        String expenseNumSerialNo = null;
        for (DynamicObject dynamicObject : collection) {
            String serialNo = dynamicObject.getString("serial_no");
            if ("cover".equals(dynamicObject.getString("image_type"))) {
                //单据封面
                expenseNumSerialNo = serialNo;
                List<String> invoiceAndAttach = new ArrayList(2);
                expenseAndInvoiceMap.put(serialNo, invoiceAndAttach);
            } else {
                List<String> invoiceAndAttach = expenseAndInvoiceMap.get(expenseNumSerialNo);
                if (invoiceAndAttach == null) {
                    //尚未出现单据封面则跳过
                    continue;
                } else {
                    invoiceAndAttach.add(serialNo);
                }
            }
        }
        Map<String, ExpenseDTO> expenseDTOMap = new LinkedHashMap<>(6);
        Map<String, String> expenseSerialNoMap = new HashMap<>(2);
        boolean hasFault = validateInvoice(selectRows, invoiceJson, expenseAndInvoiceMap, expenseDTOMap,
                expenseSerialNoMap);
        if (hasFault) {
            return;
        }
        // 单据计数器
        int expense_success_cnt = 0;
        // 发票计数器
        int invoice_success_cnt = 0;
        //附件计数器
        int attach_success_cnt = 0;

        int expense_fail_cnt = 0;
        int invoice_fail_cnt = 0;
        int attach_fail_cnt = 0;
        Set<String> failExpenseSerialNoSet = new HashSet(2);
        Iterator<Map.Entry<String, ExpenseDTO>> it = expenseDTOMap.entrySet().iterator();
        while (it.hasNext()) {
            validateSign(invoiceJson, expenseSerialNoMap, failExpenseSerialNoSet, it, isValidate);
        }
        // 删除选中行、签收计数、生成签收提示信息
        removeSignedRow(expenseDTOMap, expenseSerialNoMap, failExpenseSerialNoSet);

        Iterator<Map.Entry<String, ExpenseDTO>> iterator = expenseDTOMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, ExpenseDTO> entry = iterator.next();
            String expenseSerialNo = entry.getKey();
            ExpenseDTO expenseDTO = entry.getValue();
            int invoiceCnt = CollectionUtils.isEmpty(expenseDTO.getInvoiceList()) ?
                    0 : expenseDTO.getInvoiceList().size();
            int attachCnt = CollectionUtils.isEmpty(expenseDTO.getAttachDTOList()) ?
                    0 : expenseDTO.getAttachDTOList().size();
            String expenseNumTemp = expenseSerialNoMap.get(expenseSerialNo);
            boolean flag = invoiceCnt == 0 && attachCnt == 0;
            if (!isValidate) {
                flag = false;
            }
            if (failExpenseSerialNoSet.contains(expenseSerialNo) || flag) {
                logger.info("签收失败的单据号是：[{}]", expenseNumTemp);
                expense_fail_cnt++;
                invoice_fail_cnt = invoice_fail_cnt + invoiceCnt;
                attach_fail_cnt = attach_fail_cnt + attachCnt;
            } else {
                expense_success_cnt++;
                invoice_success_cnt = invoice_success_cnt + invoiceCnt;
                attach_success_cnt = attach_success_cnt + attachCnt;
            }
        }

        getView().showSuccessNotification(String.format(ResManager.loadKDString(
                "成功签收：共计单据%1$s份，发票%2$s份，附件%3$s份。签收失败：共计单据%4$s份，发票%5$s份，附件%6$s份。签收失败的发票请检查是否正确关联单据封面，或检查“!”上的具体错误提示。",
                "InvSignByExpensePlugin_80", "imc-rim-formplugin", new Object[0]),
                expense_success_cnt, invoice_success_cnt, attach_success_cnt, expense_fail_cnt, invoice_fail_cnt,
                attach_fail_cnt), 30000);

    }
}
