// Stand-in for the Kingdee Cosmic platform: a multi-select basic-data field.
package kd.bos.form.field;

public class MulBasedataEdit extends BasedataEdit {
}
