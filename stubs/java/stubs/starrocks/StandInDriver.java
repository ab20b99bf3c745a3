package stubs.starrocks;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.logging.Logger;

/**
 * Stand-in for the StarRocks server's SQL dialect, on the JDBC side: {@code jdbc:starrocks-standin://host:port/db?opts}
 * opens MySQL Connector/J ({@code jdbc:mysql://host:port/db?opts}) to the MariaDB stand-in and hands back a Connection
 * whose SQL strings, and those of its Statements, pass through {@link SqlRewriter} before they are sent. The session
 * also gets IGNORE_SPACE, so built-ins written with a space before "(" ({@code sum ( x )}, {@code count (*)},
 * {@code cast ( .. )}) parse as StarRocks parses them.
 */
public class StandInDriver implements Driver {

    static final String PREFIX = "jdbc:starrocks-standin:";

    /** JDBC methods whose first String argument is SQL. */
    private static final Set<String> SQL_METHODS = Set.of("prepareStatement", "prepareCall", "nativeSQL",
            "execute", "executeQuery", "executeUpdate", "executeLargeUpdate", "addBatch");

    static {
        try {
            DriverManager.registerDriver(new StandInDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        Connection connection = DriverManager.getConnection("jdbc:mysql:" + url.substring(PREFIX.length()), info);
        try (Statement st = connection.createStatement()) {
            st.execute("SET SESSION sql_mode = CONCAT_WS(',', NULLIF(@@SESSION.sql_mode, ''), 'IGNORE_SPACE')");
        }
        return (Connection) wrap(connection, Connection.class);
    }

    private static Object wrap(Object target, Class<?> type) {
        return Proxy.newProxyInstance(StandInDriver.class.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "equals":
                    return proxy == args[0];
                case "hashCode":
                    return System.identityHashCode(proxy);
                default:
                    break;
            }
            if (args != null && args.length > 0 && args[0] instanceof String && SQL_METHODS.contains(method.getName())) {
                args[0] = SqlRewriter.rewrite((String) args[0]);
            }
            if ("setNetworkTimeout".equals(method.getName())) {
                // as HikariCP does for MySQL URLs (MySQL bug 75615), which it cannot see behind this URL
                args[0] = (Executor) Runnable::run;
            }
            Object result;
            try {
                result = method.invoke(target, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            Class<?> returned = method.getReturnType();
            return result != null && returned.isInterface() && Statement.class.isAssignableFrom(returned)
                    ? wrap(result, returned) : result;
        });
    }

    @Override
    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(PREFIX);
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        return 1;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
