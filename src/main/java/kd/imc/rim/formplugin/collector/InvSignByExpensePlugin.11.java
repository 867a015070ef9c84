package kd.imc.rim.formplugin.collector;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dlock.DLock;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.imc.rim.common.constant.CollectTypeEnum;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.collector.InvoiceCollectPluginService;
import kd.imc.rim.common.invoice.query.InvoiceQueryService;
import kd.imc.rim.common.invoice.verify.VerifyUtil;
import kd.imc.rim.common.license.LicenseFormPlugin;
import kd.imc.rim.common.utils.ImcConfigUtil;
import kd.imc.rim.common.utils.UUID;

public class InvSignByExpensePlugin extends LicenseFormPlugin implements UploadListener, RowClickEventListener {

    private static Log logger = LogFactory.getLog(InvSignByExpensePlugin.class);

    /**
     * 展示发票编辑页面
     */
    private void showInvoiceEdit(String serialNo) {
        FormShowParameter param = new FormShowParameter();
        param.setCaption(ResManager.loadKDString("发票预览", "InvSignByExpensePlugin_116", "imc-rim-formplugin", new Object[0]));
        Map<String, Object> customParams = new HashMap<String, Object>(8);
        JSONObject cacheJson = InvoiceCollectPluginService.getInvoiceDataCache(getView().getPageId());
        JSONObject invoiceJson = cacheJson.getJSONObject(serialNo);
        if (ObjectUtils.isEmpty(invoiceJson)){//缓存中没有时按流水号查询生成JSONObject
            Map<String,DynamicObject> mainDetailMap = VerifyUtil.queryInvoiceDynamicObjectBySerialNo(serialNo);
            DynamicObject detail =  mainDetailMap.get("detail");
            invoiceJson = JSON.parseObject(JSON.toJSONString(detail));
        }
        setInvoiceFiled(invoiceJson);
        // 参数
        int invoiceIndex = 0;
        customParams.put("invoice", invoiceJson);
        customParams.put("row", invoiceIndex);
        // 允许编辑时切换为编辑模式
        if (InvoiceCollectPluginService.canEditInvoice(invoiceJson)) {
            customParams.put("editAllow", Boolean.TRUE);
            param.setCaption(ResManager.loadKDString("发票编辑", "InvSignByExpensePlugin_117", "imc-rim-formplugin", new Object[0]));
        }
        JSONObject businessParam = getBusinessParam(CollectTypeEnum.PC_UPLOAD.getCode());
        invoiceJson.put("org_id",businessParam.getString("org_id"));
        param.setCustomParams(customParams);
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setFormId("rim_inv_collect_edit");
        CloseCallBack closeCallBack = new CloseCallBack(this, "editCallback");
        param.setCloseCallBack(closeCallBack);
        getView().showForm(param);
    }

    private void setInvoiceFiled(JSONObject invoiceJson) {
        String serialNo = invoiceJson.getString("serialNo");
        if (StringUtils.isEmpty(serialNo)) {
            return;
        }
        QFilter qFilter = new QFilter("serial_no","=", serialNo);
        InvoiceQueryService invoiceQueryService = new InvoiceQueryService();
        DynamicObjectCollection collection = invoiceQueryService.findByFilter("collect_type", qFilter);
        if (!CollectionUtils.isEmpty(collection)) {
            invoiceJson.put("collect_type", collection.get(0).getString("collect_type"));
        }
    }

