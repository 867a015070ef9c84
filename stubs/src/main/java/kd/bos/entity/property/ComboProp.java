// Stand-in for the Kingdee Cosmic platform: a drop-down field holding the chosen item's value.
package kd.bos.entity.property;

public class ComboProp extends TextProp {

    public ComboProp(String name) {
        super(name);
    }
}
