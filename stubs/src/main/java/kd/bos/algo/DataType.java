/* Stand-in for the host platform: the type of a DataSet field. Values are held as they come; the type is only kept. */
package kd.bos.algo;

public class DataType {
    public static final DataType StringType = new DataType("string");
    public static final DataType BooleanType = new DataType("boolean");
    public static final DataType IntegerType = new DataType("integer");
    public static final DataType LongType = new DataType("long");
    public static final DataType BigDecimalType = new DataType("bigdecimal");
    public static final DataType DateType = new DataType("date");
    public static final DataType TimestampType = new DataType("timestamp");

    private final String name;

    protected DataType(String name) {
        this.name = name;
    }

    @Override
    public String toString() { return name; }

    /** A value in this type: numbers from their text, others as they are. */
    public static Object convertValue(DataType type, Object value) {
        if (value == null) return null;
        if (type == BigDecimalType) return new java.math.BigDecimal(value.toString().trim());
        if (type == LongType) return Long.valueOf(value.toString().trim());
        if (type == IntegerType) return Integer.valueOf(value.toString().trim());
        return type == StringType ? value.toString() : value;
    }
}
