package kd.imc.rim.formplugin.fpzs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.rim.common.constant.CollectTypeEnum;
import kd.imc.rim.common.invoice.fpzs.FpzsMainService;
import kd.imc.rim.common.invoice.recognition.impl.RecognitionCheckTask;
import kd.imc.rim.common.invoice.verify.VerifyStatisticsService;
import kd.imc.rim.common.license.LicenseFormPlugin;
import kd.imc.rim.common.service.DialogService;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import org.apache.commons.compress.utils.Lists;
import org.apache.commons.lang3.StringUtils;

public class FpzsMainPlugin extends LicenseFormPlugin implements RowClickEventListener, UploadListener, TabSelectListener {
    private static Log logger = LogFactory.getLog(FpzsMainPlugin.class);

    /**
     * 处理数据
     */
    private void operateCustomTable(String type, String operate) {
        String entryId = null;
        if ("error".equals(type)) {
            entryId = "error_invoice_card_entry";
        } else if ("import".equals(type)) {
            entryId = "invoice_card_entry";
        }
        if (entryId != null && "clearTable".equals(operate)) {
            getModel().deleteEntryData(entryId);
            JSONObject table = new JSONObject();
            table.put("tableId", getTableId(type));
            clearInvoiceTable(table.toJSONString());
        }
        // 卡片视图删除
        final String invoiceModel = getView().getPageCache().get("invoice_list_model");
        if (!StringUtils.isEmpty(invoiceModel) && "card".equals(invoiceModel) && "deleteRow".equals(operate)) {
            JSONArray array = getSelectedCardInvoice(getTableId(type));
            deleteCardInvoiceRow(getTableId(type), array);
            updateInvoiceCache(array);

            JSONObject data = FpzsMainService.getInvoiceDataCache(getView().getPageId());
            FpzsMainService.updateInvoiceGrid(this, data);
            updateInvoiceCard(data);
            showFlex();
            return;
        }
        CustomControl control = (CustomControl) getControl(getCustomId(type));
        JSONObject map = new JSONObject();
        map.put("operate", operate);
        map.put("tableId", getTableId(type));
        map.put("time", System.currentTimeMillis());
        control.setData(map);
    }

    /**
     * 更新发票类别
     *
     * @param eventArgs
     */
    private void editClass(String eventArgs) {
        this.getView().setEnable(Boolean.TRUE, new String[]{"edit_class"});
        JSONObject json = JSON.parseObject(eventArgs);
        JSONArray array = json.getJSONArray("rows");
        if (CollectionUtils.isEmpty(array)) {
            getView().showTipNotification(ResManager.loadKDString("请先选择记录", "FpzsMainPlugin_148", "imc-rim-formplugin", (Object[])new Object[0]),
                    Integer.valueOf(2000));
            return;
        }
        DynamicObjectCollection invoiceCardDatas = (DynamicObjectCollection)getModel()
                .getEntryEntity("invoice_card_entry");
        List<String> serialNoList = new ArrayList<>(invoiceCardDatas.size());
        int i =0;
        for (DynamicObject invoiceCardData : invoiceCardDatas) {
            if (invoiceCardData == null) {
                continue;
            }
            String importSerialNo = invoiceCardData.getString("import_serial_no");
            if (array.size() > 0 && array.contains(importSerialNo)) {
                serialNoList.add(importSerialNo);
            }
            i++;
        }
        if (!CollectionUtils.isEmpty(serialNoList)) {
            DynamicObject[] invoices = BusinessDataServiceHelper.load("rim_invoice", "id, check_status, mul_class",
                    new QFilter[]{new QFilter("serial_no", "in", serialNoList)});
            beginEdit(invoices);
        }
    }

