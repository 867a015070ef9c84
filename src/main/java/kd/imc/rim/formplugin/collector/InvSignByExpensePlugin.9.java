package kd.imc.rim.formplugin.collector;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;
import kd.imc.rim.common.constant.CollectTypeEnum;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.RimPermItemEnum;
import kd.imc.rim.common.invoice.collector.InvoiceCollectPluginService;
import kd.imc.rim.common.invoice.collector.ScannerService;
import kd.imc.rim.common.invoice.recognition.impl.RecognitionCheckTask;
import kd.imc.rim.common.invoice.verify.dto.VerifyResultDto;
import kd.imc.rim.common.license.LicenseFormPlugin;
import kd.imc.rim.common.service.DialogService;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.PermissionUtils;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.UUID;

public class InvSignByExpensePlugin extends LicenseFormPlugin implements UploadListener, RowClickEventListener {

    private static Log logger = LogFactory.getLog(InvSignByExpensePlugin.class);

    /**
     * 鉴权
     * @param permItemEnum 权限项
     * @param metadataId 实体元数据id
     * @return 是否有权限
     */
    public boolean checkPermission(RimPermItemEnum permItemEnum, String metadataId) {
        String entityId = PermissionUtils.getEntityIdByView(this.getView());
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityId);
        String appId = mainEntityType.getAppId();
        boolean havePermission = true;
        RequestContext requestContext = RequestContext.get();
        if (PermissionServiceHelper.checkPermission(Long.parseLong(requestContext.getUserId()),
                requestContext.getOrgId(), appId, entityId, permItemEnum.getPermId()) != 1) {
            havePermission = false;
        }
        return havePermission;
    }

    // 获取业务参数
    private JSONObject getBusinessParam(String collectType) {
        JSONObject businessParam = new JSONObject();

        if (this.getView().getPageCache().get("businessParam") != null) {
            businessParam = JSON.parseObject(this.getView().getPageCache().get("businessParam"));
        } else {
            RequestContext request = RequestContext.get();
            businessParam.put("collect_type", collectType);
            businessParam.put("resource", "收票管理");
            businessParam.put("isAdmin", PermissionUtils.checkPermission(request.getUserId(), request.getOrgId(), this.getView(),
                    "1PAFGP5MO1NU"));
            String state = RimConfigUtils.getConfig("original_state");
            if ("1".equals(state)) {
                businessParam.put("originalState", "1");
            }
            businessParam.put("resourcePlugin", "sign_by_expense");
            businessParam.put("billType", "adqs");
            getView().getPageCache().put("businessParam", businessParam.toJSONString());
        }
        logger.info("发票签收采集参数:" + businessParam);
        return businessParam;
    }

    /**
     * 自定义弹出页面
     *
     * @param formId        弹出页面的id
     * @param customParams  自定义参数
     * @param callBackHandler 回调方法id
     * @return 弹出页面的参数对象
     */
    private FormShowParameter newPage(String formId, Map<String, Object> customParams, String callBackHandler) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setShowTitle(true);
        showParameter.setCustomParams(customParams);
        showParameter.setFormId(formId);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        if (StringUtils.isNotEmpty(callBackHandler)) {
            CloseCallBack closeCallBack = new CloseCallBack(this, callBackHandler);
            showParameter.setCloseCallBack(closeCallBack);
        }
        return showParameter;
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        String eventArgs = e.getEventArgs();
        if (Objects.equals(e.getEventName(), "scanner_fail")) {
            if (ScannerService.scannerFail(this, eventArgs)) {
                this.scannerProcess("uploadFinish");
            }
        } else if (Objects.equals(e.getEventName(), "scanner_uploadFinish")) {
            logger.info("扫描仪上传成功：" + eventArgs);
            if (!ScannerService.uploadFinish(eventArgs)) {
                JSONObject json = JSON.parseObject(eventArgs);
                JSONObject data = json.getJSONObject("data");
                String imagesNum = data.getString("imagesNum");
                this.getPageCache().put("imagesNum",imagesNum);
                this.scannerProcess("uploadFinish");
            }
        }  else if (Objects.equals(e.getEventName(), "scanner_success")) {
            logger.info("扫描仪：" + eventArgs);
            JSONObject json = JSON.parseObject(eventArgs);
            JSONObject data = json.getJSONObject("data");
            String url = data.getString("url");
            String name = data.getString("name");
            int index = data.getIntValue("index");
            JSONObject invoiceSeqCache = InvoiceCollectPluginService.getInvoiceSeqCache(this.getView().getPageId());
            invoiceSeqCache.put(name,index);
            InvoiceCollectPluginService.setInvoiceSeqCache(this.getView().getPageId(),invoiceSeqCache.toJSONString());
            JSONObject businessParam = getBusinessParam(CollectTypeEnum.PC_SCANNER.getCode());
            ScannerService.recognitionInvoice("collect", this.getView().getPageId(), url, name, businessParam, null);
        } else if (Objects.equals(e.getEventName(), "dialog")) {
            process(eventArgs);
        } else if (Objects.equals("show_verify_html", e.getEventName())) {
            // 验真后合规性检查提示悬浮
            if (StringUtils.isNotEmpty(eventArgs)) {
                int index = Integer.parseInt(eventArgs);
                DynamicObject dynamicObject = this.getModel().getEntryRowEntity("treeEntryEntity", index);
                if (ObjectUtils.isEmpty(dynamicObject)) {
                    return;
                }
                String serialNo = dynamicObject.getString("serial_no");
                logger.info("合规性校验提示索引：[{}]的临时索引是：[{}]", serialNo, index);
                JSONObject invoiceJson = InvoiceCollectPluginService.getInvoiceDataCache(this.getView().getPageId());
                JSONObject invoice = invoiceJson.getJSONObject(serialNo);
                logger.info("缓存的发票信息：[{}]", invoice);
                String resultHtml = invoice.getString("validateMessage_html");
                if (StringUtils.isEmpty(resultHtml)) {
                    return;
                }

                // 提示信息的行数
                int blackListTxt = 0;
                List<VerifyResultDto> resultList = JSON.parseArray(JSON.toJSONString(invoice.get("verifyResult")), VerifyResultDto.class);
                if (!CollectionUtils.isEmpty(resultList)) {
                    for (VerifyResultDto verifyResultDto : resultList) {
                        String msg = verifyResultDto.getMsg();
                        DecimalFormat decimalFormat = new DecimalFormat("0.00");
                        String divide = decimalFormat.format((float) msg.length() / 21);
                        double count = Double.parseDouble(divide);
                        count = Math.floor(count);
                        blackListTxt += (int) count;
                    }
                }
                Map<String, Object> customParams = new HashMap<>(1);
                customParams.put("validateMessage_html", resultHtml);
                customParams.put("verifyResult", invoice.get("verifyResult"));
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setShowTitle(false);
                showParameter.setCustomParams(customParams);
                showParameter.setFormId("rim_inv_verify_info");
                showParameter.getOpenStyle().setShowType(ShowType.Floating);
                StyleCss style = new StyleCss();
                style.setWidth("300");

                // 统计 div、img、p 标签出现的次数（每个标签替换掉 4 个字符）
                int div = resultHtml.length() - resultHtml.replaceAll("<div","").length();
                int img = resultHtml.length() - resultHtml.replaceAll("<img","").length();
                int p = resultHtml.length() - resultHtml.replaceAll("</p>","").length();

                // 按标签数量和提示行数估算浮窗高度
                int length = (div / 4 * 15)  + (img / 4 * 22)  + (p / 4 * 15) + blackListTxt * 5;
                style.setHeight(length + "");
                showParameter.getOpenStyle().setInlineStyleCss(style);
                this.getView().showForm(showParameter);
            }
        }
    }

    /**
     * 扫描仪进度条
     *
     * @param type 调用类型（uploadFinish 或 dialog）
     */
    public void scannerProcess(String type) {
        String pageId = this.getView().getPageId();
        try (DLock lock = DLock.create("scannerProcess" + pageId,
                ResManager.loadKDString("刷新卡片锁", "InvSignByExpensePlugin_109",
                        "imc-rim-formplugin"))) {
            String dialogId = "scanner";
            for (int time = 0; time < 30; time++) {
                if (lock.tryLock(500)) {
                    time = 100;
                    JSONObject result = RecognitionCheckTask.queryCacheFile(pageId);
                    try {
                        CustomControl customcontrol = this.getControl("progressBar_customcontrol");
                        DialogService service = new DialogService(customcontrol);
                        Set<String> urlSet = result.keySet();
                        Iterator<String> it = urlSet.iterator();
                        int waiting = 0;
                        int fail = 0;
                        int dealCount = 0;
                        logger.info("扫描文件总数量：[{}]", urlSet.size());
                        while (it.hasNext()) {
                            String url = it.next();
                            String status = result.getString(url);
                            if (Objects.equals("waiting", status)) {
                                waiting++;
                            } else if (Objects.equals("success", status)) {
                                JSONArray invoiceArray = RecognitionCheckTask.queryCacheFileResult(url);
                                if (!invoiceArray.isEmpty()) {
                                    RecognitionCheckTask.saveCacheFileResult(url,null);
                                    JSONObject scannerSerialNo = new JSONObject();
                                    int invoiceSize = invoiceArray.size();
                                    for (int invoiceIndex = 0; invoiceIndex < invoiceSize; invoiceIndex++) {
                                        JSONObject invoice = invoiceArray.getJSONObject(invoiceIndex);
                                        logger.info("扫描仪识别预览发票：" + invoice);
                                        String fileName = invoice.getString("fileName");
                                        JSONObject invoiceSeqCache = InvoiceCollectPluginService.getInvoiceSeqCache(this.getView().getPageId());
                                        logger.info("[{}]扫描仪之后缓存的临时索引是：[{}]", fileName, invoiceSeqCache);
                                        int scanIndex = invoiceSeqCache.getIntValue(fileName);
                                        invoice.put("tempFileIndex", scanIndex);
                                        String serialNo = invoice.getString("serialNo");
                                        if (StringUtils.isEmpty(serialNo)) {
                                            serialNo = UUID.randomUUIDZero();
                                            invoice.put("serialNo", serialNo);
                                        }
                                        // 处理返回结果
                                        this.refreshInvoiceData(invoice);

                                        // 关联行保存
                                        String scannerSerialNoCache = this.getPageCache().get("scanner_serialNo");
                                        scannerSerialNo.clear();
                                        if (StringUtils.isNotEmpty(scannerSerialNoCache)) {
                                            scannerSerialNo = JSON.parseObject(scannerSerialNoCache);
                                        }

                                        // 其他票处理
                                        if (InputInvoiceTypeEnum.OTHER_INVOICE.getCode().equals(invoice.getLong("invoiceType"))) {
                                            JSONArray barcodeArray = invoice.getJSONArray("barcode");
                                            if (!CollectionUtils.isEmpty(barcodeArray) && StringUtils.isNotEmpty(barcodeArray.get(0) + "")) {
                                                scannerSerialNo.put(barcodeArray.get(0) + "", serialNo);
                                            } else {
                                                scannerSerialNo.put(serialNo, serialNo);
                                            }
                                        } else {
                                            scannerSerialNo.put(serialNo, serialNo);
                                        }
                                        this.getPageCache().put("scanner_serialNo",scannerSerialNo.toJSONString());
                                        int count;
                                        if (ObjectUtils.isEmpty(this.getPageCache().get("dealCount"))) {
                                            count  = 1;
                                        }else {
                                            count = Integer.parseInt(this.getPageCache().get("dealCount")) + 1;
                                        }
                                        this.getPageCache().put("dealCount",String.valueOf(count));
                                    }
                                    logger.info("处理到目前为止发票数量：[{}]， 扫描文件的数量：[{}]",this.getPageCache().get("dealCount"),this.getPageCache().get("imagesNum"));
                                }
                            } else if (Objects.equals("fail", status)) {
                                fail++;
                            }
                        }
                        int total = result.size();
                        // 处理完成的数量
                        String handleCount = this.getPageCache().get("dealCount");
                        logger.info("处理数量：[{}]，剩余扫描件数量：[{}]", handleCount, urlSet.size());

                        // 扫描影像总数
                        int imagesNum = StringUtils.isNotEmpty(this.getPageCache().get("imagesNum")) ? Integer.parseInt(this.getPageCache().get("imagesNum")) : -1;

                        if (waiting == 0 && "dialog".equals(type) && total == imagesNum) {
                            // 0.处理两张混贴发票
                            if (BigDecimalUtil.transDecimal(handleCount).intValue() > imagesNum) {
                                // 0.1 按临时序号重新排序并更新临时序号
                                logger.info("处理混贴发票");
                                JSONObject invoiceJson = InvoiceCollectPluginService.getInvoiceDataCache(this.getView().getPageId());
                                Map<String,Integer> seqMap = new HashMap<>(invoiceJson.entrySet().size());
                                for(Map.Entry<String,Object> entry : invoiceJson.entrySet()){
                                    JSONObject obj = (JSONObject)entry.getValue();
                                    if(StringUtils.isNotEmpty(obj.getString("tempFileIndex"))){
                                        seqMap.put(obj.getString("serialNo"),obj.getInteger("tempFileIndex"));
                                        logger.info("扫描仪识别混贴发票流水号：[{}]，临时序号：[{}]", obj.getString("serialNo"),obj.getInteger("tempFileIndex"));
                                    }
                                }
                                Map<String, Integer> sortMap = seqMap.entrySet().stream().sorted(Map.Entry.comparingByValue())
                                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue,(oleValue, newValue) -> oleValue,
                                        LinkedHashMap::new));
                                logger.info("扫描仪识别混贴发票的临时排序是[{}]",sortMap);
                                Iterator iter = sortMap.entrySet().iterator();
                                int tempFileIndex = 0;
                                while (iter.hasNext()) {
                                    Map.Entry<String, Integer> entry = (Map.Entry) iter.next();
                                    String serialNo = entry.getKey();
                                    JSONObject invoice = invoiceJson.getJSONObject(serialNo);
                                    invoice.put("tempFileIndex", tempFileIndex);
                                    tempFileIndex++;
                                    invoiceJson.put(serialNo, invoice);
                                }
                                InvoiceCollectPluginService.setInvoiceDataCache(this.getView().getPageId(), SerializationUtils.toJsonString(invoiceJson));
                            }
                            // 1.发票按照序号排序
                            this.sortExpenseInvoice("scanner");
                            this.getPageCache().remove("dealCount");
                            this.getPageCache().remove("imagesNum");
                            this.getPageCache().remove("rescan_begin_index");
                            this.getPageCache().remove("rescan_end_index");
                            this.getPageCache().remove("scanner_serialNo");
                            // 2.处理其他票
                            JSONObject invoiceJson = InvoiceCollectPluginService.getInvoiceDataCache(this.getView().getPageId());
                            String expenseNum = "";
                            List<String> delSerialNos = new ArrayList<String>(1);
                            for (Map.Entry<String, Object> entry : invoiceJson.entrySet()) {
                                JSONObject invoice = (JSONObject) entry.getValue();
                                // 其他票处理
                                if (InputInvoiceTypeEnum.OTHER_INVOICE.getCode().equals(invoice.getLong("invoiceType"))) {
                                    JSONArray barcodeArray = invoice.getJSONArray("barcode");
                                    if (!CollectionUtils.isEmpty(barcodeArray) && StringUtils.isNotEmpty(barcodeArray.get(0) + "")) {
                                        String barcode = barcodeArray.get(0) + "";
                                        if (expenseNum.equals(barcode)) {
                                            delSerialNos.add(invoice.getString("serialNo"));
                                        }
                                        expenseNum = barcode;
                                    }
                                }
                            }
                            logger.info("需要删除的流水号集合：[{}]", delSerialNos);
                            for (String serialNo : delSerialNos) {
                                invoiceJson.remove(serialNo);
                            }
                            InvoiceCollectPluginService.setInvoiceDataCache(this.getView().getPageId(), SerializationUtils.toJsonString(invoiceJson));

                            // 3.刷新发票列表
                            this.refreshInvoiceGrid("recognition_check");

                            InvoiceCollectPluginService.setInvoiceSeqCache(this.getView().getPageId(),"{}");
                        }

                        // 文件处理完毕则展示提示信息
                        if ("dialog".equals(type) && (total == 0 || waiting == 0 )) {
                            logger.info("scannerProcess2:" + total + type + waiting + result);

                            // 2.清除缓存文件
                            if (total > 0) {
                                RecognitionCheckTask.clearCacheFile(pageId);
                            }
                            // 3.显示失败重试列表
                            if (fail > 0) {
                                Set<String> urlSet2 = result.keySet();
                                Iterator<String> it2 = urlSet2.iterator();
                                JSONArray retryArray = new JSONArray();
                                while (it2.hasNext()) {
                                    String url = it2.next();
                                    String status = result.getString(url);
                                    if (Objects.equals("fail", status)) {
                                        JSONObject retry = new JSONObject();
                                        retry.put("fileUrl", url);
                                        retry.put("fileName", url.substring(url.lastIndexOf('/') + 1, url.length()));
                                        retry.put("failDescription", ResManager.loadKDString("处理失败", "InvSignByExpensePlugin_110",
                                                "imc-rim-formplugin"));
                                        retryArray.add(retry);
                                    }
                                }
                                if (!retryArray.isEmpty()) {
                                    Map<String, Object> customParams = new HashMap<>(4);
                                    customParams.put("retryArray", retryArray);
                                    JSONObject businessParam = getBusinessParam(CollectTypeEnum.PC_SCANNER.getCode());
                                    customParams.put("businessParam", businessParam);
                                    FormShowParameter showParameter = newPage("rim_inv_recognition_retry", customParams,"retryCallback");
                                    showParameter.setCaption(ResManager.loadKDString("识别失败重试列表", "InvSignByExpensePlugin_111",
                                            "imc-rim-formplugin"));
                                    this.getView().showForm(showParameter);
                                }
                            }
                            // 4.显示提示框
                            if (total > 0 && fail > 0) {
                                this.getView().showTipNotification(String.format(ResManager.loadKDString("上传%1$s个文件，处理失败%2$s个",
                                        "InvSignByExpensePlugin_82", "imc-rim-formplugin"), total, fail), 15000);
                            } else if (total > 0) {
                                this.getView().showSuccessNotification(String.format(ResManager.loadKDString("上传%1$s个文件，处理成功%2$s个",
                                        "InvSignByExpensePlugin_83", "imc-rim-formplugin"), total, total, 15000));
                            }
                            // 删除扫描进度条
                            service.hide();
                        } else {
                            String[] content = {String.format(ResManager.loadKDString("待处理文件剩余%1$s个", "InvSignByExpensePlugin_84",
                                    "imc-rim-formplugin"), waiting),
                                    String.format(ResManager.loadKDString("正在处理中(%1$s/%2$s)", "InvSignByExpensePlugin_85",
                                            "imc-rim-formplugin"), total - waiting, total)};
                            service.show(dialogId, content, 1000);

                        }
                    } finally {
                        lock.unlock();
                    }
                }
            }
        }



    }

}
