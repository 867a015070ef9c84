// Stand-in for the Kingdee Cosmic platform: a date field.
package kd.bos.form.field;

public class DateEdit extends FieldEdit {
}
