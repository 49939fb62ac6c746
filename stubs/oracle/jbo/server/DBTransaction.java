// Stand-in for ADF Business Components (served by no registry here): a plain replacement, not the real runtime.
package oracle.jbo.server;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.LinkedHashSet;
import java.util.Set;

import oracle.jbo.JboException;

/**
 * One JDBC connection, auto-commit off, to the database that the settings FIN_DB_URL, FIN_DB_USER and
 * FIN_DB_PASSWORD name (local defaults below); touched holds the rows to post, in the order they were touched.
 */
public class DBTransaction {
    final Set<EntityImpl> touched = new LinkedHashSet<>();
    private final Connection connection;

    public DBTransaction() {
        try {
            connection = DriverManager.getConnection(setting("FIN_DB_URL", "jdbc:postgresql://localhost:5432/fin"),
                                                     setting("FIN_DB_USER", "fin"),
                                                     setting("FIN_DB_PASSWORD", "fin"));
            connection.setAutoCommit(false);
        } catch (SQLException e) {
            throw new JboException(e);
        }
    }

    private static String setting(String name, String local) {
        return System.getenv().getOrDefault(name, local);
    }

    /** Oracle's anonymous block "begin ? := F;end;" becomes the JDBC escape "{? = call F}". */
    public CallableStatement createCallableStatement(String sql, int noRowsPrefetch) throws SQLException {
        return connection.prepareCall(sql.replaceFirst("^begin \\? := (.*);end;$", "{? = call $1}"));
    }

    PreparedStatement prepare(String sql, Object[] values) throws SQLException {
        PreparedStatement st = connection.prepareStatement(sql);
        for (int i = 0; i < values.length; i++) {
            st.setObject(i + 1, values[i]);
        }
        return st;
    }

    /** Posts every new, changed or removed row through its doDML, then commits. */
    public void commit() {
        for (EntityImpl row : touched) {
            row.doDML(row.state, null);
        }
        try {
            connection.commit();
        } catch (SQLException e) {
            throw new JboException(e);
        }
        touched.forEach(row -> row.state = 0);
        touched.clear();
    }
}
