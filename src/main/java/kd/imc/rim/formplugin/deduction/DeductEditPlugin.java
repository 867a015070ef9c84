/*
 * Shows the invoices passed in by the calling form as rows of an entry grid, and on confirm checks
 * every row and returns them to that form as a JSON selection parameter. afterCreateNewData reads
 * the "invoices" and "deductionPurpose" custom parameters, fills one row per invoice, and hides,
 * shows or renames columns. click reads the rows back from the model, collects errors for every
 * row, and either shows them all at once or returns the data and closes. deductionPurpose "2" (not
 * deductible) drives both steps: it shows the reason column, fills a default reason and makes a
 * reason required on confirm.
 */
package kd.imc.rim.formplugin.deduction;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.ViewUtil;

/**
 * 发票详情
 */
public class DeductEditPlugin extends AbstractFormPlugin {

    /** 发票明细分录 */
    private static final String ENTRY_GRID = "entryentity";

    @Override
    public void registerListener(EventObject e) {
        // Both dialog buttons must be registered here, or click is never called for them.
        this.addClickListeners("btnok", "btncancel");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The selection column starts hidden and is shown again at the end only if at least one
        // invoice carried an operateType.
        getView().setVisible(Boolean.FALSE,new String[]{"isselect"});
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // The custom parameter is turned into a JSON string and parsed again, so the per-invoice
        // values can be read with JSONObject getters whatever form the caller passed them in.
        JSONArray invoiceList = JSONObject.parseArray(SerializationUtils.toJsonString(customParams.get("invoices")));
        EntryGrid entryGrid = this.getControl(ENTRY_GRID);

        String deductionPurpose =  (String)customParams.get("deductionPurpose");

        // The column editors are fetched once, outside the loop, and reused to rename captions
        // when a customs payment row is found.
        List<FieldEdit> fieldEdits = entryGrid.getFieldEdits();
        boolean showCell = false;
        for (int i = 0; i < invoiceList.size(); i++) {
            JSONObject object = invoiceList.getJSONObject(i);
            // createNewEntryRow returns the index of the new row, and every setValue in this pass
            // of the loop writes to that index.
            int row = this.getModel().createNewEntryRow(ENTRY_GRID);
            getModel().setValue("id",object.getString("id"), row);
            String operateType = object.getString("operateType");
            if (!StringUtils.isEmpty(operateType)){
                showCell = true;
            }
            // "deduction_unselect" stores "0" and "deduction_select" stores "1". Any other
            // non-empty operateType leaves the flag unset but still makes the column visible.
            if ("deduction_unselect".equals(operateType)) {
                getModel().setValue("isselect","0", row);
            } else if ("deduction_select".equals(operateType)) {
                getModel().setValue("isselect","1", row);
            }
            getModel().setValue("invoice_code",object.getString("invoice_code"), row);
            getModel().setValue("invoice_no",object.getString("invoice_no"), row);
            getModel().setValue("electronic_no",object.getString("electronic_no"), row);
            getModel().setValue("serial_no",object.getString("serial_no"), row);

            // invoice_type is turned into a Long by DynamicObjectUtil because the customs payment
            // check below compares it with a code as a Long.
            Long itemInvoiceType= DynamicObjectUtil.getDynamicObjectLongValue(object.get("invoice_type"));
            getModel().setValue("invoice_type", itemInvoiceType, row);

            getModel().setValue("invoice_date",object.getString("invoice_date"), row);
            getModel().setValue("saler_name",object.getString("saler_name"), row);
            getModel().setValue("saler_tax_no",object.getString("saler_tax_no"), row);
            getModel().setValue("invoice_amount",object.getString("invoice_amount"), row);
            getModel().setValue("total_tax_amount",object.getString("total_tax_amount"), row);
            getModel().setValue("buyer_tax_no",object.getString("buyer_tax_no"), row);
            getModel().setValue("authenticate_flag",object.getString("authenticate_flag"), row);

            Long itemOrg = DynamicObjectUtil.getDynamicObjectLongValue(object.get("org"));
            getModel().setValue("org", itemOrg, row);

            //有效税额
            BigDecimal effectiveTaxAmount = object.getBigDecimal("effective_tax_amount");
            // Zero counts the same as missing. For example, an effective amount of 0 with a total
            // tax of 13.00 stores 13.00.
            if (effectiveTaxAmount != null && effectiveTaxAmount.compareTo(BigDecimal.ZERO) != 0) {
                //有有效税额时直接设置
                getModel().setValue("effective_tax_amount",effectiveTaxAmount, row);
            }else{
                //没有有效税额时设置为税额
                getModel().setValue("effective_tax_amount",object.getString("total_tax_amount"), row);
            }

            //不抵扣时设置不抵扣原因，未传入时默认为0
            if ("2".equals(deductionPurpose)) {
                // If the caller sends no reason in not-deductible mode, "0" is stored. click
                // treats "0" as "no reason chosen", so the user must pick one before confirming.
                String notDeductibleType = object.getString("not_deductible_type");
                if (StringUtils.isNotEmpty(notDeductibleType)) {
                    getModel().setValue("not_deductible_type", notDeductibleType, row);
                } else {
                    getModel().setValue("not_deductible_type", "0", row);
                }
            }

            // When operateType is present, undeductReason overwrites the reason set above,
            // whatever the deduction purpose.
            if (!StringUtils.isEmpty(operateType)){
                getModel().setValue("not_deductible_type",object.getString("undeductReason"), row);
            }

            // 如果是海关缴款书的话，隐藏发票代码，发票金额，修改字段名
            if (InputInvoiceTypeEnum.HGJKS.getCode().equals(itemInvoiceType)) {
                //字段隐藏
                this.getView().setVisible(Boolean.FALSE, new String[] { "invoice_code", "invoice_amount" });

                //字段修改名称
                for (FieldEdit fieldEdit : fieldEdits) {
                    String fieldKey = fieldEdit.getFieldKey();

                    if ("invoice_no".equals(fieldKey)) {
                        fieldEdit.setCaption(new LocaleString(ResManager
                                .loadKDString("海关缴款书号码", "DeductEditPlugin_6", "imc-rim-formplugin",
                                        new Object[0])));
                    }

                    if ("total_tax_amount".equals(fieldKey)) {
                        fieldEdit.setCaption(new LocaleString(ResManager
                                .loadKDString("税款金额", "DeductEditPlugin_7", "imc-rim-formplugin",
                                        new Object[0])));
                    }
                    if ("invoice_date".equals(fieldKey)) {
                        fieldEdit.setCaption(new LocaleString(ResManager
                                .loadKDString("填发日期", "DeductEditPlugin_8", "imc-rim-formplugin",
                                        new Object[0])));
                    }
                    if ("effective_tax_amount".equals(fieldKey)) {
                        fieldEdit.setCaption(new LocaleString(ResManager
                                .loadKDString("有效税款金额", "DeductEditPlugin_9", "imc-rim-formplugin",
                                        new Object[0])));
                    }
                }
            }
        }

        //不抵扣时隐藏有效税额，否则隐藏不抵扣原因
        if (!"2".equals(deductionPurpose))
            this.getView().setVisible(Boolean.FALSE, new String[]{"not_deductible_type"});
        else
            this.getView().setVisible(Boolean.FALSE, new String[]{"effective_tax_amount"});

        // Set to true in the loop when any invoice had a non-empty operateType.
        if (showCell){
            getView().setVisible(Boolean.TRUE,new String[]{"isselect"});
        }
    }

