// Stand-in for the Kingdee Cosmic platform: a common filter field of a basic-data field.
package kd.bos.filter;

public class CommonBaseDataFilterColumn extends CommonFilterColumn {

    public CommonBaseDataFilterColumn(String fieldName) {
        super(fieldName);
    }
}
