// Stand-in for the Kingdee Cosmic platform: hears that a basic-data field opens its F7 list.
package kd.bos.form.field.events;

public interface BeforeF7SelectListener {

    void beforeF7Select(BeforeF7SelectEvent evt);
}
