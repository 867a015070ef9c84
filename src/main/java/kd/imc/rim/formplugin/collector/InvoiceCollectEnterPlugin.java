/*
 * Lets a user key in an invoice by hand and sends it to be checked. When the invoice code or
 * number changes, propertyChanged classifies the pair and calls one of the init*View methods. Each
 * of these shows the amount or check-code fields that kind of invoice needs, hides the others and
 * clears values. On submit, checkInvoice repeats the same classification, reads the fields that
 * layout exposed and passes them to InvoiceCollectService.checkInvoice. click then either shows
 * the error or returns the check data to the parent form and closes. The branches in
 * propertyChanged and checkInvoice must stay in step, or submit reads a field the user could not
 * fill.
 */
package kd.imc.rim.formplugin.collector;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.collector.InvoiceCollectService;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.InvoiceConvertUtils;

/**
* <h1>手工录入采集</h1>
* 校验票面信息交给InvoiceCollectService
*/
public class InvoiceCollectEnterPlugin extends AbstractFormPlugin {

    /**
     * Used only to log the business parameters received from the parent form before each check.
     */
    private static Log logger = LogFactory.getLog(InvoiceCollectEnterPlugin.class);

    //提交按钮
    private static final String submitButton = "submitbutton";

    //取消
    private static final String cancelButton = "cancelbutton";

    /**
     * click reads errcode, description, data, mainId and repeat from what this service's
     * checkInvoice returns.
     */
    private InvoiceCollectService invoiceCollectService = new InvoiceCollectService();

    /**
     * Both buttons are routed to click, which tells them apart by control key.
     */
    @Override
    public void registerListener(EventObject e) {

        Button submitbutton = this.getControl(submitButton);
        submitbutton.addClickListener(this);

        Button cancelbutton = this.getControl(cancelButton);
        cancelbutton.addClickListener(this);

    }

