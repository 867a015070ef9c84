package kd.imc.rim.formplugin.fpzs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.imc.rim.common.constant.CollectTypeEnum;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.helper.RecognitionCheckHelper;
import kd.imc.rim.common.invoice.collector.ScannerService;
import kd.imc.rim.common.invoice.fpzs.FpzsAwsService;
import kd.imc.rim.common.invoice.fpzs.FpzsMainService;
import kd.imc.rim.common.invoice.query.convert.impl.AirConvertService;
import kd.imc.rim.common.invoice.save.InvoiceSaveResult;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;
import kd.imc.rim.common.license.LicenseFormPlugin;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.InvoiceConvertUtils;
import kd.imc.rim.formplugin.fpzs.operate.FpzsOperateService;
import org.apache.commons.lang3.StringUtils;

public class FpzsMainPlugin extends LicenseFormPlugin implements RowClickEventListener, UploadListener, TabSelectListener {

    private static Log logger = LogFactory.getLog(FpzsMainPlugin.class);
    private Map<String, String> traceMap;

    @Override
    public void afterCreateNewData(EventObject eventObject) {
        this.getView().setVisible(false, "all_invoice");
        this.getView().setVisible(false, "advconap_import");
        this.getView().setVisible(false, "advconap_error");
        this.getView().setVisible(false, "attach_panel");
        this.getView().setVisible(false, "flexpanelap11");
        this.getView().setVisible(false, "attach_panel");
        this.getView().setVisible(false, "flexpanelap12");
        this.getView().setVisible(false, "edit_class");
        progressBarVisible(false, null);
        CustomControl scannerControl = this.getControl("custom_scanner");
        ScannerService.init(scannerControl, this.getView().getPageId());
        JSONObject customParam = FpzsMainService.cacheCustomParam(this);
        String billType = customParam.getString("billType");
        if (StringUtils.isEmpty(billType)) {
            billType = "fpzs";
        }
        if("personTicket".equals(billType)){
            this.getView().setVisible(true, "flexpanelap12");
            this.getView().setVisible(false, "flexpanelap6");
            this.getView().setVisible(true, "edit_class");
        }
        Boolean showOversea = FpzsMainService.showOperateFpzs(this, billType, "tab_oversea");
        Boolean showInvoice = FpzsMainService.showOperateFpzs(this, billType, "tab_invoice");
        Boolean showAttach = FpzsMainService.showOperateFpzs(this, billType, "tab_attach");
        this.getView().setVisible(false, "tab_invoice", "tab_oversea", "tab_attach", "flexpanelap11", "flexpanelap1");
        Boolean isInvoiceFlex = Boolean.FALSE;
        Tab invoiceTab = this.getView().getControl("tabap");
        if (showInvoice) {
            this.getView().setVisible(true, "tab_invoice");
            this.getView().setVisible(true, "flexpanelap1");
            isInvoiceFlex = true;
            invoiceTab.activeTab("tab_invoice");
        }
        if (showOversea) {
            this.getView().setVisible(true, "tab_oversea");
            this.getView().setVisible(true, "flexpanelap1");
            isInvoiceFlex = true;
        }
        if (!showInvoice && showAttach) {
            this.getView().setVisible(false, "flexpanelap1");
            this.getView().setVisible(true, "flexpanelap11");
            invoiceTab.activeTab("tab_attach");
        }
        if (isInvoiceFlex && showAttach) {
            this.getView().setVisible(true, "tab_attach");
        }
        if (!isInvoiceFlex && showAttach) {
            this.getView().setVisible(true, "tab_attach");
            this.getView().setVisible(true, "flexpanelap11");
            invoiceTab.activeTab("tab_attach");
        }
        if (!showInvoice && !showAttach && showOversea) {
            this.getView().setVisible(false, "tab_invoice");
            this.getView().setVisible(false, "tab_attach");
            invoiceTab.activeTab("tab_oversea");
        }
        if (!showInvoice && !showAttach && !showOversea) {
            this.getView().showErrorNotification(ResManager.loadKDString("没有发票采集相关权限，请联系管理员", "FpzsMainPlugin_115", "imc-rim-formplugin", new Object[0]));
            this.getView().setVisible(false, "radio_flex");
        }
    }

