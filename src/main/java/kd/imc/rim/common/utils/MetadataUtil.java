/*
 * Reads entity metadata from the platform cache to answer field questions. It finds the display
 * name of a combo value, the property behind a field in the header or in an entry, a date format
 * for a field, the header field list, and whether an entity exists. getDateFormat builds on
 * getFieldType. getRealValue turns a raw grid value into the text shown to users.
 */
package kd.imc.rim.common.utils;

import java.text.Format;
import java.text.SimpleDateFormat;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;

/**
 * 实体元数据工具
 */
public class MetadataUtil {

    private MetadataUtil() {
    }

    /**
     * 下拉字段（表头或分录）某个值的显示名称，找不到时为空串
     */
    public static String getComboItemName(String entity, String field, String value) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        IDataEntityProperty property = type.getProperty(field);
        // A header property takes precedence. Otherwise the first entry whose item type has the
        // field supplies it, and later entries leave the found property unchanged.
        for (IDataEntityProperty p : type.getProperties()) {
            if (property == null && p instanceof EntryProp) {
                property = ((EntryProp) p).getItemType().getProperty(field);
            }
        }
        if (property instanceof ComboProp) {
            for (ValueMapItem item : ((ComboProp) property).getComboItems()) {
                // Item values are compared with equals, so a null value finds no item and the
                // method returns an empty string.
                if (item.getValue().equals(value)) {
                    return item.getName().getLocaleValue();
                }
            }
        }
        return "";
    }

    /**
     * 字段的类型（属性），表头与分录中都没有时为 null
     */
    public static Object getFieldType(String entity, String field) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        IDataEntityProperty property = type.getProperty(field);
        for (IDataEntityProperty p : type.getProperties()) {
            if (property == null && p instanceof EntryProp) {
                property = ((EntryProp) p).getItemType().getProperty(field);
            }
        }
        return property;
    }

    /**
     * 日期字段的显示格式：日期 yyyy-MM-dd，日期时间 yyyy-MM-dd HH:mm:ss，其余为 null
     */
    /**
     * 字段值的显示文本：下拉为名称，基础资料为名称，日期按日期格式，其余为原值
     */
    public static Object getRealValue(kd.bos.form.control.EntryGrid grid, IDataEntityProperty property, Object value) {
        // A null value returns null before the property type is checked.
        if (value == null) {
            return null;
        }
        // For a combo, the value is compared in its String.valueOf form, so a numeric 1 matches
        // the item "1". When no item matches, the raw value comes back unchanged.
        if (property instanceof ComboProp) {
            for (ValueMapItem item : ((ComboProp) property).getComboItems()) {
                if (item.getValue().equals(String.valueOf(value))) {
                    return item.getName().getLocaleValue();
                }
            }
            return value;
        }
        // A reference object is shown by its name field.
        if (value instanceof kd.bos.dataentity.entity.DynamicObject) {
            return ((kd.bos.dataentity.entity.DynamicObject) value).getString("name");
        }
        if (value instanceof java.util.Date) {
            // Only a DateTimeProp gets the date-time pattern. Any other property, a null property
            // included, gets the plain date pattern. A new formatter is built on every call.
            return new SimpleDateFormat(property instanceof DateTimeProp ? DateUtils.YYYY_MM_DD_HH_MM_SS : DateUtils.YYYY_MM_DD).format(value);
        }
        return value;
    }

    public static Format getDateFormat(String entity, String field) {
        Object property = getFieldType(entity, field);
        // DateProp is checked first. Fields of other types, and fields found in neither the header
        // nor any entry, give null.
        if (property instanceof DateProp) {
            return new SimpleDateFormat(DateUtils.YYYY_MM_DD);
        }
        return property instanceof DateTimeProp ? new SimpleDateFormat(DateUtils.YYYY_MM_DD_HH_MM_SS) : null;
    }

    /**
     * 实体的全部表头字段（逗号分隔，含 id）
     */
    public static String getFields(String entity) {
        StringBuilder fields = new StringBuilder();
        for (IDataEntityProperty p : EntityMetadataCache.getDataEntityType(entity).getProperties()) {
            // Entry properties are skipped, so only header fields appear. A comma goes before
            // every name except the first.
            if (!(p instanceof EntryProp)) {
                fields.append(fields.length() > 0 ? "," : "").append(p.getName());
            }
        }
        return fields.toString();
    }

    /**
     * 实体是否有元数据
     */
    public static boolean exists(String entity) {
        // A null or empty name returns false without a metadata lookup.
        if (entity == null || entity.isEmpty()) {
            return false;
        }
        try {
            return EntityMetadataCache.getDataEntityType(entity) != null;
        } catch (RuntimeException e) {
            // Any runtime failure of the lookup counts as the entity not existing.
            return false;
        }
    }
}
