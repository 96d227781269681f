/*
 * A List of strings that can also hold DataRecord entries by position.
 */
package unnamed;

import java.util.List;

/**
 * A list of strings that also keeps each entry as a raw record
 */
public interface RecordStringList extends List<String> {

    DataRecord getRecord(int location);

    void addRecord(DataRecord record);
}
