// Stand-in for the Kingdee Cosmic platform: the filter a list control is told to show.
package kd.bos.entity.filter;

import kd.bos.orm.query.QFilter;

public class FilterParameter {

    private QFilter filter;

    public void setFilter(QFilter filter) {
        this.filter = filter;
    }

    public QFilter getFilter() {
        return filter;
    }
}
