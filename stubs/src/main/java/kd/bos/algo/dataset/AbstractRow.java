/* Stand-in for the host platform: the base of a DataSet's rows, with their field list. */
package kd.bos.algo.dataset;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.algo.RowMeta;

public abstract class AbstractRow {

    public abstract RowMeta getRowMeta();

    public abstract String getString(String field);

    public abstract Long getLong(String field);

    public abstract BigDecimal getBigDecimal(String field);

    public abstract Date getDate(String field);
}
