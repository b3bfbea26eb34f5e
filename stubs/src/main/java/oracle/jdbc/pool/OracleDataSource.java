/*
 * Stand-in for Oracle Database, not part of ubGuard. It takes the place of the Oracle driver's
 * OracleDataSource, with only the members ubGuard calls, and hands the SQL on to H2 in Oracle mode:
 * the SID of jdbc:oracle:thin:USER/PASSWORD@HOST:PORT:SID names the H2 file database
 * $ORACLE_STANDIN_DIR/SID, opened as USER/PASSWORD (HOST and PORT are not used). The first logon
 * creates the database with that user as its administrator. It handles itself only what H2 cannot
 * run; see translate() and call().
 */
package oracle.jdbc.pool;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OracleDataSource {

  private static final Pattern URL = Pattern.compile("jdbc:oracle:thin:([^/]*)/(.*)@[^@]*:\\d+:(.+)");

  /**
   * H2's settings: the process that opens a database first keeps it open until it ends and serves
   * the other processes; every logon runs catalog.sql, so a new database gets the catalog, empty.
   */
  private static final String SETTINGS =
      ";MODE=Oracle;AUTO_SERVER=TRUE;DB_CLOSE_DELAY=-1;NON_KEYWORDS=VALUE;INIT=RUNSCRIPT FROM 'classpath:/oracle/jdbc/pool/catalog.sql'";

  private static final Pattern CREATE_USER = Pattern.compile("CREATE USER (\\S+) IDENTIFIED BY (\\S+).*");
  private static final Pattern DROP_USER = Pattern.compile("DROP USER (\\S+) CASCADE");
  private static final Pattern DIRECTORY = Pattern.compile("CREATE OR REPLACE DIRECTORY (\\S+) AS '(.*)'");
  private static final Pattern RECOVER = Pattern.compile("ALTER DATABASE RECOVER .*UNTIL CHANGE (\\d+)");
  private static final Pattern OUTER_JOIN = Pattern.compile("(\\w+\\.\\w+)\\s*=\\s*(\\w+)\\.(\\w+)\\s*\\(\\+\\)");
  private static final Pattern AUTONOMOUS =
      Pattern.compile("DECLARE PRAGMA AUTONOMOUS_TRANSACTION;\\s*BEGIN\\s*(.*?);\\s*COMMIT;\\s*END;");
  /** Names such as thread#, which H2 takes only quoted. */
  private static final Pattern HASH_NAME = Pattern.compile("(?<![\\w$\"])[A-Za-z_][\\w$]*#");
  /** A statement that H2 runs and that changes nothing. */
  private static final String NOTHING = "SET @NOTHING = 0";

  /** DBMS_LOCK locks held: database and lock name, and the connection that holds it. */
  private static final Map<String, Connection> LOCKS = new HashMap<>();

  private String url;

  public void setURL(String url) {
    this.url = url;
  }

  /** internal_logon=sysdba: every user of the stand-in is an administrator already. */
  public void setConnectionProperties(Properties properties) {
  }

  public Connection getConnection() throws SQLException {
    Matcher matcher = URL.matcher(url);
    if (!matcher.matches()) throw new SQLException("ORA-12154: " + url);
    return open(matcher.group(1), matcher.group(2),
        new File(System.getenv("ORACLE_STANDIN_DIR"), matcher.group(3)).getAbsolutePath());
  }

  private static Connection open(String user, String password, String database) throws SQLException {
    Connection h2 = DriverManager.getConnection("jdbc:h2:" + database + SETTINGS, user, password);
    try (Statement statement = h2.createStatement()) {
      // A user who owns a schema works in it, with the catalog behind it.
      ResultSet schema = statement.executeQuery(
          "SELECT SCHEMA_NAME FROM INFORMATION_SCHEMA.SCHEMATA WHERE SCHEMA_NAME = CURRENT_USER");
      if (schema.next()) {
        String name = '"' + schema.getString(1) + '"';
        statement.execute("SET SCHEMA " + name + ";SET SCHEMA_SEARCH_PATH " + name + ", PUBLIC");
      }
    }
    return (Connection) Proxy.newProxyInstance(OracleDataSource.class.getClassLoader(),
        new Class<?>[] {Connection.class}, new Session(h2, user, password, database).forward(h2));
  }

  /** The Oracle SQL that H2 cannot run, written as H2 SQL. */
  private static String translate(String sql) {
    Matcher matcher;
    if (sql.startsWith("GRANT ") || sql.equals("ALTER DATABASE RECOVER CANCEL")) return NOTHING;
    if ((matcher = CREATE_USER.matcher(sql)).matches()) {
      return "CREATE USER " + matcher.group(1) + " PASSWORD '" + matcher.group(2) + "' ADMIN;"
          + "CREATE SCHEMA " + matcher.group(1) + " AUTHORIZATION " + matcher.group(1);
    }
    if ((matcher = DROP_USER.matcher(sql)).matches()) {
      return "DROP SCHEMA IF EXISTS " + matcher.group(1) + " CASCADE;DROP USER " + matcher.group(1);
    }
    if ((matcher = DIRECTORY.matcher(sql)).matches()) {
      return "MERGE INTO PUBLIC.all_directories KEY(directory_name) VALUES('"
          + matcher.group(1).toUpperCase() + "', '" + matcher.group(2) + "')";
    }
    if ((matcher = RECOVER.matcher(sql)).matches()) {
      return "UPDATE v$database SET current_scn = " + (Long.parseLong(matcher.group(1)) - 1);
    }
    // a.x = b.y (+): b is LEFT JOINed on that condition, which leaves the WHERE clause.
    while ((matcher = OUTER_JOIN.matcher(sql)).find()) {
      String on = matcher.group(1) + " = " + matcher.group(2) + "." + matcher.group(3);
      sql = sql.substring(0, matcher.start()) + "1 = 1" + sql.substring(matcher.end());
      sql = sql.replaceFirst(",\\s*(\\w+)\\s+" + matcher.group(2) + "\\b", " LEFT JOIN $1 " + matcher.group(2) + " ON " + on);
    }
    // A bare parameter subtracted from a date is a number of days.
    sql = sql.replaceAll("-\\s*\\?", "- CAST(? AS DOUBLE)");
    return HASH_NAME.matcher(sql).replaceAll(name -> '"' + name.group().toUpperCase() + '"');
  }

  /** What a stand-in call does with its IN parameters; it puts its OUT parameters in out. */
  private interface Action {
    void run(Map<Integer, Object> in, Map<Integer, Object> out) throws SQLException, IOException;
  }

  /** One logon: the H2 connection, and what opens another one like it. */
  private static final class Session {
    private final Connection h2;
    private final String user;
    private final String password;
    private final String database;

    Session(Connection h2, String user, String password, String database) {
      this.h2 = h2;
      this.user = user;
      this.password = password;
      this.database = database;
    }

    /**
     * Hands each call on to target, with the SQL translated, the statements it returns wrapped
     * the same way and a unique-key violation turned into ORA-00001 (vendor code 1).
     */
    InvocationHandler forward(Object target) {
      return (proxy, method, arguments) -> {
        String name = method.getName();
        if (target == h2 && name.equals("prepareCall")) {
          Action action = call((String) arguments[0]);
          if (action != null) return callable(action);
        }
        if (target == h2 && name.equals("close")) {
          synchronized (LOCKS) {
            LOCKS.values().removeIf(holder -> holder == h2);
          }
        }
        if (arguments != null && arguments.length > 0 && arguments[0] instanceof String
            && (name.startsWith("prepare") || name.startsWith("execute") || name.equals("addBatch"))) {
          arguments[0] = translate((String) arguments[0]);
        }
        try {
          Object result = method.invoke(target, arguments);
          return result instanceof Statement ? Proxy.newProxyInstance(OracleDataSource.class.getClassLoader(),
              new Class<?>[] {method.getReturnType()}, forward(result)) : result;
        } catch (InvocationTargetException e) {
          if (e.getCause() instanceof SQLException && "23505".equals(((SQLException) e.getCause()).getSQLState())) {
            throw new SQLException("ORA-00001: " + e.getCause().getMessage(), "23000", 1, e.getCause());
          }
          throw e.getCause();
        }
      };
    }

    /** The PL/SQL calls that H2 does not have, or null for SQL that H2 runs. */
    private Action call(String sql) {
      Matcher autonomous = AUTONOMOUS.matcher(sql);
      if (sql.contains("DBMS_LOCK.ALLOCATE_UNIQUE")) return (in, out) -> out.put(2, in.get(1));
      if (sql.contains("DBMS_LOCK.REQUEST")) return (in, out) -> out.put(1, request(database + '/' + in.get(2)));
      if (sql.contains("DBMS_LOCK.RELEASE")) {
        return (in, out) -> {
          synchronized (LOCKS) {
            out.put(1, LOCKS.remove(database + '/' + in.get(2), h2) ? 0 : 4);
          }
        };
      }
      if (sql.contains("DBMS_FILE_TRANSFER.COPY_FILE")) {
        return (in, out) -> Files.copy(new File(directory((String) in.get(1)), (String) in.get(2)).toPath(),
            new File(directory((String) in.get(3)), (String) in.get(4)).toPath(), StandardCopyOption.REPLACE_EXISTING);
      }
      if (autonomous.matches()) {
        // The statement runs and commits on a connection of its own.
        return (in, out) -> {
          try (Connection own = open(user, password, database);
               PreparedStatement statement = own.prepareStatement(autonomous.group(1))) {
            for (Map.Entry<Integer, Object> parameter : in.entrySet()) {
              statement.setObject(parameter.getKey(), parameter.getValue());
            }
            statement.executeUpdate();
            own.commit();
          }
        };
      }
      return null;
    }

    /** DBMS_LOCK.REQUEST with no wait: 0 granted, 1 held by another, 4 already held by this connection. */
    private byte request(String lock) {
      synchronized (LOCKS) {
        Connection holder = LOCKS.putIfAbsent(lock, h2);
        return (byte) (holder == null ? 0 : holder == h2 ? 4 : 1);
      }
    }

    /** The path of a directory object; an ASM path (+GROUP/...) lies under $ORACLE_STANDIN_DIR/asm/. */
    private String directory(String name) throws SQLException {
      try (PreparedStatement statement = h2.prepareStatement(
          "SELECT directory_path FROM all_directories WHERE directory_name = ?")) {
        statement.setString(1, name);
        ResultSet path = statement.executeQuery();
        if (!path.next()) throw new SQLException("ORA-22285: non-existent directory " + name);
        String value = path.getString(1);
        return value.startsWith("+") ? new File(System.getenv("ORACLE_STANDIN_DIR"), "asm/" + value.substring(1)).getPath() : value;
      }
    }

    /** A CallableStatement that keeps its IN parameters and runs action on execute. */
    private Object callable(Action action) {
      Map<Integer, Object> in = new HashMap<>();
      Map<Integer, Object> out = new HashMap<>();
      return Proxy.newProxyInstance(OracleDataSource.class.getClassLoader(), new Class<?>[] {CallableStatement.class},
          (proxy, method, arguments) -> {
            String name = method.getName();
            if (name.startsWith("set")) {
              in.put((Integer) arguments[0], name.equals("setNull") ? null : arguments[1]);
            } else if (name.equals("execute")) {
              try {
                action.run(in, out);
              } catch (IOException e) {
                throw new SQLException(e.toString(), e);
              }
              return false;
            } else if (name.startsWith("get")) {
              Object value = out.get(arguments[0]);
              return method.getReturnType() == byte.class ? ((Number) value).byteValue() : value;
            }
            // registerOutParameter and close have nothing to do
            return null;
          });
    }
  }
}