    @Override
    public void click(EventObject evt) {
        // The source is cast to Control so the key of the clicked button can be read.
        Control control = (Control) evt.getSource();
        if ("btnok".equals(control.getKey())) {

            // The rows are read from the model, so values the user changed in the grid, such as
            // the reason, are the ones checked and returned.
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRY_GRID);
            Map<String, Object> parentCustomParams = getView().getFormShowParameter().getCustomParams();
            Object querytype = parentCustomParams.get("querytype");
            Object operatetype = parentCustomParams.get("operatetype");
            Object invoicetype = parentCustomParams.get("invoicetype");
            // 抵扣目的
            String deductionPurpose = (String)parentCustomParams.get("deductionPurpose");
            // 抵扣名称，用作提示标题
            String deductName = (String)parentCustomParams.get("deductName");

            // invoicetype must be present and numeric, since it is read as text and parsed into a
            // long.
            Long invoiceType = Long.parseLong(String.valueOf(invoicetype));

            JSONArray invoices = new JSONArray();
            // DeductionConstant builds the base parameter from the query type, operate type and
            // invoice type. The invoice list is added to it only after every row passes.
            JSONObject param = DeductionConstant.getSelectParamJson(querytype, operatetype, invoiceType);
            StringBuilder message = new StringBuilder();

            // Each row goes through both checks and is always added to invoices. Errors for all
            // rows pile up in message, and any error stops the return below, so the parent gets
            // data only when every row is valid.
            entryEntity.forEach(object -> {
                String totalTaxAmount = object.getString("total_tax_amount");
                // A total tax of zero or less, such as "0.00" or "-5.00", is rejected as tax-free
                // or a red-letter (negative) invoice.
                if (new BigDecimal(totalTaxAmount).compareTo(BigDecimal.ZERO) <= 0) {
                    String format = ResManager.loadKDString("发票：%s 免税或者红冲发票不能抵扣。",
                            "DeductEditPlugin_4", "imc-rim-formplugin", new Object[] {});
                    message.append(String.format(format,
                            CommonUtils.getInvoiceCodeNoGroup(object.getString("invoice_code"), object.getString("invoice_no"))));
                    message.append(ViewUtil.LINE_SEPARATOR);
                }

                //不抵扣时需要填写不抵扣原因，不能为空 或者 不选择（value=0）
                String notDeductibleType = object.getString("not_deductible_type");

                // This check applies only when the purpose is "2". An empty reason and the default
                // "0" both count as not chosen.
                if ("2".equals(deductionPurpose)&& (StringUtils.isEmpty(notDeductibleType) || "0".equals(notDeductibleType))) {
                    String format = ResManager.loadKDString("发票：%s 未选择不抵扣原因。",
                            "DeductEditPlugin_5", "imc-rim-formplugin", new Object[] {});
                    message.append(String.format(format,
                            CommonUtils.getInvoiceCodeNoGroup(object.getString("invoice_code"), object.getString("invoice_no"))));
                    message.append(ViewUtil.LINE_SEPARATOR);
                }

                // Each row is turned into its returned JSON form by DeductionConstant, which is
                // also given the deduction purpose.
                invoices.add(DeductionConstant.createSelectJson(object, deductionPurpose));
            });

            // A non-blank message means at least one row failed. The message is shown with
            // deductName as its title and the row count, and the dialog stays open with nothing
            // returned.
            if(StringUtils.isNotBlank(message.toString())){
                ViewUtil.showMessage(this, deductName, message.toString(), 0, entryEntity.size());
                return;
            }

            param.put("invoices", invoices);
            // The data is returned to the parent before the view closes.
            this.getView().returnDataToParent(param);
            this.getView().close();
        }
        if ("btncancel".equals(control.getKey())) {
            // Cancel closes the dialog without returning any data.
            this.getView().close();
        }
    }
}
