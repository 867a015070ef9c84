// Stand-in for the Kingdee Cosmic platform: a data object holding its properties by name, typed by
// its DynamicObjectType. Reads go through paths ("org.name"), and "<basedata>_id" gives a
// reference's id.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateTimeProp;

public class DynamicObject {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private Object parent;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        if (type != null) {
            for (IDataEntityProperty p : type.getProperties()) {
                Object def = ((DynamicProperty) p).getDefaultValue();
                if (def instanceof DynamicObjectCollection) {
                    def = new DynamicObjectCollection(((DynamicObjectCollection) def).getDynamicObjectType(), this);
                }
                values.put(p.getName(), def);
            }
        }
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    public boolean containsProperty(String name) {
        return values.containsKey(name) || (type != null && type.getProperty(name) != null);
    }

    public Object get(String name) {
        if (values.containsKey(name)) {
            return values.get(name);
        }
        int dot = name.indexOf('.');
        if (dot > 0 && values.containsKey(name.substring(0, dot))) {
            Object head = values.get(name.substring(0, dot));
            String rest = name.substring(dot + 1);
            if (head == null) {
                return null;
            }
            if (head instanceof DynamicObject) {
                return ((DynamicObject) head).get(rest);
            }
            throw new IllegalArgumentException(name + ": " + name.substring(0, dot) + " is not an object");
        }
        if (name.endsWith("_id")) {
            String ref = name.substring(0, name.length() - 3);
            if (type != null && type.getProperty(ref) instanceof BasedataProp) {
                DynamicObject o = (DynamicObject) values.get(ref);
                return o == null ? 0L : o.getPkValue();
            }
        }
        if ("id".equals(name)) {
            return null;
        }
        throw new IllegalArgumentException(String.format("属性%s不存在于%s", name, type == null ? "?" : type.getName()));
    }

    public Object get(IDataEntityProperty property) {
        return get(property.getName());
    }

    public void set(String name, Object value) {
        DynamicProperty p = type == null ? null : type.getProperty(name);
        if (p == null && name.endsWith("_id") && type != null && type.getProperty(name.substring(0, name.length() - 3)) instanceof BasedataProp) {
            name = name.substring(0, name.length() - 3);
            p = type.getProperty(name);
        }
        if (p == null) {
            if (values.containsKey(name) || type == null) {
                values.put(name, value);
                return;
            }
            throw new IllegalArgumentException(String.format("属性%s不存在于%s", name, type.getName()));
        }
        Object v = p.convert(value);
        if (v instanceof DynamicObjectCollection && ((DynamicObjectCollection) v).getParent() != this) {
            DynamicObjectCollection own = new DynamicObjectCollection(((DynamicObjectCollection) v).getDynamicObjectType(), this);
            own.addAll((DynamicObjectCollection) v);
            v = own;
        }
        values.put(name, v);
    }

    public void set(IDataEntityProperty property, Object value) {
        set(property.getName(), value);
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public String getString(String name) {
        Object v = get(name);
        if (v == null || v instanceof String) {
            return (String) v;
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        return v.toString();
    }

    public long getLong(String name) {
        Object v = get(name);
        if (v == null) {
            return 0L;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof DynamicObject) {
            Object pk = ((DynamicObject) v).getPkValue();
            return pk == null ? 0L : ((Number) pk).longValue();
        }
        String s = v.toString().trim();
        return s.isEmpty() ? 0L : new BigDecimal(s).longValue();
    }

    /** The long value of the property at that index of the type (0: the pk). */
    public long getLong(int index) {
        return getLong(type.getProperties().get(index).getName());
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        if (v == null || v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        String s = v.toString().trim();
        return s.isEmpty() ? null : new BigDecimal(s);
    }

    public Date getDate(String name) {
        Object v = get(name);
        return v == null ? null : (Date) new DateTimeProp(name).convert(v);
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        return v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    public ILocaleString getLocaleString(String name) {
        Object v = get(name);
        if (v == null || v instanceof ILocaleString) {
            return (ILocaleString) v;
        }
        return new LocaleString(v.toString());
    }

    /** The values by property name, as they are held. */
    public Map<String, Object> getValues() {
        return values;
    }

    @Override
    public String toString() {
        return (type == null ? "" : type.getName()) + values;
    }
}
