package unnamed;

/**
 * A raw (byte) entry of a RecordStringList; no present code reads into it
 */
public final class DataRecord {
}