    /**
     * Resets the form for each new data, so the dialog starts with empty code and number and
     * invoiceamount as the only visible amount field.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        initView();
    }

    @Override
    public void click(EventObject evt) {
        Control control = ((Control) evt.getSource());
        if(cancelButton.equals(control.getKey())){
            this.getView().close();
        }else if (submitButton.equals(control.getKey())) {
            // Only submit triggers a check; cancel closes without returning any data to the
            // parent.
            JSONObject checkResult = checkInvoice();

            // Any errcode other than "0000", including a missing one, counts as failure. When
            // checkInvoice matches no branch it returns an empty JSONObject, so errcode is null
            // and the user sees the generic required-fields prompt.
            if(!"0000".equals(checkResult.getString("errcode"))){
                String desc = checkResult.getString("description");
                // A null description, or one that refers to the edit button, is replaced by a
                // generic prompt to check the required fields.
                if(desc == null || desc.contains("编辑按钮")){
                    desc = ResManager.loadKDString("请检查必录字段是否正确", "InvoiceCollectEnterPlugin_0", "imc-rim-formplugin");
                }

                this.getView().showTipNotification(String.format(ResManager.loadKDString("查验失败！%1$s", "InvoiceCollectEnterPlugin_1", "imc-rim-formplugin"), desc));
            }else {
                //返回查验的结果
                Map<String, Object> customParams = new HashMap<>(1);
                //定义一个对象来接发票查验数据
                JSONObject invoice = checkResult.getJSONObject("data");
                // The list is returned even when empty; it receives at most one id, the mainId of
                // the check result.
                List<Long> invoiceIds = new ArrayList<Long>(8);
                // mainId is read as a Long for the id list and copied as a String into the invoice
                // data, so the parent finds it in both places.
                if(StringUtils.isNotEmpty(checkResult.getString("mainId"))){
                    invoiceIds.add(checkResult.getLong("mainId"));
                    invoice.put("mainId", checkResult.getString("mainId"));
                }

                customParams.put("invoice",invoice);
                customParams.put("invoiceIds",invoiceIds);
                // Passed through as-is; getBoolean yields null when the result has no repeat key.
                customParams.put("repeat", checkResult.getBoolean("repeat"));

                // The data is handed to the parent before the view is closed.
                this.getView().returnDataToParent(customParams);
                this.getView().close();
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Fires for every field; only changes to the invoice code or number reclassify the layout.
        String propertyName = e.getProperty().getName();
        if ("invoicecode".equals(propertyName)|| "invoiceno".equals(propertyName)) {
            // Waits until both code and number hold values, so entering the first of the two does
            // nothing.
            if (this.getModel().getValue("invoicecode") == null || this.getModel().getValue("invoiceno") == null) {
                return;
            }
            String invoiceCode = this.getModel().getValue("invoicecode").toString();
            String invoiceNo = this.getModel().getValue("invoiceno").toString();
            // A 20-character number skips classification and goes straight to the electric layout,
            // which hides the code field and uses totalamount1; checkInvoice applies the same
            // length test.
            if (invoiceNo.length() == 20) {
                initElectricView();
            }else {
                // Types 1, 3, 5 and 15 split further into the blockchain and ordinary layouts, 2
                // and 4 share one layout, and 12 and 13 each have their own; any other value
                // leaves the current layout unchanged.
                String invoiceType = InvoiceConvertUtils.checkInvoiceType(invoiceCode, invoiceNo);
                if ("1".equals(invoiceType) || "3".equals(invoiceType)||
                        "5".equals(invoiceType) || "15".equals(invoiceType) ) {
                    if (InvoiceConvertUtils.isBlockChainType(invoiceCode, invoiceNo)
                            || InvoiceConvertUtils.isYunNanBlockchain(invoiceCode, invoiceNo)) {
                        initBlockChainView();
                    } else {
                        initOrdinaryView();
                    }
                } else if ("2".equals(invoiceType) || "4".equals(invoiceType)) {
                    initSpecialView();
                }else if("12".equals(invoiceType)){
                    initMotorView();
                }else if("13".equals(invoiceType)){
                    initUsedcarView();
                }
            }
        }
    }

    /**
     * 电票界面
     */
    private void initElectricView() {
        // Shows totalamount1, hides the code field and every other amount and check-code field,
        // and clears their values so input from an earlier layout is not left behind.
        this.getView().setVisible(true, new String[]{"totalamount1"});
        this.getModel().setValue("totalamount1","");
        this.getModel().setValue("invoicecode","");
        this.getView().setVisible(false, new String[]{"invoicecode"});
        this.getModel().setValue("invoicecode","");
        this.getView().setVisible(false, new String[]{"motorinvoiceamount"});
        this.getView().setVisible(false, new String[]{"totalamount"});
        this.getView().setVisible(false, new String[]{"invoiceamount"});
        this.getView().setVisible(false, new String[]{"checkcode5"});
        this.getView().setVisible(false, new String[]{"checkcode6"});
        this.getModel().setValue("motorinvoiceamount","");
        this.getModel().setValue("totalamount","");
        this.getModel().setValue("invoiceamount","");
        this.getModel().setValue("checkcode5","");
        this.getModel().setValue("checkcode6","");
    }

    /**
     *初始化界面
     */
    private void initView () {
        // Code and number are emptied, invoiceamount is the only visible amount field, both check
        // codes are hidden, and every amount and check-code value is cleared.
        this.getModel().setValue("invoicecode","");
        this.getModel().setValue("invoiceno","");
        this.getView().setVisible(true, new String[]{"invoiceamount"});
        this.getView().setVisible(false, new String[]{"motorinvoiceamount"});
        this.getView().setVisible(false, new String[]{"totalamount"});
        this.getView().setVisible(false, new String[]{"totalamount1"});
        this.getView().setVisible(false, new String[]{"checkcode5"});
        this.getView().setVisible(false, new String[]{"checkcode6"});
        this.getModel().setValue("invoiceamount","");
        this.getModel().setValue("motorinvoiceamount","");
        this.getModel().setValue("totalamount","");
        this.getModel().setValue("totalamount1","");
        this.getModel().setValue("checkcode5","");
        this.getModel().setValue("checkcode6","");
    }
    /**
     * 普票界面
     */
    private void initOrdinaryView() {
        // Shows checkcode6 and the code field with no amount field, matching checkInvoice, which
        // sends a null amount and checkcode6 for this layout.
        this.getView().setVisible(true, new String[]{"checkcode6"});
        this.getModel().setValue("checkcode6","");
        this.getView().setVisible(true, new String[]{"invoicecode"});
        this.getView().setVisible(false, new String[]{"motorinvoiceamount"});
        this.getView().setVisible(false, new String[]{"totalamount"});
        this.getView().setVisible(false, new String[]{"totalamount1"});
        this.getView().setVisible(false, new String[]{"invoiceamount"});
        this.getView().setVisible(false, new String[]{"checkcode5"});
        this.getModel().setValue("motorinvoiceamount","");
        this.getModel().setValue("totalamount","");
        this.getModel().setValue("totalamount","");
        this.getModel().setValue("invoiceamount","");
        this.getModel().setValue("checkcode5","");
    }

