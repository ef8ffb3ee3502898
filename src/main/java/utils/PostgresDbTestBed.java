/*
 * Creates a uniquely named PostgreSQL database for a test and drops it afterwards. setupDb must
 * run before getDbUrl, which otherwise embeds a null name. The create and drop statements run over
 * a separate connection to the server's test database, because PostgreSQL cannot drop the database
 * a session is connected to.
 */
package utils;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.UUID;

/**
 * A fresh PostgreSQL database per test bed, on the server at localhost:5432, dropped by teardownDb().
 */
public class PostgresDbTestBed {
  private static final String SERVER_URL = "jdbc:postgresql://localhost:5432/";
  private static final String USER = "cc_rbac_api";
  private static final String PASSWORD = "cc_rbac_api";

  private String dbName;

  public void setupDb() {
    // Removing the hyphens leaves lower-case hex, so the name is a valid unquoted identifier.
    dbName = "cc_rbac_test_" + UUID.randomUUID().toString().replace("-", "");
    execute("CREATE DATABASE " + dbName);
  }

  /**
   * Only calls setupDb, since SERVER_URL already fixes the port at 5432.
   */
  public void setupDBAndForcePort5432() {
    setupDb();
  }

  public String getDbUrl() {
    // loggerLevel=OFF is a PostgreSQL JDBC driver property that turns off the driver's own
    // logging.
    return SERVER_URL + dbName + "?loggerLevel=OFF";
  }

  public String getDbUser() {
    return USER;
  }

  public String getDbPass() {
    return PASSWORD;
  }

  public void teardownDb() {
    if (dbName != null) {
      // WITH (FORCE) ends any sessions still open on the database. Clearing dbName makes a second
      // teardown a no-op.
      execute("DROP DATABASE IF EXISTS " + dbName + " WITH (FORCE)");
      dbName = null;
    }
  }

  private static void execute(String sql) {
    try (Connection connection = DriverManager.getConnection(SERVER_URL + "test", USER, PASSWORD);
         Statement statement = connection.createStatement()) {
      statement.execute(sql);
    } catch (SQLException e) {
      // SQL failures are rethrown unchecked, with the failing statement in the message.
      throw new IllegalStateException("Failed: " + sql, e);
    }
  }
}
