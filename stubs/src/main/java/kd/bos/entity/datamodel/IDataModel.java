// Stand-in for the Kingdee Cosmic platform: the data a form shows: one object of the form's entity,
// its entries with a current row each.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;

/**
 * Declares value access by field name and row index, entry row add, insert, delete and current-row
 * calls, and loading; it defines no behaviour.
 */
public interface IDataModel extends IEntryOperate {

    Object getValue(String name);

    Object getValue(String name, int rowIndex);

    void setValue(String name, Object value);

    void setValue(String name, Object value, int rowIndex);

    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntry);

    MainEntityType getDataEntityType();

    IDataEntityProperty getProperty(String name);

    DynamicObjectCollection getEntryEntity(String entryName);

    DynamicObject getEntryRowEntity(String entryName, int rowIndex);

    int getEntryRowCount(String entryName);

    int createNewEntryRow(String entryName);

    int createNewEntryRow(String entryName, DynamicObject row);

    int[] batchCreateNewEntryRow(String entryName, int rowCount);

    int insertEntryRow(String entryName, int rowIndex);

    void deleteEntryRow(String entryName, int rowIndex);

    void deleteEntryRows(String entryName, int[] rowIndexes);

    void deleteEntryData(String entryName);

    int getEntryCurrentRowIndex(String entryName);

    void setEntryCurrentRowIndex(String entryName, int rowIndex);

    void beginInit();

    void endInit();

    void createNewData();

    void load(Object pk);

    void updateCache();

    boolean isDataLoaded();
}
