/*
 * Stores one downloaded sales invoice in rim_output_invoice and returns its serial number to the
 * inherited download flow. It reuses the record with the same number and code instead of creating
 * a second one. Fields are filled by matching each entity property to the camelCase key of the
 * incoming JSON.
 */
package kd.imc.rim.common.invoice.download.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.utils.StringUtils;
import kd.imc.rim.common.utils.UUID;

/**
 * 处理一张下载到的销项发票：存为销项发票（rim_output_invoice，按代码、号码去重），字段 a_b 取报文的 aB
 */
public class OutputInvoiceDealService extends InputInvoiceDealService {

    public OutputInvoiceDealService(RequestContext requestContext, Object pk) {
        super(requestContext, pk);
    }

    /**
     * Overrides the inherited save so that downloaded data goes to the sales-invoice entity.
     */
    @Override
    protected String save(JSONObject invoice) {
        QFilter same = new QFilter("invoice_no", "=", invoice.getString("invoiceNo"))
                .and("invoice_code", "=", StringUtils.isEmpty(invoice.getString("invoiceCode")) ? "" : invoice.getString("invoiceCode"));
        DynamicObject output = BusinessDataServiceHelper.loadSingle("rim_output_invoice", "id", same.toArray());
        if (output == null) {
            output = BusinessDataServiceHelper.newDynamicObject("rim_output_invoice");
            output.set("serial_no", UUID.randomUUID());
            output.set("createtime", new Date());
        } else {
            // The first lookup loads only the id; reloading by primary key brings the full object
            // so every property can be set.
            output = BusinessDataServiceHelper.loadSingle(output.getPkValue(), "rim_output_invoice");
        }
        for (IDataEntityProperty p : output.getDynamicObjectType().getProperties()) {
            String name = p.getName();
            // Turns snake_case into camelCase, so buyer_tax_no becomes buyerTaxNo and a_b becomes
            // aB.
            StringBuilder key = new StringBuilder();
            for (String part : name.split("_")) {
                key.append(key.length() == 0 ? part : Character.toUpperCase(part.charAt(0)) + part.substring(1));
            }
            // id, serial_no and base-data references are never copied, and keys missing from the
            // JSON leave the stored value unchanged.
            if (!"id".equals(name) && !"serial_no".equals(name) && !(p instanceof BasedataProp) && invoice.containsKey(key.toString())) {
                output.set(name, invoice.get(key.toString()));
            }
        }
        // Set after the loop so these values replace whatever the loop copied: the code defaults
        // to "" and the type is converted from the cloud code.
        output.set("invoice_code", StringUtils.isEmpty(invoice.getString("invoiceCode")) ? "" : invoice.getString("invoiceCode"));
        output.set("invoice_type", InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoice.getString("invoiceType")));
        output.set("org", invoice.getLong("org_id"));
        SaveServiceHelper.save(new DynamicObject[]{output});
        // An existing record keeps its original serial number.
        return output.getString("serial_no");
    }
}