    private void beginEdit(DynamicObject[] invoices) {
        if (invoices == null) {
            return;
        }
        boolean flag = false;
        List<String> mainIds = Lists.newArrayList();
        List<String> uncheckIds = Lists.newArrayList();
        List<String> ids = Lists.newArrayList();
        for (DynamicObject invoice : invoices) {
            if ("1".equals(invoice.getString("check_status"))) {
                mainIds.add(invoice.getString("id"));
            } else {
                uncheckIds.add(invoice.getString("id"));
            }
            DynamicObjectCollection mul_class = invoice.getDynamicObjectCollection("mul_class");
            if (!CollectionUtils.isEmpty(mul_class)) {
                for (DynamicObject obj : mul_class) {
                    DynamicObject sysOrg = obj.getDynamicObject("fbasedataid");
                    ids.add(sysOrg.getPkValue() + "");
                }
                flag = true;
            }
        }
        if (flag) {
            getView().getPageCache().put("cache_mainIds", JSON.toJSONString(mainIds));
            getView().getPageCache().put("cache_uncheckIds", JSON.toJSONString(uncheckIds));
            Map<Integer, String> confirmBtnNameMaps = new HashMap<>(2);
            confirmBtnNameMaps.put(MessageBoxResult.No.getValue(), ResManager.loadKDString("取消", "FpzsMainPlugin_146", "imc-rim-formplugin", (Object[])new Object[0]));
            confirmBtnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确认", "FpzsMainPlugin_147", "imc-rim-formplugin", (Object[])new Object[0]));

            this.getView().showConfirm(ResManager.loadKDString("所选发票已有发票标签，请确认是否修改？", "FpzsMainPlugin_163", "imc-rim-formplugin", (Object[])new Object[0]), "",
                    (MessageBoxOptions)MessageBoxOptions.YesNo, ConfirmTypes.Delete,
                    (ConfirmCallBackListener) new ConfirmCallBackListener("editclass_callback"), confirmBtnNameMaps);
        } else {
            FormShowParameter param = new FormShowParameter();
            param.getOpenStyle().setShowType(ShowType.Modal);
            param.setFormId("rim_chose_invoice_class");
            CloseCallBack closeCallBack = new CloseCallBack(this, "editclass_callback");
            param.setCloseCallBack(closeCallBack);
            param.setCustomParam("mainIds", mainIds);
            param.setCustomParam("uncheckIds", uncheckIds);
            this.getView().showForm(param);
        }
    }

    private String getTableId(String type) {
        return this.getView().getPageId() + type;
    }

    private String getCustomId(String type) {
        return "customcontrol_" + type;
    }
    
