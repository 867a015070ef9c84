// Stand-in for the Kingdee Cosmic platform: the model of a list page: the rows of its current query.
package kd.bos.mvc.list;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public class ListModel {

    private final QueryResult queryResult;

    public ListModel(DynamicObjectCollection rows) {
        this.queryResult = new QueryResult(rows);
    }

    public QueryResult getQueryResult() {
        return queryResult;
    }

    public static class QueryResult {
        private final DynamicObjectCollection collection;

        public QueryResult(DynamicObjectCollection collection) {
            this.collection = collection;
        }

        public DynamicObjectCollection getCollection() {
            return collection;
        }
    }
}
