// Stand-in for the Kingdee Cosmic platform: a grouping being built: key columns, then sums and a
// count; finish() gives one row a group, in the order the groups first appear (without aggregates, the
// group's first row).
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GroupbyDataSet {

    private final DataSet source;
    private final String[] keys;
    private final List<String> sums = new ArrayList<>();
    private String count;

    GroupbyDataSet(DataSet source, String[] keys) {
        this.source = source;
        this.keys = keys;
    }

    public GroupbyDataSet sum(String column) {
        sums.add(column);
        return this;
    }

    public GroupbyDataSet count(String alias) {
        this.count = alias;
        return this;
    }

    public DataSet finish() {
        if (sums.isEmpty() && count == null) {
            // no aggregate asked: one row a group, the group's first row with all its columns
            Map<List<Object>, Object[]> firsts = new LinkedHashMap<>();
            for (Object[] r : source.rows) {
                List<Object> key = new ArrayList<>();
                for (String k : keys) {
                    key.add(r[source.index(k)]);
                }
                firsts.putIfAbsent(key, r);
            }
            return new DataSet(source.columns, new ArrayList<>(firsts.values()));
        }
        List<String> names = new ArrayList<>(Arrays.asList(keys));
        names.addAll(sums);
        if (count != null) {
            names.add(count);
        }
        Map<List<Object>, Object[]> groups = new LinkedHashMap<>();
        for (Object[] r : source.rows) {
            List<Object> key = new ArrayList<>();
            for (String k : keys) {
                Object v = r[source.index(k)];
                key.add(v instanceof BigDecimal ? ((BigDecimal) v).stripTrailingZeros() : v);
            }
            Object[] g = groups.get(key);
            if (g == null) {
                g = new Object[names.size()];
                for (int i = 0; i < keys.length; i++) {
                    g[i] = r[source.index(keys[i])];
                }
                for (int i = 0; i < sums.size(); i++) {
                    g[keys.length + i] = BigDecimal.ZERO;
                }
                if (count != null) {
                    g[names.size() - 1] = 0L;
                }
                groups.put(key, g);
            }
            for (int i = 0; i < sums.size(); i++) {
                Object v = r[source.index(sums.get(i))];
                if (v != null) {
                    g[keys.length + i] = ((BigDecimal) g[keys.length + i]).add(new BigDecimal(v.toString()));
                }
            }
            if (count != null) {
                g[names.size() - 1] = (Long) g[names.size() - 1] + 1;
            }
        }
        return new DataSet(names, new ArrayList<>(groups.values()));
    }
}