    /**
     * 区块链界面
     */
    private void initBlockChainView() {
        // Shows checkcode5, invoiceamount and the code field; checkInvoice sends both that amount
        // and checkcode5 for this layout.
        this.getView().setVisible(true, new String[]{"checkcode5"});
        this.getView().setVisible(true, new String[]{"invoiceamount"});
        this.getView().setVisible(true, new String[]{"invoicecode"});
        this.getModel().setValue("checkcode5","");
        this.getModel().setValue("invoiceamount","");
        this.getView().setVisible(false, new String[]{"totalamount1"});
        this.getView().setVisible(false, new String[]{"motorinvoiceamount"});
        this.getView().setVisible(false, new String[]{"totalamount"});
        this.getView().setVisible(false, new String[]{"checkcode6"});
        this.getModel().setValue("motorinvoiceamount","");
        this.getModel().setValue("totalamount","");
        this.getModel().setValue("totalamount1","");
        this.getModel().setValue("checkcode6","");
    }

    /**
     * 专票界面
     */
    private void initSpecialView() {
        // invoiceamount and the code field are visible and both check codes hidden; checkInvoice
        // sends invoiceamount with a null check code for types 2 and 4.
        this.getView().setVisible(true, new String[]{"invoiceamount"});
        this.getModel().setValue("invoiceamount","");
        this.getView().setVisible(true, new String[]{"invoicecode"});
        this.getView().setVisible(false, new String[]{"motorinvoiceamount"});
        this.getView().setVisible(false, new String[]{"totalamount"});
        this.getView().setVisible(false, new String[]{"totalamount1"});
        this.getView().setVisible(false, new String[]{"checkcode5"});
        this.getView().setVisible(false, new String[]{"checkcode6"});
        this.getModel().setValue("motorinvoiceamount","");
        this.getModel().setValue("totalamount","");
        this.getModel().setValue("totalamount1","");
        this.getModel().setValue("checkcode5","");
        this.getModel().setValue("checkcode6","");
    }

    /**
     * 机动车发票界面
     */
    private void initMotorView() {
        // motorinvoiceamount is the amount checkInvoice sends for type 12.
        this.getView().setVisible(true, new String[]{"motorinvoiceamount"});
        this.getModel().setValue("motorinvoiceamount","");
        this.getView().setVisible(true, new String[]{"invoicecode"});
        this.getView().setVisible(false, new String[]{"totalamount"});
        this.getView().setVisible(false, new String[]{"totalamount1"});
        this.getView().setVisible(false, new String[]{"invoiceamount"});
        this.getView().setVisible(false, new String[]{"checkcode5"});
        this.getView().setVisible(false, new String[]{"checkcode6"});
        this.getModel().setValue("totalamount","");
        this.getModel().setValue("totalamount1","");
        this.getModel().setValue("invoiceamount","");
        this.getModel().setValue("checkcode5","");
        this.getModel().setValue("checkcode6","");
    }

