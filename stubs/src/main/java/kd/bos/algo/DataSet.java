// Stand-in for the Kingdee Cosmic platform: a data set worked in memory on its rows (the rows of a
// query, joined, united, grouped, filtered and ordered). where() reads terms joined by "and":
// "x is [not] null", "x [not] in (..)", "x [not] like '..'", "x <op> <literal>" (= != <> > >= < <=),
// a literal compared with a literal ("1 = 2").
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DataSet implements Iterable<Row> {

    private static final Pattern TERM = Pattern.compile(
            "(?i)^\\s*(\\S+)\\s+(is not null|is null|not in|in|not like|like|!=|<>|>=|<=|=|>|<)\\s*(.*?)\\s*$");

    final List<String> columns;
    final List<Object[]> rows;

    public DataSet(List<String> columns, List<Object[]> rows) {
        this.columns = new ArrayList<>(columns);
        this.rows = rows;
    }

    public List<String> getColumns() {
        return Collections.unmodifiableList(columns);
    }

    int index(String name) {
        int i = columns.indexOf(name);
        if (i < 0) {
            throw new IllegalArgumentException("no column " + name + " in " + columns);
        }
        return i;
    }

    private Iterator<Row> cursor;

    public boolean isEmpty() {
        return rows.isEmpty();
    }

    /** Reading the rows one by one, as the platform's DataSet is read. */
    public boolean hasNext() {
        cursor = cursor == null ? iterator() : cursor;
        return cursor.hasNext();
    }

    public Row next() {
        return hasNext() ? cursor.next() : null;
    }

    @Override
    public Iterator<Row> iterator() {
        // Every call builds a new iterator over all rows, so this stub's set can be read any
        // number of times, and a for-each does not move the hasNext/next cursor. The platform's
        // DataSet is used up by one reading and needs copy() to be read again.
        List<Row> list = new ArrayList<>(rows.size());
        for (Object[] r : rows) {
            list.add(new Row(columns, r));
        }
        return list.iterator();
    }

    public DataSet copy() {
        return new DataSet(columns, new ArrayList<>(rows));
    }

    public JoinDataSet join(DataSet right, JoinType type) {
        return new JoinDataSet(this, right, type);
    }

    /** Rows of both; the other's columns are taken by position. */
    public DataSet union(DataSet other) {
        List<Object[]> all = new ArrayList<>(rows);
        all.addAll(other.rows);
        return new DataSet(columns, all);
    }

    public GroupbyDataSet groupBy(String[] keys) {
        return new GroupbyDataSet(this, keys == null ? new String[0] : keys);
    }

    public DataSet orderBy(String[] orderBy) {
        List<Object[]> sorted = new ArrayList<>(rows);
        Comparator<Object[]> cmp = null;
        for (String part : orderBy == null ? new String[0] : orderBy) {
            String[] w = part.trim().split("\\s+");
            if (w[0].isEmpty()) {
                continue;
            }
            int i = index(w[0]);
            Comparator<Object[]> c = (a, b) -> compare(a[i], b[i]);
            if (w.length > 1 && "desc".equalsIgnoreCase(w[1])) {
                c = c.reversed();
            }
            cmp = cmp == null ? c : cmp.thenComparing(c);
        }
        if (cmp != null) {
            sorted.sort(cmp);
        }
        return new DataSet(columns, sorted);
    }

    public DataSet where(String expr) {
        if (expr == null || expr.trim().isEmpty()) {
            return copy();
        }
        String[] terms = expr.split("(?i)\\s+and\\s+");
        List<Object[]> kept = new ArrayList<>();
        for (Object[] r : rows) {
            boolean ok = true;
            for (String t : terms) {
                ok = ok && test(r, t);
            }
            if (ok) {
                kept.add(r);
            }
        }
        return new DataSet(columns, kept);
    }

    private boolean test(Object[] r, String term) {
        Matcher m = TERM.matcher(term);
        if (!m.matches()) {
            throw new IllegalArgumentException("cannot read the condition " + term);
        }
        Object left = value(r, m.group(1));
        String op = m.group(2).toLowerCase();
        switch (op) {
            case "is null": return left == null;
            case "is not null": return left != null;
            case "in":
            case "not in": {
                String list = m.group(3).replaceAll("^\\(|\\)$", "");
                boolean found = false;
                for (String item : list.split(",")) {
                    found = found || (left != null && compare(left, literal(item.trim())) == 0);
                }
                return "in".equals(op) == found;
            }
            case "like":
            case "not like": {
                String pattern = String.valueOf(literal(m.group(3))).replace("%", ".*").replace("_", ".");
                return left != null && left.toString().matches(pattern) == "like".equals(op);
            }
            default: {
                Object right = value(r, m.group(3));
                if (left == null || right == null) {
                    return false;
                }
                int c = compare(left, right);
                switch (op) {
                    case "=": return c == 0;
                    case "!=":
                    case "<>": return c != 0;
                    case ">": return c > 0;
                    case ">=": return c >= 0;
                    case "<": return c < 0;
                    default: return c <= 0;
                }
            }
        }
    }

    private Object value(Object[] r, String token) {
        return columns.contains(token) ? r[index(token)] : literal(token);
    }

    private static Object literal(String token) {
        if ("null".equalsIgnoreCase(token)) {
            return null;
        }
        if (token.startsWith("'") && token.endsWith("'") && token.length() >= 2) {
            return token.substring(1, token.length() - 1).replace("''", "'");
        }
        return new BigDecimal(token);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Number || b instanceof Number) {
            try {
                return new BigDecimal(a.toString().trim()).compareTo(new BigDecimal(b.toString().trim()));
            } catch (NumberFormatException e) {
                return a.toString().compareTo(b.toString());
            }
        }
        if (a.getClass() == b.getClass() && a instanceof Comparable) {
            return ((Comparable) a).compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }

    @Override
    public String toString() {
        List<String> out = new ArrayList<>();
        for (Row r : this) {
            out.add(r.toMap().toString());
        }
        return out.toString();
    }

    static List<String> names(String[] items) {
        return Arrays.asList(items);
    }
}
