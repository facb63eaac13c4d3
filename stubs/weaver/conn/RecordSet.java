// Stand-in for the host platform's database access class, over JDBC to the MariaDB that
// scripts/db.sh starts; not deployed with the add-on. Settings: system properties
// attendance.db.url, attendance.db.user, attendance.db.password.
package weaver.conn;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RecordSet {

    private static final Logger log = LoggerFactory.getLogger(RecordSet.class);

    private final List<String> columns = new ArrayList<>();

    private final List<Map<String, String>> rows = new ArrayList<>();

    private int cursor = -1;

    /** Runs a query and keeps its rows; false, with no rows, on an SQL error. */
    public boolean executeQuery(String sql, Object... params) {
        columns.clear();
        rows.clear();
        cursor = -1;
        try (Connection connection = connect(); PreparedStatement statement = prepare(connection, sql, params);
             ResultSet resultSet = statement.executeQuery()) {
            ResultSetMetaData metaData = resultSet.getMetaData();
            for (int i = 1; i <= metaData.getColumnCount(); i++) {
                columns.add(metaData.getColumnLabel(i).toLowerCase());
            }
            while (resultSet.next()) {
                Map<String, String> row = new HashMap<>();
                for (int i = 1; i <= columns.size(); i++) {
                    row.put(columns.get(i - 1), resultSet.getString(i));
                }
                rows.add(row);
            }
            return true;
        } catch (SQLException e) {
            log.error("query failed: {}", sql, e);
            return false;
        }
    }

    /** Runs an insert, update or delete; false on an SQL error. */
    public boolean executeUpdate(String sql, Object... params) {
        try (Connection connection = connect(); PreparedStatement statement = prepare(connection, sql, params)) {
            statement.executeUpdate();
            return true;
        } catch (SQLException e) {
            log.error("update failed: {}", sql, e);
            return false;
        }
    }

    public boolean next() {
        return ++cursor < rows.size();
    }

    /** Lower-case column labels of the last query. */
    public String[] getColumnName() {
        return columns.toArray(new String[0]);
    }

    /** Value of the current row's column, null for SQL NULL. */
    public String getString(String column) {
        return rows.get(cursor).get(column.toLowerCase());
    }

    private static Connection connect() throws SQLException {
        return DriverManager.getConnection(
                System.getProperty("attendance.db.url", "jdbc:mariadb://127.0.0.1:3306/attendance"),
                System.getProperty("attendance.db.user", "attendance"),
                System.getProperty("attendance.db.password", "attendance"));
    }

    private static PreparedStatement prepare(Connection connection, String sql, Object[] params) throws SQLException {
        PreparedStatement statement = connection.prepareStatement(sql);
        for (int i = 0; i < params.length; i++) {
            statement.setObject(i + 1, params[i]);
        }
        return statement;
    }
}
