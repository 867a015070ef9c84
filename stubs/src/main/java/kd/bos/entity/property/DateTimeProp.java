// Stand-in for the Kingdee Cosmic platform: a date-time field. Strings are read in the usual formats.
package kd.bos.entity.property;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateTimeProp extends FieldProp {

    private static final String[] FORMATS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd", "yyyyMMdd", "yyyy/MM/dd", "yyyy-MM", "yyyyMM"};

    public DateTimeProp(String name) {
        super(name, Date.class);
    }

    @Override
    public Object convert(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof java.sql.Timestamp || value instanceof java.sql.Date) {
            return new Date(((Date) value).getTime());
        }
        if (value instanceof Date) {
            return value;
        }
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        if (value instanceof java.time.LocalDateTime) {
            return java.sql.Timestamp.valueOf((java.time.LocalDateTime) value);
        }
        return parse(value.toString().trim());
    }

    public static Date parse(String s) {
        if (s.isEmpty()) {
            return null;
        }
        for (String f : FORMATS) {
            if (s.length() != f.length() && !(f.length() == 19 && s.length() > 19)) {
                continue;
            }
            try {
                SimpleDateFormat sdf = new SimpleDateFormat(f);
                sdf.setLenient(false);
                return sdf.parse(s.length() > 19 ? s.substring(0, 19) : s);
            } catch (ParseException e) {
                // next format
            }
        }
        throw new IllegalArgumentException("not a date: " + s);
    }

    @Override
    public String getDbType() {
        return "TIMESTAMP";
    }

    @Override
    public Object toDbValue(Object value) {
        Date d = (Date) convert(value);
        return d == null ? null : new java.sql.Timestamp(d.getTime());
    }
}
