package kd.imc.rim.formplugin.collector;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.regex.Pattern;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.collector.InvoiceCollectPluginService;
import kd.imc.rim.common.license.LicenseFormPlugin;

public class InvSignByExpensePlugin extends LicenseFormPlugin implements UploadListener, RowClickEventListener {
    private static Log logger = LogFactory.getLog(InvSignByExpensePlugin.class);

    private void afterReorder(String serialNo, JSONObject invoice){
        String expenseNum = getPageCache().get("collect_expenseNum");
        logger.info("[{}]重排序单据的流水号是[{}]", expenseNum, serialNo);
        String imageType = invoice.getString("imageType");
        if ("cover".equals(imageType)) {
            JSONArray barcodeArray = invoice.getJSONArray("barcode");
            if (!CollectionUtils.isEmpty(barcodeArray)) {
                //此时已为条形码识别的结果，则优先获取主单单据号
                String expenseNumTemp = (String) barcodeArray.get(0);
                if (StringUtils.isNotEmpty(expenseNumTemp)) {
                    expenseNum = expenseNumTemp;
                    serialNo = expenseNumTemp;
                    logger.info("重排序再一次设置的单据号是：[{}]", expenseNum);
                    getPageCache().put("collect_expenseNum", expenseNum);
                }
            }
        }
        String cache = getPageCache().get("serial_no_index");
        JSONObject invoiceSeqCache;
        if (StringUtils.isNotEmpty(cache)) {
            invoiceSeqCache = JSON.parseObject(cache);
        } else {
            invoiceSeqCache = new JSONObject();
        }
        Integer index = invoiceSeqCache.getInteger(serialNo);
        logger.info("流水号[{}]对应的重排序索引是[{}]", serialNo, index);
        if (index != null && StringUtils.isNotEmpty(serialNo)) {
            invoice.put("fileIndex", index);
            invoice.remove("tempFileIndex");
        } else {
            //单据号以及该单据的最大索引缓存
            String expenseMaxSeqCache = getPageCache().get("collect_expense_max_seq_cache");
            JSONObject expenseMaxIndex;
            if (StringUtils.isNotEmpty(expenseMaxSeqCache)) {
                expenseMaxIndex = JSON.parseObject(expenseMaxSeqCache);
            } else {
                expenseMaxIndex = new JSONObject();
            }
            logger.info("[{}]单据的重排序索引缓存是[{}]", expenseNum, expenseMaxIndex);
            if(StringUtils.isNotEmpty(expenseNum)){
                String maxIndex = expenseMaxIndex.getString(expenseNum);
                logger.info("[{}]单据的重排序最大索引是[{}]", expenseNum, maxIndex);
                if (StringUtils.isNotEmpty(maxIndex)) {
                    if ("attachment".equals(imageType)) {
                        int attachIndex = Integer.parseInt(maxIndex) + 1;
                        expenseMaxIndex.put(expenseNum, attachIndex);
                        getPageCache().put("collect_expense_max_seq_cache", expenseMaxIndex.toJSONString());
                        invoice.put("fileIndex", attachIndex);
                        invoice.remove("tempFileIndex");
                        logger.info("重排序重置索引是[{}]", attachIndex);
                        if (StringUtils.isNotEmpty(serialNo)) {
                            invoiceSeqCache.put(serialNo, attachIndex);
                            getPageCache().put("serial_no_index", invoiceSeqCache.toJSONString());
                        }
                    } else if ("invoice".equals(imageType)) {
                        int invoicesIndex = Integer.parseInt(maxIndex)+1;
                        expenseMaxIndex.put(expenseNum, invoicesIndex);
                        getPageCache().put("collect_expense_max_seq_cache", expenseMaxIndex.toJSONString());
                        invoice.put("fileIndex", invoicesIndex);
                        invoice.remove("tempFileIndex");
                        logger.info("重排序重置索引是[{}]", invoicesIndex);
                        if (StringUtils.isNotEmpty(serialNo)) {
                            invoiceSeqCache.put(serialNo, invoicesIndex);
                            getPageCache().put("serial_no_index", invoiceSeqCache.toJSONString());
                        }
                    }
                }
                else{
                    if("cover".equals(imageType)){
                        int expenseIndex = ObjectUtils.isEmpty(getPageCache().get("fileIndex"))? 1:(Integer.parseInt(getPageCache().get("fileIndex"))+500);
                        getPageCache().put("fileIndex",String.valueOf(expenseIndex));
                        expenseMaxIndex.put(expenseNum, expenseIndex);
                        getPageCache().put("collect_expense_max_seq_cache", expenseMaxIndex.toJSONString());
                        invoice.put("fileIndex", expenseIndex);
                        invoice.remove("tempFileIndex");
                        logger.info("重排序重置索引是[{}]", expenseIndex);
                        if (StringUtils.isNotEmpty(serialNo)) {
                            invoiceSeqCache.put(serialNo, expenseIndex);
                            getPageCache().put("serial_no_index", invoiceSeqCache.toJSONString());
                        }
                    }
                }
            }
            else {
                int beginIndex = ObjectUtils.isEmpty(getPageCache().get("fileIndex"))? 1:(Integer.parseInt(getPageCache().get("fileIndex"))+1);
                getPageCache().put("fileIndex",String.valueOf(beginIndex));
                invoice.put("fileIndex", beginIndex);
                logger.info("重排序重置索引是[{}]", beginIndex);
                if (StringUtils.isNotEmpty(serialNo)) {
                    invoiceSeqCache.put(serialNo, beginIndex);
                    getPageCache().put("serial_no_index", invoiceSeqCache.toJSONString());
                }
                invoice.remove("tempFileIndex");
            }
        }
    }

