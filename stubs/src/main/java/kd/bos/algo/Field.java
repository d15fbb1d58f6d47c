/* Stand-in for the host platform: a named field of a RowMeta, with its declared type. */
package kd.bos.algo;

public class Field {
    private final String name;
    private final DataType dataType;

    public Field(String name) { this(name, null, true); }

    public Field(String name, DataType dataType) { this(name, dataType, true); }

    public Field(String name, DataType dataType, boolean nullable) {
        this.name = name;
        this.dataType = dataType;
    }

    public String getName() { return name; }

    public DataType getDataType() { return dataType; }
}