    /**
     * 重新设置发票索引（文件索引和所属费用相关）
     */
    public JSONObject recountFileIndex(String pageId, Map<String, Object> customParam, int invoiceIndex,
        JSONObject invoice) {
        DLock lock =
            DLock.create("recountFileIndex" + pageId, ResManager.loadKDString("重新设置发票索引", "InvSignByExpensePlugin_120", "imc-rim-formplugin", new Object[0]));
        try {
            int seq = 0;
            while (seq < 30) {
                if (lock.tryLock(500)) {
                    try {
                        JSONObject dataJson = InvoiceCollectPluginService.getInvoiceDataCache(pageId);
                        logger.info("调用重新设置发票索引方法的次数");
                        String serialNo = invoice.getString("serialNo");
                        if (StringUtils.isEmpty(serialNo)) {
                            serialNo = UUID.randomUUIDZero();
                            invoice.put("serialNo", serialNo);
                        }
                        // 获取缓存的费用报销单数据
                        String expenseNum = new PageCache(pageId).get("collect_expenseNum");
                        logger.info("[{}]单据的流水号是[{}]",expenseNum,serialNo);
                        if (InputInvoiceTypeEnum.OTHER_INVOICE.getCode().equals(invoice.getLong("invoiceType"))) {
                            JSONArray JSONArray = invoice.getJSONArray("barcode");
                            if (!CollectionUtils.isEmpty(JSONArray)) {
                                String expenseNumTemp = (String)JSONArray.get(0);
                                if (StringUtils.isNotEmpty(expenseNumTemp)) {
                                    // 条码中带有单据号
                                    expenseNum = expenseNumTemp;
                                    serialNo = expenseNumTemp;
                                    logger.info("再一次设置的单据号是：[{}]",expenseNum);
                                    new PageCache(pageId).put("collect_expenseNum", expenseNum);
                                }
                            }
                        }
                        String cache = new PageCache(pageId).get("serial_no_index");
                        JSONObject invoiceSeqCache;
                        if (StringUtils.isNotEmpty(cache)) {
                            invoiceSeqCache = JSON.parseObject(cache);
                        } else {
                            invoiceSeqCache = new JSONObject();
                        }
                        //获取明细唯一编号对应的索引
                        Integer index = invoiceSeqCache.getInteger(serialNo);
                        logger.info("流水号[{}]对应的索引是[{}]",serialNo,index);
                        setImageType(invoice);
                        if (index != null && StringUtils.isNotEmpty(serialNo)) {
                            invoice.put("fileIndex", index);
                            return dataJson;
                        }

                        // 获取缓存的索引信息
                        String expenseMaxSeqCache = new PageCache(pageId).get("collect_expense_max_seq_cache");
                        JSONObject expenseMaxIndex;
                        if (StringUtils.isNotEmpty(expenseMaxSeqCache)) {
                            expenseMaxIndex = JSON.parseObject(expenseMaxSeqCache);
                        } else {
                            expenseMaxIndex = new JSONObject();
                        }
                        logger.info("[{}]单据的索引缓存是[{}]",expenseNum,expenseMaxIndex);
                        if (StringUtils.isNotEmpty(expenseNum)) {
                            // 获取该单据下的最大序号（索引）
                            String maxIndex = expenseMaxIndex.getString(expenseNum);
                            logger.info("[{}]单据的最大索引是[{}]",expenseNum,maxIndex);
                            if (StringUtils.isNotEmpty(maxIndex)) {
                                if (InputInvoiceTypeEnum.OTHER_INVOICE.getCode().equals(invoice.getLong("invoiceType"))) {
                                    // 其他发票，仅在条码中没有单据号时递增索引
                                    JSONArray barcode = invoice.getJSONArray("barcode");
                                    if (CollectionUtils.isEmpty(barcode) || StringUtils.isEmpty(barcode.get(0) + "")) {
                                        // 在最大索引上递增
                                        int attachIndex = Integer.parseInt(maxIndex) + 1;
                                        expenseMaxIndex.put(expenseNum, attachIndex);
                                        new PageCache(pageId).put("collect_expense_max_seq_cache",
                                            expenseMaxIndex.toJSONString());
                                        invoice.put("fileIndex", attachIndex);
                                        logger.info("重置索引是[{}]",attachIndex);
                                        //更新流水号对应的缓存
                                        if(StringUtils.isNotEmpty(serialNo)){
                                            invoiceSeqCache.put(serialNo,attachIndex);
                                            new PageCache(pageId).put("serial_no_index", invoiceSeqCache.toJSONString());
                                        }
                                    }
                                } else {
                                    // 非其他发票，直接获取序号，更新索引
                                    int invoicesIndex = Integer.parseInt(maxIndex) + 1;
                                    expenseMaxIndex.put(expenseNum, invoicesIndex);
                                    new PageCache(pageId).put("collect_expense_max_seq_cache",
                                        expenseMaxIndex.toJSONString());
                                    invoice.put("fileIndex", invoicesIndex);
                                    logger.info("重置索引是[{}]",invoicesIndex);
                                    if(StringUtils.isNotEmpty(serialNo)){
                                        invoiceSeqCache.put(serialNo,invoicesIndex);
                                        new PageCache(pageId).put("serial_no_index", invoiceSeqCache.toJSONString());
                                    }
                                }
                            } else {
                                // 新单据，索引在上一个索引基础上加500
                                int expenseIndex = ObjectUtils.isEmpty(new PageCache(pageId).get("fileIndex"))
                                    ? invoiceIndex + 1
                                    : Integer.parseInt(new PageCache(pageId).get("fileIndex")) + 500;
                                new PageCache(pageId).put("fileIndex", String.valueOf(expenseIndex));
                                // 更新缓存
                                expenseMaxIndex.put(expenseNum, expenseIndex);
                                new PageCache(pageId).put("collect_expense_max_seq_cache",
                                    expenseMaxIndex.toJSONString());
                                invoice.put("fileIndex", expenseIndex);
                                logger.info("重置索引是[{}]",expenseIndex);
                                if(StringUtils.isNotEmpty(serialNo)){
                                    invoiceSeqCache.put(serialNo,expenseIndex);
                                    new PageCache(pageId).put("serial_no_index", invoiceSeqCache.toJSONString());
                                }
                            }
                        } else {
                            // 没有单据号，索引逐一递增
                            int beginIndex = ObjectUtils.isEmpty(new PageCache(pageId).get("fileIndex"))
                                ? invoiceIndex + 1 : Integer.parseInt(new PageCache(pageId).get("fileIndex")) + 1;
                            new PageCache(pageId).put("fileIndex", String.valueOf(beginIndex));
                            invoice.put("fileIndex", beginIndex);
                            logger.info("重置索引是[{}]",beginIndex);
                            if(StringUtils.isNotEmpty(serialNo)){
                                invoiceSeqCache.put(serialNo,beginIndex);
                                new PageCache(pageId).put("serial_no_index", invoiceSeqCache.toJSONString());
                            }
                        }

                        return dataJson;
                    } finally {
                        lock.unlock();
                    }
                }
                seq++;
            }
        } finally {
            lock.close();
        }
        return null;
    }

