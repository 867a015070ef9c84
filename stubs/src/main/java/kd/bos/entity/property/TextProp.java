// Stand-in for the Kingdee Cosmic platform: a text field; "large" ones are CLOB columns.
package kd.bos.entity.property;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.ILocaleString;

public class TextProp extends FieldProp {

    private final boolean large;

    public TextProp() {
        this(null);
    }

    public TextProp(String name) {
        this(name, false);
    }

    public TextProp(String name, boolean large) {
        super(name, String.class);
        this.large = large;
    }

    @Override
    public Object getDefaultValue() {
        return "";
    }

    @Override
    public Object convert(Object value) {
        if (value == null || value instanceof String) {
            return value;
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).stripTrailingZeros().toPlainString();
        }
        if (value instanceof java.sql.Clob) {
            try {
                java.sql.Clob clob = (java.sql.Clob) value;
                return clob.getSubString(1, (int) clob.length());
            } catch (java.sql.SQLException e) {
                throw new IllegalStateException(e);
            }
        }
        if (value instanceof java.util.Date) {
            return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((java.util.Date) value);
        }
        if (value instanceof ILocaleString) {
            return ((ILocaleString) value).getLocaleValue();
        }
        return value.toString();
    }

    @Override
    public String getDbType() {
        return large ? "CLOB" : "VARCHAR(4000)";
    }
}
