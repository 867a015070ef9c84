// Stand-in for the Kingdee Cosmic platform: a decimal (amount) field.
package kd.bos.entity.property;

import java.math.BigDecimal;

public class DecimalProp extends NumberProp {

    public DecimalProp(String name) {
        super(name, BigDecimal.class);
    }

    @Override
    public Object getDefaultValue() {
        return BigDecimal.ZERO;
    }

    @Override
    public Object convert(Object value) {
        BigDecimal d = toDecimal(value);
        return d == null ? BigDecimal.ZERO : d;
    }

    @Override
    public String getDbType() {
        return "DECIMAL(23,10)";
    }
}
