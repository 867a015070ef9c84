package kd.imc.rim.formplugin.collector;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.expense.domain.ExpenseAttachDTO;
import kd.imc.rim.common.expense.domain.ExpenseCoverDTO;
import kd.imc.rim.common.expense.domain.ExpenseDTO;
import kd.imc.rim.common.expense.domain.ExpenseInvoiceDTO;
import kd.imc.rim.common.invoice.collector.InvoiceCollectPluginService;
import kd.imc.rim.common.license.LicenseFormPlugin;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.FileUtils;

public class InvSignByExpensePlugin extends LicenseFormPlugin implements UploadListener,RowClickEventListener {

    private static Log logger = LogFactory.getLog(InvSignByExpensePlugin.class);

    private void saveSignLog(ExpenseDTO expenseDTO, JSONObject invoiceJson, boolean isValidate) {
        RequestContext cotext = RequestContext.get();
        DynamicObject logObj = BusinessDataServiceHelper.newDynamicObject("rim_invsign_log");
        // 创建者
        logObj.set("creater", cotext.getCurrUserId());
        // 创建日期
        logObj.set("createdate", new Date());
        // traceId
        logObj.set("traceid", cotext.getTraceId());
        // 单据号
        logObj.set("expense_num", expenseDTO.getExpenseNum());
        // 报销单id
        logObj.set("expense_id", expenseDTO.getExpenseId());
        //批次号
        logObj.set("batch",expenseDTO.getBatch());

        // 签收类型
        if (isValidate) {
            logObj.set("sign_type", "1");
        } else {
            logObj.set("sign_type", "2");
        }

        List<ExpenseInvoiceDTO> invoiceList = expenseDTO.getInvoiceList();
        List<ExpenseAttachDTO> attachList = expenseDTO.getAttachDTOList();
        if (invoiceList != null) {
            // 发票数
            logObj.set("invoice_count", invoiceList.size());
            // 查看发票-报账单绑定关系
            List<String> serialList = new ArrayList<>(invoiceList.size());
            for (ExpenseInvoiceDTO invoiceDto : invoiceList) {
                serialList.add(invoiceDto.getSerialNo());
            }
            QFilter filter = new QFilter("serial_no", "in", serialList);
            DynamicObjectCollection expenseCollect = QueryServiceHelper.query("rim_expense_relation",
                    "serial_no,status,expense_num", filter.toArray());
            Map<String, Set<String>> expenseMap = new HashMap<>(invoiceList.size());
            Map<String, Integer> statusMap = new HashMap<>(invoiceList.size());
            for (DynamicObject obj : expenseCollect) {
                String expenseNo = obj.getString("expense_num");
                String serial_no = obj.getString("serial_no");
                if (expenseDTO.getExpenseNum().equals(expenseNo)) {
                    continue;
                }
                Set<String> set = expenseMap.get(serial_no);
                if (set == null) {
                    set = new HashSet<>(4);
                }
                set.add(expenseNo);
                expenseMap.put(serial_no, set);
                Integer status = statusMap.get(serial_no);
                if (status == null) {
                    status = 1;
                }
                Integer currentStats = BigDecimalUtil.transDecimal(obj.getString("status")).intValue();
                if (currentStats > status) {
                    status = currentStats;
                }
                statusMap.put(serial_no, status);
            }

            for (ExpenseInvoiceDTO invoiceDto : invoiceList) {
                DynamicObject item = logObj.getDynamicObjectCollection("invoice_entryentity").addNew();
                JSONObject invoice = invoiceJson.getJSONObject(invoiceDto.getSerialNo());
                // 发票验证信息
                String validateMessage = invoice.getString("validateMessage");
                item.set("serial_no", invoiceDto.getSerialNo()); // 序列号
                item.set("invoice_no", invoice.getString("invoiceNo")); // 发票号码
                item.set("invoice_code", invoice.getString("invoiceCode")); // 发票代码
                if (statusMap.get(invoiceDto.getSerialNo()) != null) {
                    item.set("expense_status", statusMap.get(invoiceDto.getSerialNo())); // 报账单状态
                } else {
                    item.set("expense_status", "1");
                }
                if (expenseMap.get(invoiceDto.getSerialNo()) != null) {
                    Set<String> noSet = expenseMap.get(invoiceDto.getSerialNo());
                    String num = String.join(",", noSet);
                    if (num.length() > 450) {
                        item.set("exists_num", num.substring(0, 450)); // 已存在的单据编号
                    } else {
                        item.set("exists_num", num); // 已存在的单据编号
                    }
                } else {
                    item.set("expense_status", "1"); // 报账单状态
                }
                if (validateMessage != null && validateMessage.length() > 500) {
                    item.set("verify_msg", validateMessage.substring(0, 500)); // 验证描述
                } else {
                    item.set("verify_msg", validateMessage); // 验证描述
                }
                item.set("invoice_amount", BigDecimalUtil.transDecimal(invoice.get("invoiceAmount"))); // 发票金额
                item.set("total_tax_amount", BigDecimalUtil.transDecimal(invoice.get("totalTaxAmount"))); // 税额
                item.set("total_amount", BigDecimalUtil.transDecimal(invoice.get("totalAmount"))); // 总金额
                item.set("invoice_type", InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoice.getString("invoiceType")));
            }
        }
        if (attachList != null) {
            logObj.set("attach_count", attachList.size());
        }

