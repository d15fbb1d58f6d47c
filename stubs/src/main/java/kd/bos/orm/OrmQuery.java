/*
 * Stand-in for the host platform's ORM: turns an entity's select string ("entryentity.demandqty - entryentity.supplyqty
 * e_shortageqty", "material.number"), its QFilters and its order into SQL over the metadata's tables, joining
 * entries and referenced base data, and runs it. Filter values always go in as parameters.
 */
package kd.bos.orm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.algo.Expr;
import kd.bos.algo.Field;
import kd.bos.algo.ListDataSet;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.orm.query.QFilter;

public class OrmQuery {

    private static final Pattern TOKEN = Pattern.compile("'(?:[^']|'')*'|[A-Za-z_][A-Za-z0-9_.]*|\\d+(?:\\.\\d+)?L?|\\S");
    private static final List<String> KEYWORDS = Arrays.asList("null", "and", "or", "not", "case", "when", "then",
            "else", "end", "is", "in", "like", "as", "true", "false", "asc", "desc");

    private static final List<String> COMPARES = Arrays.asList("=", "!=", "<>", "<", ">", "<=", ">=", "like", "not like",
            "in", "not in", "is null", "is not null");

    private static final java.util.concurrent.atomic.AtomicLong NEXT_ID = new java.util.concurrent.atomic.AtomicLong(2000000L);

    private final EntityType type;
    private final Map<String, String> aliases = new HashMap<>();
    private final StringBuilder joins = new StringBuilder();
    private final List<Object> params = new ArrayList<>();

    public OrmQuery(String entityName) {
        this.type = EntityMetadataCache.getDataEntityType(entityName);
        DB.ensureTables(type);
    }

    /** Runs the select over the entity; top below 1 means all rows. */
    public DataSet queryDataSet(String selectFields, QFilter[] filters, String orderBys, int top) {
        List<String> names = new ArrayList<>();
        List<String> exprs = new ArrayList<>();
        for (String part : Expr.splitTop(selectFields)) {
            String[] item = Expr.selectItem(part);
            exprs.add(expression(tokens(item[0])));
            names.add(item[1]);
        }
        StringBuilder where = new StringBuilder();
        for (QFilter filter : filters == null ? new QFilter[0] : filters) {
            if (filter != null) {
                where.append(where.length() == 0 ? " WHERE " : " AND ").append(condition(filter));
            }
        }
        String order = orderBys == null || orderBys.trim().isEmpty() ? "" : " ORDER BY " + expression(tokens(orderBys));
        String sql = "SELECT " + String.join(", ", exprs) + " FROM " + type.getTable() + " h" + joins + where + order
                + (top > 0 ? " LIMIT " + top : "");
        Field[] fields = names.stream().map(Field::new).toArray(Field[]::new);
        return new ListDataSet(new RowMeta(fields), DB.rows(sql, params));
    }

    /** Saves the header fields of an object as a row of the entity, under a new key when it has none; returns the key. */
    public static Object save(String entityName, DynamicObject obj) {
        EntityType type = EntityMetadataCache.getDataEntityType(entityName);
        DB.ensureTables(type);
        Object id = obj.getPkValue();
        if (id == null || Long.valueOf(0).equals(id)) {
            id = NEXT_ID.incrementAndGet();
            obj.set("id", id);
        } else {
            DB.update("DELETE FROM " + type.getTable() + " WHERE fid = ?", new ArrayList<>(Arrays.asList(id)));
        }
        insert(type, obj, new ArrayList<>(Arrays.asList("fid")), new ArrayList<>(Arrays.asList(id)));
        return id;
    }

    /** Inserts the fields of an object after the given key columns and values. */
    private static void insert(EntityType type, DynamicObject obj, List<String> columns, List<Object> values) {
        for (EntityType.Prop prop : type.getFields().values()) {
            Object value = obj.get(prop.name);
            columns.add(prop.column);
            values.add(value == null ? prop.defaultValue() : param(value));
        }
        DB.update("INSERT INTO " + type.getTable() + " (" + String.join(", ", columns) + ") VALUES ("
                + String.join(", ", java.util.Collections.nCopies(columns.size(), "?")) + ")", values);
    }

