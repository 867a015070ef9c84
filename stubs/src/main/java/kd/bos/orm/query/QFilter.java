// Stand-in for the Kingdee Cosmic platform: a filter condition on an entity's property path, chained
// with and/or (left to right: a.or(b).and(c) is (a or b) and c). The stand-in's store turns it into SQL.
package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * Builds a filter tree in which each and or or call appends a Nest to this filter's own list and
 * returns this same filter, so a chain changes the receiver unless copy() is taken first.
 * toSerializedString and fromSerializedString carry the tree through fastjson under the keys p,
 * cp, v, n and op.
 */
public class QFilter implements Serializable {

    private static final long serialVersionUID = 1L;

    /** One chained filter: "and" or "or" with the filter. */
    public static final class Nest implements Serializable {
        private static final long serialVersionUID = 1L;
        public final String op;
        public final QFilter filter;

        Nest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }
    }

    private final String property;
    private final String cp;
    private final Object value;
    private final List<Nest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp == null ? "=" : cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter(String property, String cp) {
        this(property, cp, null);
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, QCP.is_null);
    }

    public static QFilter isNotNull(String property) {
        return new QFilter(property, QCP.is_notnull);
    }

    /** A copy with its own chain: and/or on the copy leave this filter as it is. */
    public QFilter copy() {
        QFilter c = new QFilter(property, cp, value);
        for (Nest n : nests) {
            c.nests.add(new Nest(n.op, n.filter.copy()));
        }
        return c;
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new Nest("and", filter));
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(new Nest("or", filter));
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public List<Nest> getNests() {
        return nests;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    public String toSerializedString() {
        return toJson().toJSONString();
    }

    private JSONObject toJson() {
        JSONObject json = new JSONObject();
        json.put("p", property);
        json.put("cp", cp);
        json.put("v", value);
        JSONArray array = new JSONArray();
        for (Nest n : nests) {
            JSONObject nest = n.filter.toJson();
            nest.put("op", n.op);
            array.add(nest);
        }
        json.put("n", array);
        return json;
    }

    public static QFilter fromSerializedString(String text) {
        return fromJson(JSON.parseObject(text));
    }

    private static QFilter fromJson(JSONObject json) {
        QFilter f = new QFilter(json.getString("p"), json.getString("cp"), json.get("v"));
        JSONArray array = json.getJSONArray("n");
        for (int i = 0; array != null && i < array.size(); i++) {
            JSONObject nest = array.getJSONObject(i);
            f.nests.add(new Nest(nest.getString("op"), fromJson(nest)));
        }
        return f;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(property).append(' ').append(cp);
        if (value != null) {
            sb.append(' ').append(value instanceof Object[] ? java.util.Arrays.toString((Object[]) value) : value);
        }
        for (Nest n : nests) {
            sb.insert(0, '(').append(") ").append(n.op).append(" (").append(n.filter).append(')');
        }
        return sb.toString();
    }
}
