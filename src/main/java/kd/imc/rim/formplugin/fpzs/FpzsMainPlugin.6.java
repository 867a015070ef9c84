package kd.imc.rim.formplugin.fpzs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.mvc.form.ClientViewProxy;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.rim.common.constant.AttachConstant;
import kd.imc.rim.common.constant.CollectTypeEnum;
import kd.imc.rim.common.invoice.fpzs.FpzsMainService;
import kd.imc.rim.common.invoice.query.InvoiceQueryService;
import kd.imc.rim.common.invoice.verify.VerifyUtil;
import kd.imc.rim.common.license.LicenseFormPlugin;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.itextpdf.UrlServiceUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

public class FpzsMainPlugin extends LicenseFormPlugin implements RowClickEventListener , UploadListener, TabSelectListener {

    private static final List<String> IMPORT_MSG_LIST =  new ArrayList<>(Arrays.asList("import_filter_msg","import_red_msg","import_yellow_msg"));

    private static final List<String> ERROR_MSG_LIST =  new ArrayList<>(Arrays.asList("error_filter_msg","error_red_msg","error_yellow_msg"));

    /**
     * 刷新
     * @param invoiceArray
     * @param isShowTips 是否显示提示
     */
    private void showTipRefresh(JSONArray invoiceArray,boolean isShowTips) {

        JSONArray attachArray = invoiceArray.stream().filter(f -> {
            JSONObject info = (JSONObject) f;
            String attach_no = info.getString("attach_no");
            if(StringUtils.isNotEmpty(attach_no)){
                return true;
            }else{
                return false;
            }

        }).collect(Collectors.toCollection(JSONArray::new));
        invoiceArray.removeAll(attachArray);

        Pair<JSONObject, Boolean> cachePair = FpzsMainService.cacheInvoiceList(getView().getPageId(), FpzsMainService.getCustomParam(this), invoiceArray,attachArray);
        JSONObject invoiceJson = cachePair.getLeft();
        if (!ObjectUtils.isEmpty(invoiceJson)) {
            //刷新导入列表
            FpzsMainService.updateInvoiceGrid(this, invoiceJson);
            //刷新卡片数据
            updateInvoiceCard(invoiceJson);
        }

        JSONObject data = FpzsMainService.getInvoiceDataCache(getView().getPageId());

        Map<String,String> attIdSerialMap = Maps.newLinkedHashMap();
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            JSONObject invoiceInfo = (JSONObject) entry.getValue();
            List<Map<String,Object>> attachList = (List<Map<String,Object>>)invoiceInfo.get("attachList");
            if(attachList== null || attachList.size()==0 )continue;
            for (Map<String,Object> attachInfo : attachList) {
                String id = (String)attachInfo.get("id");
                attIdSerialMap.put(id,invoiceInfo.getString("serialNo"));
            }
        }