    /** Deletes a row of the entity by its key, with the rows of its entries. */
    public static void delete(String entityName, Object pk) {
        EntityType type = EntityMetadataCache.getDataEntityType(entityName);
        DB.ensureTables(type);
        deleteRows(type, pk);
    }

    private static void deleteRows(EntityType type, Object key) {
        for (EntityType entry : type.getEntries().values()) {
            for (Object[] row : DB.rows("SELECT " + entry.getPkColumn() + " FROM " + entry.getTable() + " WHERE "
                    + entry.getParentColumn() + " = ?", new ArrayList<>(Arrays.asList(key)))) {
                deleteRows(entry, row[0]);
            }
        }
        DB.update("DELETE FROM " + type.getTable() + " WHERE " + type.getPkColumn() + " = ?", new ArrayList<>(Arrays.asList(key)));
    }

    /** Saves a new object with the rows of its entries and their sub-entries, each under a new key; returns the key. */
    public static Object saveWithEntries(String entityName, DynamicObject obj) {
        Object id = save(entityName, obj);
        insertEntries(EntityMetadataCache.getDataEntityType(entityName), obj, id);
        return id;
    }

    private static void insertEntries(EntityType type, DynamicObject obj, Object parentId) {
        for (EntityType entry : type.getEntries().values()) {
            for (DynamicObject row : obj.getDynamicObjectCollection(entry.getName())) {
                Object id = NEXT_ID.incrementAndGet();
                row.set("id", id);
                insert(entry, row, new ArrayList<>(Arrays.asList(entry.getPkColumn(), entry.getParentColumn())),
                        new ArrayList<>(Arrays.asList(id, parentId)));
                insertEntries(entry, row, id);
            }
        }
    }

    /** Loads one row of the entity by its key: every header field, with base data one level deep as objects. */
    public static DynamicObject load(String entityName, Object pk, int depth) {
        EntityType type = EntityMetadataCache.getDataEntityType(entityName);
        DB.ensureTables(type);
        List<Object[]> rows = DB.rows("SELECT * FROM " + type.getTable() + " WHERE fid = ?",
                new ArrayList<>(Arrays.asList(pk)));
        if (rows.isEmpty()) {
            return null;
        }
        DynamicObject obj = new DynamicObject(entityName);
        fill(type, obj, rows.get(0), 1, depth);
        return obj;
    }

    /** Sets the key, the fields from the row's values after the keys, and the rows of the entries, in order of key. */
    private static void fill(EntityType type, DynamicObject obj, Object[] values, int keys, int depth) {
        obj.set("id", values[0]);
        int i = keys;
        for (EntityType.Prop prop : type.getFields().values()) {
            Object value = values[i++];
            if (prop.entity != null && depth > 0 && value != null) {
                value = load(prop.entity, value, depth - 1);
            }
            obj.set(prop.name, value);
        }
        for (EntityType entry : type.getEntries().values()) {
            kd.bos.dataentity.entity.DynamicObjectCollection rows = new kd.bos.dataentity.entity.DynamicObjectCollection(entry);
            for (Object[] row : DB.rows("SELECT * FROM " + entry.getTable() + " WHERE " + entry.getParentColumn()
                    + " = ? ORDER BY " + entry.getPkColumn(), new ArrayList<>(Arrays.asList(values[0])))) {
                DynamicObject entryRow = new DynamicObject(entry);
                fill(entry, entryRow, row, 2, depth);
                rows.add(entryRow);
            }
            obj.set(entry.getName(), rows);
        }
    }

