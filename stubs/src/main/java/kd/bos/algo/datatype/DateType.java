/* Stand-in for the host platform: the field types, also reachable under this name (DateType.StringType...). */
package kd.bos.algo.datatype;

import kd.bos.algo.DataType;

public class DateType extends DataType {
    private DateType() {
        super("date");
    }
}
