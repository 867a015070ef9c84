/*
 * Declares one extension hook whose default adds no fields and returns null.
 */
package kd.imc.rim.common.ek.service;

import java.util.List;

/**
 * 勾选预选的客户扩展点
 */
public interface InvoiceSelectService {

    /**
     * 预选查询时追加的发票字段
     */
    default List<String> getPreSelectedNewFileds() {
        return null;
    }
}
