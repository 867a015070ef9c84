// Stand-in for the Kingdee Cosmic platform: an integer field.
package kd.bos.entity.property;

import java.math.BigDecimal;

public class IntegerProp extends NumberProp {

    public IntegerProp(String name) {
        super(name, Integer.class);
    }

    @Override
    public Object getDefaultValue() {
        return 0;
    }

    @Override
    public Object convert(Object value) {
        BigDecimal d = toDecimal(value);
        return d == null ? 0 : d.intValue();
    }

    @Override
    public String getDbType() {
        return "INT";
    }
}