    /**
     * 识别
     *
     * @param serialNo
     * @param invoice
     */
    private void afterScanner(String serialNo, JSONObject invoice) {
        String expenseNum = getPageCache().get("collect_expenseNum");
        logger.info("[{}]扫描仪识别单据的流水号是[{}]", expenseNum, serialNo);
        if (InputInvoiceTypeEnum.OTHER_INVOICE.getCode().equals(invoice.getLong("invoiceType"))) {
            JSONArray barcodeArray = invoice.getJSONArray("barcode");
            if (!CollectionUtils.isEmpty(barcodeArray)) {
                //此时已为条形码识别的结果，则优先获取主单单据号
                String expenseNumTemp = (String) barcodeArray.get(0);
                if (StringUtils.isNotEmpty(expenseNumTemp)) {
                    expenseNum = expenseNumTemp;
                    serialNo = expenseNumTemp;
                    logger.info("扫描仪识别再一次设置的单据号是：[{}]", expenseNum);
                    getPageCache().put("collect_expenseNum", expenseNum);
                }
            }
        }
        String cache = getPageCache().get("serial_no_index");
        JSONObject invoiceSeqCache;
        if (StringUtils.isNotEmpty(cache)) {
            invoiceSeqCache = JSON.parseObject(cache);
        } else {
            invoiceSeqCache = new JSONObject();
        }
        Integer index = invoiceSeqCache.getInteger(serialNo);
        logger.info("流水号[{}]对应的扫描仪识别索引是[{}]", serialNo, index);
        if (index != null && StringUtils.isNotEmpty(serialNo)) {//复排
            invoice.put("fileIndex", index);
            setImageType(invoice);
            invoice.remove("tempFileIndex");
        } else {
            //也可能是增加或者覆盖，都要维护缓存
            //单据号以及该单据的最大索引缓存
            String expenseMaxSeqCache = getPageCache().get("collect_expense_max_seq_cache");
            JSONObject expenseMaxIndex;
            if (StringUtils.isNotEmpty(expenseMaxSeqCache)) {
                expenseMaxIndex = JSON.parseObject(expenseMaxSeqCache);
            } else {
                expenseMaxIndex = new JSONObject();
            }
            logger.info("[{}]单据的扫描仪识别索引缓存是[{}]", expenseNum, expenseMaxIndex);
            if(StringUtils.isNotEmpty(expenseNum)){
                String maxIndex = expenseMaxIndex.getString(expenseNum);
                logger.info("[{}]单据的扫描仪识别最大索引是[{}]", expenseNum, maxIndex);
                setImageType(invoice);
                if (StringUtils.isNotEmpty(maxIndex)) {   //先存在该单据，再判断是否是覆盖还是增加
                    if (InputInvoiceTypeEnum.OTHER_INVOICE.getCode().equals(invoice.getLong("invoiceType"))) {
                        JSONArray barcodeArray = invoice.getJSONArray("barcode");
                        if (CollectionUtils.isEmpty(barcodeArray) || StringUtils.isEmpty(barcodeArray.get(0) + "")) {
                            //如果为附件
                            int attachIndex = Integer.parseInt(maxIndex) + 1;
                            expenseMaxIndex.put(expenseNum, attachIndex);
                            getPageCache().put("collect_expense_max_seq_cache", expenseMaxIndex.toJSONString());
                            invoice.put("fileIndex", attachIndex);
                            invoice.remove("tempFileIndex");
                            logger.info("扫描仪识别重置索引是[{}]", attachIndex);
                            if (StringUtils.isNotEmpty(serialNo)) {
                                invoiceSeqCache.put(serialNo, attachIndex);
                                getPageCache().put("serial_no_index", invoiceSeqCache.toJSONString());
                            }
                        }
                    } else {
                        int invoicesIndex = Integer.parseInt(maxIndex) + 1;
                        expenseMaxIndex.put(expenseNum, invoicesIndex);
                        getPageCache().put("collect_expense_max_seq_cache", expenseMaxIndex.toJSONString());
                        invoice.put("fileIndex", invoicesIndex);
                        invoice.remove("tempFileIndex");
                        logger.info("扫描仪识别重置索引是[{}]", invoicesIndex);
                        if (StringUtils.isNotEmpty(serialNo)) {
                            invoiceSeqCache.put(serialNo, invoicesIndex);
                            getPageCache().put("serial_no_index", invoiceSeqCache.toJSONString());
                        }
                    }
                }else{
                    int expenseIndex = ObjectUtils.isEmpty(getPageCache().get("fileIndex"))? 1:(Integer.parseInt(getPageCache().get("fileIndex"))+500);
                    getPageCache().put("fileIndex",String.valueOf(expenseIndex));
                    expenseMaxIndex.put(expenseNum, expenseIndex);
                    getPageCache().put("collect_expense_max_seq_cache", expenseMaxIndex.toJSONString());
                    invoice.put("fileIndex", expenseIndex);
                    invoice.remove("tempFileIndex");
                    logger.info("扫描仪识别重置索引是[{}]", expenseIndex);
                    if (StringUtils.isNotEmpty(serialNo)) {
                        invoiceSeqCache.put(serialNo, expenseIndex);
                        getPageCache().put("serial_no_index", invoiceSeqCache.toJSONString());
                    }
                }
            }
            //没有单据号
            else{
                int beginIndex = ObjectUtils.isEmpty(getPageCache().get("fileIndex"))? 1:(Integer.parseInt(getPageCache().get("fileIndex"))+1);
                getPageCache().put("fileIndex",String.valueOf(beginIndex));
                invoice.put("fileIndex", beginIndex);
                logger.info("扫描仪识别重置索引是[{}]", beginIndex);
                if (StringUtils.isNotEmpty(serialNo)) {
                    invoiceSeqCache.put(serialNo, beginIndex);
                    getPageCache().put("serial_no_index", invoiceSeqCache.toJSONString());
                }
                setImageType(invoice);
                invoice.remove("tempFileIndex");
            }
        }
    }

