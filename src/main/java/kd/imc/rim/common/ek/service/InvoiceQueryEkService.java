package kd.imc.rim.common.ek.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.imc.rim.common.invoice.query.config.ColumnConfig;

/**
 * 发票查询的客户扩展点
 */
public interface InvoiceQueryEkService {

    /**
     * 导出单元格的文本
     *
     * @return null 时按产品的格式
     */
    default String formatExp(String listKey, String invoiceType, DynamicObject main, DynamicObject body, ColumnConfig column) {
        return null;
    }
}
