/*
 * Shows one invoice in a form, fills its mapped fields, displays the invoice image, and hands the
 * serial number and expense number back to the opening page after an edit. On new data, initView
 * builds the invoice JSON from the "invoice" custom parameter or, failing that, loads the stored
 * main, file and detail records by serial number and converts them. It caches that JSON under
 * "invoice" and "invoiceInit" and copies mapped values into the controls. propertyChanged keeps
 * the cached "invoice" JSON in step with field edits and sets "editFlag". click reads both cache
 * entries, so it relies on initView having run first.
 */
package kd.imc.rim.formplugin.collector;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.control.Button;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.collector.InvoiceCollectField;
import kd.imc.rim.common.invoice.collector.InvoiceCollectService;
import kd.imc.rim.common.invoice.fpzs.ExpenseRelationService;
import kd.imc.rim.common.invoice.query.convert.InvoiceConvertService;
import kd.imc.rim.common.invoice.verify.VerifyUtil;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.itextpdf.UrlServiceUtils;

public class ExpenseEditPlugin extends AbstractFormPlugin {
    private static final Log logger = LogFactory.getLog(InvoiceCollectEditPlugin.class);
    //提交按钮
    private static String submitButton = "btnok";
    /**
     * Control key for the expense number; it is added to each field map under the JSON key
     * expenseNum, so that value loads and updates like any invoice field.
     */
    private static String expenseNumCombo = "expense_num";
    private static String invoiceTypeCombo = "invoice_type_combo";
    private InvoiceCollectService invoiceCollectService = new InvoiceCollectService();
    private ExpenseRelationService expenseRelationService = new ExpenseRelationService();
    
    /**
     * Only the submit button gets a click listener, so click handles only that button.
     */
    @Override
    public void registerListener(EventObject e) {
        // 获取按钮控件
        Button submit = this.getControl(submitButton);
        // 给提交按钮添加点击事件
        submit.addClickListener(this);
    }

    @Override
    public void click(EventObject evt) {
    	// propertyChanged sets editFlag to "1". An absent or "0" flag means no field changed, so
    	// the form closes without returning data.
    	String editFlag = this.getPageCache().get("editFlag");
    	if (StringUtils.isEmpty(editFlag) || "0".equals(editFlag)) {
    		this.getView().close();
    		return;
    	}
    		
        // This cached JSON already holds the edits written by propertyChanged; only its serialNo
        // and expenseNum go back to the parent.
        JSONObject invoice = JSONObject.parseObject(this.getPageCache().get("invoice"));
        Map<String, Object> returnData = new HashMap<>(4);
        String serialNo = invoice.getString("serialNo");
        returnData.put("serialNo", serialNo);
        returnData.put("expenseNum", invoice.getString("expenseNum"));
        this.getView().returnDataToParent(returnData);
        this.getView().close();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        this.initView();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String fieldKey = e.getProperty().getName();
        // The flag is set before the change set is checked, so even a multi-entry change counts as
        // an edit for click.
        this.getPageCache().put("editFlag", "1");
        Object newValue = null;
        ChangeData[] changeDatas = e.getChangeSet();
        // Only a single-entry change is written back; with several entries the cached JSON keeps
        // its old values.
        if (changeDatas.length == 1) {
            newValue = changeDatas[0].getNewValue();
            if (newValue instanceof Date) {
                // Dates are stored as yyyy-MM-dd text, so the JSON holds the same format the
                // converted invoice uses.
                newValue = DateUtils.format((Date) newValue, "yyyy-MM-dd");
            }
            JSONObject invoice = JSONObject.parseObject(this.getPageCache().get("invoice"));
            // The map goes from invoice JSON key to control key. The invoiceType read here is the
            // numeric type that initView stored in the cache.
            Map<String, String> invoiceFieldMap = InvoiceCollectField.getInvoiceField(invoice.getLong("invoiceType"));
            if (invoiceFieldMap == null) {
                invoiceFieldMap = new HashMap<>();
            }
            invoiceFieldMap.put("expenseNum", expenseNumCombo);
            // Several JSON keys may point at one control, so every entry matching fieldKey is
            // updated. A key such as "a,b" is split, and the same new value goes to both a and b.
            if (invoiceFieldMap.containsValue(fieldKey)) {
                for (Map.Entry<String, String> invoiceField : invoiceFieldMap.entrySet()) {
                    if (StringUtils.equals(invoiceField.getValue(), fieldKey)) {
                        if (invoiceField.getKey().contains(",")) {
                            String[] valueKeys = invoiceField.getKey().split(",");
                            for (String valueKey : valueKeys) {
                                invoice.put(valueKey, newValue);
                            }
                        } else {
                            invoice.put(invoiceField.getKey(), newValue);
                        }
                    }
                }
            }
            // A change to an unmapped control still rewrites the cache, with the JSON unchanged.
            this.getPageCache().put("invoice", invoice.toJSONString());
        }
    }