    private String condition(QFilter filter) {
        String property = expression(tokens(filter.getProperty()));
        String cp = filter.getCP().trim().toLowerCase();
        if (!COMPARES.contains(cp)) {
            throw new IllegalArgumentException("unknown compare operator '" + filter.getCP() + "' of " + filter.getProperty());
        }
        String sql;
        if (cp.endsWith("null")) {
            sql = property + " " + cp;
        } else if (cp.endsWith("in")) {
            Object value = filter.getValue();
            Collection<?> values = value instanceof Collection ? (Collection<?>) value
                    : value instanceof Object[] ? Arrays.asList((Object[]) value) : Arrays.asList(value);
            if (values.isEmpty()) {
                sql = "in".equals(cp) ? "1 = 0" : "1 = 1";
            } else {
                values.forEach(v -> params.add(param(v)));
                sql = property + " " + cp + " (" + String.join(", ", java.util.Collections.nCopies(values.size(), "?"))
                        + ")";
            }
        } else {
            params.add(param(filter.getValue()));
            sql = property + " " + cp + " ?";
        }
        for (QFilter.QFilterNest nest : filter.getNests(false)) {
            sql = "(" + sql + " " + nest.getOp() + " " + condition(nest.getFilter()) + ")";
        }
        return sql;
    }

    private static Object param(Object value) {
        if (value instanceof Character) {
            return value.toString();
        } else if (value instanceof Date && !(value instanceof java.sql.Timestamp)) {
            return new java.sql.Timestamp(((Date) value).getTime());
        } else if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        return value;
    }

    /** Rewrites every field path of an expression into its table column, keeping literals and operators. */
    private String expression(List<String> tokens) {
        StringBuilder sql = new StringBuilder();
        for (int i = 0; i < tokens.size(); i++) {
            String token = tokens.get(i);
            boolean function = i + 1 < tokens.size() && "(".equals(tokens.get(i + 1));
            if (token.matches("\\d+L")) {
                token = token.substring(0, token.length() - 1);
            } else if (isName(token) && !function && !KEYWORDS.contains(token.toLowerCase())) {
                String column = column(token);
                if (column == null) {
                    throw new IllegalArgumentException("unknown field " + token + " of " + type.getName());
                }
                token = column;
            }
            sql.append(sql.length() == 0 ? "" : " ").append(token);
        }
        return sql.toString();
    }

    private String column(String path) {
        EntityType ctx = type;
        String alias = "h";
        String prefix = "";
        String[] parts = path.split("\\.");
        for (int i = 0; i < parts.length; i++) {
            boolean last = i == parts.length - 1;
            EntityType entry = ctx.getEntries().get(parts[i]);
            EntityType.Prop prop = ctx.getFields().get(parts[i]);
            prefix += parts[i] + ".";
            if (entry != null && !last) {
                alias = join(prefix, entry.getTable(), entry.getParentColumn(), alias + "." + ctx.getPkColumn());
                ctx = entry;
            } else if ("id".equals(parts[i]) && last) {
                return alias + "." + ctx.getPkColumn();
            } else if (prop != null && last) {
                return alias + "." + prop.column;
            } else if (prop != null && prop.entity != null) {
                EntityType ref = EntityMetadataCache.getDataEntityType(prop.entity);
                DB.ensureTables(ref);
                alias = join(prefix, ref.getTable(), "fid", alias + "." + prop.column);
                ctx = ref;
            } else {
                return null;
            }
        }
        return null;
    }

    private String join(String prefix, String table, String column, String on) {
        return aliases.computeIfAbsent(prefix, p -> {
            String alias = "t" + aliases.size();
            joins.append(" LEFT JOIN ").append(table).append(' ').append(alias).append(" ON ").append(alias)
                    .append('.').append(column).append(" = ").append(on);
            return alias;
        });
    }

    private static boolean isName(String token) {
        return Character.isLetter(token.charAt(0)) || token.charAt(0) == '_';
    }

    private static List<String> tokens(String text) {
        List<String> tokens = new ArrayList<>();
        Matcher m = TOKEN.matcher(text);
        while (m.find()) {
            tokens.add(m.group());
        }
        return tokens;
    }
}