    /**
     * 同一文件索引的附件只保留一份明细
     */
    private JSONObject clearDoubleAttachment(JSONObject dataJson) {
        Set<String> set = new HashSet<>(4);
        List<String> removeset = new ArrayList<>(4);
        for(Map.Entry<String ,Object> entry : dataJson.entrySet()){
            String key = entry.getKey();
            JSONObject invoice = dataJson.getJSONObject(key);
            if(ObjectUtils.isEmpty(invoice)){
                continue;
            }
            String fileIndex = invoice.getString("fileIndex");
            String imageType = invoice.getString("imageType");
            if("attachment".equals(imageType)
                && StringUtils.isNotEmpty(fileIndex)
                && !set.add(fileIndex)){
                removeset.add(key);
            }
        }
        removeset.forEach(val -> dataJson.remove(val));
        return dataJson;
    }

    private Pattern getBatchPattern(){
        String pat = ImcConfigUtil.getValue("rim_invsign", "batchpattern");
        if(!StringUtils.isEmpty(pat)){
            return Pattern.compile(pat);
        }
        return null;
    }

    private Pattern getCoverPattern(){
        String pat = ImcConfigUtil.getValue("rim_invsign", "coverpattern");
        if(!StringUtils.isEmpty(pat)){
            return Pattern.compile(pat);
        }
        return null;
    }
}
