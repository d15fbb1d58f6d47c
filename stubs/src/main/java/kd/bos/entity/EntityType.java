/*
 * Stand-in for the host platform: an entity, an entry of it, or a form's model, as read from its JSON file in
 * metadata/. It knows its table and key columns, its fields with their types, and its entries.
 */
package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.FlexProp;

public class EntityType extends DynamicObjectType {

    /** One field: its key, type (text, integer, decimal, boolean, date, basedata, combo...), column and referenced entity. */
    public static class Prop {
        public final String name;
        public final String type;
        public final String column;
        public final String entity;
        public final JsonNode node;

        Prop(String name, JsonNode node) {
            this.name = name;
            this.node = node;
            this.type = node.isTextual() ? node.asText() : node.path("type").asText("text");
            this.column = node.path("column").asText("f" + name);
            this.entity = node.path("entity").asText(null);
        }

        /** How the value is stored: base data whose entity has a text key ("pk": "text") is stored as text. */
        private String storage() {
            return "basedata".equals(type) && "text".equals(
                    EntityMetadataCache.getDataEntityType(entity).getNode().path("pk").asText()) ? "text" : type;
        }

        /** The column's SQL type and default, as the platform stores it. */
        public String sqlType() {
            switch (storage()) {
                case "integer": case "basedata": case "flex":
                    return "BIGINT DEFAULT 0";
                case "decimal":
                    return "DECIMAL(23,10) DEFAULT 0";
                case "boolean":
                    return "BOOLEAN DEFAULT FALSE";
                case "date":
                    return "TIMESTAMP";
                default:
                    return "VARCHAR(2000) DEFAULT ''";
            }
        }

        /** A value typed in by the user or read from a data file, in the type of this field; ids split by commas. */
        public Object parse(String text) {
            switch (storage()) {
                case "integer": case "basedata": case "flex":
                    return Long.valueOf(text);
                case "mulbasedata":
                    return java.util.Arrays.stream(text.split(",")).map(Long::valueOf)
                            .collect(java.util.stream.Collectors.toList());
                case "decimal":
                    return new java.math.BigDecimal(text);
                case "boolean":
                    return Boolean.valueOf(text);
                case "date":
                    return java.sql.Timestamp.valueOf(text.length() == 10 ? text + " 00:00:00" : text);
                default:
                    return text;
            }
        }

        /** The value stored when a row gives none: the field's default, or its type's. */
        public Object defaultValue() {
            if (node.has("default")) {
                return parse(node.get("default").asText());
            }
            switch (storage()) {
                case "integer": case "basedata": case "flex":
                    return 0L;
                case "decimal":
                    return java.math.BigDecimal.ZERO;
                case "boolean":
                    return Boolean.FALSE;
                case "date":
                    return null;
                default:
                    return "";
            }
        }
    }

    private final String name;
    private final String table;
    private final String pkColumn;
    private final String parentColumn;
    private final EntityType parent;
    private final JsonNode node;
    private final Map<String, Prop> fields = new LinkedHashMap<>();
    private final Map<String, EntityType> entries = new LinkedHashMap<>();

    EntityType(String name, JsonNode node, EntityType parent, String defaultTable) {
        this.name = name;
        this.node = node;
        this.parent = parent;
        this.table = node.path("table").asText(defaultTable);
        int depth = 0;
        for (EntityType p = parent; p != null; p = p.parent) {
            depth++;
        }
        String[] keys = {"fid", "fentryid", "fdetailid"};
        this.pkColumn = keys[Math.min(depth, 2)];
        this.parentColumn = depth == 0 ? null : keys[Math.min(depth - 1, 1)];
        node.path("fields").fields().forEachRemaining(f -> fields.put(f.getKey(), new Prop(f.getKey(), f.getValue())));
        node.path("entries").fields().forEachRemaining(e -> entries.put(e.getKey(),
                new EntityType(e.getKey(), e.getValue(), this, table + "_" + e.getKey())));
    }

    @Override
    public String getName() {
        return name;
    }

    public String getTable() {
        return table;
    }

    public String getPkColumn() {
        return pkColumn;
    }

    /** The column that holds the parent row's key, null for a header. */
    public String getParentColumn() {
        return parentColumn;
    }

    public EntityType getParent() {
        return parent;
    }

    public JsonNode getNode() {
        return node;
    }

    public Map<String, Prop> getFields() {
        return fields;
    }

    public Map<String, EntityType> getEntries() {
        return entries;
    }

    /** The field keys, in order. */
    @Override
    public List<String> getPropertyNames() {
        return new ArrayList<>(fields.keySet());
    }

    /**
     * The property of a field key, null when the entity has none; base data and flex fields hold objects. It has the
     * field's caption (its key when none is given), its column and whether it must be filled in ("mustinput").
     */
    @Override
    public DynamicProperty getProperty(String key) {
        Prop prop = fields.get(key);
        if (prop == null) {
            return null;
        }
        DynamicProperty property;
        boolean mustInput = prop.node.path("mustinput").asBoolean();
        if ("flex".equals(prop.type)) {
            property = new FlexProp(key, prop.entity, prop.node.path("base").asText(null));
        } else if ("basedata".equals(prop.type)) {
            property = new BasedataProp(key, prop.node.path("display").asText("number"));
            ((BasedataProp) property).setMustInput(mustInput);
        } else if ("mulbasedata".equals(prop.type)) {
            property = new kd.bos.entity.property.MulBasedataProp(key);
            ((kd.bos.entity.property.MulBasedataProp) property).setMustInput(mustInput);
        } else if ("combo".equals(prop.type)) {
            List<ValueMapItem> items = new ArrayList<>();
            prop.node.path("items").fields().forEachRemaining(
                    i -> items.add(new ValueMapItem(i.getKey(), new LocaleString(i.getValue().asText()))));
            property = new ComboProp(key, items);
            ((ComboProp) property).setMustInput(mustInput);
        } else {
            property = new kd.bos.entity.property.FieldProp(key, prop.entity != null ? DynamicObject.class : Object.class);
            ((kd.bos.entity.property.FieldProp) property).setMustInput(mustInput);
        }
        property.setDisplayName(new LocaleString(prop.node.path("caption").asText(key)));
        property.setAlias(prop.column);
        return property;
    }

    /** The CREATE TABLE statement of this level; entries have their own. */
    public String createTableSql() {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(table).append(" (")
                .append(pkColumn).append("text".equals(node.path("pk").asText()) ? " VARCHAR(200)" : " BIGINT")
                .append(" PRIMARY KEY");
        if (parentColumn != null) {
            sql.append(", ").append(parentColumn).append(" BIGINT");
        }
        for (Prop prop : fields.values()) {
            sql.append(", ").append(prop.column).append(' ').append(prop.sqlType());
        }
        return sql.append(')').toString();
    }
}
