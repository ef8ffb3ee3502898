/*
 * Keeps role bindings in a relational database reached through a Hikari pool. The SQL uses
 * PostgreSQL features such as ON CONFLICT, RETURNING and clock_timestamp. The constructor opens
 * the pool and runs the schema script. Every method then borrows one connection for one statement
 * through query or update, with parameters bound by position in prepare. A binding is identified
 * by seven text columns built by key, with empty strings for a binding without a resource.
 * Deletion only sets deleted_at, so "live" means deleted_at IS NULL, and restore can revive a row.
 * The store also serves as its own AuthCache.
 */
package io.confluent.rbacapi.app;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import io.confluent.security.auth.metadata.AuthCache;
import io.confluent.security.auth.metadata.AuthStore;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.rbac.RbacRoles;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.kafka.common.resource.PatternType;
import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.apache.kafka.common.utils.SecurityUtils;

/**
 * The role bindings of cc-rbac in PostgreSQL. A binding is one row: a principal's role at a scope,
 * on one resource pattern or on the scope itself. Removed bindings stay, marked deleted.
 */
public class RbacStore implements AuthStore, AuthCache, AutoCloseable {
  /**
   * Read from the classpath and executed each time a store is constructed, so the script has to
   * succeed against a database that already has its tables.
   */
  private static final String SCHEMA = "cc_rbac_schema.sql";
  /**
   * Row reads each of these columns by name; LIVE, deletedInOrganization and the RETURNING clause
   * of remove all select this list.
   */
  private static final String COLUMNS =
      "id, principal, role_name, scope_path, scope_clusters, resource_type, resource_name, pattern_type, "
      + "created_at, deleted_at, deleted_reason";

  private final HikariDataSource dataSource;
  private final RbacRoles rbacRoles;

  public RbacStore(CCRbacConfig config, RbacRoles rbacRoles) {
    this.rbacRoles = rbacRoles;
    HikariConfig hikari = new HikariConfig();
    hikari.setJdbcUrl(config.getString(CCRbacConfig.DB_URL_CONFIG));
    hikari.setUsername(config.getString(CCRbacConfig.DB_USERNAME_CONFIG));
    hikari.setPassword(config.getString(CCRbacConfig.DB_PASSWORD_CONFIG));
    // At most eight pooled connections; each method holds one only for the duration of a single
    // statement.
    hikari.setMaximumPoolSize(8);
    hikari.setPoolName("cc-rbac");
    dataSource = new HikariDataSource(hikari);
    // Runs after dataSource is assigned, because it borrows a connection from the pool.
    createSchema();
  }

  /** A stored role binding; resource is null for a binding on the scope itself. */
  public static class Row {
    public final String id;
    public final KafkaPrincipal principal;
    public final String role;
    public final Scope scope;
    public final ResourcePattern resource;
    public final Instant createdAt;
    public final Instant deletedAt;
    public final String deletedReason;

    /**
     * Reverses key: an empty resource_type means a binding on the scope itself (resource null),
     * pattern_type must be a PatternType constant name, the path splits on "/" and clusters split
     * as "k=v,k=v".
     */
    Row(ResultSet rs) throws SQLException {
      id = rs.getString("id");
      principal = SecurityUtils.parseKafkaPrincipal(rs.getString("principal"));
      role = rs.getString("role_name");
      scope = new Scope(splitPath(rs.getString("scope_path")), splitClusters(rs.getString("scope_clusters")));
      String type = rs.getString("resource_type");
      resource = type.isEmpty() ? null : new ResourcePattern(type, rs.getString("resource_name"),
          PatternType.valueOf(rs.getString("pattern_type")));
      createdAt = rs.getTimestamp("created_at").toInstant();
      Timestamp deleted = rs.getTimestamp("deleted_at");
      // Null for a live binding; set only by remove.
      deletedAt = deleted == null ? null : deleted.toInstant();
      deletedReason = rs.getString("deleted_reason");
    }
  }

  private void createSchema() {
    try (InputStream in = RbacStore.class.getClassLoader().getResourceAsStream(SCHEMA);
         Connection connection = dataSource.getConnection();
         Statement statement = connection.createStatement()) {
      // The whole UTF-8 script is sent in one execute call.
      statement.execute(new String(in.readAllBytes(), StandardCharsets.UTF_8));
    } catch (IOException e) {
      // Both kinds of failure are rethrown unchecked, so a store whose tables could not be created
      // is never constructed.
      throw new UncheckedIOException(e);
    } catch (SQLException e) {
      throw new IllegalStateException("Could not create the cc-rbac tables", e);
    }
  }

  @Override
  public AuthCache authCache() {
    return this;
  }

