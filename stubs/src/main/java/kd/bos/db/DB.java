/*
 * Stand-in for the host platform's database access: one in-memory H2 database per process. Tables are created
 * from the metadata the first time an entity is used. SQL runs unchanged, values always go in as parameters.
 */
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.ListDataSet;
import kd.bos.algo.RowMeta;
import kd.bos.entity.EntityType;

public class DB {

    private static Connection connection;
    private static final Set<String> CREATED = new HashSet<>();

    private static synchronized Connection connection() throws SQLException {
        if (connection == null) {
            connection = DriverManager.getConnection("jdbc:h2:mem:kd;DB_CLOSE_DELAY=-1");
        }
        return connection;
    }

    /** Empties the database: every table is dropped and made again on its next use. */
    public static synchronized void reset() {
        try (Statement st = connection().createStatement()) {
            st.execute("DROP ALL OBJECTS");
            CREATED.clear();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Creates the tables of an entity and of its entries, once. */
    public static synchronized void ensureTables(EntityType type) {
        if (CREATED.add(type.getTable())) {
            update(type.createTableSql(), new ArrayList<>());
        }
        type.getEntries().values().forEach(DB::ensureTables);
    }

    /** Runs a query and returns its rows as arrays of the JDBC values. */
    public static synchronized List<Object[]> rows(String sql, List<Object> params) {
        return read(sql, params, new ArrayList<>());
    }

    /** Runs a query of the given SQL, unchanged, with its parameters; fields are named by the column labels. */
    public static synchronized DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        List<String> labels = new ArrayList<>();
        List<Object[]> rows = read(sql, Arrays.asList(params), labels);
        return new ListDataSet(new RowMeta(labels.stream().map(Field::new).toArray(Field[]::new)), rows);
    }

    /** Runs a query of the given SQL, unchanged, with its parameters, and hands its result to the handler. */
    public static synchronized <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        try (PreparedStatement ps = prepare(sql, Arrays.asList(params)); ResultSet rs = ps.executeQuery()) {
            return handler.handle(rs);
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage() + " in: " + sql, e);
        }
    }

    private static List<Object[]> read(String sql, List<Object> params, List<String> labels) {
        try (PreparedStatement ps = prepare(sql, params); ResultSet rs = ps.executeQuery()) {
            int count = rs.getMetaData().getColumnCount();
            for (int i = 0; i < count; i++) {
                labels.add(rs.getMetaData().getColumnLabel(i + 1).toLowerCase());
            }
            List<Object[]> rows = new ArrayList<>();
            while (rs.next()) {
                Object[] row = new Object[count];
                for (int i = 0; i < count; i++) {
                    row[i] = rs.getObject(i + 1);
                }
                rows.add(row);
            }
            return rows;
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " in: " + sql, e);
        }
    }

    /** Runs a statement of the given SQL, unchanged, with its parameters. */
    public static boolean execute(DBRoute route, String sql, Object[] params) {
        return update(sql, Arrays.asList(params)) > 0;
    }

    /** Runs the statement once for each row of parameters. */
    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        return params.stream().mapToInt(p -> update(sql, Arrays.asList(p))).toArray();
    }

    /** Runs an insert, update, delete or DDL statement. */
    public static synchronized int update(String sql, List<Object> params) {
        try (PreparedStatement ps = prepare(sql, params)) {
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " in: " + sql, e);
        }
    }

    private static PreparedStatement prepare(String sql, List<Object> params) throws SQLException {
        PreparedStatement ps = connection().prepareStatement(sql);
        for (int i = 0; i < params.size(); i++) {
            ps.setObject(i + 1, params.get(i));
        }
        return ps;
    }
}
