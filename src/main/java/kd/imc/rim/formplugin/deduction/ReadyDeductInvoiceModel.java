/*
 * Builds the field map for the pre-selection list from the metadata of the entity that
 * InputInvoiceTypeEnum.getEntity gives for an invoice type, each property name mapping to itself.
 */
package kd.imc.rim.formplugin.deduction;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;

/**
 * 预勾选列表字段：发票类型明细表的字段（字段名 -> 字段名）
 */
public class ReadyDeductInvoiceModel {

    public static Map<String, String> getInvoiceModel(Long invoiceType) {
        // LinkedHashMap keeps the entity's property order.
        Map<String, String> model = new LinkedHashMap<>(64);
        String entity = InputInvoiceTypeEnum.getEntity(invoiceType);
        // An invoice type with no entity gives an empty map, never null.
        if (entity != null) {
            for (IDataEntityProperty property : EntityMetadataCache.getDataEntityType(entity).getProperties()) {
                model.put(property.getName(), property.getName());
            }
        }
        return model;
    }
}