        JSONArray attachCache = FpzsMainService.getAttachDataCache(getView().getPageId());
        if(attachCache.size() != 0 ){
            getModel().deleteEntryData("attach_grid_entry");
            getModel().deleteEntryData("attach_card_entry");

            for (Object attach : attachCache) {
                JSONObject attachJson = (JSONObject) attach;
                String id = attachJson.getString("id");

                for (Map.Entry<String, String> entry : attIdSerialMap.entrySet()) {
                    if(id.equals(entry.getKey())){
                        attachJson.put("serial_no",entry.getValue());
                    }
                }

                handleAttachCategory(attachJson);
                int row =  getModel().createNewEntryRow("attach_grid_entry");
                getModel().setValue("attachid",attachJson.get("id"),row);
                getModel().setValue("attach_category_grid",attachJson.get("attach_category"),row);
                getModel().setValue("attach_name",attachJson.get("attach_name"),row);
                getModel().setValue("serial_no3",attachJson.get("serial_no"),row);
                getModel().setValue("attach_type",attachJson.get("attach_type"),row);
                getModel().setValue("upload_date",attachJson.getDate("create_time"),row);
                getModel().setValue("attach_remark",attachJson.get("remark"),row);
                getModel().setValue("attach_path",attachJson.get("attach_url"),row);
                getModel().setValue("file_extension",attachJson.get("file_extension"),row);
                getModel().setValue("attach_no",attachJson.get("attach_no"),row);

                //卡片
                int attachGridIndex =  getModel().createNewEntryRow("attach_card_entry");
                String simplify_name = attachJson.getString("simplify_name");
                if(StringUtils.isEmpty(simplify_name)){
                    //补全附件类别简写名称
                    Long attachCategoryId = DynamicObjectUtil.getDynamicObjectLongValue(attachJson.get("attach_category"));
                    DynamicObject attachTypeObj = BusinessDataServiceHelper.loadSingle(attachCategoryId, "bdm_attach_type");
                    simplify_name = attachTypeObj.getString("simplify_name");
                }
                getModel().setValue("attach_category",simplify_name,attachGridIndex);
                getModel().setValue("attach_name_grid",attachJson.get("attach_name"),attachGridIndex);

                DynamicObject attachObj = BusinessDataServiceHelper.newDynamicObject("rim_attach");
                attachObj = DynamicObjectUtil.jsonToDynamicObject(attachJson,attachObj);
                String imageUrl = getAttachSnapshotUrl(attachObj);
                getModel().setValue("attach_image_grid",imageUrl,attachGridIndex);
            }
        }
        //显示弹性布局
        showFlex();
        if ((Boolean) cachePair.getRight() && isShowTips) {
            getView().showSuccessNotification(ResManager.loadKDString("发票已存在列表", "FpzsMainPlugin_137", "imc-rim-formplugin", new Object[0]));
        }

    }

    private void handleAttachCategory(JSONObject attachJson) {
        //附件分类为空时默认为其他
        //兼容以下返回格式：
        //attach_category_id
        //attach_category:{
        //    id:1111,
        //    name:""
        //}
        //
        //attach_category:1111

        if(!ObjectUtils.isEmpty(attachJson.get("attach_category")) ||
                !ObjectUtils.isEmpty(attachJson.get("attach_category.id")) ||
                !ObjectUtils.isEmpty(attachJson.get("attach_category_id"))){

            if(!ObjectUtils.isEmpty(attachJson.get("attach_category_id"))){
                attachJson.put("attach_category", attachJson.getLong("attach_category_id"));
            }else if(!ObjectUtils.isEmpty(attachJson.get("attach_category.id"))){
                attachJson.put("attach_category", attachJson.getLong("attach_category.id"));
            }

        }else {
            attachJson.put("attach_category",AttachConstant.ATTACH_OTHER_CATEGORY_ID);
        }
    }

    /**
     * 更新发票卡片
     *
     * @param invoiceArray 发票数据
     */
    private void updateInvoiceCard(JSONObject invoiceArray) {
        this.getModel().deleteEntryData("invoice_card_entry");
        this.getModel().deleteEntryData("error_invoice_card_entry");
        if (!ObjectUtils.isEmpty(invoiceArray)) {
            for (Map.Entry<String, Object> entry : invoiceArray.entrySet()) {
                JSONObject obj = (JSONObject) entry.getValue();
                obj.getString("invoiceType");
                String level = (String) obj.get("errorLevel");

                String snapshotUrl = obj.getString("snapshotUrl");
                String imageUrl = UrlServiceUtils.getDownloadUrl(snapshotUrl);
                String serialNo = obj.getString("serialNo");
                int cardIndex;
                Boolean isFilter = FpzsMainService.isFilter(obj);
                if (isFilter) {
                    cardIndex = this.getModel().createNewEntryRow("error_invoice_card_entry");
                    this.getModel().setValue("error_invoice_card_image", imageUrl, cardIndex);
                    this.getModel().setValue("error_serial_no", serialNo, cardIndex);
                } else {
                    cardIndex = this.getModel().createNewEntryRow("invoice_card_entry");
                    this.getModel().setValue("invoice_card_image", imageUrl, cardIndex);
                    this.getModel().setValue("import_serial_no", serialNo, cardIndex);
                }
                //设置预警和编辑
                showWarningAndEdit(isFilter, obj, cardIndex);
            }
        }
    }

    private void createTips(String entry, String verifyMessage, int index, String key) {
        ClientViewProxy client = (ClientViewProxy) getView().getService(IClientViewProxy.class);
        Map<String, Object> pmap = new HashMap(2);
        Map<String, Object> operateHoverPropMap = new HashMap(4);
        Map<String, Object> tips = new HashMap(2);
        tips.put("type", "text");
        if (verifyMessage != null && verifyMessage.length() > 3) {
            verifyMessage = verifyMessage.substring(0, verifyMessage.length() - 3);
        }
        tips.put("content", new LocaleString(verifyMessage));
        tips.put("showIcon", Boolean.TRUE);
        operateHoverPropMap.put("tips", tips);
        operateHoverPropMap.put("text", "");
        pmap.put(key, operateHoverPropMap);
        client.invokeControlMethod(entry, "setCustomProperties", new Object[]{index, pmap});
    }

    /**
     * 创建tips的内容
     *
     * @param isFilter 签名为filter则显示的是错误发票列表
     * @param invoiceObj        发票数据json
     * @param index    第几个发票下标
     */
    private void showWarningAndEdit(Boolean isFilter, JSONObject invoiceObj, int index) {
        String entry = "invoice_card_entry";
        if (isFilter) {
            entry = "error_invoice_card_entry";
        }
        CardEntry cardEntry = (CardEntry) this.getControl(entry);
        String level = (String) invoiceObj.get("errorLevel");
        String verifyResultHtml = invoiceObj.getString("validateMessage_html");//原始提示语
        invoiceObj.getString("validateMessage");

        JSONArray verifyResultArray = invoiceObj.getJSONArray("verifyResult");
        StringBuilder filterMsg = new StringBuilder();
        StringBuilder redMsg = new StringBuilder();
        StringBuilder yellowMsg = new StringBuilder();
        //按校验级别汇总提示语
        if(verifyResultArray != null && verifyResultArray.size() > 0){
            for(int i = 0; i < verifyResultArray.size(); i++){
                JSONObject verifyResult = verifyResultArray.getJSONObject(i);
                if(verifyResult != null){
                    String verifyLevel = verifyResult.getString("config");
                    String msg = verifyResult.getString("msg");

                    if("0".equals(verifyLevel)){
                        if(StringUtils.isEmpty(filterMsg) && !StringUtils.isEmpty(msg)){
                            filterMsg.append(ResManager.loadKDString("严重警示:","FpzsMainPlugin_159","imc-rim-formplugin",new Object[0])).append("\r\n\t");
                            filterMsg.append(msg);
                        }else if(!StringUtils.isEmpty(filterMsg) && !StringUtils.isEmpty(msg)){
                            filterMsg.append("\r\n\t").append(msg);
                        }
                    }
                    else if("1".equals(verifyLevel)){
                        if(StringUtils.isEmpty(redMsg) && !StringUtils.isEmpty(msg)){
                            redMsg.append(ResManager.loadKDString("中度警示:","FpzsMainPlugin_160","imc-rim-formplugin",new Object[0])).append("\r\n\t");
                            redMsg.append(msg);
                        }else if(!StringUtils.isEmpty(redMsg) && !StringUtils.isEmpty(msg)){
                            redMsg.append("\r\n\t").append(msg);
                        }
                    }
                    else if("2".equals(verifyLevel)){
                        if(StringUtils.isEmpty(yellowMsg) && !StringUtils.isEmpty(msg)){
                            yellowMsg.append(ResManager.loadKDString("轻度提醒:","FpzsMainPlugin_161","imc-rim-formplugin",new Object[0])).append("\r\n\t");
                            yellowMsg.append(msg);
                        }else if(!StringUtils.isEmpty(yellowMsg) && !StringUtils.isEmpty(msg)){
                            yellowMsg.append("\r\n\t").append(msg);
                        }
                    }
                }
            }
        }

        StringBuilder allMsg = new StringBuilder();
        if(!StringUtils.isEmpty(filterMsg)){
            if(!StringUtils.isEmpty(allMsg)){
                allMsg.append("\r\n");
            }
            allMsg.append(filterMsg);
        }
        if(!StringUtils.isEmpty(redMsg)){
            if(!StringUtils.isEmpty(allMsg)){
                allMsg.append("\r\n");
            }
            allMsg.append(redMsg);
        }
        if(!StringUtils.isEmpty(yellowMsg)){
            if(!StringUtils.isEmpty(allMsg)){
                allMsg.append("\r\n");
            }
            allMsg.append(yellowMsg);
        }

        if ("0".equals(level)) {
            if(isFilter){
                if(StringUtils.isEmpty(allMsg) && !StringUtils.isEmpty(verifyResultHtml) && verifyResultHtml.contains(ResManager.loadKDString("发票必要字段缺失", "FpzsMainPlugin_141", "imc-rim-formplugin", new Object[0]))){
                    allMsg.append(ResManager.loadKDString("严重警示:","FpzsMainPlugin_159","imc-rim-formplugin",new Object[0])).append("\r\n\t");
                    allMsg.append(ResManager.loadKDString("发票必要字段缺失，请编辑补全", "FpzsMainPlugin_142", "imc-rim-formplugin", new Object[0])).append("\r\n\t");
                }

                createTips(entry, allMsg.toString(), index, "error_filter_msg");
                showTipsTag(isFilter, "error_filter_msg", index);
            }else{
                createTips(entry, allMsg.toString(), index, "import_filter_msg");
                showTipsTag(isFilter, "import_filter_msg", index);
            }

        } else if ("1".equals(level)) {
            if (isFilter) {
                createTips(entry, allMsg.toString(), index, "error_red_msg");
                showTipsTag(isFilter, "error_red_msg", index);
            } else {
                createTips(entry, allMsg.toString(), index, "import_red_msg");
                showTipsTag(isFilter, "import_red_msg", index);
            }
        } else if ("2".equals(level)) {
            if (isFilter) {
                createTips(entry, allMsg.toString(), index, "error_yellow_msg");
                showTipsTag(isFilter, "error_yellow_msg", index);
            } else {
                createTips(entry, allMsg.toString(), index, "import_yellow_msg");
                showTipsTag(isFilter, "import_yellow_msg", index);
            }
        } else {
            //未预警，清除内容
            showTipsTag(isFilter, "null", index);
        }

        //设置编辑按钮是否可用和显示字样
        Boolean canEdit = FpzsMainService.canEdit(invoiceObj);
        String showAttachUpload = this.getPageCache().get("showAttachUpload");
        boolean allowAttachUpload = StringUtils.isEmpty(showAttachUpload) || !"false".equals(showAttachUpload);
        if (isFilter) {
            if (canEdit) {
                cardEntry.setChildVisible(true, index, "error_edit_button");
                cardEntry.setChildVisible(false, index, "error_view_button");
            } else {
                cardEntry.setChildVisible(false, index, "error_edit_button");
                cardEntry.setChildVisible(true, index, "error_view_button");
            }
            // 根据参数控制附件上传显隐
            if (allowAttachUpload) {
                cardEntry.setChildVisible(true, index, "error_upload_attach");
            }
            else {
                cardEntry.setChildVisible(false, index, "error_upload_attach");
            }
        } else {
            if (canEdit) {
                cardEntry.setChildVisible(true, index, "import_edit_button");
                cardEntry.setChildVisible(false, index, "import_view_button");
            } else {
                cardEntry.setChildVisible(false, index, "import_edit_button");
                cardEntry.setChildVisible(true, index, "import_view_button");
            }
            // 根据参数控制附件上传显隐
            if (allowAttachUpload) {
                cardEntry.setChildVisible(true, index, "import_upload_attach");
            } else {
                cardEntry.setChildVisible(false, index, "import_upload_attach");
            }
        }

    }

    /**
     * 设置不同提示
     */
    private void showTipsTag(Boolean isFilter,String tagKey,int index){
        String entry = "invoice_card_entry";
        if(isFilter){
            entry = "error_invoice_card_entry";
            CardEntry cardEntry = (CardEntry) this.getControl(entry);
            for (String msgKey : ERROR_MSG_LIST) {
                if(msgKey.equals(tagKey)){
                    cardEntry.setChildVisible(true, index, msgKey);
                }else{
                    cardEntry.setChildVisible(false, index, msgKey);
                }
            }
        }else {
            CardEntry cardEntry = (CardEntry) this.getControl(entry);
            for (String msgKey : IMPORT_MSG_LIST) {
                if(msgKey.equals(tagKey)){
                    cardEntry.setChildVisible(true, index, msgKey);
                }else{
                    cardEntry.setChildVisible(false, index, msgKey);
                }
            }
        }
    }

    /**
     * 打开发票编辑界面
     */
    private void showInvoiceEdit(String serialNo) {
        FormShowParameter param = new FormShowParameter();
        param.setCaption(ResManager.loadKDString("发票预览", "FpzsMainPlugin_143", "imc-rim-formplugin", new Object[0]));
        Map<String, Object> customParams = new HashMap(8);
        JSONObject invoiceJson = null;
        int invoiceIndex = 0;
        JSONObject cacheJson = FpzsMainService.getInvoiceDataCache(getView().getPageId());
        invoiceJson = cacheJson.getJSONObject(serialNo);
        if (ObjectUtils.isEmpty(invoiceJson)) {
            //缓存中没有，按流水号查询发票的数据
            Map<String, DynamicObject> mainDetailMap = VerifyUtil.queryInvoiceDynamicObjectBySerialNo(serialNo);
            DynamicObject detail = mainDetailMap.get("detail");
            try {
                invoiceJson = JSON.parseObject(JSON.toJSONString(detail));
            } catch (Exception e) {
                getView().showTipNotification(ResManager.loadKDString("页面数据已过期，请重新采集!", "FpzsMainPlugin_144", "imc-rim-formplugin", new Object[0]), 5000);
                return;
            }
        }
        if (ObjectUtils.isEmpty(invoiceJson)) {
            getView().showTipNotification(ResManager.loadKDString("页面数据已过期，请重新采集!", "FpzsMainPlugin_144", "imc-rim-formplugin", new Object[0]), 5000);
            return;
        }
        setInvoiceFiled(invoiceJson);
        customParams.put("invoice", invoiceJson);
        customParams.put("row", invoiceIndex);
        if (FpzsMainService.canEdit(invoiceJson)) {
            customParams.put("editAllow", true);
            param.setCaption(ResManager.loadKDString("发票编辑", "FpzsMainPlugin_145", "imc-rim-formplugin", new Object[0]));
        }
        //传递组织，pc上传
        String pageId = this.getView().getPageId();
        JSONObject businessParam = FpzsMainService.getBusinessParam(pageId, CollectTypeEnum.PC_UPLOAD.getCode());
        invoiceJson.put("org_id", businessParam.getString("org_id"));
        invoiceJson.put("rim_user", businessParam.get("rim_user"));

        param.setCustomParams(customParams);
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setFormId("rim_inv_collect_edit");
        CloseCallBack closeCallBack = new CloseCallBack(this, "rim_inv_collect_edit");
        param.setCloseCallBack(closeCallBack);
        this.getView().showForm(param);
    }

    private void setInvoiceFiled(JSONObject invoiceJson) {
        String serialNo = invoiceJson.getString("serialNo");
        if (StringUtils.isBlank(serialNo)) {
            return;
        }
        QFilter qFilter = new QFilter("serial_no", "=", serialNo);
        InvoiceQueryService invoiceQueryService = new InvoiceQueryService();
        DynamicObjectCollection collection = invoiceQueryService.findByFilter("collect_type", qFilter);
        if (!CollectionUtils.isEmpty(collection)) {
            invoiceJson.put("collect_type", collection.get(0).getString("collect_type"));
        }
    }

    /**
     * 打开附件编辑界面
     */
    private void showAttachEdit() {
        FormShowParameter param = new FormShowParameter();
        Map<String, Object> customParams = new HashMap(8);
        int attachIndex = -1;
        //1.判断附件列表形式，取附件列表选中行
        String attachModel = getView().getPageCache().get("attach_list_model");
        if(StringUtils.isEmpty(attachModel)){
            //列表
            attachIndex = getModel().getEntryCurrentRowIndex("attach_grid_entry");
        }else{
            //卡片
            attachIndex = getModel().getEntryCurrentRowIndex("attach_card_entry");
        }
        DynamicObject obj = getModel().getEntryRowEntity("attach_grid_entry", attachIndex);

        customParams.put("attach_name", obj.getString("attach_name"));
        customParams.put("attach_remark", obj.getString("attach_remark"));
        customParams.put("file_extension", obj.get("file_extension"));
        Date uploadDate = obj.getDate("upload_date");
        customParams.put("update_time", uploadDate);
        customParams.put("attach_type", obj.getInt("attach_type"));
        customParams.put("attachid", obj.getLong("attachid"));
        customParams.put("url", obj.getString("attach_path"));
        customParams.put("attach_category", obj.getString("attach_categoryid"));
        param.setCustomParams(customParams);
        param.getOpenStyle().setShowType(ShowType.Modal);

        param.setFormId("rim_fpzs_attach_edit");
        CloseCallBack closeCallBack = new CloseCallBack(this, "rim_fpzs_attach_edit");
        param.setCloseCallBack(closeCallBack);
        this.getView().showForm(param);
    }

}
