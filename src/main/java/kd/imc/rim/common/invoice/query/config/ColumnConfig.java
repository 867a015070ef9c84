/*
 * Holds the setting of one column of an invoice list or export. fastjson fills it through its
 * setters from the JSON config array, and ListConfig and ListConfigUtil read it.
 */
package kd.imc.rim.common.invoice.query.config;

import java.util.Map;

/**
 * 列表（导出）的一列：字段、分录字段（refField）、显示（visible 11 为显示）、名称、宽度、格式、列类型、值映射、是否脱敏
 */
public class ColumnConfig {

    private String fieldKey;
    /**
     * A non-empty refField marks a column taken from a type detail table; such columns are kept
     * out of the filter panel.
     */
    private String refField;
    /**
     * visible packs two flags into decimal digits. A tens digit of 1 shows the column in the list,
     * and a ones digit of 1 offers it in the filter panel. The default 11 does both, 10 only lists
     * the column and 1 only filters on it.
     */
    private int visible = 11;
    private String name;
    private String width;
    private String displayFormatString;
    private String columnType;
    private Map<String, String> valueMap;
    /**
     * Columns with encrypt true are collected by ListConfig.getEncryptFieldSet for masked display.
     */
    private boolean encrypt;

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public String getRefField() {
        return refField;
    }

    public void setRefField(String refField) {
        this.refField = refField;
    }

    public int getVisible() {
        return visible;
    }

    public void setVisible(int visible) {
        this.visible = visible;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getWidth() {
        return width;
    }

    public void setWidth(String width) {
        this.width = width;
    }

    public String getDisplayFormatString() {
        return displayFormatString;
    }

    public void setDisplayFormatString(String displayFormatString) {
        this.displayFormatString = displayFormatString;
    }

    public String getColumnType() {
        return columnType;
    }

    public void setColumnType(String columnType) {
        this.columnType = columnType;
    }

    public Map<String, String> getValueMap() {
        return valueMap;
    }

    public void setValueMap(Map<String, String> valueMap) {
        this.valueMap = valueMap;
    }

    public boolean isEncrypt() {
        return encrypt;
    }

    public void setEncrypt(boolean encrypt) {
        this.encrypt = encrypt;
    }
}
