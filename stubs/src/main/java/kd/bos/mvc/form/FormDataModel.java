// Stand-in for the Kingdee Cosmic platform: the data model of a form view. A changed value raises
// propertyChanged on the view's plug-ins, except between beginInit and endInit.
package kd.bos.mvc.form;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class FormDataModel implements IDataModel {

    private final FormView view;
    private final MainEntityType type;
    private DynamicObject data;
    private int initDepth;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private final Map<DynamicObject, DynamicObject> lastChildren = new java.util.IdentityHashMap<>();

    public FormDataModel(FormView view, MainEntityType type) {
        this.view = view;
        this.type = type;
        this.data = type == null ? null : new DynamicObject(type);
    }

    /** The entry a field belongs to, or null for a field of the head. */
    private String entryOf(String name) {
        if (type == null || type.getProperty(name) != null) {
            return null;
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp && ((EntryProp) p).getItemType().getProperty(name) != null) {
                return p.getName();
            }
        }
        return null;
    }

    @Override
    public Object getValue(String name) {
        String entry = entryOf(name);
        if (entry == null) {
            return data.get(name);
        }
        return getValue(name, getEntryCurrentRowIndex(entry));
    }

    @Override
    public Object getValue(String name, int rowIndex) {
        String entry = entryOf(name);
        if (entry == null) {
            return data.get(name);
        }
        DynamicObjectCollection rows = getEntryEntity(entry);
        return rowIndex < 0 || rowIndex >= rows.size() ? null : rows.get(rowIndex).get(name);
    }

    @Override
    public void setValue(String name, Object value) {
        String entry = entryOf(name);
        setValue(name, value, entry == null ? -1 : getEntryCurrentRowIndex(entry));
    }

    @Override
    public void setValue(String name, Object value, int rowIndex) {
        String entry = entryOf(name);
        DynamicObject target = entry == null ? data : getEntryEntity(entry).get(rowIndex);
        Object old = target.get(name);
        target.set(name, value);
        Object now = target.get(name);
        if (initDepth == 0 && !Objects.equals(old, now)) {
            IDataEntityProperty p = target.getDynamicObjectType().getProperty(name);
            PropertyChangedArgs args = new PropertyChangedArgs(p, new ChangeData[] {new ChangeData(rowIndex, target, old, now)});
            for (IFormPlugin plugin : view.getPlugins()) {
                plugin.propertyChanged(args);
            }
        }
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    /**
     * The includeEntry flag is ignored, and the same head object comes back either way, unlike the
     * platform's model, where the flag decides whether entry rows are included.
     */
    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return data;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return type;
    }

    @Override
    public IDataEntityProperty getProperty(String name) {
        String entry = entryOf(name);
        DynamicObjectType t = entry == null ? type : ((EntryProp) type.getProperty(entry)).getItemType();
        return t.getProperty(name);
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryName) {
        return data.getDynamicObjectCollection(entryName);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryName, int rowIndex) {
        DynamicObjectCollection rows = getEntryEntity(entryName);
        return rowIndex < 0 || rowIndex >= rows.size() ? null : rows.get(rowIndex);
    }

    @Override
    public int getEntryRowCount(String entryName) {
        return getEntryEntity(entryName).size();
    }

    @Override
    public int createNewEntryRow(String entryName) {
        DynamicObjectCollection rows = getEntryEntity(entryName);
        rows.addNew();
        currentRows.put(entryName, rows.size() - 1);
        AfterAddRowEventArgs e = new AfterAddRowEventArgs((EntryProp) type.getProperty(entryName), rows.size() - 1);
        for (IFormPlugin plugin : view.getPlugins()) {
            plugin.afterAddRow(e);
        }
        return rows.size() - 1;
    }

    @Override
    public int createNewEntryRow(String entryName, DynamicObject row) {
        DynamicObjectCollection rows = getEntryEntity(entryName);
        rows.add(row);
        currentRows.put(entryName, rows.size() - 1);
        return rows.size() - 1;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryName, int rowCount) {
        int[] rows = new int[rowCount];
        for (int i = 0; i < rowCount; i++) {
            rows[i] = createNewEntryRow(entryName);
        }
        return rows;
    }

    @Override
    public int insertEntryRow(String entryName, int parentRowIndex) {
        // as on a tree entry: the row becomes the last child of the row parentRowIndex, after its earlier children
        DynamicObjectCollection rows = getEntryEntity(entryName);
        DynamicObject parent = rows.get(parentRowIndex);
        int at = parentRowIndex + 1;
        while (at < rows.size() && lastChildren.containsKey(parent) && rows.get(at - 1) != lastChildren.get(parent)) {
            at++;
        }
        DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
        rows.add(at, row);
        row.setParent(data);
        lastChildren.put(parent, row);
        currentRows.put(entryName, at);
        return at;
    }

    @Override
    public void deleteEntryRow(String entryName, int rowIndex) {
        getEntryEntity(entryName).remove(rowIndex);
    }

    @Override
    public void deleteEntryRows(String entryName, int[] rowIndexes) {
        int[] sorted = rowIndexes.clone();
        java.util.Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            deleteEntryRow(entryName, sorted[i]);
        }
    }

    @Override
    public void deleteEntryData(String entryName) {
        getEntryEntity(entryName).clear();
        currentRows.remove(entryName);
    }

    @Override
    public int getEntryCurrentRowIndex(String entryName) {
        Integer row = currentRows.get(entryName);
        return row == null ? (getEntryRowCount(entryName) > 0 ? 0 : -1) : row;
    }

    @Override
    public void setEntryCurrentRowIndex(String entryName, int rowIndex) {
        currentRows.put(entryName, rowIndex);
    }

    @Override
    public void beginInit() {
        initDepth++;
    }

    @Override
    public void endInit() {
        initDepth = Math.max(0, initDepth - 1);
    }

    @Override
    public void createNewData() {
        data = new DynamicObject(type);
        currentRows.clear();
    }

    @Override
    public void load(Object pk) {
        DynamicObject loaded = BusinessDataServiceHelper.loadSingle(pk, type.getName());
        if (loaded != null) {
            data = loaded;
            currentRows.clear();
        }
    }

    /**
     * This stub leaves the body empty and keeps the model only in this object's fields, unlike the
     * platform, where updateCache writes the model's data to the page cache so a later request can
     * restore it.
     */
    @Override
    public void updateCache() {
    }

    @Override
    public boolean isDataLoaded() {
        return data != null && data.getPkValue() != null && data.getLong("id") != 0L;
    }
}