    /**
     * 二手车发票界面
     */
    private void initUsedcarView() {
        // totalamount is the amount checkInvoice sends for type 13.
        this.getView().setVisible(true, new String[]{"totalamount"});
        this.getModel().setValue("totalamount","");
        this.getView().setVisible(true, new String[]{"invoicecode"});
        this.getView().setVisible(false, new String[]{"totalamount1"});
        this.getView().setVisible(false, new String[]{"motorinvoiceamount"});
        this.getView().setVisible(false, new String[]{"invoiceamount"});
        this.getView().setVisible(false, new String[]{"checkcode5"});
        this.getView().setVisible(false, new String[]{"checkcode6"});
        this.getModel().setValue("motorinvoiceamount","");
        this.getModel().setValue("invoiceamount","");
        this.getModel().setValue("checkcode5","");
        this.getModel().setValue("checkcode6","");
        this.getModel().setValue("totalamount","");
    }

    /**
     * 校验发票信息
     * @return
     */
    private JSONObject checkInvoice() {
        // Returned unchanged when the type matches none of the branches below, which click treats
        // as a failure.
        JSONObject result = new JSONObject();
        String invoiceCode = this.getModel().getValue("invoicecode").toString();
        String invoiceNo = this.getModel().getValue("invoiceno").toString();
        String invoiceDate = "";
        // A Date becomes a yyyyMMdd string; any other value, including null, leaves invoiceDate as
        // an empty string.
        Object invoiceDateValue = this.getModel().getValue("invoicedate");
        if (invoiceDateValue instanceof Date) {
            invoiceDate = DateUtils.format((Date) invoiceDateValue, "yyyyMMdd");
        }
        JSONObject businessParam = null;
        // The parent's businessParam custom parameter is parsed as JSON text; it stays null when
        // the parent passed none and is forwarded unchanged to every check call.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        if (customParams.get("businessParam")!=null) {
            businessParam = JSON.parseObject(customParams.get("businessParam").toString());
        }
        logger.info("手工录入采集参数："+businessParam);
        // Mirrors the electric layout: empty code, null type, totalamount1 as the amount and an
        // empty check code.
        if (invoiceNo.length() == 20) {
            result = invoiceCollectService.checkInvoice("", invoiceNo, null, invoiceDate,
                    (BigDecimal) this.getModel().getValue("totalamount1"), "", businessParam);
        }else {
            String invoiceType = InvoiceConvertUtils.checkInvoiceType(invoiceCode, invoiceNo);
            // The type string from checkInvoiceType is mapped through InputInvoiceTypeEnum, and
            // the result is passed to each check call below.
            Long invoice_type = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoiceType);
            if ("1".equals(invoiceType) || "3".equals(invoiceType)||
                    "5".equals(invoiceType) || "15".equals(invoiceType) ) {
                // Blockchain invoices send invoiceamount and checkcode5; the other types in this
                // group send a null amount and checkcode6. Each amount field is cast to
                // BigDecimal, so it must hold that type or null.
                if (InvoiceConvertUtils.isBlockChainType(invoiceCode, invoiceNo)
                        || InvoiceConvertUtils.isYunNanBlockchain(invoiceCode, invoiceNo)) {
                    result = invoiceCollectService.checkInvoice(invoiceCode, invoiceNo, invoice_type, invoiceDate,
                            (BigDecimal) this.getModel().getValue("invoiceamount"),
                            this.getModel().getValue("checkcode5").toString(), businessParam);
                }else {
                    result = invoiceCollectService.checkInvoice(invoiceCode, invoiceNo, invoice_type, invoiceDate,
                            null, this.getModel().getValue("checkcode6").toString(), businessParam);
                }
            }else if ("2".equals(invoiceType) || "4".equals(invoiceType)) {
                // The remaining branches differ only in which amount field they read, the same one
                // the matching layout made visible, and all send a null check code.
                result = invoiceCollectService.checkInvoice(invoiceCode, invoiceNo, invoice_type, invoiceDate,
                        (BigDecimal) this.getModel().getValue("invoiceamount"), null, businessParam);
            }else if("12".equals(invoiceType)){
                result = invoiceCollectService.checkInvoice(invoiceCode, invoiceNo, invoice_type, invoiceDate,
                        (BigDecimal) this.getModel().getValue("motorinvoiceamount"), null, businessParam);
            }else if("13".equals(invoiceType)){
                result = invoiceCollectService.checkInvoice(invoiceCode, invoiceNo, invoice_type, invoiceDate,
                        (BigDecimal) this.getModel().getValue("totalamount"), null, businessParam);
            }
        }

        return result;
    }
}
