package kd.imc.rim.formplugin.collector;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.collector.InvoiceCollectPluginService;
import kd.imc.rim.common.invoice.collector.ScannerService;
import kd.imc.rim.common.invoice.fpzs.ExpenseRelationService;
import kd.imc.rim.common.license.LicenseFormPlugin;

public class InvSignByExpensePlugin extends LicenseFormPlugin implements UploadListener, RowClickEventListener {

    private static Log logger = LogFactory.getLog(InvSignByExpensePlugin.class);

    private ExpenseRelationService expenseRelationService = new ExpenseRelationService();

    /**
     * 更新发票列表信息
     *
     * @param invoiceArray
     */
    public void updateExpenseInvoiceGrid(JSONObject invoiceArray, String operate) {
        // 隐藏flex
        boolean initFlexFlag = false;
        getView().setVisible(initFlexFlag, "flex_init");

        getModel().deleteEntryData("treeEntryEntity");
        TreeEntryGrid entryGrid = getView().getControl("treeEntryEntity");

        // 1、获取所有索引缓存到map
        Map<Integer, String> seqMap = new HashMap<>(invoiceArray.entrySet().size());
        for (Map.Entry<String, ?> entry : invoiceArray.entrySet()) {
            JSONObject obj = (JSONObject) entry.getValue();
            if (StringUtils.isNotEmpty(obj.getString("fileIndex"))) {
                seqMap.put(obj.getInteger("fileIndex"), obj.getString("serialNo"));
                logger.info("单据发票索引：[{}]，流水号：[{}]", obj.getInteger("fileIndex"), obj.getString("serialNo"));
            }
        }
        // 2、按索引排序，保证列表递增
        Map<Integer, String> sortMap = seqMap.entrySet().stream().sorted(Map.Entry.comparingByKey()).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (oleValue, newValue) -> oleValue, LinkedHashMap::new));
        boolean hasExpenseNum = false;
        int newEntryRow = 0;
        // 填充最大索引，识别验证过程关注焦点
        int maxRowIndex = 0;

        int coverCount = 0;
        int invoiceCount = 0;
        int attachnentCount = 0;

        Iterator<Map.Entry<Integer, String>> iter = sortMap.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<Integer, String> entry = iter.next();
            String serialNo = entry.getValue();
            JSONObject invoice = invoiceArray.getJSONObject(serialNo);

            // 按票种调整展示的代码、号码
            Long invoiceType = invoice.getLong("invoiceType");
            if (InputInvoiceTypeEnum.TRAIN_INVOICE.getCode().equals(invoiceType)) {
                invoice.put("invoiceCode", invoice.getString("trainNum"));
                invoice.put("invoiceNo", invoice.getString("printingSequenceNo"));
            } else if (InputInvoiceTypeEnum.AIR_INVOICE.getCode().equals(invoiceType)) {
                invoice.put("invoiceNo", invoice.getString("electronicTicketNum"));
                invoice.put("passengerName", invoice.getString("customerName"));
            } else if (InvoiceCollectPluginService.typeofsalerlist.equals(invoiceType)) {
                invoice.put("imageType", "");
            }
            logger.info("列表发票索引：[{}]，单据号：[{}]，发票号码：[{}]", invoice.getInteger("fileIndex"), invoice.getString("expenseNum"), invoice.getString("invoiceNo"));

            // 设置操作列可操作的按钮名称
            List<String> button = new ArrayList<>(1);
            // 是否是封面或拆分批
            String imageType = invoice.getString("imageType");
            if ("cover".equals(imageType) || "batch".equals(imageType)) {
                // 封面统计
                coverCount++;
                hasExpenseNum = true;
                newEntryRow = getModel().createNewEntryRow("treeEntryEntity");
                getModel().setValue("expense_num", invoice.getString("expenseNum"), newEntryRow);
                getModel().setValue("image_type", imageType, newEntryRow);
                getModel().setValue("serial_no", invoice.getString("serialNo"), newEntryRow);
                getModel().setValue("error_level", invoice.getString("errorLevel"), newEntryRow);
                if (expenseRelationService.canEdit(invoice.getString("expenseNum"))) {
                    // 查看
                    button.add("select_view");
                    entryGrid.hideOperateItems("operationcolumnap", newEntryRow, button);
                } else {
                    button.add("select_edit");
                    entryGrid.hideOperateItems("operationcolumnap", newEntryRow, button);
                }
                maxRowIndex = newEntryRow;
            } else if ("invoice".equals(invoice.getString("imageType"))) {
                // 发票总数
                invoiceCount++;
                int insertEntryRow;
                if (hasExpenseNum) {
                    insertEntryRow = getModel().insertEntryRow("treeEntryEntity", newEntryRow);
                } else {
                    insertEntryRow = getModel().createNewEntryRow("treeEntryEntity");
                }
                getModel().setValue("image_type", "invoice", insertEntryRow);
                logger.info("发票信息中的invoice_info是：[{}]", invoice.getString("invoice_info"));
                getModel().setValue("invoice_info", invoice.getString("invoice_info"), insertEntryRow);
                getModel().setValue("invoice_type", InputInvoiceTypeEnum.getInvoiceType(invoiceType).getName(), insertEntryRow);
                getModel().setValue("total_amount", invoice.getString("totalAmount"), insertEntryRow);
                getModel().setValue("total_tax_amount", invoice.getString("totalTaxAmount"), insertEntryRow);
                getModel().setValue("invoice_date", invoice.getString("invoiceDate"), insertEntryRow);
                getModel().setValue("invoice_code", invoice.getString("invoiceCode"), insertEntryRow);
                getModel().setValue("invoice_no", invoice.getString("invoiceNo"), insertEntryRow);
                getModel().setValue("buyer_name", invoice.getString("buyerName"), insertEntryRow);
                getModel().setValue("buyer_tax_no", invoice.getString("buyerTaxNo"), insertEntryRow);
                getModel().setValue("passenger_name", invoice.getString("passengerName"), insertEntryRow);
                getModel().setValue("serial_no", invoice.getString("serialNo"), insertEntryRow);
                getModel().setValue("error_level", invoice.getString("errorLevel"), insertEntryRow);
                // 可编辑的发票隐藏查看按钮，否则隐藏编辑按钮
                if (InvoiceCollectPluginService.canEditInvoice(invoice)) {
                    // 查看
                    button.add("select_view");
                    entryGrid.hideOperateItems("operationcolumnap", insertEntryRow, button);
                } else {
                    button.add("select_edit");
                    entryGrid.hideOperateItems("operationcolumnap", insertEntryRow, button);
                }
                maxRowIndex = insertEntryRow;
            } else {
                // 附件总数
                attachnentCount++;
                int insertEntryRow;
                if (hasExpenseNum) {
                    insertEntryRow = getModel().insertEntryRow("treeEntryEntity", newEntryRow);
                } else {
                    insertEntryRow = getModel().createNewEntryRow("treeEntryEntity");
                }
                getModel().setValue("image_type", "attachment", insertEntryRow);
                getModel().setValue("serial_no", invoice.getString("serialNo"), insertEntryRow);
                getModel().setValue("error_level", invoice.getString("errorLevel"), insertEntryRow);
                // 判断识别的发票是不是销货清单
                if (InvoiceCollectPluginService.typeofsalerlist.equals(invoiceType)) {
                    getModel().setValue("invoice_type", ResManager.loadKDString("销货清单", "InvSignByExpensePlugin_90", "imc-rim-formplugin"), insertEntryRow);
                    getModel().setValue("invoice_code", invoice.getString("invoiceCode"), insertEntryRow);
                    getModel().setValue("invoice_no", invoice.getString("invoiceNo"), insertEntryRow);
                    getView().setEnable(Boolean.FALSE, insertEntryRow, "image_type");
                }
                // 查看
                button.add("select_view");
                entryGrid.hideOperateItems("operationcolumnap", insertEntryRow, button);
                maxRowIndex = insertEntryRow;
            }
        }
        // 设置数量到缓存
        getPageCache().put("upload_cover_count", String.valueOf(coverCount));
        getPageCache().put("upload_invoice_count", String.valueOf(invoiceCount));
        getPageCache().put("upload_attachment_count", String.valueOf(attachnentCount));

        // 展开节点
        entryGrid.setCollapse(false);

        if ("property_changed".equals(operate)) {
            // 保持焦点
            String rowIndex = getPageCache().get("focusRowIndex");
            if (StringUtils.isNotEmpty(rowIndex)) {
                entryGrid.focusCell(Integer.parseInt(rowIndex), "image_type");
                getPageCache().remove("focusRowIndex");
            }
        } else if ("recognition_check".equals(operate)) {
            // 连续编辑时，重置焦点
            logger.info("每次识别查验设置的最大索引是：[{}]", maxRowIndex);
            entryGrid.focusCell(maxRowIndex, "operationcolumnap");
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // 处理属性值变化
        String flag = this.getPageCache().get("change");
        if (StringUtils.isNotEmpty(flag)) {
            // 调整位置带来的变化不做处理
            return;
        }

        String fieldKey = e.getProperty().getName();
        // 影像类别发生变化，调整发票信息
        int index = getModel().getEntryCurrentRowIndex("treeEntryEntity");
        DynamicObject dynamicObject = getModel().getEntryRowEntity("treeEntryEntity", index);
        // 获取流水号
        String serialNo = dynamicObject.getString("serial_no");
        // 尝试使用流水号
        JSONObject invoiceJson = InvoiceCollectPluginService.getInvoiceDataCache(this.getView().getPageId());
        JSONObject invoice = invoiceJson.getJSONObject(serialNo);
        if ("image_type".equals(fieldKey) && StringUtils.isNotEmpty(serialNo)) {
            // 影像类别
            String newImageType = (String) e.getChangeSet()[0].getNewValue();
            String oldImageType = (String) e.getChangeSet()[0].getOldValue();
            // 合规校验结果
            JSONObject verifyJson = InvoiceCollectPluginService.getInvoiceVerifyCache(this.getView().getPageId());
            JSONObject verify = verifyJson.getJSONObject(serialNo);
            logger.info("合规性校验信息缓存：{}", verify);
            if (verify != null) {
                JSONObject newVerify = verify.getJSONObject(newImageType);
                if (newVerify != null) {
                    String errorLevel = newVerify.getString("errorLevel");
                    if (!"3".equals(errorLevel)) {
                        invoice.put("errorLevel", newVerify.get("errorLevel"));
                        invoice.put("validateMessage", newVerify.get("validateMessage"));
                        invoice.put("verifyResult", newVerify.get("verifyResult"));
                        invoice.put("validateMessage_html", newVerify.get("validateMessage_html"));
                    } else {
                        invoice.put("errorLevel", "3");
                        invoice.remove("validateMessage");
                        invoice.remove("verifyResult");
                        invoice.remove("validateMessage_html");
                    }
                }
            }
            invoice.put("imageType", newImageType);
            if ("invoice".equals(newImageType) && "attachment".equals(oldImageType) && InvoiceCollectPluginService.typeofsalerlist.equals(invoice.getLong("invoiceType"))) {
                // 从附件类型变成发票类型，设置为其他发票
                invoice.put("invoiceType", InputInvoiceTypeEnum.OTHER_INVOICE.getCode());
            }
            invoiceJson.put(serialNo, invoice);
            // 更新数据到缓存
            InvoiceCollectPluginService.setInvoiceDataCache(this.getView().getPageId(), SerializationUtils.toJsonString(invoiceJson));
            // 保持焦点
            setRowFocus(index);
            if ("cover".equals(newImageType) || "cover".equals(oldImageType)) {
                // 触发索引排序
                String cache = this.getPageCache().get("serial_no_index");
                JSONObject invoiceSeqCache;
                if (StringUtils.isNotEmpty(cache)) {
                    invoiceSeqCache = JSON.parseObject(cache);
                } else {
                    invoiceSeqCache = new JSONObject();
                }
                // 获取最大索引缓存
                String expenseMaxSeqCache = this.getPageCache().get("collect_expense_max_seq_cache");
                JSONObject expenseMaxIndex;
                if (StringUtils.isNotEmpty(expenseMaxSeqCache)) {
                    expenseMaxIndex = JSON.parseObject(expenseMaxSeqCache);
                } else {
                    expenseMaxIndex = new JSONObject();
                }
                // 删除指定index
                String expenseNumber = invoice.getString("expenseNum");
                if (StringUtils.isNotEmpty(expenseNumber)) {
                    expenseMaxIndex.remove(expenseNumber);
                    invoiceSeqCache.remove(expenseNumber);
                    this.getPageCache().put("collect_expense_max_seq_cache", expenseMaxIndex.toJSONString());
                }
                invoiceSeqCache.remove(serialNo);
                this.getPageCache().put("serial_no_index", invoiceSeqCache.toJSONString());
                if (StringUtils.isNotEmpty(invoice.getString("expenseNum"))) {
                    DynamicObjectCollection collection = getModel().getEntryEntity("treeEntryEntity");
                    int maxRowIndex = collection.size() - 1;
                    int selectRow = index;
                    logger.info("当前行的索引是：[{}]", selectRow);
                    if (selectRow <= maxRowIndex) {
                        this.getPageCache().put("rescan_begin_index", String.valueOf(selectRow));
                        this.getPageCache().put("rescan_end_index", String.valueOf(maxRowIndex));
                        logger.info("切换影像类别起始行索引是：[{}]，终止行索引是：[{}]", selectRow, maxRowIndex);
                    }
                    // 重新排序
                    this.sortExpenseInvoice("update");
                    this.getPageCache().remove("rescan_begin_index");
                    this.getPageCache().remove("rescan_end_index");
                }
            }
            // 刷列表
            this.refreshInvoiceGrid("property_changed");
        }
    }

    /**
     * 设置当前行焦点
     *
     * @param index
     */
    private void setRowFocus(int index) {
        this.getPageCache().remove("focusRowIndex");
        this.getPageCache().put("focusRowIndex", index + "");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        if ("clearview".equals(evt.getItemKey())) {
            Map<Integer, String> btnNameMaps = new HashMap<>(2);
            btnNameMaps.put(MessageBoxResult.No.getValue(), ResManager.loadKDString("取消", "InvSignByExpensePlugin_91", "imc-rim-formplugin"));
            btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确认", "InvSignByExpensePlugin_92", "imc-rim-formplugin"));
            getView().showConfirm(ResManager.loadKDString("清空后数据在当前界面无法查看，是否确认清空？", "InvSignByExpensePlugin_93", "imc-rim-formplugin"),
                    "", MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("clearviewCallBack"), btnNameMaps);
        } else if ("del_invoice".equals(evt.getItemKey())) {
            // 清空操作按钮
            operateCustomTable();
        } else if ("delete_invoice".equals(evt.getItemKey())) {
            // 删除操作按钮
            operateCustomTable();
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            if ("clearviewCallBack".equals(callBackId)) {
                initView();
            } else if ("clearCallBack".equals(callBackId)) {
                operateCustomTable();
            } else if ("downJsScanner".equals(callBackId)) {
                ScannerService.downJsScanner(this);
            }
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        Map<String, Object> callBackData = (Map<String, Object>) closedCallBackEvent.getReturnData();
        if (callBackData != null && "editCallback".equals(closedCallBackEvent.getActionId())) {
            logger.info("修改结果：" + SerializationUtils.toJsonString(callBackData));
            editCallback(callBackData);
        } else if (callBackData != null && "retryCallback".equals(closedCallBackEvent.getActionId())) {
            JSONArray successData = JSONArray.parseArray(callBackData.get("successData").toString());
            logger.info("台账发票采集重试处理完毕:" + successData);
            if (successData.size() > 0) {
                int invoiceSize = successData.size();
                for (int invoiceIndex = 0; invoiceIndex < invoiceSize; invoiceIndex++) {
                    JSONObject invoice = successData.getJSONObject(invoiceIndex);
                    refreshInvoiceDate(invoice);
                }
                // 重新处理识别查验
                this.refreshInvoiceGrid("recognition_check");
            }
        } else if (callBackData != null && "rim_expense_edit".equals(closedCallBackEvent.getActionId())) {
            this.updateExpenseData(callBackData);
        } else if (callBackData != null && "rim_fpzs_attach_edit".equals(closedCallBackEvent.getActionId())) {
            this.updateAttachData(callBackData);
        }
    }

}
