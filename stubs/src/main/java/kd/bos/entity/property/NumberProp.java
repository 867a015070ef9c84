// Stand-in for the Kingdee Cosmic platform: common part of the number fields.
package kd.bos.entity.property;

import java.math.BigDecimal;

public abstract class NumberProp extends FieldProp {

    protected NumberProp(String name, Class<?> type) {
        super(name, type);
    }

    protected static BigDecimal toDecimal(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Boolean) {
            return ((Boolean) value) ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        String s = value.toString().trim();
        return s.isEmpty() ? null : new BigDecimal(s);
    }
}
