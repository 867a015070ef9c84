// Stand-in for the Kingdee Cosmic platform: a join being built: on(left, right) columns, the select
// list ("col" or "col as alias"; a column both sides hold is the left one's, else the right one's).
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

public class JoinDataSet {

    private final DataSet left;
    private final DataSet right;
    private final JoinType type;
    private final List<String[]> on = new ArrayList<>();
    private String[] select;

    JoinDataSet(DataSet left, DataSet right, JoinType type) {
        this.left = left;
        this.right = right;
        this.type = type;
    }

    public JoinDataSet on(String leftColumn, String rightColumn) {
        on.add(new String[] {leftColumn, rightColumn});
        return this;
    }

    /**
     * This stub takes a single select list and fills each name from the left set, else the right,
     * whereas the platform's select takes separate arrays of left and right fields.
     */
    public JoinDataSet select(String[] fields) {
        this.select = fields;
        return this;
    }

    public DataSet finish() {
        List<String> names = new ArrayList<>();
        for (String item : select) {
            String[] w = item.trim().split("(?i)\\s+as\\s+");
            names.add(w.length > 1 ? w[1].trim() : w[0].trim());
        }
        List<Object[]> out = new ArrayList<>();
        boolean[] matchedRight = new boolean[right.rows.size()];
        for (Object[] l : left.rows) {
            boolean matched = false;
            for (int j = 0; j < right.rows.size(); j++) {
                if (matches(l, right.rows.get(j))) {
                    matched = true;
                    matchedRight[j] = true;
                    out.add(row(l, right.rows.get(j)));
                }
            }
            if (!matched && type == JoinType.LEFT) {
                out.add(row(l, null));
            }
        }
        for (int j = 0; type == JoinType.RIGHT && j < right.rows.size(); j++) {
            if (!matchedRight[j]) {
                out.add(row(null, right.rows.get(j)));
            }
        }
        return new DataSet(names, out);
    }

    private boolean matches(Object[] l, Object[] r) {
        for (String[] c : on) {
            Object a = l[left.index(c[0])];
            if (a == null || DataSet.compare(a, r[right.index(c[1])]) != 0) {
                return false;
            }
        }
        return true;
    }

    private Object[] row(Object[] l, Object[] r) {
        Object[] values = new Object[select.length];
        for (int i = 0; i < select.length; i++) {
            String column = select[i].trim().split("(?i)\\s+as\\s+")[0].trim();
            Object v = null;
            if (l != null && left.columns.contains(column)) {
                v = l[left.index(column)];
            }
            if (v == null && r != null && right.columns.contains(column)) {
                v = r[right.index(column)];
            }
            values[i] = v;
        }
        return values;
    }
}
