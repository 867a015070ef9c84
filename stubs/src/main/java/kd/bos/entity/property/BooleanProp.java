// Stand-in for the Kingdee Cosmic platform: a check box, stored as '1' / '0'.
package kd.bos.entity.property;

public class BooleanProp extends FieldProp {

    public BooleanProp(String name) {
        super(name, Boolean.class);
    }

    @Override
    public Object getDefaultValue() {
        return Boolean.FALSE;
    }

    @Override
    public Object convert(Object value) {
        if (value == null || value instanceof Boolean) {
            return value == null ? Boolean.FALSE : value;
        }
        String s = value.toString().trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    @Override
    public String getDbType() {
        return "CHAR(1)";
    }

    @Override
    public Object toDbValue(Object value) {
        return Boolean.TRUE.equals(convert(value)) ? "1" : "0";
    }
}
