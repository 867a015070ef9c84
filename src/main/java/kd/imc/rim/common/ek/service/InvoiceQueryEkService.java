/*
 * Declares extension hooks for invoice query lists; each is a default method returning a neutral
 * value.
 */
package kd.imc.rim.common.ek.service;

import java.util.List;
import java.util.Map;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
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
    /**
     * 列表按钮点击前，返回 false 时不再执行产品的操作
     */
    default boolean beforeItemClick(String itemKey, AbstractFormPlugin plugin) {
        return true;
    }

    /**
     * 列表的附加过滤条件
     */
    default List<QFilter> createFilters(Map<String, Object> customParams) {
        // The default is null rather than an empty list, so callers must handle null.
        return null;
    }

    /**
     * The default returns null for every cell, whatever the list, invoice type, rows or column.
     */
    default String formatExp(String listKey, String invoiceType, DynamicObject main, DynamicObject body, ColumnConfig column) {
        return null;
    }
}
