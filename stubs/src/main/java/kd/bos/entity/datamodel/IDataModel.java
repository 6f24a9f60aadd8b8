// Stand-in for the platform: the data of an open form: the fields of its head and the rows of its entries.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.IDataModelChangeListener;

public interface IDataModel {
    /** A field of the head, or of the current row of its entry. */
    Object getValue(String key);

    Object getValue(String key, int row);

    /** Sets a field (converted to its type); a change is told to the listeners' propertyChanged. */
    void setValue(String key, Object value);

    void setValue(String key, Object value, int row);

    int[] batchCreateNewEntryRow(String entryKey, int count);

    void deleteEntryRow(String entryKey, int row);

    void deleteEntryData(String entryKey);

    /** Removes the entry rows that hold no data. */
    void forceClearNoDataRow();

    DynamicObjectCollection getEntryEntity(String entryKey);

    int getEntryRowCount(String entryKey);

    void setDataChanged(boolean changed);

    void addDataModelChangeListener(IDataModelChangeListener listener);

    /** Until endInit, changes are not told to the listeners. */
    void beginInit();

    void endInit();

    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntry);
}