  @Override
  public RbacRoles rbacRoles() {
    return rbacRoles;
  }

  @Override
  public Result status() {
    try (Connection connection = dataSource.getConnection()) {
      // Waits at most 5 seconds for the check. A failure to get a connection reports false instead
      // of throwing.
      return new Result(connection.isValid(5));
    } catch (SQLException e) {
      return new Result(false);
    }
  }

  /** Adds a binding unless it is there already; returns the live binding. */
  public Row add(KafkaPrincipal principal, String role, Scope scope, ResourcePattern resource) {
    // The same seven values feed the insert and the read-back, in the order KEY_CONDITION expects.
    Object[] key = key(principal, role, scope, resource);
    // "rb-" plus the first 12 hex digits of a random UUID without dashes, for example
    // "rb-3f9a1c0e7b2d".
    String id = "rb-" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
    // Nine placeholders: id, organization, then the seven key values. On a unique conflict the row
    // is skipped without error.
    update("INSERT INTO role_bindings (id, organization, principal, role_name, scope_path, scope_clusters, "
        + "resource_type, resource_name, pattern_type) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?) ON CONFLICT DO NOTHING",
        prepend(key, id, organization(scope)));
    // Reads back by key, so the caller gets either the new row or the live one already there, with
    // that row's own id.
    return query(LIVE + KEY_CONDITION, key).get(0);
  }

  /** Marks the live binding deleted; returns false if there was none. */
  public boolean remove(KafkaPrincipal principal, String role, Scope scope, ResourcePattern resource, String reason) {
    // The reason comes first because its placeholder precedes the key placeholders. The result is
    // true when at least one live row matched.
    return update("UPDATE role_bindings SET deleted_at = clock_timestamp(), deleted_reason = ? WHERE deleted_at IS NULL"
        + KEY_CONDITION, prepend(key(principal, role, scope, resource), reason)) > 0;
  }

  /** The live binding with the id, or null. */
  public Row binding(String id) {
    List<Row> rows = query(LIVE + " AND id = ?", id);
    return rows.isEmpty() ? null : rows.get(0);
  }

  /** Marks the live binding with the id deleted; returns it as deleted, or null if there was none. */
  public Row remove(String id, String reason) {
    // RETURNING makes the UPDATE produce rows, so query can run it with executeQuery and map the
    // deleted row in the same statement. Parameters are in placeholder order: reason, then id.
    List<Row> rows = query("UPDATE role_bindings SET deleted_at = clock_timestamp(), deleted_reason = ? "
        + "WHERE id = ? AND deleted_at IS NULL RETURNING " + COLUMNS, reason, id);
    return rows.isEmpty() ? null : rows.get(0);
  }

  /**
   * Makes the deleted binding with the id live again, unless the same binding is live; returns false
   * if it did nothing.
   */
  public boolean restore(String id) {
    // The NOT EXISTS compares all seven key columns, so reviving a row never leaves two live
    // copies of one binding. The result is false for an unknown id, a row that is already live, or
    // a binding that is live again under another id.
    return update("UPDATE role_bindings r SET deleted_at = NULL, deleted_reason = NULL WHERE id = ? "
        + "AND deleted_at IS NOT NULL AND NOT EXISTS (SELECT 1 FROM role_bindings l WHERE l.deleted_at IS NULL "
        + "AND l.principal = r.principal AND l.role_name = r.role_name AND l.scope_path = r.scope_path "
        + "AND l.scope_clusters = r.scope_clusters AND l.resource_type = r.resource_type "
        + "AND l.resource_name = r.resource_name AND l.pattern_type = r.pattern_type)", id) > 0;
  }

  /** The number of live bindings in the organization that meet the SQL condition. */
  public int count(String organization, String condition, Object... params) {
    // The organization goes first because its placeholder comes before those in condition; params
    // must match condition's placeholders in order. The parentheses keep an OR inside condition
    // from escaping the deleted and organization filters.
    Object[] values = prepend(params, organization);
    String sql = "SELECT count(*) FROM role_bindings WHERE deleted_at IS NULL AND organization = ? AND ("
        + condition + ")";
    try (Connection connection = dataSource.getConnection();
         PreparedStatement statement = prepare(connection, sql, values);
         ResultSet rs = statement.executeQuery()) {
      // count(*) always yields exactly one row, so next() is not checked.
      rs.next();
      return rs.getInt(1);
    } catch (SQLException e) {
      throw new IllegalStateException("Role binding count failed", e);
    }
  }

  /** Live bindings of a principal. */
  public List<Row> bindings(KafkaPrincipal principal) {
    // The principal is compared by its string form, such as "User:alice", the same form key
    // stores.
    return query(LIVE + " AND principal = ?", principal.toString());
  }

