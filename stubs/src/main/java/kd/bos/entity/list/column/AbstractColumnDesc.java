// Stand-in for the Kingdee Cosmic platform: the description of a shown list column.
package kd.bos.entity.list.column;

public class AbstractColumnDesc {

    private final String key;

    public AbstractColumnDesc(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
