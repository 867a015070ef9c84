package kd.imc.rim.common.utils;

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
        for (IDataEntityProperty p : type.getProperties()) {
            if (property == null && p instanceof EntryProp) {
                property = ((EntryProp) p).getItemType().getProperty(field);
            }
        }
        if (property instanceof ComboProp) {
            for (ValueMapItem item : ((ComboProp) property).getComboItems()) {
                if (item.getValue().equals(value)) {
                    return item.getName().getLocaleValue();
                }
            }
        }
        return "";
    }
}