    /**
     * 扫码完成,刷新列表
     *
     * @param type
     */
    private void scannerProcess(String type) {
        final String pageId = getView().getPageId();
        logger.info("scannerProcess-{}-{} coming", pageId, type);
        try (DLock lock = DLock.create("scannerProcess" + pageId, ResManager.loadKDString("刷新卡片锁", "FpzsMainPlugin_153", "imc-rim-formplugin", (Object[])new Object[0]))) {
            String dialogId = "scanner";
            for (int i = 0; i < 30; ++i) {

                if (lock.tryLock(500L)) {
                    i = 100;
                    JSONObject result = RecognitionCheckTask.queryCacheFile(pageId);
                    logger.info("scannerProcess-{}:{}", pageId, result);
                    try {
                        CustomControl customcontrol = (CustomControl) this.getControl("progressBar_customcontrol");
                        DialogService service = new DialogService(customcontrol);
                        Set<String> urlSet = result.keySet();
                        Iterator<String> it = urlSet.iterator();

                        int waiting = 0;
                        int fail = 0;
                        while (it.hasNext()) {
                            String url = it.next();
                            String status = result.getString(url);
                            if ("waiting".equals(status)) {
                                ++waiting;
                                continue;
                            }
                            if (("fail".equals(status))) {
                                ++fail;
                            }

                        }
                        int total = result.size();
                        logger.info("scannerProcess-{} waiting:{},fail:{},total:{}", pageId, waiting, fail, total);
                        if ("dialog".equals(type) && (total == 0 || waiting == 0)) {
                            // 更新缓存
                            if (total > 0) {
                                RecognitionCheckTask.clearCacheFile(pageId);
                            }
                            // 处理失败文件
                            if (fail > 0) {
                                Set<String> urlSet2 = result.keySet();
                                Iterator<String> it2 = urlSet2.iterator();
                                JSONArray retryArray = new JSONArray();
                                while (it2.hasNext()) {
                                    String url = it2.next();
                                    String status = result.getString(url);
                                    if ("fail".equals(status)) {
                                        JSONObject retry =  new JSONObject();
                                        retry.put("fileUrl", url);
                                        retry.put("fileName", url.substring(url.lastIndexOf('/') + 1, url.length()));
                                        JSONObject cause = RecognitionCheckTask.queryCacheCause(pageId);
                                        if (cause != null && StringUtils.isNotEmpty(cause.getString(url))) {
                                            retry.put("failDescription", cause.getString(url));
                                        } else {
                                            retry.put("failDescription", ResManager.loadKDString("处理失败", "FpzsMainPlugin_154", "imc-rim-formplugin", (Object[])new Object[0]));
                                        }
                                        retryArray.add(retry);
                                    }
                                }
                                if (!retryArray.isEmpty()) {
                                    Map<String, Object> customParams = new HashMap<>(4);
                                    customParams.put("retryArray", retryArray);
                                    JSONObject businessParam = FpzsMainService.getBusinessParam(pageId, CollectTypeEnum.PC_UPLOAD.getCode());
                                    customParams.put("businessParam", businessParam);
                                    FormShowParameter showParameter = newPage("rim_inv_recognition_retry", customParams, "retryCallback");
                                    showParameter.setCaption(ResManager.loadKDString("识别失败重试列表", "FpzsMainPlugin_155", "imc-rim-formplugin", (Object[])new Object[0]));
                                    this.getView().showForm(showParameter);
                                }
                            }
                            if (total > 0 && fail > 0) {
                                this.getView().showTipNotification(String.format(ResManager.loadKDString("上传%1$s个文件，处理失败%2$s个", "FpzsMainPlugin_106", "imc-rim-formplugin", (Object[])new Object[0]), total, fail), Integer.valueOf(10000));
                            } else if (total > 0) {
                                this.getView().showSuccessNotification(String.format(ResManager.loadKDString("上传%1$s个文件，处理成功%2$s个", "FpzsMainPlugin_107", "imc-rim-formplugin", (Object[])new Object[0]), total, total), Integer.valueOf(10000));
                            }


                            service.hide();

                            String repeatFlag = this.getView().getPageId() + "scannerProcessRepeat";
                            String scannerProcessRepeat = CacheHelper.get(repeatFlag);
                            if (StringUtils.isNotEmpty(scannerProcessRepeat) && "true".equals(scannerProcessRepeat)) {
                                this.getView().showSuccessNotification(ResManager.loadKDString("发票已存在列表", "FpzsMainPlugin_137", "imc-rim-formplugin", (Object[])new Object[0]));
                                CacheHelper.remove(repeatFlag);
                            }
                        } else {
                            String[] content = new String[]{String.format(ResManager.loadKDString("待处理文件剩余%1$s个", "FpzsMainPlugin_156", "imc-rim-formplugin", (Object[])new Object[0]), waiting), String.format(ResManager.loadKDString("正在处理中(%1$s/%2$s)", "FpzsMainPlugin_157", "imc-rim-formplugin", (Object[])new Object[0]), total - waiting, total)};
                            service.show(dialogId, content, 1000);
                        }

                        JSONObject data = FpzsMainService.getInvoiceDataCache(pageId);
                        FpzsMainService.updateInvoiceGrid(this, data);
                        // 更新发票卡片
                        updateInvoiceCard(data);

                        // 根据附件ID，写入所属发票的序列号
                        Map<String, String> attIdSerialMap = Maps.newLinkedHashMap();
                        for (Map.Entry<String, Object> entry : data.entrySet()) {
                            JSONObject invoiceInfo = (JSONObject) entry.getValue();
                            List<Map<String, Object>> attachList = (List<Map<String, Object>>) invoiceInfo.get("attachList");
                            if (attachList == null || attachList.size() == 0) {
                                continue;
                            }
                            for (Map<String, Object> attachInfo : attachList) {
                                String id = (String) attachInfo.get("id");
                                attIdSerialMap.put(id, invoiceInfo.getString("serialNo"));
                            }
                        }

                        JSONArray attachCache = FpzsMainService.getAttachDataCache(pageId);
                        if (attachCache.size() != 0) {
                            // 清空附件列表
                            getModel().deleteEntryData("attach_grid_entry");

                            // 清空附件卡片
                            getModel().deleteEntryData("attach_card_entry");

                            // 附件列表
                            for (Object attach : attachCache) {
                                JSONObject attachJson = (JSONObject) attach;
                                String id = attachJson.getString("id");
                                // 设置附件类别
                                handleAttachCategory(attachJson);

                                // 设置序列号
                                for (Map.Entry<String, String> entry : attIdSerialMap.entrySet()) {
                                    if (id.equals(entry.getKey())) {
                                        attachJson.put("serial_no", entry.getValue());
                                    }
                                }


                                // 添加附件列表
                                int row = getModel().createNewEntryRow("attach_grid_entry");
                                getModel().setValue("attachid", attachJson.get("id"), row);
                                getModel().setValue("attach_category_grid", attachJson.get("attach_category"), row);
                                getModel().setValue("attach_name", attachJson.get("attach_name"), row);
                                getModel().setValue("serial_no3", attachJson.get("serial_no"), row);
                                getModel().setValue("attach_type", attachJson.get("attach_type"), row);
                                getModel().setValue("upload_date", attachJson.getDate("create_time"), row);
                                getModel().setValue("attach_remark", attachJson.get("remark"), row);
                                getModel().setValue("attach_path", attachJson.get("attach_url"), row);
                                getModel().setValue("file_extension", attachJson.get("file_extension"), row);
                                getModel().setValue("attach_no", attachJson.get("attach_no"), row);


                                // 添加附件卡片
                                int attachGridIndex = getModel().createNewEntryRow("attach_card_entry");
                                String simplify_name = attachJson.getString("simplify_name");
                                if (StringUtils.isEmpty(simplify_name)) {
                                    DynamicObject attachTypeObj = BusinessDataServiceHelper.loadSingle(attachJson.getLong("attach_category"), "bdm_attach_type");
                                    simplify_name = attachTypeObj.getString("simplify_name");
                                }
                                getModel().setValue("attach_category", simplify_name, attachGridIndex);
                                getModel().setValue("attach_name_grid", attachJson.get("attach_name"), attachGridIndex);
                                DynamicObject attachObject = BusinessDataServiceHelper.newDynamicObject("rim_attach");
                                attachObject = DynamicObjectUtil.jsonToDynamicObject(attachJson, attachObject);
                                String imageUrl = getAttachSnapshotUrl(attachObject);
                                getModel().setValue("attach_image_grid", imageUrl, attachGridIndex);
                            }
                        }
                        showFlex();
                    } catch (Exception e) {
                        logger.info("scannerProcess 跳过..");
                    } finally {
                        //有导入票失败展示详情
                        String failResultDataStr = CacheHelper.get(this.getView().getPageId().concat("failResult"));
                        if (StringUtils.isNotBlank(failResultDataStr)) {
                            FormShowParameter failedListForm = new FormShowParameter();
                            failedListForm.setFormId("rim_inv_import_fail");
                            failedListForm.setCustomParam("invoiceFailedList", failResultDataStr);
                            failedListForm.getOpenStyle().setShowType(ShowType.Modal);
                            getView().showForm(failedListForm);
                            CacheHelper.remove(this.getView().getPageId().concat("failResult"));
                        }
                        lock.unlock();
                    }
                }
            }
        }
    }