        SaveServiceHelper.save(new DynamicObject[] { logObj });
    }

    /**
     * 简单验证
     *
     * @param selectRows
     *            选择行
     * @param invoiceJson
     *            发票数据
     */
    private boolean validateInvoice(int[] selectRows, JSONObject invoiceJson,
                                    Map<String, List<String>> expenseAndInvoiceMap, Map<String, ExpenseDTO> expenseDTOMap, Map<String, String> expenseSerialNoMap) {
        Set<String> expenseNumSet = new HashSet<>(selectRows.length);
        logger.info("validateInvoice:{}", invoiceJson);
        String expenseNum = null;
        Pattern batchPattern = getBatchPattern();
        String batch = null;
        for (int i = 0; i < selectRows.length; i++) {
            int rowIndex = selectRows[i];
            DynamicObject dynamicObject = getModel().getEntryRowEntity("treeEntryEntity", rowIndex);
            if (ObjectUtils.isEmpty(dynamicObject)) {
                continue;
            }
            String serialNo = dynamicObject.getString("serial_no");
            JSONObject invoice = invoiceJson.getJSONObject(serialNo);
            if ("batch".equals(dynamicObject.getString("image_type"))) {
                if(batchPattern!=null){
                    String ducExpenseNum = dynamicObject.getString("expense_num");
                    if (batchPattern.matcher(ducExpenseNum).find()) {
                        batch = ducExpenseNum;
                    }else{
                        this.getView().showTipNotification(String.format(ResManager.loadKDString("第%1$s行批次号格式错误","InvSignByExpensePlugin_118", "imc-rim-formplugin"), rowIndex+1), 3000);
                        return false;
                    }
                }
            } else if ("cover".equals(dynamicObject.getString("image_type"))) {

                // 单号重复判断
                String ducExpenseNum = dynamicObject.getString("expense_num");
                if (!expenseNumSet.add(ducExpenseNum)) {
                    this.getView().showTipNotification(ResManager.loadKDString("单据号不能重复", "InvSignByExpensePlugin_102", "imc-rim-formplugin")
                            , 3000);
                    return true;
                }
                expenseNum = serialNo;
                expenseSerialNoMap.put(serialNo, ducExpenseNum);
                ExpenseDTO dto = new ExpenseDTO();
                dto.setExpenseId(ducExpenseNum);
                dto.setExpenseNum(ducExpenseNum);
                dto.setResource("6");
                dto.setStatus("60");
                dto.setOrgId(RequestContext.get().getOrgId());
                dto.setBillUser(RequestContext.get().getUserId());
                dto.setInvoiceList(new ArrayList(2));
                dto.setAttachDTOList(new ArrayList(2));
                dto.setRowIndex(rowIndex);
                if(batchPattern!=null){
                    if(StringUtils.isEmpty(batch)){
                        QFilter filter = new QFilter("expense_id", "=", dto.getExpenseId());
                        DynamicObject obj =  QueryServiceHelper.queryOne("rim_expense", "batch",filter.toArray() );
                        if(obj!=null){
                            batch =obj.getString("batch");
                        }
                    }
                   if(StringUtils.isEmpty(batch)){
                       this.getView().showTipNotification(String.format(ResManager.loadKDString("第%1$s行批次号不能为空","InvSignByExpensePlugin_119", "imc-rim-formplugin"), rowIndex+1), 3000);
                       return false;
                   }
                    dto.setBatch(batch);
                }
                if (!ObjectUtils.isEmpty(invoice)) {
                    ExpenseCoverDTO expenseCoverDTO = new ExpenseCoverDTO();
                    String localUrl = invoice.getString("downloadUrl");
                    if (StringUtils.isEmpty(localUrl)) {
                        localUrl = invoice.getString("attach_url");
                    }
                    if (StringUtils.isEmpty(localUrl)) {
                        localUrl = invoice.getString("snapshotUrl");
                    }
                    if (StringUtils.isEmpty(localUrl)) {
                        localUrl = invoice.getString("snapshot_url");
                    }
                    String type = FileUtils.getFileType(localUrl);
                    if ("pdf".equalsIgnoreCase(type)) {
                        expenseCoverDTO.setFileType(1);
                    } else {
                        expenseCoverDTO.setFileType(2);
                    }
                    expenseCoverDTO.setLocalUrl(localUrl);
                    List<ExpenseCoverDTO> coverDTOList = new ArrayList(1);
                    coverDTOList.add(expenseCoverDTO);
                    dto.setCoverDTOList(coverDTOList);
                }
                expenseDTOMap.put(expenseNum, dto);
            } else if ("invoice".equals(dynamicObject.getString("image_type"))) {
                List<String> invoiceAndAttach = expenseAndInvoiceMap.get(expenseNum);
                if (invoiceAndAttach != null) {
                    if (!invoiceAndAttach.contains(serialNo)) {
                        this.getView().showTipNotification(ResManager.loadKDString("该单据前端业务人员没有采集该发票，不能做签收操作，请检查是否多扫或错扫", "InvSignByExpensePlugin_97", "imc-rim-formplugin"), 3000);
                        return true;
                    }
                }
                ExpenseInvoiceDTO expenseInvoiceDTO = new ExpenseInvoiceDTO();
                expenseInvoiceDTO.setSerialNo(serialNo);
                expenseInvoiceDTO.setRowIndex(rowIndex);
                ExpenseDTO expenseDTO = expenseDTOMap.get(expenseNum);
                if (expenseDTO != null) {
                    expenseDTO.getInvoiceList().add(expenseInvoiceDTO);
                }
            } else {
                List<String> invoiceAndAttach = expenseAndInvoiceMap.get(expenseNum);
                if (invoiceAndAttach != null) {
                    if (!invoiceAndAttach.contains(serialNo)) {
                        this.getView().showTipNotification(ResManager.loadKDString("该单据前端业务人员没有采集该附件，不能做签收操作，请检查是否多扫或错扫", "InvSignByExpensePlugin_103", "imc-rim-formplugin"), 3000);
                        return true;
                    }
                }
                ExpenseAttachDTO expenseAttachDTO = new ExpenseAttachDTO();
                expenseAttachDTO.setAttachType("2");
                expenseAttachDTO.setAttachName(invoice.getString("fileName"));
                expenseAttachDTO.setAttachUrl(invoice.getString("snapshotUrl"));
                expenseAttachDTO.setAttachRemark(invoice.getString("attachRemark"));
                expenseAttachDTO.setRelationType("1");
                expenseAttachDTO.setSerialNo(serialNo);
                expenseAttachDTO.setRowIndex(rowIndex);
                expenseAttachDTO.setAttachId(invoice.getString("id"));
                ExpenseDTO expenseDTO = expenseDTOMap.get(expenseNum);
                if (expenseDTO != null) {
                    expenseDTO.getAttachDTOList().add(expenseAttachDTO);
                }
            }
        }

        if (StringUtils.isEmpty(expenseNum)) {
            this.getView().showTipNotification(ResManager.loadKDString("签收失败，未勾选发票对应的单据封面", "InvSignByExpensePlugin_104", "imc-rim-formplugin"), 3000);
            return true;
        }
        return false;
    }



    /**
     * 删除已经结案的单据的图片和发票，如果该单据下面的图片和发票没有未成功的，就删
     *
     * @param expenseDTOMap
     *            已经结案的单据和对应的发票
     * @param expenseSerialNoMap
     *            已经结案单据的serial_no
     * @param failExpenseSerialNoSet
     *            失败的已经结案单据的serial_no
     */
    private void removeSignedRow(Map<String, ExpenseDTO> expenseDTOMap, Map<String, String> expenseSerialNoMap,
                                 Set<String> failExpenseSerialNoSet) {
        List<Integer> rowIndexs = new ArrayList<>(2); // 需要移除的索引
        JSONObject invoiceJson = InvoiceCollectPluginService.getInvoiceDataCache(this.getView().getPageId());
        if (invoiceJson == null) { return; }
        Iterator<Map.Entry<String, ExpenseDTO>> it = expenseDTOMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, ExpenseDTO> entry = it.next();
            String expenseSerialNo = entry.getKey();
            ExpenseDTO expenseDTO = entry.getValue();
            String expenseNumTemp = expenseSerialNoMap.get(expenseSerialNo);
            if (StringUtils.isEmpty(expenseNumTemp)) {
                continue;
            }
            // 如果签收失败则不删除
            if (failExpenseSerialNoSet.contains(expenseSerialNo)) {
                continue;
            }
            boolean expenseModeFlag = CollectionUtils.isEmpty(expenseDTO.getInvoiceList())
                    && CollectionUtils.isEmpty(expenseDTO.getAttachDTOList());
            if (expenseModeFlag) {
                continue;
            }
            boolean haveUnSign = false;
            for (ExpenseInvoiceDTO expenseInvoiceDTO : expenseDTO.getInvoiceList()) {
                String serialNo = expenseInvoiceDTO.getSerialNo();
                JSONObject invoice = invoiceJson.getJSONObject(serialNo);
                String invoice_info = invoice.getString("invoice_info");
                if (invoice_info.indexOf("or_1") == -1) {
                    haveUnSign = true;
                    break;
                }
            }
            if (!haveUnSign) {
                rowIndexs.add(expenseDTO.getRowIndex());
                for (ExpenseInvoiceDTO expenseInvoiceDTO : expenseDTO.getInvoiceList()) {
                    rowIndexs.add(expenseInvoiceDTO.getRowIndex());
                }
                for (ExpenseAttachDTO expenseAttachDTO : expenseDTO.getAttachDTOList()) {
                    rowIndexs.add(expenseAttachDTO.getRowIndex());
                }
            }
        }

        logger.info("需要移除的行：{}", rowIndexs);

        int[] selectRows = rowIndexs.stream().mapToInt(Integer::intValue).toArray();
        if (ArrayUtils.isEmpty(selectRows)) {
            logger.info("没有需要移除的行");
            refreshInvoiceGrid(null);
            return;
        }
        batchDeleteRow(selectRows, invoiceJson);
    }

    private void deleteRow(){

        int index = this.getModel().getEntryCurrentRowIndex("treeEntryEntity");

        DynamicObject dynamicObject = this.getModel().getEntryRowEntity("treeEntryEntity", index);

        logger.info("删除的索引是：[{}]，行数据是：[{}]", index, dynamicObject);

        // 删除发票缓存
        JSONObject dataJson = InvoiceCollectPluginService.getInvoiceDataCache(this.getView().getPageId());
        String serialNo = dynamicObject.getString("serial_no");
        JSONObject invoice = dataJson.getJSONObject(serialNo);
        logger.info("删除的发票数据是：[{}]", invoice);
        if(ObjectUtils.isEmpty(invoice)){
            return;
        }
        deleteOperate(index, dataJson, serialNo, invoice);
    }

    private void deleteOperate(int index, JSONObject dataJson, String serialNo, JSONObject invoice) {
        // 清除缓存中的序列号
        String cache = getPageCache().get("serial_no_index");
        JSONObject invoiceSeqCache;
        if(StringUtils.isNotEmpty(cache)){
            invoiceSeqCache = JSON.parseObject(cache);
        }else{
            invoiceSeqCache = new JSONObject();

        }
        // 清除缓存中的已经结案的报销单最后的位置
        String expenseMaxSeqCache = this.getPageCache().get("collect_expense_max_seq_cache");
        JSONObject expenseMaxIndex;
        if(StringUtils.isNotEmpty(expenseMaxSeqCache)){
            expenseMaxIndex = JSON.parseObject(expenseMaxSeqCache);
        }else{
            expenseMaxIndex = new JSONObject();

        }
        String expenseNumber = invoice.getString("expenseNum");
        if("cover".equals(invoice.getString("imageType"))){
            if(StringUtils.isNotEmpty(expenseNumber)) {
                expenseMaxIndex.remove(expenseNumber);
                invoiceSeqCache.remove(expenseNumber);
                this.getPageCache().put("collect_expense_max_seq_cache", expenseMaxIndex.toJSONString());
            }
        }

        invoiceSeqCache.remove(serialNo);
        getPageCache().put("serial_no_index", invoiceSeqCache.toJSONString());

        DynamicObjectCollection collection = this.getModel().getEntryEntity("treeEntryEntity");
        int maxRowIndex = collection.size() - 1;

        int selectRow = index;
        logger.info("切入点的索引是：[{}]", selectRow);
        if (selectRow < maxRowIndex) {
            // 补扫设置rescan_begin_index为当前index+1

            getPageCache().put("rescan_begin_index", String.valueOf(selectRow+1));
            // 补扫设置rescan_end_index为最大行索引
            getPageCache().put("rescan_end_index", String.valueOf(maxRowIndex));
            logger.info("补扫插入起始rowIndex是：[{}]，终止rowIndex是：[{}]", String.valueOf(selectRow+1), maxRowIndex);
        } else {
            // 删除的是最后一行,前一张扫描前的最大位置还原为前一张发票的位置

            // 如果存在前一行，说明删除当前行后还有至少一行数据
            int preRowIndex = index-1;
            if(preRowIndex>= 0){
                DynamicObject preDynamicObject = (DynamicObject)this.getModel().getEntryEntity("treeEntryEntity").get(preRowIndex);
                String preSerialNo = preDynamicObject.getString("serial_no");
                JSONObject preInvoiceObject = dataJson.getJSONObject(preSerialNo);
                boolean noExpenseNum = true;
                // 从前一行往前遍历，逐个查看是否是单据封面
                for(int i=index-1;i>=0;--i) {
                    DynamicObject invoiceObject = (DynamicObject)this.getModel().getEntryEntity("treeEntryEntity").get(i);
                    String serial_no = invoiceObject.getString("serial_no");
                    JSONObject preInvoice = dataJson.getJSONObject(serial_no);

                    String imageType = preInvoice.getString("imageType");
                    String expenseNum = preInvoice.getString("expenseNum");
                    if("cover".equals(imageType) && StringUtils.isNotEmpty(expenseNum)){
                        noExpenseNum = false;
                        String fileIndex = preInvoice.getString("fileIndex");
                        getPageCache().put("fileIndex", fileIndex);
                        getPageCache().put("collect_expenseNum", expenseNum);
                        expenseMaxIndex.put(expenseNum, preInvoiceObject.getString("fileIndex"));
                        this.getPageCache().put("collect_expense_max_seq_cache", expenseMaxIndex.toJSONString());
                        break;
                    }
                }
                // 如果没有单据封面影像，则更新至前一张影像
                if(noExpenseNum){
                    String fileIndex = preInvoiceObject.getString("fileIndex");
                    getPageCache().put("fileIndex", fileIndex);
                    getPageCache().remove("collect_expenseNum");
                }
            } else {
                // 没有数据了，全部清除
                InvoiceCollectPluginService.setInvoiceSeqCache(this.getView().getPageId(), "{}");
                InvoiceCollectPluginService.setInvoiceVerifyCache(this.getView().getPageId(), "{}");
                getPageCache().remove("fileIndex");
                getPageCache().remove("serial_no_index");
                getPageCache().remove("collect_expenseNum");
                getPageCache().remove("collect_expense_max_seq_cache");
            }
        }

        dataJson.remove(serialNo);
        InvoiceCollectPluginService.setInvoiceDataCache(this.getView().getPageId(), dataJson.toJSONString());

        // 删除成功后。排序并合并发票和单据
        sortExpenseInvoice("delete");
        // 清除补扫的起始和结束位置
        getPageCache().remove("rescan_begin_index");
        getPageCache().remove("rescan_end_index");

        // 刷新页面数据
        refreshInvoiceGrid(null);
        if(index>0){
            TreeEntryGrid entryGrid = (TreeEntryGrid)this.getView().getControl("treeEntryEntity");
            entryGrid.focusCell(index - 1, "operationcolumnap");
        }
    }

}
