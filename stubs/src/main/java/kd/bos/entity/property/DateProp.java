// Stand-in for the Kingdee Cosmic platform: a date field.
package kd.bos.entity.property;

public class DateProp extends DateTimeProp {

    public DateProp() {
        this(null);
    }

    public DateProp(String name) {
        super(name);
    }
}
