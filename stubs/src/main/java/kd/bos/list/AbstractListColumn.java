// Stand-in for the Kingdee Cosmic platform: a column of a list bound to a field.
package kd.bos.list;

public class AbstractListColumn implements IListColumn {

    private String key;
    private String listFieldKey;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getListFieldKey() {
        return listFieldKey;
    }

    public void setListFieldKey(String listFieldKey) {
        this.listFieldKey = listFieldKey;
    }

    @Override
    public String toString() {
        return listFieldKey != null ? listFieldKey : key;
    }
}