    /* (non-Javadoc)
     * @see kd.bos.form.control.events.RowClickEventListener#entryRowClick(kd.bos.form.control.events.RowClickEvent)
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        if ("operate_entry".equals(key)||"operate_entry_attach".equals(key)) {
            Integer selectRow = evt.getRow();
            String operateType = (String) this.getModel().getValue("operate_type", selectRow.intValue());
            if("operate_entry_attach".equals(key)){
                operateType = (String) this.getModel().getValue("operate_type_attach", selectRow.intValue());
            }
            FpzsOperateService service = FpzsOperateService.newInstance(this, operateType);
            if (null != service) {
                // 操作记录参数塞入pcache
                this.getView().getPageCache().put("operate_type", operateType);
                service.operate();
            }
        }
    }

    public void customEvent(CustomEventArgs e) {
        String eventName = e.getEventName();
        String eventArgs = e.getEventArgs();
        if ("pushData".equals(eventName) || "onMessage".equals(eventName)) {
            dealWebSoceketMsag(eventArgs);
        }
        if ("onError".equals(eventName)) {
            this.getView().getPageCache().remove("linkkey");
            this.getView().showTipNotification(eventArgs, 10000);
        }
        if ("scanner_fail".equals(e.getEventName())) {
            if (ScannerService.scannerFail(this, eventArgs)) {
                scannerProcess("uploadFinish");
            }
        } else if ("scanner_success".equals(eventName)) {
            if (!StringUtils.isEmpty(eventArgs)) {
                JSONObject json = JSON.parseObject(eventArgs);
                JSONObject data = json.getJSONObject("data");
                String url = data.getString("url");
                String name = data.getString("name");
                // 判断是发票上传还是附件上传
                String operateType = this.getView().getPageCache().get("operate_type");
                logger.info("扫描仪上传成功：" + operateType + "," + url + "," + name);
                if (!"operate_attach_scanner".equals(operateType)) {
                    String pageId = this.getView().getPageId();
                    JSONObject businessParam = FpzsMainService.getBusinessParam(pageId, CollectTypeEnum.PC_SCANNER.getCode());
                    businessParam.put("uploadIndex", ScannerService.getUploadIndex(data));
                    ScannerService.recognitionInvoice("fpzs", this.getView().getPageId(), url, name, businessParam, FpzsMainService.getCustomParam(this));
                } else {
                    String snapshotUrl = null;
                    try {
                        JSONArray upload = new JSONArray();
                        JSONObject urlInfo=new JSONObject();
                        urlInfo.put("url",url);
                        urlInfo.put("name",name);
                        urlInfo.put("resource","scanner");
                        upload.add(urlInfo);
                        String pageId = this.getView().getPageId();
                        //更新页面锁
                        Boolean lockFlag = false;

                        try (DLock lock = DLock.create("updateAttachView" + pageId, ResManager.loadKDString("更新附件页面锁", "FpzsMainPlugin_116", "imc-rim-formplugin"))) {
                            for (int i = 0; i < 30; i++) {
                                if (lock.tryLock(500)) {
                                    try {
                                        updateAttachView(upload);
                                        lockFlag = true;
                                        break;
                                    } finally {
                                        lock.unlock();
                                    }
                                }
                            }
                        }
                        if (!lockFlag) {
                            this.getView().showErrorNotification(String.format(ResManager.loadKDString("附件上传失败：%1$s", "FpzsMainPlugin_117", "imc-rim-formplugin", new Object[0]), name));
                        }
                    } catch (Exception exception) {
                        logger.error("扫描仪上传附件失败", exception);
                        this.getView().showErrorNotification(ResManager.loadKDString("附件上传失败", "FpzsMainPlugin_118", "imc-rim-formplugin", new Object[0]));
                    }
                }

            }
        } else if ("scanner_uploadFinish".equals(e.getEventName())) {
            if (!ScannerService.uploadFinish(eventArgs)) {
                String operateType = this.getView().getPageCache().get("operate_type");
                logger.info("扫描仪上传结束：" + operateType);
                if (!"operate_attach_scanner".equals(operateType)) {
                    scannerProcess("uploadFinish");
                }
            }
        }
        else if ("datagrid_deleteRow".equals(e.getEventName())) {
            deleteInvoiceRow(eventArgs);
        } else if ("datagrid_clearTable".equals(eventName)) {
            clearInvoiceTable(eventArgs);
        } else if ("datagrid_click".equals(eventName)) {
            JSONObject json = JSON.parseObject(eventArgs);
            String clickkey = json.getString("clickkey");
            String rowkey = json.getString("rowkey");
            if ("viewInvoice".equals(clickkey)) {
                //查看发票，跳转详情页面
                showInvoiceEdit(rowkey);
            } else if ("addAttach".equals(clickkey)) {
                //点击关联发票，跳转附件采集页面
                getPageCache().put("add_attach", rowkey);
                showAttachUpload();


            }

        } else if ("dialog".equals(eventName)) {
            scannerProcess("dialog");
        }
//        上传插件回调
        else if ("uploadfile_upload".equals(eventName)) {
            JSONObject json = JSON.parseObject(eventArgs);
            String status = json.getString("status");
            String name = json.getString("name");
            String errcode = json.getString("errcode");
            String description = json.getString("description");
            if ("success".equals(status) && !"40002".equals(errcode)) {
                String url = json.getString("url");
                String pageId = this.getView().getPageId();
                logger.info("uploadfile_upload{},{}", pageId, RequestContext.get().getTraceId());
                JSONObject businessParam = FpzsMainService.getBusinessParam(pageId, CollectTypeEnum.PC_UPLOAD.getCode());
                businessParam.put("uploadIndex", ScannerService.getUploadIndex(json));
                ScannerService.recognitionInvoice("fpzs", this.getView().getPageId(), url, name, businessParam, FpzsMainService.getCustomParam(this));
                String traceId = RequestContext.get().getTraceId();
                if (null == traceMap || null == traceMap.get(traceId)) {
                    scannerProcess("upload");
                }
                if (null == traceMap) {
                    traceMap = new HashMap<>(16);
                } else {
                    if (traceMap.size() > 1) {
                        traceMap.clear();
                    }
                }
                traceMap.put(traceId, "1");
            } else if ("40002".equals(errcode)) {
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("文件：%1$s上传失败,不支持的文件类型", "FpzsMainPlugin_119", "imc-rim-formplugin", new Object[0]), name));
            } else {
                if (StringUtils.isEmpty(description)) {
                    this.getView().showErrorNotification(String.format(ResManager.loadKDString("文件：%1$s上传失败", "FpzsMainPlugin_120", "imc-rim-formplugin", new Object[0]), name));
                } else {
                    this.getView().showErrorNotification(String.format(ResManager.loadKDString("文件：%1$s上传失败:%2$s", "FpzsMainPlugin_121", "imc-rim-formplugin", new Object[0]), name, description));
                }
            }
        } else if ("interval".equals(eventName)) {
            JSONObject json = JSON.parseObject(eventArgs);
            String type = json.getString("eventName");
            //websocket主动拉取客户端数据回调
            String linkKey = json.getString("linkKey");
            if (!StringUtils.isEmpty(linkKey) && "pooling".equals(type)) {
                String cache = CacheHelper.get(linkKey);
                if (!StringUtils.isEmpty(cache)) {
                    dealWebSoceketMsag(cache);
                    CacheHelper.remove(linkKey);
                }
            }

        } else if ("datagrid_editClass".equals(eventName)) {
            editClass(eventArgs);
        }
    }

    public void dealWebSoceketMsag(String eventArgs) {
        logger.info("onMessage:{}", eventArgs);
        JSONObject result = null;
        try {
            result = JSON.parseObject(eventArgs);
        } catch (Exception ex) {
            return;
        }
        if (null == result) {
            return;
        }
        String resource = result.getString("resource");
        JSONObject data = result.getJSONObject("data");
        if (null == data) {
            return;
        }
        JSONArray invoiceData = data.getJSONArray("invoiceData");
        JSONArray attachIds = data.getJSONArray("attachIds");
        if (!StringUtils.isEmpty(resource) && (!CollectionUtils.isEmpty(attachIds) || !CollectionUtils.isEmpty(invoiceData))) {
            List<Long> invoiceIds = new ArrayList<>(16);
            if (!CollectionUtils.isEmpty(invoiceData)) {
                for (int i = 0; i < invoiceData.size(); i++) {
                    invoiceIds.add(invoiceData.getLong(i));
                }
                showSelectInvoice(invoiceIds, null, null);
            }
            updateAttachList(attachIds, invoiceIds);
        } else {
            if (!CollectionUtils.isEmpty(invoiceData)) {
                String pageId = this.getView().getPageId();
                JSONObject businessParam = FpzsMainService.getBusinessParam(pageId, CollectTypeEnum.WEIXIN.getCode());
                List<Long> invoiceIds = new ArrayList<>(16);
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < invoiceData.size(); i++) {
                    JSONObject invoiceJson = invoiceData.getJSONObject(i);
                    InvoiceSaveService service = InvoiceSaveService.newInstance(invoiceJson.getString("invoiceType"));
                    if (null != service) {
                        Long invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(service.getInvoiceType() + "");
                        invoiceJson.putAll(businessParam);
                        // seatGrade航空乘机舱位等级转换
                        if (InputInvoiceTypeEnum.AIR_INVOICE.getCode().equals(invoiceType)) {
                            invoiceJson.put("seatGradeName", AirConvertService.convertSeatName(invoiceJson.getString("seatGrade")));
                        }

                        boolean dealAttachRelation = true;
                        //销货清单信息处理
                        if (InvoiceConvertUtils.isSaleListInvoiceType(invoiceType)) {
                            String checkStatus = invoiceJson.getString("checkStatus");
                            //先处理销货清单
                            if ("1".equals(checkStatus)) {
                                RecognitionCheckHelper.markSaleListByCheckResult(invoiceJson);
                            }else {
                                RecognitionCheckHelper.markSaleListInvoice(invoiceJson);
                            }

                            String originalState = invoiceJson.getString("originalState");
                            if("1".equals(originalState)){
                                invoiceJson.put("salelistComplete","0");
                                dealAttachRelation = false;
                            }
                        }
                        try {
                            InvoiceSaveResult saveResult = service.save(invoiceJson);
                            if(dealAttachRelation && "1".equals(invoiceJson.getString("isSaleListInvoice"))) {
                                RecognitionCheckHelper recognitionCheckHelper = new RecognitionCheckHelper();
                                recognitionCheckHelper.dealInvoiceAttachRelation(invoiceJson);
                            }
                            invoiceIds.add((Long) saveResult.getMainId());
                        } catch (MsgException e) {
                            String msg = String.format(ResManager.loadKDString("第%1$s个发票处理失败:%2$s", "FpzsMainPlugin_162",
                                    "imc-rim-formplugin", new Object[0]), i + 1, e.getMessage());
                            sb.append(msg).append(';');
                        }
                    }
                }
                if (sb.length() > 0) {
                    this.getView().showTipNotification(sb.toString());
                }
                showSelectInvoice(invoiceIds, null, null);
            } else {
                JSONArray fids = data.getJSONArray("fids");
                if (!CollectionUtils.isEmpty(fids)) {
                    List<String> awsSerialList = new ArrayList<>(fids.size());
                    List<Long> invoiceIds = new ArrayList<>(fids.size());
                    for (int i = 0; i < fids.size(); i++) {
                        String seri = fids.getString(i);
                        awsSerialList.add(seri);
                    }
                    String pageId = this.getView().getPageId();
                    JSONObject businessParam = FpzsMainService.getBusinessParam(pageId, CollectTypeEnum.WEIXIN.getCode());
                    FpzsAwsService awsService = new FpzsAwsService();
                    try {
                        Map<String, InvoiceSaveResult> syncResult = awsService.syncInvoiceFromAws(businessParam.getLong("org_id"), awsSerialList, businessParam);
                        if (null != syncResult) {
                            for (Map.Entry<String, InvoiceSaveResult> entry : syncResult.entrySet()) {
                                InvoiceSaveResult result1 = entry.getValue();
                                invoiceIds.add((Long) result1.getMainId());
                            }
                            showSelectInvoice(invoiceIds, null, null);
                        }
                    } catch (IOException e) {
                        this.getView().showErrorNotification(String.format(ResManager.loadKDString("同步发票失败%1$s", "FpzsMainPlugin_122", "imc-rim-formplugin", new Object[0]), e.getMessage()));
                    }
                }
            }
            //获取附件数据并保存
            JSONArray attachmentDatas  = data.getJSONArray("attachmentData");
            JSONArray newAttachIds = saveAwsAttach(attachmentDatas);

            updateAttachList(newAttachIds, null);
        }
        this.getView().getPageCache().remove("qrCodePage");
    }
}
