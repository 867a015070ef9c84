package kd.imc.rim.common.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;

/**
 * 动态对象工具
 */
public class DynamicObjectUtil {

    private DynamicObjectUtil() {
    }

    /**
     * 对象转 Map：基础资料取 id，分录转为 Map 列表
     */
    public static Map<String, Object> dynamicObjectToMap(DynamicObject obj) {
        Map<String, Object> map = new HashMap<>(32);
        // A null object gives an empty map.
        if (obj == null) {
            return map;
        }
        for (IDataEntityProperty p : obj.getDynamicObjectType().getProperties()) {
            Object value = obj.get(p.getName());
            // Base data becomes its primary key, and entries become lists of maps, converted
            // recursively.
            if (value instanceof DynamicObject) {
                value = ((DynamicObject) value).getPkValue();
            } else if (value instanceof DynamicObjectCollection) {
                java.util.List<Map<String, Object>> rows = new java.util.ArrayList<>();
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    rows.add(dynamicObjectToMap(row));
                }
                value = rows;
            }
            map.put(p.getName(), value);
        }
        return map;
    }

    /**
     * 基础资料字段值（对象或 id）的 id
     */
    public static Long getDynamicObjectLongValue(Object value) {
        // null gives 0, an object gives its id, and anything else is converted as a number.
        if (value == null) {
            return 0L;
        }
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getLong("id");
        }
        return BigDecimalUtil.transDecimal(value).longValue();
    }

    /**
     * 报文中与对象属性同名的值写入对象（基础资料按 id 写入），返回该对象
     */
    public static DynamicObject jsonToDynamicObject(com.alibaba.fastjson.JSONObject json, DynamicObject obj) {
        for (IDataEntityProperty p : obj.getDynamicObjectType().getProperties()) {
            String name = p.getName();
            // Unlike fill in InvoiceSaveService, keys must equal property names exactly. id and
            // entries are skipped, and absent keys leave the field as it is.
            if (!json.containsKey(name) || "id".equals(name) || obj.get(name) instanceof DynamicObjectCollection) {
                continue;
            }
            Object value = json.get(name);
            // Base data is written by its id; a null value gives 0.
            obj.set(name, p instanceof BasedataProp ? getDynamicObjectLongValue(value) : value);
        }
        return obj;
    }

    /** 同 dynamicObjectToMap */
    public static Map<String, Object> dynamicObject2Map(DynamicObject obj) {
        return dynamicObjectToMap(obj);
    }

    /** 同 dynamicObjectColletction2ListMap */
    public static List<Map<String, Object>> dynamicObjectslist2ListMap(DynamicObjectCollection collection) {
        return dynamicObjectColletction2ListMap(collection);
    }

    public static List<Map<String, Object>> dynamicObjectColletction2ListMap(DynamicObjectCollection collection) {
        // A null collection gives an empty list.
        List<Map<String, Object>> list = new ArrayList<>(collection == null ? 0 : collection.size());
        if (collection != null) {
            for (DynamicObject obj : collection) {
                list.add(dynamicObjectToMap(obj));
            }
        }
        return list;
    }
}