    private void initView() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        logger.info("编辑预览界面发票数据初始化："+customParams);
        // A passed invoice JSON takes precedence over serialNo; if neither is present, the invoice
        // stays an empty JSON object.
        Object invoiceBody = customParams.get("invoice");
        Object editSerialNo = customParams.get("serialNo");
        JSONObject invoice = new JSONObject();
        if (invoiceBody != null) {
            invoice = JSONObject.parseObject(invoiceBody.toString());
        } else if (editSerialNo != null) {
            // The file and detail records are merged into the main record's map, and that single
            // map is converted to the invoice JSON layout for its type.
            Map<String, DynamicObject> mainDetailMap = VerifyUtil.queryInvoiceDynamicObjectBySerialNo(editSerialNo.toString());
            DynamicObject mainObj = mainDetailMap.get("main");
            Long invoiceType = mainObj.getLong("invoice_type");
            InvoiceConvertService convertService = InvoiceConvertService.newInstance(invoiceType, null);
            Map<String, Object> mainMap = DynamicObjectUtil.dynamicObjectToMap(mainObj);
            Map<String, Object> fileMap = DynamicObjectUtil.dynamicObjectToMap(mainDetailMap.get("file"));
            Map<String, Object> bodyMap = DynamicObjectUtil.dynamicObjectToMap(mainDetailMap.get("detail"));
            InvoiceConvertService.putAll(mainMap, fileMap);
            InvoiceConvertService.putAll(mainMap, bodyMap);
            invoice = convertService.convert(mainMap);
        }
        // The string invoiceType is mapped to the numeric type used by InvoiceCollectField, and
        // that number replaces the string in the JSON before caching.
        Long invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoice.getString("invoiceType"));
        if(expenseRelationService.canEdit(invoice.getString("expenseNum"))) {
        	this.getView().setVisible(Boolean.FALSE, "flexpanelap2");	// 隐藏报销单查看侧边行
        }
        invoice.put("invoiceType", invoiceType);
        // invoiceInit keeps the starting state, while "invoice" is the copy that propertyChanged
        // updates.
        this.getPageCache().put("invoiceInit", invoice.toJSONString());
        this.getPageCache().put("invoice", invoice.toJSONString());
        this.getModel().setValue(invoiceTypeCombo, invoiceType);
        // 加载发票数据

        Map<String, String> invoiceFieldMap = InvoiceCollectField.getInvoiceField(invoiceType);
        // editAllow defaults to false when absent. Then every mapped control is disabled, the
        // submit button is hidden and the type combo is disabled.
        Boolean editAllowFlag = Boolean.FALSE;
        if (null != customParams.get("editAllow")) {
        	editAllowFlag = (Boolean)customParams.get("editAllow");
        }
        if (invoiceFieldMap != null) {
            invoiceFieldMap.put("expenseNum", expenseNumCombo);
            List<String> amountField = InvoiceCollectField.getAmountField();
            for (Map.Entry<String, String> invoiceField : invoiceFieldMap.entrySet()) {
                // Entries whose control key has no control on this form are skipped entirely,
                // including visibility and enabling.
                if (null != this.getControl(invoiceField.getValue())) {
                    this.getView().setVisible(Boolean.TRUE, invoiceField.getValue());
                    // encryptField decides, per control and edit permission, whether the shown
                    // value passes through InvoiceConvertService.encrypt.
                    Boolean encrypt = InvoiceCollectField.encryptField(invoiceField.getValue(), editAllowFlag);
                    // For a combined key, each non-empty part is set in turn into the same
                    // control, so the last non-empty part is what remains.
                    if (invoiceField.getKey().contains(",")) {
                        String[] valueKeys = invoiceField.getKey().split(",");
                        for (String valueKey : valueKeys) {
                            String fieldValue = invoice.getString(valueKey);
                            if (StringUtils.isNotEmpty(fieldValue)) {
                                // Amount keys from getAmountField are formatted by transToPoint
                                // with scale 2 before display.
                                if (amountField.contains(valueKey)) fieldValue = BigDecimalUtil.transToPoint(fieldValue,2);
                                this.getModel().setValue(invoiceField.getValue(), encrypt ? InvoiceConvertService.encrypt(fieldValue) : fieldValue);
                            }
                        }
                    } else {
                        String fieldValue = invoice.getString(invoiceField.getKey());
                        if (StringUtils.isNotEmpty(fieldValue) && amountField.contains(invoiceField.getKey()))  
                        	fieldValue = BigDecimalUtil.transToPoint(fieldValue,2);
                        // Unlike the combined case, an empty value is still written here, clearing
                        // the control.
                        this.getModel().setValue(invoiceField.getValue(), encrypt ? InvoiceConvertService.encrypt(fieldValue) : fieldValue);
                    }
                    if (!editAllowFlag) this.getView().setEnable(Boolean.FALSE, invoiceField.getValue());
                }
            }
            
            if (!editAllowFlag) {
            	this.getView().setVisible(Boolean.FALSE, submitButton);
            	this.getView().setEnable(Boolean.FALSE, invoiceTypeCombo);//类型
            }
        }
        // 判断发票版式文件  快票加载url
        String snapshotUrl = invoice.getString("snapshotUrl");
        // This stays false when a snapshot URL exists or there is no serial number, so the no-data
        // panel shows only after a serial-number lookup finds no file URL.
        boolean showNoDataFlex = false;
        if (!StringUtils.isBlank(snapshotUrl)) {
        	// The orientation value is passed in the rotation-degree position.
        	showInvoiceInfo(snapshotUrl, invoice.getString("orientation"), invoice.getString("pixel"), invoice.getString("region"));
        } else {
            //无快照地址时根据流水号从数据库查询文件并画图
            String serialNo = invoice.getString("serialNo");
            if (!StringUtils.isBlank(serialNo)) {
                //从数据库查询
                DynamicObject fileDynamicObject = invoiceCollectService.getFileBySerial(serialNo);
                if (null != fileDynamicObject && StringUtils.isNotEmpty(fileDynamicObject.getString("snapshot_url"))) {
                    logger.info("从数据库中拉取得文件信息为：" + fileDynamicObject);
                    String imageUrl = fileDynamicObject.getString("snapshot_url");
                    String rotateDeg = fileDynamicObject.getString("rotation_angle");
                    String region = fileDynamicObject.getString("region");
                    String pixel = fileDynamicObject.getString("pixel");
                    showInvoiceInfo(imageUrl,rotateDeg,pixel,region);
                    showNoDataFlex = false;
                } else {
                	showNoDataFlex = true;
				}
            }
        }
        
        if (showNoDataFlex) {
        	this.getView().setVisible(Boolean.TRUE, "no_data_flex");
        } else {
        	this.getView().setVisible(Boolean.FALSE, "no_data_flex");
        }
    }

   
    /**
     * Builds a one-element list describing the image: the preview URL and type from
     * UrlServiceUtils plus rotation, pixel and region. It pushes that list to customcontrolap with
     * the page id and target flex key. Without a URL, the entry still carries rotation, pixel and
     * region.
     */
    private void showInvoiceInfo(String url, String rotateDeg, String pixel, String region) {
        List<Map<String, Object>> urlList = new ArrayList<>();
        HashMap<String, Object> urlMap = new HashMap<>();
        if (StringUtils.isNotEmpty(url)) {
	        Map<String, String> previewMap = UrlServiceUtils.getAttachmentPreviewUrlAndType(url);
	        urlMap.putAll(previewMap);
        }
		urlMap.put("rotateDeg", rotateDeg);
		urlMap.put("pixel", pixel);
		urlMap.put("region", region);
		urlList.add(urlMap);
		
		CustomControl customcontrol = (CustomControl) this.getControl("customcontrolap");
        JSONObject map = new JSONObject();
        map.put("pageId", this.getView().getPageId());
        map.put("list", urlList);
        map.put("flexKey", "#invoice_flex_show");
        map.put("displayFlag", "cuteImage");
        // The current time makes each call's payload differ, even when the same image is shown
        // again.
        map.put("time", System.currentTimeMillis());
        customcontrol.setData(map);
		
	}
}