  /** Live bindings in an organization ("" for the root scope). */
  public List<Row> bindingsInOrganization(String organization) {
    return query(LIVE + " AND organization = ?", organization);
  }

  /** Deleted bindings in an organization. */
  public List<Row> deletedInOrganization(String organization) {
    return query("SELECT " + COLUMNS + " FROM role_bindings WHERE deleted_at IS NOT NULL AND organization = ?",
        organization);
  }

  /**
   * Ends inside a WHERE clause so that callers append " AND ..." conditions.
   */
  private static final String LIVE = "SELECT " + COLUMNS + " FROM role_bindings WHERE deleted_at IS NULL";
  /** The condition on the columns of key(...), in its order. */
  private static final String KEY_CONDITION = " AND principal = ? AND role_name = ? AND scope_path = ? "
      + "AND scope_clusters = ? AND resource_type = ? AND resource_name = ? AND pattern_type = ?";

  /**
   * The SQL must yield the COLUMNS set, since each row is mapped through Row. Closing the try
   * resources returns the connection to the pool, and SQL errors become IllegalStateException.
   */
  public List<Row> query(String sql, Object... params) {
    try (Connection connection = dataSource.getConnection();
         PreparedStatement statement = prepare(connection, sql, params);
         ResultSet rs = statement.executeQuery()) {
      List<Row> rows = new ArrayList<>();
      while (rs.next()) {
        rows.add(new Row(rs));
      }
      return rows;
    } catch (SQLException e) {
      throw new IllegalStateException("Role binding query failed", e);
    }
  }

  /**
   * Returns the number of rows the statement changed.
   */
  public int update(String sql, Object... params) {
    try (Connection connection = dataSource.getConnection();
         PreparedStatement statement = prepare(connection, sql, params)) {
      return statement.executeUpdate();
    } catch (SQLException e) {
      throw new IllegalStateException("Role binding update failed", e);
    }
  }

  /**
   * JDBC parameters are numbered from 1; setObject lets the driver choose the SQL type from the
   * Java value.
   */
  private static PreparedStatement prepare(Connection connection, String sql, Object... params) throws SQLException {
    PreparedStatement statement = connection.prepareStatement(sql);
    for (int i = 0; i < params.length; i++) {
      statement.setObject(i + 1, params[i]);
    }
    return statement;
  }

  /**
   * Example: prepend([a, b], x, y) gives [x, y, a, b].
   */
  private static Object[] prepend(Object[] values, Object... first) {
    Object[] all = Arrays.copyOf(first, first.length + values.length);
    System.arraycopy(values, 0, all, first.length, values.length);
    return all;
  }

  /**
   * A binding on the root scope with no resource becomes principal, role, "", "", "", "", "". A
   * path of two elements is joined as "first/second".
   */
  private static Object[] key(KafkaPrincipal principal, String role, Scope scope, ResourcePattern resource) {
    return new Object[] {principal.toString(), role, String.join("/", scope.path()), joinClusters(scope.clusters()),
        resource == null ? "" : resource.resourceType().name(), resource == null ? "" : resource.name(),
        resource == null ? "" : resource.patternType().name()};
  }

  /** The organization id of a scope, "" for the root scope. */
  public static String organization(Scope scope) {
    // The text after the first '=' of the first path element; a first element "x=org-1" gives
    // "org-1".
    return scope.path().isEmpty() ? "" : scope.path().get(0).substring(scope.path().get(0).indexOf('=') + 1);
  }

  private static String joinClusters(Map<String, String> clusters) {
    // Sorting by key makes equal cluster maps produce equal strings whatever their insertion
    // order, which the string comparison in KEY_CONDITION depends on. Example: {b=2, a=1} gives
    // "a=1,b=2".
    return new TreeMap<>(clusters).entrySet().stream()
        .map(e -> e.getKey() + "=" + e.getValue()).collect(Collectors.joining(","));
  }

  private static List<String> splitPath(String path) {
    // Without this check, splitting "" would give [""], a path of one empty element, instead of
    // the root scope.
    return path.isEmpty() ? Collections.emptyList() : Arrays.asList(path.split("/"));
  }

  private static Map<String, String> splitClusters(String clusters) {
    // A LinkedHashMap keeps the sorted order the string was written in.
    Map<String, String> map = new LinkedHashMap<>();
    if (!clusters.isEmpty()) {
      for (String entry : clusters.split(",")) {
        map.put(entry.substring(0, entry.indexOf('=')), entry.substring(entry.indexOf('=') + 1));
      }
    }
    return map;
  }

  @Override
  public void close() {
    // Shuts the pool; no method works after this.
    dataSource.close();
  }
}
