/* Stand-in for the host platform: the type of a DataSet field. Values are held as they come; the type is only kept. */
package kd.bos.algo;

public class DataType {
    public static final DataType StringType = new DataType("string");
    public static final DataType BooleanType = new DataType("boolean");
    public static final DataType IntegerType = new DataType("integer");
    public static final DataType LongType = new DataType("long");
    public static final DataType BigDecimalType = new DataType("bigdecimal");
    public static final DataType DateType = new DataType("date");

    private final String name;

    protected DataType(String name) {
        this.name = name;
    }

    @Override
    public String toString() { return name; }
}