    /**
     * 设置图片类型
     *
     * @param invoice
     */
    private void setImageType(JSONObject invoice) {
        if (InputInvoiceTypeEnum.OTHER_INVOICE.getCode().equals(invoice.getLong("invoiceType"))) {
            JSONArray barcodeArray = invoice.getJSONArray("barcode");
            if (CollectionUtils.isEmpty(barcodeArray) ||StringUtils.isEmpty(barcodeArray.get(0) + "")) {
                invoice.put("imageType", "attachment");
            } else {
                Pattern pattern = getBatchPattern();
                boolean isBatch = false;
                if (pattern != null) {
                    if (pattern.matcher(barcodeArray.getString(0)).find()) {
                        isBatch = true;
                        invoice.put("imageType", "batch");
                    }
                }
                if (!isBatch) {
                    Pattern coverpattern = getCoverPattern();
                    if (coverpattern != null) {
                        if (coverpattern.matcher(barcodeArray.getString(0)).find()) {
                            invoice.put("imageType", "cover");
                        } else {
                            invoice.put("imageType", "attachment");
                        }
                    } else {
                        invoice.put("imageType", "cover");
                    }
                }
            }
        } else if (InvoiceCollectPluginService.typeofsalerlist.equals(invoice.getLong("invoiceType"))){
            invoice.put("imageType","");
        }else {
            invoice.put("imageType", "invoice");
        }
    }

    /**
     * 更新发票列表
     * @param operate
     */
    private void refreshInvoiceGrid(String operate){
        getPageCache().put("change","1");
        JSONObject invoiceJson = InvoiceCollectPluginService.getInvoiceDataCache(getView().getPageId());
        String cache = getPageCache().get("serial_no_index");
        String expenseMaxSeqCache = getPageCache().get("collect_expense_max_seq_cache");
        logger.info("最后顺序缓存：{}",cache);
        logger.info("单据号最大索引缓存：{}",expenseMaxSeqCache);
        if (invoiceJson != null) {
            updateExpenseInvoiceGrid(invoiceJson, operate);
        }
        if(invoiceJson!=null){
            boolean initFlexFlag = false;
            getView().setVisible(initFlexFlag, new String[]{"flex_init"});
            getView().setVisible(Boolean.TRUE,new String[]{"flex_invoice_list"});
        }
        getPageCache().remove("change");
    }
}