    private void saveInvoiceDataCache(String cache) {
        FpzsMainService.setInvoiceDataCache(getView().getPageId(), cache);
    }

    private void progressBarVisible(boolean visibleFlag, String[] descriptionArray) {
        CustomControl customcontrol = (CustomControl) this.getControl("progressBar_customcontrol");
        DialogService service = new DialogService(customcontrol);
        if (visibleFlag) {
            if (null != descriptionArray) {
                service.show("1", descriptionArray, 1000);
            } else {
                service.show("1", new String[]{ResManager.loadKDString("进行中...", "FpzsMainPlugin_158", "imc-rim-formplugin", (Object[])new Object[0])}, 1000);
            }
        } else {
            service.hide();
        }
    }

    private FormShowParameter newPage(String formId, Map<String, Object> customParams, String callBackId) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setShowTitle(true);
        showParameter.setCustomParams(customParams);
        showParameter.setFormId(formId);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack closeCallBack;
        if (StringUtils.isNotEmpty(callBackId)) {
            closeCallBack = new CloseCallBack(this, callBackId);
            showParameter.setCloseCallBack(closeCallBack);

        }
        return showParameter;
    }

    /**
     * 保存查验结果
     *
     */
    private void saveVerifyResult(JSONArray invoices){
        if (CollectionUtils.isEmpty(invoices)) {
            return;
        }
        Map<String, Object> param = FpzsMainService.getCustomParam(this);
        VerifyStatisticsService.asyncSaveVerifyStatistics(invoices, BigDecimalUtil.transDecimal(param.get("orgId")).longValue(), (String) param.get("userId"));
    }

}
