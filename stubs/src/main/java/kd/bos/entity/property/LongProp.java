// Stand-in for the Kingdee Cosmic platform: a long integer field (ids too).
package kd.bos.entity.property;

import java.math.BigDecimal;

public class LongProp extends NumberProp {

    public LongProp(String name) {
        super(name, Long.class);
    }

    @Override
    public Object getDefaultValue() {
        return 0L;
    }

    @Override
    public Object convert(Object value) {
        BigDecimal d = toDecimal(value);
        return d == null ? 0L : d.longValue();
    }

    @Override
    public String getDbType() {
        return "BIGINT";
    }
}
