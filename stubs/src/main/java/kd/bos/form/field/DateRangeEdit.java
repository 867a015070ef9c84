// Stand-in for the Kingdee Cosmic platform: a date range field.
package kd.bos.form.field;

import java.util.Date;

public class DateRangeEdit extends DateEdit {

    public void setMinDate(Date date) {
        state("minDate", date);
    }

    public void setMaxDate(Date date) {
        state("maxDate", date);
    }
}
