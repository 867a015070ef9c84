// Stand-in for the Kingdee Cosmic platform: the one data store of the JVM, an embedded H2 database
// named as the product's route ("taxc"). Entity X is table t_X (or its schema's @table), field f is
// column ff, the pk is fid; entry rows carry fentryid (pk), fid (owner) and fseq; multi-basedata
// items carry fpkid, fid and fbasedataid. QFilter and select lists ("a.b as c", count/sum/round)
// are turned into SQL here, so the helpers and the code's own SQL work on the same tables.
package kd.bos.host;

import java.io.File;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.jar.JarEntry;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;

public final class Store {

    private static Store instance;

    private final Connection conn;
    private final AtomicLong ids = new AtomicLong(1000000000000000000L);
    private final Set<String> tables = new LinkedHashSet<>();

    public static synchronized Store get() {
        if (instance == null) {
            instance = new Store();
        }
        return instance;
    }

    private Store() {
        try {
            // Keeps every record in a single in-memory H2 database that lasts until the JVM exits
            // and starts empty on each run, unlike the Kingdee Cosmic platform, which stores data
            // in the external relational database of its data center so that it survives restarts.
            conn = DriverManager.getConnection("jdbc:h2:mem:taxc;DB_CLOSE_DELAY=-1;MODE=LEGACY", "sa", "");
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        for (String entity : schemaNames()) {
            MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
            if (type.isStored()) {
                ensureTables(type);
            }
        }
    }

    public long newId() {
        return ids.incrementAndGet();
    }

    /** Empties every table (the tables stay). */
    public synchronized void reset() {
        for (String table : tables) {
            execute("delete from " + table, null);
        }
        CacheFactory.getCommonCacheFactory().clear();
    }

    // ---------------------------------------------------------------- tables

    public synchronized void ensureTables(MainEntityType type) {
        if (!type.isStored() || tables.contains(type.getAlias().toLowerCase())) {
            return;
        }
        createTable(type.getAlias(), type, "fid BIGINT PRIMARY KEY");
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof MulBasedataProp) {
                createTable(((EntryProp) p).getItemType().getAlias(), null, "fpkid BIGINT PRIMARY KEY, fid BIGINT, fbasedataid BIGINT");
            } else if (p instanceof EntryProp) {
                DynamicObjectType item = ((EntryProp) p).getItemType();
                createTable(item.getAlias(), item, "fentryid BIGINT PRIMARY KEY, fid BIGINT, fseq INT");
                for (IDataEntityProperty sub : item.getProperties()) {
                    if (sub instanceof MulBasedataProp) {
                        createTable(((EntryProp) sub).getItemType().getAlias(), null, "fpkid BIGINT PRIMARY KEY, fid BIGINT, fbasedataid BIGINT");
                    }
                }
            }
        }
    }

    private void createTable(String table, DynamicObjectType type, String keys) {
        StringBuilder sql = new StringBuilder("create table if not exists ").append(table).append(" (").append(keys);
        if (type != null) {
            for (IDataEntityProperty p : type.getProperties()) {
                DynamicProperty dp = (DynamicProperty) p;
                if (isOwnColumn(dp)) {
                    sql.append(", ").append(dp.getColumn()).append(' ').append(dp.getDbType());
                }
            }
        }
        execute(sql.append(')').toString(), null);
        tables.add(table.toLowerCase());
    }

    private static boolean isOwnColumn(DynamicProperty p) {
        return p.getDbType() != null && !"id".equals(p.getName()) && !(p.getParent() instanceof EntryType && "seq".equals(p.getName()));
    }

    private static List<String> schemaNames() {
        Set<String> names = new LinkedHashSet<>();
        try {
            Enumeration<URL> urls = Store.class.getClassLoader().getResources("entities");
            while (urls.hasMoreElements()) {
                URL url = urls.nextElement();
                if ("file".equals(url.getProtocol())) {
                    File[] files = new File(url.toURI()).listFiles();
                    for (File f : files == null ? new File[0] : files) {
                        if (f.getName().endsWith(".txt")) {
                            names.add(f.getName().substring(0, f.getName().length() - 4));
                        }
                    }
                } else if ("jar".equals(url.getProtocol())) {
                    for (JarEntry e : Collections.list(((JarURLConnection) url.openConnection()).getJarFile().entries())) {
                        String n = e.getName();
                        if (n.startsWith("entities/") && n.endsWith(".txt")) {
                            names.add(n.substring(9, n.length() - 4));
                        }
                    }
                }
            }
        } catch (IOException | java.net.URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        return new ArrayList<>(names);
    }

    // ---------------------------------------------------------------- raw SQL

    public interface RowReader<T> {
        T read(ResultSet rs) throws SQLException;
    }

    public synchronized <T> T query(String sql, Object[] params, RowReader<T> reader) {
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            bind(ps, params);
            try (ResultSet rs = ps.executeQuery()) {
                return reader.read(rs);
            }
        } catch (SQLException e) {
            throw new KDBizException("SQL error: " + e.getMessage() + " [" + sql + "]");
        }
    }

    public synchronized int execute(String sql, Object[] params) {
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            bind(ps, params);
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new KDBizException("SQL error: " + e.getMessage() + " [" + sql + "]");
        }
    }

    private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        for (int i = 0; params != null && i < params.length; i++) {
            Object v = params[i];
            if (v instanceof java.util.Date && !(v instanceof java.sql.Timestamp)) {
                v = new java.sql.Timestamp(((java.util.Date) v).getTime());
            }
            ps.setObject(i + 1, v);
        }
    }

    /** Rows of a result set as maps of column label (as the database gives it) to value. */
    public static List<Map<String, Object>> rows(ResultSet rs) throws SQLException {
        List<Map<String, Object>> list = new ArrayList<>();
        ResultSetMetaData md = rs.getMetaData();
        while (rs.next()) {
            Map<String, Object> row = new LinkedHashMap<>();
            for (int i = 1; i <= md.getColumnCount(); i++) {
                Object v = rs.getObject(i);
                if (v instanceof java.sql.Clob) {
                    v = new TextProp("").convert(v);
                }
                row.put(md.getColumnLabel(i), v);
            }
            list.add(row);
        }
        return list;
    }

    // ---------------------------------------------------------------- objects

    public synchronized Object[] save(DynamicObject[] objects) {
        List<Object> pks = new ArrayList<>();
        for (DynamicObject obj : objects) {
            if (obj.getDynamicObjectType() instanceof EntryType) {
                pks.add(saveEntryRow(obj));
                continue;
            }
            MainEntityType type = mainType(obj);
            ensureTables(type);
            if (obj.getLong("id") == 0L) {
                obj.set("id", newId());
            }
            long pk = obj.getLong("id");
            writeRow(type.getAlias(), "fid", pk, null, null, obj);
            for (IDataEntityProperty p : type.getProperties()) {
                if (p instanceof EntryProp) {
                    saveRows((EntryProp) p, pk, obj.getDynamicObjectCollection(p.getName()));
                }
            }
            pks.add(pk);
        }
        return pks.toArray();
    }

    private void saveRows(EntryProp prop, long ownerId, DynamicObjectCollection rows) {
        String table = prop.getItemType().getAlias();
        execute("delete from " + table + " where fid = ?", new Object[] {ownerId});
        int seq = 0;
        for (DynamicObject row : rows) {
            if (prop instanceof MulBasedataProp) {
                if (row.getLong("pkid") == 0L) {
                    row.set("pkid", newId());
                }
                execute("insert into " + table + " (fpkid, fid, fbasedataid) values (?, ?, ?)",
                        new Object[] {row.getLong("pkid"), ownerId, row.getLong("fbasedataid")});
                continue;
            }
            if (row.getLong("id") == 0L) {
                row.set("id", newId());
            }
            row.set("seq", ++seq);
            writeRow(table, "fentryid", row.getLong("id"), ownerId, seq, row);
            for (IDataEntityProperty p : row.getDynamicObjectType().getProperties()) {
                if (p instanceof MulBasedataProp) {
                    saveRows((EntryProp) p, row.getLong("id"), row.getDynamicObjectCollection(p.getName()));
                }
            }
        }
    }

    private void writeRow(String table, String pkColumn, long pk, Long ownerId, Integer seq, DynamicObject obj) {
        List<String> cols = new ArrayList<>();
        List<Object> vals = new ArrayList<>();
        cols.add(pkColumn);
        vals.add(pk);
        if (ownerId != null) {
            cols.add("fid");
            vals.add(ownerId);
            cols.add("fseq");
            vals.add(seq);
        }
        for (IDataEntityProperty p : obj.getDynamicObjectType().getProperties()) {
            DynamicProperty dp = (DynamicProperty) p;
            if (isOwnColumn(dp)) {
                cols.add(dp.getColumn());
                vals.add(dp.toDbValue(obj.get(dp.getName())));
            }
        }
        StringBuilder q = new StringBuilder();
        for (int i = 0; i < cols.size(); i++) {
            q.append(i == 0 ? "?" : ", ?");
        }
        execute("merge into " + table + " (" + String.join(", ", cols) + ") key (" + pkColumn + ") values (" + q + ")", vals.toArray());
    }

    private static MainEntityType mainType(DynamicObject obj) {
        DynamicObjectType t = obj.getDynamicObjectType();
        if (t instanceof MainEntityType) {
            return (MainEntityType) t;
        }
        return EntityMetadataCache.getDataEntityType(t.getName());
    }

    public synchronized int delete(MainEntityType type, QFilter[] filters) {
        ensureTables(type);
        List<Object> pks = queryPrimaryKeys(type, filters, null, -1);
        for (Object pk : pks) {
            for (IDataEntityProperty p : type.getProperties()) {
                if (p instanceof EntryProp) {
                    for (IDataEntityProperty sub : ((EntryProp) p).getItemType().getProperties()) {
                        if (sub instanceof MulBasedataProp) {
                            execute("delete from " + ((EntryProp) sub).getItemType().getAlias() + " where fid in (select fentryid from "
                                    + ((EntryProp) p).getItemType().getAlias() + " where fid = ?)", new Object[] {pk});
                        }
                    }
                    execute("delete from " + ((EntryProp) p).getItemType().getAlias() + " where fid = ?", new Object[] {pk});
                }
            }
            execute("delete from " + type.getAlias() + " where fid = ?", new Object[] {pk});
        }
        return pks.size();
    }

    public synchronized List<Object> queryPrimaryKeys(MainEntityType type, QFilter[] filters, String orderBy, int top) {
        ensureTables(type);
        Sql sql = new Sql(type);
        String where = sql.where(filters);
        String order = sql.orderBy(orderBy);
        String text = "select a.fid from " + type.getAlias() + " a" + sql.joins() + where + order + (top >= 0 ? " limit " + top : "");
        List<Object> pks = new ArrayList<>();
        for (Map<String, Object> row : query(text, sql.params.toArray(), Store::rows)) {
            Object pk = row.values().iterator().next();
            if (!pks.contains(pk)) {
                pks.add(pk);
            }
        }
        return pks;
    }

    public synchronized DynamicObject[] load(MainEntityType type, QFilter[] filters, String orderBy, int top) {
        return loadByPks(type, queryPrimaryKeys(type, filters, orderBy, top));
    }

    public synchronized DynamicObject[] loadByPks(MainEntityType type, Collection<?> pks) {
        ensureTables(type);
        List<DynamicObject> list = new ArrayList<>();
        if (pks.isEmpty()) {
            return new DynamicObject[0];
        }
        Map<Long, DynamicObject> byPk = new LinkedHashMap<>();
        String in = placeholders(pks.size());
        for (Map<String, Object> row : query("select * from " + type.getAlias() + " where fid in (" + in + ")", pks.toArray(), Store::rows)) {
            DynamicObject obj = fill(new DynamicObject(type), type, row, "FID");
            byPk.put(obj.getLong("id"), obj);
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                loadRows((EntryProp) p, byPk);
            }
        }
        for (Object pk : pks) {
            DynamicObject obj = byPk.get(((Number) new LongProp("id").convert(pk)).longValue());
            if (obj != null) {
                list.add(obj);
            }
        }
        return list.toArray(new DynamicObject[0]);
    }

    private void loadRows(EntryProp prop, Map<Long, DynamicObject> owners) {
        if (owners.isEmpty()) {
            return;
        }
        DynamicObjectType item = prop.getItemType();
        boolean mul = prop instanceof MulBasedataProp;
        String sql = "select * from " + item.getAlias() + " where fid in (" + placeholders(owners.size()) + ")" + (mul ? " order by fpkid" : " order by fseq");
        Map<Long, DynamicObject> rowsById = new LinkedHashMap<>();
        for (Map<String, Object> row : query(sql, owners.keySet().toArray(), Store::rows)) {
            DynamicObject owner = owners.get(((Number) row.get("FID")).longValue());
            DynamicObject obj = new DynamicObject(item);
            if (mul) {
                obj.set("pkid", row.get("FPKID"));
                obj.set("fbasedataid", row.get("FBASEDATAID"));
            } else {
                fill(obj, item, row, "FENTRYID");
                obj.set("seq", row.get("FSEQ"));
                rowsById.put(obj.getLong("id"), obj);
            }
            owner.getDynamicObjectCollection(prop.getName()).add(obj);
        }
        for (IDataEntityProperty p : item.getProperties()) {
            if (p instanceof EntryProp) {
                loadRows((EntryProp) p, rowsById);
            }
        }
    }

    private static DynamicObject fill(DynamicObject obj, DynamicObjectType type, Map<String, Object> row, String pkColumn) {
        obj.set("id", row.get(pkColumn));
        for (IDataEntityProperty p : type.getProperties()) {
            DynamicProperty dp = (DynamicProperty) p;
            if (isOwnColumn(dp)) {
                Object v = row.get(dp.getColumn().toUpperCase());
                obj.set(dp.getName(), v == null ? dp.getDefaultValue() : v);
            }
        }
        return obj;
    }

    /** A referenced object: its own fields, its references holding only their id. */
    public synchronized DynamicObject loadReference(String entity, long id) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        ensureTables(type);
        List<Map<String, Object>> rows = query("select * from " + type.getAlias() + " where fid = ?", new Object[] {id}, Store::rows);
        if (rows.isEmpty()) {
            return null;
        }
        DynamicObject obj = new DynamicObject(type);
        obj.set("id", id);
        for (IDataEntityProperty p : type.getProperties()) {
            DynamicProperty dp = (DynamicProperty) p;
            if (!isOwnColumn(dp)) {
                continue;
            }
            Object v = rows.get(0).get(dp.getColumn().toUpperCase());
            if (dp instanceof BasedataProp) {
                if (v != null && ((Number) v).longValue() != 0L) {
                    DynamicObject ref = new DynamicObject(EntityMetadataCache.getDataEntityType(((BasedataProp) dp).getBaseEntityId()));
                    ref.set("id", v);
                    obj.set(dp.getName(), ref);
                }
            } else {
                obj.set(dp.getName(), v == null ? dp.getDefaultValue() : v);
            }
        }
        return obj;
    }

    /** QueryServiceHelper's query: plain rows named by the select list. */
    public synchronized DynamicObjectCollection query(MainEntityType type, String selectFields, QFilter[] filters, String orderBy, int top) {
        ensureTables(type);
        Sql sql = new Sql(type);
        List<String[]> items = sql.selectItems(selectFields);
        StringBuilder select = new StringBuilder();
        List<String> groupBy = new ArrayList<>();
        boolean aggregate = false;
        for (String[] item : items) {
            select.append(select.length() == 0 ? "" : ", ").append(item[1]).append(" as \"").append(item[0]).append('"');
            if (item[2] != null) {
                aggregate = true;
            } else {
                groupBy.add(item[1]);
            }
        }
        String where = sql.where(filters);
        String order = sql.orderBy(orderBy);
        String text = "select " + select + " from " + type.getAlias() + " a" + sql.joins() + where
                + (aggregate && !groupBy.isEmpty() ? " group by " + String.join(", ", groupBy) : "") + order + (top >= 0 ? " limit " + top : "");
        DynamicObjectType rowType = new DynamicObjectType(type.getName());
        for (String[] item : items) {
            DynamicProperty p = sql.types.get(item[0]);
            rowType.addProperty(p);
        }
        DynamicObjectCollection result = new DynamicObjectCollection(rowType, null);
        for (Map<String, Object> row : query(text, sql.params.toArray(), Store::rows)) {
            DynamicObject obj = new DynamicObject(rowType);
            for (String[] item : items) {
                Object v = row.get(item[0]);
                DynamicProperty p = rowType.getProperty(item[0]);
                obj.set(item[0], v == null ? p.getDefaultValue() : p.convert(v));
            }
            result.add(obj);
        }
        return result;
    }

    private static String placeholders(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            sb.append(i == 0 ? "?" : ", ?");
        }
        return sb.toString();
    }

    // ---------------------------------------------------------------- SQL of one query

    /** Turns property paths of one entity into columns, joining what they reach. */
    private static final class Sql {

        private static final Pattern TOKEN = Pattern.compile("'[^']*'|[A-Za-z_][A-Za-z0-9_.]*\\s*\\(?|\\d+(\\.\\d+)?|\\S");
        private static final Set<String> WORDS = new java.util.HashSet<>(Arrays.asList(
                "distinct", "case", "when", "then", "else", "end", "and", "or", "not", "null", "is", "as", "in", "like"));

        private final MainEntityType type;
        private final Map<String, String> joinAliases = new LinkedHashMap<>();
        private final List<String> joinSql = new ArrayList<>();
        private final List<Object> params = new ArrayList<>();
        private final Map<String, DynamicProperty> types = new HashMap<>();

        Sql(MainEntityType type) {
            this.type = type;
        }

        String joins() {
            return joinSql.isEmpty() ? "" : " " + String.join(" ", joinSql);
        }

        /** The property a path ends at, and its column; to-many segments join when allowed. */
        private Object[] resolve(DynamicObjectType owner, String alias, String path, boolean joinMany) {
            int dot = path.indexOf('.');
            String head = dot < 0 ? path : path.substring(0, dot);
            String rest = dot < 0 ? null : path.substring(dot + 1);
            DynamicProperty p = owner.getProperty(head);
            if (p == null && head.endsWith("_id") && owner.getProperty(head.substring(0, head.length() - 3)) instanceof BasedataProp) {
                head = head.substring(0, head.length() - 3);
                p = owner.getProperty(head);
                rest = "id";
            }
            if (p == null) {
                throw new KDBizException(String.format("属性%s不存在于%s", path, owner.getName()));
            }
            if ("id".equals(head)) {
                return new Object[] {p, alias + "." + (owner instanceof EntryType ? (((EntryType) owner).isMulBasedata() ? "fpkid" : "fentryid") : "fid")};
            }
            if ("seq".equals(head) && owner instanceof EntryType) {
                return new Object[] {p, alias + ".fseq"};
            }
            if (p instanceof BasedataProp) {
                String column = alias + "." + ("fbasedataid".equals(head) ? "fbasedataid" : p.getColumn());
                if (rest == null || "id".equals(rest)) {
                    return new Object[] {new LongProp(head), column};
                }
                MainEntityType ref = EntityMetadataCache.getDataEntityType(((BasedataProp) p).getBaseEntityId());
                String key = alias + "." + head;
                String refAlias = joinAliases.get(key);
                if (refAlias == null) {
                    refAlias = "r" + joinAliases.size();
                    joinAliases.put(key, refAlias);
                    joinSql.add("left join " + ref.getAlias() + " " + refAlias + " on " + refAlias + ".fid = " + column);
                }
                return resolve(ref, refAlias, rest, joinMany);
            }
            if (p instanceof EntryProp) {
                DynamicObjectType item = ((EntryProp) p).getItemType();
                String key = alias + "." + head;
                String entryAlias = joinAliases.get(key);
                if (entryAlias == null) {
                    if (!joinMany) {
                        return new Object[] {p, null, item, alias + ".f" + (owner instanceof EntryType ? "entryid" : "id"), rest};
                    }
                    entryAlias = "e" + joinAliases.size();
                    joinAliases.put(key, entryAlias);
                    joinSql.add("left join " + item.getAlias() + " " + entryAlias + " on " + entryAlias + ".fid = "
                            + alias + "." + (owner instanceof EntryType ? "fentryid" : "fid"));
                }
                return resolve(item, entryAlias, rest == null ? (p instanceof MulBasedataProp ? "fbasedataid" : "id") : rest, joinMany);
            }
            if (rest != null) {
                throw new KDBizException(String.format("属性%s不存在于%s", path, owner.getName()));
            }
            return new Object[] {p, alias + "." + p.getColumn()};
        }

        /** Select items: {name, sql expression, aggregate or null}; their types go to types. */
        List<String[]> selectItems(String fields) {
            List<String[]> items = new ArrayList<>();
            for (String raw : splitTop(fields)) {
                String item = raw.trim();
                if (item.isEmpty()) {
                    continue;
                }
                String name = item;
                Matcher m = Pattern.compile("^(.*?)(?:\\s+as\\s+|\\s+)([A-Za-z_][A-Za-z0-9_.]*)$", Pattern.CASE_INSENSITIVE).matcher(item);
                if (m.matches() && balanced(m.group(1)) && !m.group(1).trim().isEmpty() && !WORDS.contains(m.group(2).toLowerCase())) {
                    item = m.group(1).trim();
                    name = m.group(2);
                }
                StringBuilder expr = new StringBuilder();
                String aggregate = null;
                DynamicProperty single = null;
                int paths = 0;
                Matcher t = TOKEN.matcher(item);
                while (t.find()) {
                    String tok = t.group();
                    if (tok.endsWith("(")) {
                        String fn = tok.substring(0, tok.length() - 1).trim().toLowerCase();
                        if (fn.equals("count") || fn.equals("sum") || fn.equals("max") || fn.equals("min") || fn.equals("avg")) {
                            aggregate = fn;
                        }
                        expr.append(fn).append('(');
                    } else if (Character.isLetter(tok.charAt(0)) || tok.charAt(0) == '_') {
                        if (WORDS.contains(tok.toLowerCase())) {
                            expr.append(' ').append(tok).append(' ');
                        } else {
                            Object[] r = resolve(type, "a", tok, true);
                            single = (DynamicProperty) r[0];
                            paths++;
                            expr.append((String) r[1]);
                        }
                    } else {
                        expr.append(tok);
                    }
                }
                DynamicProperty rowProp;
                if ("count".equals(aggregate)) {
                    rowProp = new LongProp(name);
                } else if (paths == 1 && single != null && (aggregate == null || !"avg".equals(aggregate)) && item.matches("(?i)^(max|min)?\\(?\\s*[A-Za-z_][A-Za-z0-9_.]*\\s*\\)?$")) {
                    rowProp = copy(single, name);
                } else if (aggregate != null || item.toLowerCase().startsWith("round(")) {
                    rowProp = new DecimalProp(name);
                } else if (item.matches("(?is)^(to_char|substring|substr|concat)\\s*\\(.*")) {
                    rowProp = new TextProp(name);
                } else {
                    rowProp = paths == 1 && single != null ? copy(single, name) : new DynamicProperty(name, Object.class);
                }
                types.put(name, rowProp);
                items.add(new String[] {name, expr.toString(), aggregate});
            }
            return items;
        }

        private static DynamicProperty copy(DynamicProperty p, String name) {
            if (p instanceof BasedataProp || p instanceof EntryProp) {
                return new LongProp(name);
            }
            try {
                return p.getClass().getConstructor(String.class).newInstance(name);
            } catch (ReflectiveOperationException e) {
                return new DynamicProperty(name, p.getPropertyType());
            }
        }

        String orderBy(String orderBy) {
            if (orderBy == null || orderBy.trim().isEmpty()) {
                return "";
            }
            List<String> parts = new ArrayList<>();
            for (String part : splitTop(orderBy)) {
                String[] w = part.trim().split("\\s+");
                if (w[0].isEmpty()) {
                    continue;
                }
                parts.add(resolve(type, "a", w[0], true)[1] + (w.length > 1 ? " " + w[1] : ""));
            }
            return parts.isEmpty() ? "" : " order by " + String.join(", ", parts);
        }

        String where(QFilter[] filters) {
            List<String> conds = new ArrayList<>();
            for (QFilter f : filters == null ? new QFilter[0] : filters) {
                if (f != null) {
                    conds.add(condition(f));
                }
            }
            return conds.isEmpty() ? "" : " where " + String.join(" and ", conds);
        }

        private String condition(QFilter f) {
            String sql = single(type, "a", f);
            for (QFilter.Nest n : f.getNests()) {
                sql = "(" + sql + ") " + n.op + " (" + condition(n.filter) + ")";
            }
            return sql;
        }

        private String single(DynamicObjectType owner, String alias, QFilter f) {
            String path = f.getProperty();
            if (path.matches("\\d+")) {
                return path + " " + f.getCP() + " " + f.getValue();
            }
            Object[] r = resolve(owner, alias, path, false);
            if (r[1] == null) {
                // a to-many segment: match the owners one of whose rows matches
                DynamicObjectType item = (DynamicObjectType) r[2];
                String sub = "s" + joinAliases.size();
                joinAliases.put("#" + sub, sub);
                String rest = r[4] == null ? "id" : (String) r[4];
                QFilter inner = new QFilter(rest, f.getCP(), f.getValue());
                int mark = joinSql.size();
                String cond = single(item, sub, inner);
                List<String> subJoins = new ArrayList<>(joinSql.subList(mark, joinSql.size()));
                joinSql.subList(mark, joinSql.size()).clear();
                return r[3] + " in (select " + sub + ".fid from " + item.getAlias() + " " + sub + " " + String.join(" ", subJoins) + " where " + cond + ")";
            }
            DynamicProperty p = (DynamicProperty) r[0];
            String column = (String) r[1];
            String cp = f.getCP();
            Object value = f.getValue();
            switch (cp) {
                case "is null":
                    return "(" + column + " is null" + emptyTest(p, column, "=") + ")";
                case "is not null":
                    return "(" + column + " is not null" + emptyTest(p, column, "<>").replace(" or ", " and ") + ")";
                case "in":
                case "not in": {
                    List<Object> values = values(value);
                    if (values.isEmpty()) {
                        return "in".equals(cp) ? "1 = 0" : "1 = 1";
                    }
                    for (Object v : values) {
                        params.add(dbValue(p, v));
                    }
                    return column + " " + cp + " (" + placeholders(values.size()) + ")";
                }
                case "like":
                case "not like":
                case "ftlike":
                    params.add(value == null ? null : value.toString());
                    return column + ("ftlike".equals(cp) ? " like" : " " + cp) + " ?";
                default:
                    if (value == null && ("=".equals(cp) || "!=".equals(cp) || "<>".equals(cp))) {
                        return column + ("=".equals(cp) ? " is null" : " is not null");
                    }
                    params.add(dbValue(p, value));
                    return column + " " + ("<>".equals(cp) ? "!=" : cp) + " ?";
            }
        }

        private static String emptyTest(DynamicProperty p, String column, String op) {
            if (p instanceof TextProp) {
                return " or trim(" + column + ") " + op + " ''";
            }
            if (p instanceof LongProp || p instanceof BasedataProp) {
                return " or " + column + " " + op + " 0";
            }
            return "";
        }

        private static Object dbValue(DynamicProperty p, Object v) {
            if (v instanceof DynamicObject) {
                v = ((DynamicObject) v).getPkValue();
            }
            if (v == null || p instanceof TextProp || p instanceof BasedataProp || p instanceof LongProp) {
                return v instanceof Enum ? v.toString() : v;
            }
            try {
                return p.toDbValue(p.convert(v));
            } catch (RuntimeException e) {
                return v;
            }
        }

        private static List<Object> values(Object value) {
            List<Object> list = new ArrayList<>();
            if (value instanceof Collection) {
                list.addAll((Collection<?>) value);
            } else if (value != null && value.getClass().isArray()) {
                for (int i = 0; i < java.lang.reflect.Array.getLength(value); i++) {
                    list.add(java.lang.reflect.Array.get(value, i));
                }
            } else if (value != null) {
                list.add(value);
            }
            return list;
        }

        private static List<String> splitTop(String text) {
            List<String> parts = new ArrayList<>();
            int depth = 0;
            StringBuilder cur = new StringBuilder();
            for (char c : text.toCharArray()) {
                if (c == '(') {
                    depth++;
                } else if (c == ')') {
                    depth--;
                }
                if (c == ',' && depth == 0) {
                    parts.add(cur.toString());
                    cur.setLength(0);
                } else {
                    cur.append(c);
                }
            }
            parts.add(cur.toString());
            return parts;
        }

        private static boolean balanced(String s) {
            int depth = 0;
            for (char c : s.toCharArray()) {
                depth += c == '(' ? 1 : c == ')' ? -1 : 0;
            }
            return depth == 0;
        }
    }

    /** Runs a statement outside the pooled helpers (used by DB's batch). */
    public synchronized int[] executeBatch(String sql, List<Object[]> params) {
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            for (Object[] p : params) {
                bind(ps, p);
                ps.addBatch();
            }
            return ps.executeBatch();
        } catch (SQLException e) {
            throw new KDBizException("SQL error: " + e.getMessage() + " [" + sql + "]");
        }
    }
    /** Writes one entry row on its own (its owner is the row's parent). */
    private Object saveEntryRow(DynamicObject row) {
        DynamicObject owner = (DynamicObject) row.getParent();
        if (row.getLong("id") == 0L) {
            row.set("id", newId());
        }
        writeRow(row.getDynamicObjectType().getAlias(), "fentryid", row.getLong("id"), owner.getLong("id"), row.getInt("seq"), row);
        return row.getPkValue();
    }

    /** Deletes entry rows by their pks. */
    public synchronized int deleteEntryRows(EntryType type, Object[] pks) {
        return pks.length == 0 ? 0 : execute("delete from " + type.getAlias() + " where fentryid in (" + placeholders(pks.length) + ")", pks);
    }

    private int txDepth;
    private boolean txRollback;

    /** Opens a transaction (nested ones join the outer one). */
    public synchronized void beginTx() {
        try {
            if (txDepth++ == 0) {
                txRollback = false;
                conn.setAutoCommit(false);
            }
        } catch (SQLException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    /** Closes a transaction: the outermost one commits, or rolls back when any was marked. */
    public synchronized void endTx(boolean rollback) {
        txRollback |= rollback;
        try {
            if (--txDepth == 0) {
                if (txRollback) {
                    conn.rollback();
                } else {
                    conn.commit();
                }
                conn.setAutoCommit(true);
            }
        } catch (SQLException e) {
            throw new KDBizException(e.getMessage());
        }
    }
}
