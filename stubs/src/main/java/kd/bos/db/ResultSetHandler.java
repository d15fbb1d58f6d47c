/* Stand-in for the host platform: reads the result of a raw SQL query. */
package kd.bos.db;

import java.sql.ResultSet;

public interface ResultSetHandler<T> {

    T handle(ResultSet rs) throws Exception;
}
