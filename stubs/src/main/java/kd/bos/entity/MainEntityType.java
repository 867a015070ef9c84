// Stand-in for the Kingdee Cosmic platform: the type of an entity, read from its schema file
// (see EntityMetadataCache). Stored entities have the pk "id" (column fid) in table t_<name>.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {

    private boolean stored = true;
    private LocaleString displayName;
    private final Map<String, List<String>> operations = new LinkedHashMap<>();

    private String appId;

    /** A type built in code: its app, main org, entity and db route are set by the caller. */
    public MainEntityType() {
        this(null);
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setMainOrg(String mainOrg) {
        // the stand-in keeps no main org
    }

    public void setExtendName(String extendName) {
        setName(extendName);
    }

    public void setFromDatabase(kd.bos.dataentity.entity.DynamicObject dataEntity) {
        // the stand-in reads its fields from the schema by name
    }

    public void setDBRouteKey(String routeKey) {
        // one store: jdbc:h2:mem:taxc
    }

    public MainEntityType(String name) {
        super(name);
        setAlias("t_" + name);
    }

    /** The app of an entity: the prefix of its name (rim_invoice: rim). */
    public String getAppId() {
        if (appId != null) {
            return appId;
        }
        return getName() != null && getName().contains("_") ? getName().substring(0, getName().indexOf('_')) : null;
    }

    public PermissionControlType getPermissionControlType() {
        return new PermissionControlType();
    }

    public boolean isStored() {
        return stored;
    }

    public void setStored(boolean stored) {
        this.stored = stored;
    }

    public LocaleString getDisplayName() {
        return displayName == null ? new LocaleString(getName()) : displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    /** Operation plug-in class names of an operation key, as the schema binds them. */
    public List<String> getOperationPlugins(String opKey) {
        List<String> list = operations.get(opKey);
        return list == null ? new ArrayList<>() : list;
    }

    public void addOperationPlugin(String opKey, String className) {
        operations.computeIfAbsent(opKey, k -> new ArrayList<>()).add(className);
    }
}
