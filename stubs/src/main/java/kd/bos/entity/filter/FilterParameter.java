// Stand-in for the Kingdee Cosmic platform: the filter and order a list plug-in gives its bill list.
package kd.bos.entity.filter;

import kd.bos.orm.query.QFilter;

public class FilterParameter {

    private QFilter filter;
    private String orderBy;

    public void setFilter(QFilter filter) {
        this.filter = filter;
    }

    public QFilter getFilter() {
        return filter;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    public String getOrderBy() {
        return orderBy;
    }
}
