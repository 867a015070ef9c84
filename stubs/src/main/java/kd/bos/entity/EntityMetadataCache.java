// Stand-in for the Kingdee Cosmic platform: entity metadata, read from the plain schema files
// entities/<name>.txt on the class path. One line a field: "<field> <type> [target] [table|column]";
// types text, largetext, combo [<value>=<name> ...], localetext, long, int, decimal, bool, date, datetime,
// basedata <entity> [column] (the platform names a basedata column per field, as forg_id), mulbasedata <entity> [table];
// "<name> entry [table]" starts an entry whose fields follow, indented. Directives: "@table <name>", "@form"
// (not stored, no pk),
// "@name <display name>", "@op <operation key> <plug-in class>". "#" starts a comment.
package kd.bos.entity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.KDBizException;

public class EntityMetadataCache {

    private static final Map<String, MainEntityType> CACHE = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String entityName) {
        MainEntityType type = CACHE.get(entityName);
        if (type == null) {
            type = read(entityName);
            CACHE.put(entityName, type);
        }
        return type;
    }

    public static boolean exists(String entityName) {
        return CACHE.containsKey(entityName) || EntityMetadataCache.class.getClassLoader().getResource("entities/" + entityName + ".txt") != null;
    }

    private static MainEntityType read(String entityName) {
        InputStream in = EntityMetadataCache.class.getClassLoader().getResourceAsStream("entities/" + entityName + ".txt");
        if (in == null) {
            throw new KDBizException("entity has no schema: " + entityName);
        }
        MainEntityType type = new MainEntityType(entityName);
        DynamicObjectType entry = null;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                int hash = line.indexOf('#');
                String text = (hash >= 0 ? line.substring(0, hash) : line).trim();
                if (text.isEmpty()) {
                    continue;
                }
                String[] w = text.split("\\s+");
                if (!Character.isWhitespace(line.charAt(0))) {
                    entry = null;
                }
                if ("@table".equals(w[0])) {
                    type.setAlias(w[1]);
                } else if ("@form".equals(w[0])) {
                    type.setStored(false);
                } else if ("@name".equals(w[0])) {
                    type.setDisplayName(new LocaleString(w[1]));
                } else if ("@op".equals(w[0])) {
                    type.addOperationPlugin(w[1], w[2]);
                } else if ("entry".equals(w[1])) {
                    EntryType itemType = new EntryType(w[0]);
                    itemType.setAlias(w.length > 2 ? w[2] : type.getAlias() + "_" + w[0]);
                    itemType.addProperty(new LongProp("id"));
                    itemType.addProperty(new IntegerProp("seq"));
                    itemType.setParent(type);
                    type.addProperty(new EntryProp(w[0], itemType));
                    entry = itemType;
                } else {
                    (entry != null ? entry : type).addProperty(newProperty(w, type.getAlias()));
                }
            }
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
        if (type.isStored()) {
            type.getProperties().add(0, new LongProp("id"));
            ((DynamicProperty) type.getProperties().get(0)).setParent(type);
        }
        return type;
    }

    private static DynamicProperty newProperty(String[] w, String ownerTable) {
        String name = w[0];
        switch (w[1]) {
            case "text": return new TextProp(name);
            case "largetext": return new TextProp(name, true);
            case "combo": {
                ComboProp combo = new ComboProp(name);
                for (int i = 2; i < w.length; i++) {
                    ValueMapItem item = new ValueMapItem();
                    item.setValue(w[i].split("=", 2)[0]);
                    item.setName(new LocaleString(w[i].split("=", 2)[1]));
                    combo.getComboItems().add(item);
                }
                return combo;
            }
            case "localetext": return new MuliLangTextProp(name);
            case "long": return new LongProp(name);
            case "int": return new IntegerProp(name);
            case "decimal": return new DecimalProp(name);
            case "bool": return new BooleanProp(name);
            case "date": return new DateProp(name);
            case "datetime": return new DateTimeProp(name);
            case "basedata": {
                BasedataProp basedata = new BasedataProp(name, w[2]);
                basedata.setColumn(w.length > 3 ? w[3] : null);
                return basedata;
            }
            case "mulbasedata": return new MulBasedataProp(name, w[2], w.length > 3 ? w[3] : ownerTable + "_" + name);
            default: throw new KDBizException("unknown field type " + w[1] + " of " + name);
        }
    }
}
