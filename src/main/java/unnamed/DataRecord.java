package unnamed;

/**
 * A raw (byte) entry of a RecordStringList
 */
public final class DataRecord {
}
