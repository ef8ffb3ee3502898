/*
 * Builds RbacClusters.Config objects for integration tests, one factory per login setup: no
 * authentication, LDAP basic auth, a file-backed hash user store, bearer tokens over LDAP or that
 * store, multitenant cloud layouts, and tokens checked against an external PEM key. Each factory
 * collects metadata-server settings into a map and pushes them through applyProperties as
 * metadata-broker overrides. Most then adjust the config with turnOffAuditLogs, withTokenLogin and
 * withManagedCluster(false). Helpers write the temp files those settings point at, hash-login user
 * lists and token PEM pairs, and mint signed tokens from a key-pair file so tests can act as any
 * principal. Shorter overloads fill in defaults such as metadata-server port 8090 and delegate.
 */
package utils;

import io.confluent.kafka.multitenant.Utils;
import io.confluent.security.authorizer.provider.ConfluentBuiltInProviders;
import io.confluent.security.test.utils.RbacClusters;
import io.confluent.tokenapi.jwt.JwtProvider;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.LogManager;

import org.apache.kafka.common.config.ConfigException;
import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.apache.kafka.test.TestUtils;
import org.jose4j.lang.JoseException;
import org.slf4j.bridge.SLF4JBridgeHandler;

/**
 * Builds {@link RbacClusters} configurations for integration tests.
 */
public class KafkaConfigTool {
  static {
    // Route java.util.logging output through SLF4J.
    LogManager.getLogManager().reset();
    SLF4JBridgeHandler.install();
  }

  /**
   * Unauthenticated config, admin username is mds
   *
   * @return Cluster config
   */
  public static RbacClusters.Config noAuth() {
    return noAuth("mds");
  }

  /**
   * Unauthenticated config, admin username is specified
   *
   * @param brokerUser Account name for test clients
   * @return Cluster config
   */
  public static RbacClusters.Config noAuth(String brokerUser) {
    Map<String, String> props = new HashMap<>();
    // Kafka's super.users takes semicolon-separated principals; unauthenticated requests carry the
    // ANONYMOUS principal, so listing it alongside the broker user lets them through with
    // authentication set to NONE below.
    props.put("super.users", "User:" + brokerUser + ";User:ANONYMOUS");

    // The same acquired port string feeds both the bind listener and the advertised listener, so
    // clients are always told the port the server really binds; 8090 is only the requested value.
    String portToUse = MdsTestUtil.acquirePort(8090);

    props.put(
        "confluent.metadata.server.listeners",
        MdsTestUtil.DEFAULT_HTTP_HOST + ":" + portToUse
    );
    props.put(
        "confluent.metadata.server.advertised.listeners",
        MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST + ":" + portToUse
    );

    // A replication factor of 1 for the audit-log topic can be met by a cluster with a single
    // broker, where a larger value could not.
    props.put("confluent.security.event.logger.exporter.kafka.topic.replicas", "1");
    props.put("confluent.metadata.server.authentication.method", "NONE");

    // The broker user becomes the test client account, with no extra users.
    RbacClusters.Config config = new RbacClusters.Config()
        .users(brokerUser, Collections.emptyList());

    // Properties go in first, then audit logging is switched off and the cluster is marked
    // unmanaged; turnOffAuditLogs writes the logger flag through the same override call.
    applyProperties(props, config);
    turnOffAuditLogs(config);
    config.withManagedCluster(false);

    return config;
  }

  /**
   * The v1 overloads pin the API flavor to CP and default the metadata-server port to 8090 when
   * none is given.
   */
  public static RbacClusters.Config justLDAPv1(int ldapPort, String brokerUser) {
    return justLDAPv1(ldapPort, brokerUser, Collections.emptyList());
  }

  public static RbacClusters.Config justLDAPv1(int ldapPort, int mdsPort, String brokerUser) {
    return justLDAP(ldapPort, mdsPort, brokerUser, Collections.emptyList(), "CP");
  }

  public static RbacClusters.Config justLDAPv1(int ldapPort, String brokerUser, List<String> userNames) {
    return justLDAP(ldapPort, 8090, brokerUser, userNames, "CP");
  }

  public static RbacClusters.Config justLDAPv1(int ldapPort, int mdsPort, String brokerUser, List<String> userNames) {
    return justLDAP(ldapPort, mdsPort, brokerUser, userNames, "CP");
  }

  /**
   * The v1v2 overloads differ from v1 only in the CP_TRANSITIONAL flavor.
   */
  public static RbacClusters.Config justLDAPv1v2(int ldapPort, String brokerUser) {
    return justLDAPv1v2(ldapPort, brokerUser, Collections.emptyList());
  }

  public static RbacClusters.Config justLDAPv1v2(int ldapPort, int mdsPort, String brokerUser) {
    return justLDAP(ldapPort, mdsPort, brokerUser, Collections.emptyList(), "CP_TRANSITIONAL");
  }

  public static RbacClusters.Config justLDAPv1v2(int ldapPort, String brokerUser, List<String> userNames) {
    return justLDAP(ldapPort, 8090, brokerUser, userNames, "CP_TRANSITIONAL");
  }

  /**
   * Shared body of the LDAP basic-auth factories: the flavor argument becomes the metadata
   * server's API flavor, and userNames, unlike in most other factories, is handed to users() as
   * extra accounts.
   */
  private static RbacClusters.Config justLDAP(
      int ldapPort,
      int mdsPort,
      String brokerUser,
      List<String> userNames,
      String flavor) {
    Map<String, String> props = new HashMap<>();
    props.put("confluent.metadata.server.api.flavor", flavor);
    props.put("super.users", "User:" + brokerUser);

    String portToUse = MdsTestUtil.acquirePort(mdsPort);

    props.put(
        "confluent.metadata.server.listeners",
        MdsTestUtil.DEFAULT_HTTP_HOST + ":" + portToUse
    );
    props.put(
        "confluent.metadata.server.advertised.listeners",
        MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST + ":" + portToUse
    );


    props.put(
        "confluent.metadata.server.authentication.method",
        "BASIC"
    );
    // The LDAP URL carries the caller's port and the directory's base DN, so the directory server
    // started by the test must listen on ldapPort.
    props.put(
        "ldap.java.naming.provider.url",
        "ldap://localhost:" + ldapPort + "/dc=example,dc=com"
    );

    props.put("ldap.refresh.interval.ms", "50");
    props.put("ldap.java.naming.security.principal", "uid=admin,ou=system");
    props.put("ldap.java.naming.security.credentials", "secret");
    props.put("ldap.java.naming.security.authentication", "simple");

    props.put("ldap.group.name.attribute", "cn");
    // The capture group pulls the user id out of a group member's DN; a member
    // "uid=reader,ou=users,dc=example,dc=com" maps to user "reader".
    props.put(
        "ldap.group.member.attribute.pattern",
        "uid=(.*),ou=users,dc=example,dc=com"
    );
    props.put("confluent.security.event.logger.exporter.kafka.topic.replicas", "1");

    RbacClusters.Config config = new RbacClusters.Config()
        .users(brokerUser, userNames);

    applyProperties(props, config);
    turnOffAuditLogs(config);
    config.withManagedCluster(false);

    return config;
  }

  /**
   * Hash login config.
   *
   * @param brokerUser Account name for test clients
   * @return Cluster config
   */
  public static RbacClusters.Config justHash(String brokerUser) {
    return justHash(8090, brokerUser, Collections.emptyList());
  }

  /**
   * Arrays.asList turns the varargs into a list; calling with no extra names gives an empty list
   * and a store holding only brokerUser.
   */
  public static RbacClusters.Config justHash(String brokerUser, String... otherUsers) {
    return justHash(8090, brokerUser, Arrays.asList(otherUsers));
  }

  public static RbacClusters.Config justHash(String brokerUser, List<String> otherUsers) {
    return justHash(8090, brokerUser, otherUsers);
  }

  /**
   * Hash login config.
   *
   * @param brokerUser Account name for test clients
   * @param otherUsers    Other account names added to the user store
   * @return Cluster config
   */
  public static RbacClusters.Config justHash(int mdsPort, String brokerUser, List<String> otherUsers) {
    Map<String, String> props = new HashMap<>();
    props.put("super.users", "User:" + brokerUser);

    String portToUse = MdsTestUtil.acquirePort(mdsPort);

    props.put(
        "confluent.metadata.server.listeners",
        MdsTestUtil.DEFAULT_HTTP_HOST + ":" + portToUse
    );
    props.put(
        "confluent.metadata.server.advertised.listeners",
        MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST + ":" + portToUse
    );

    props.put("confluent.metadata.server.authentication.method", "BASIC");
    props.put("confluent.metadata.server.user.store", "FILE");
    props.put("confluent.security.event.logger.exporter.kafka.topic.replicas", "1");
    // Copying into a new ArrayList keeps the caller's list untouched and makes add legal, since a
    // list from Arrays.asList is fixed-size and would throw UnsupportedOperationException.
    List<String> users  = new ArrayList<>(otherUsers);
    users.add(brokerUser);
    // For otherUsers ["reader","writer"] and brokerUser "mds" the file gets three lines, "reader:
    // reader", "writer: writer" and "mds: mds", with brokerUser always last.
    File hashPropsFile = createHashLoginPropFile(users);
    props.put("confluent.metadata.server.user.store.file.path", hashPropsFile.getPath());

    // The other users exist only in the hash file; users() here is given just brokerUser.
    RbacClusters.Config config = new RbacClusters.Config()
        .users(brokerUser, Collections.emptyList());

    applyProperties(props, config);
    turnOffAuditLogs(config);
    config.withManagedCluster(false);

    return config;
  }

  /**
   * LDAP with bearer.
   *
   * @param brokerUser Account name for test clients
   * @return Cluster config
   */
  public static RbacClusters.Config ldapWithTokens(String brokerUser) {
    // Defaults the LDAP port to 8389 and leaves Kafka listeners unset.
    return ldapWithTokens(8389, brokerUser);
  }

  /**
   * Unlike ldapWithTokens, this variant acquires no metadata-server port, leaves audit logging and
   * managed-cluster settings untouched, and calls addMetadataServer after the token login is set.
   */
  public static RbacClusters.Config ldapWithTokensTwoNodes(int ldapPort, String brokerUser) {
    Map<String, String> props = new HashMap<>();
    props.put("super.users", "User:" + brokerUser);

    props.put("confluent.metadata.server.authentication.method", "BEARER");
    props.put("ldap.java.naming.provider.url",
        "ldap://localhost:" + ldapPort + "/dc=example,dc=com");

    props.put("ldap.refresh.interval.ms", "50");
    props.put("ldap.java.naming.security.principal", "uid=admin,ou=system");
    props.put("ldap.java.naming.security.credentials", "secret");
    props.put("ldap.java.naming.security.authentication", "simple");

    props.put("ldap.group.name.attribute", "cn");
    props.put(
        "ldap.group.member.attribute.pattern",
        "uid=(.*),ou=users,dc=example,dc=com"
    );

    // The key-pair path goes to the server setting and the public-key path to withTokenLogin, so
    // both refer to the same freshly written pair.
    TokenPemFiles pemFiles = createTokenPemFiles();
    props.put("confluent.metadata.server.token.key.path", pemFiles.tokenKeyPair);
    props.put("confluent.security.event.logger.exporter.kafka.topic.replicas", "1");

    RbacClusters.Config config = new RbacClusters.Config()
        .users(brokerUser, Collections.emptyList());

    applyProperties(props, config);
    config.withTokenLogin(pemFiles.tokenPublicKey);
    config.addMetadataServer();
    return config;
  }

  /**
   * LDAP with bearer.
   *
   * @param ldapPort Port for ldap server
   * @param brokerUser   Account name for test clients
   * @return Cluster config
   */
  public static RbacClusters.Config ldapWithTokens(int ldapPort, String brokerUser) {
    // -1 is the sentinel that skips the Kafka listeners override in the overload below.
    return ldapWithTokens(ldapPort, brokerUser, -1);
  }

  public static RbacClusters.Config ldapWithTokens(
      int ldapPort,
      String brokerUser,
      int kafkaListenerPortBase) {
    Map<String, String> props = new HashMap<>();
    props.put("super.users", "User:" + brokerUser);


    String portToUse = MdsTestUtil.acquirePort(8090);

    props.put(
        "confluent.metadata.server.listeners",
        MdsTestUtil.DEFAULT_HTTP_HOST + ":" + portToUse
    );
    props.put(
        "confluent.metadata.server.advertised.listeners",
        MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST + ":" + portToUse
    );


    props.put("confluent.metadata.server.authentication.method", "BEARER");
    props.put(
        "ldap.java.naming.provider.url",
        "ldap://localhost:" + ldapPort + "/dc=example,dc=com"
    );

    props.put("ldap.refresh.interval.ms", "50");
    props.put("ldap.java.naming.security.principal", "uid=admin,ou=system");
    props.put("ldap.java.naming.security.credentials", "secret");
    props.put("ldap.java.naming.security.authentication", "simple");

    props.put("ldap.group.name.attribute", "cn");
    props.put(
        "ldap.group.member.attribute.pattern",
        "uid=(.*),ou=users,dc=example,dc=com"
    );

    TokenPemFiles pemFiles = createTokenPemFiles();
    props.put("confluent.metadata.server.token.key.path", pemFiles.tokenKeyPair);
    props.put("confluent.security.event.logger.exporter.kafka.topic.replicas", "1");
    // With base 9092 the broker gets EXTERNAL on 9092 and INTERNAL on 9093, so base and base+1
    // must both be free; the default -1 leaves listeners unset.
    if (kafkaListenerPortBase != -1) {
      props.put("listeners", String.format("EXTERNAL://localhost:%d,INTERNAL://localhost:%d",
          kafkaListenerPortBase, kafkaListenerPortBase + 1));
    }


    RbacClusters.Config config = new RbacClusters.Config()
        .users(brokerUser, Collections.emptyList());

    applyProperties(props, config);
    turnOffAuditLogs(config);
    config.withTokenLogin(pemFiles.tokenPublicKey);
    config.withManagedCluster(false);

    return config;
  }

  /**
   * Hash with bearer.
   *
   * @param brokerUser Account name for test clients
   * @return Cluster config
   */
  public static RbacClusters.Config hashWithTokens(String brokerUser, List<String> users) {
    // Delegates with the default metadata-server port 8090.
    return hashWithTokens(brokerUser, users, 8090);
  }

  public static RbacClusters.Config hashWithTokens(String brokerUser, List<String> users, int mdsPort) {
    Map<String, String> props = new HashMap<>();
    props.put("super.users", "User:" + brokerUser);

    String portToUse = MdsTestUtil.acquirePort(mdsPort);

    props.put("confluent.metadata.server.listeners",
        MdsTestUtil.DEFAULT_HTTP_HOST + ":" + portToUse);
    props.put("confluent.metadata.server.advertised.listeners",
        MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST + ":" + portToUse);

    props.put("confluent.metadata.server.authentication.method", "BEARER");
    props.put("confluent.metadata.server.user.store", "FILE");

    // Unlike justHash, the store holds exactly the given users; brokerUser is written only if the
    // caller includes it in users.
    File hashPropsFile = createHashLoginPropFile(users);
    props.put("confluent.metadata.server.user.store.file.path", hashPropsFile.getPath());

    TokenPemFiles pemFiles = createTokenPemFiles();
    props.put("confluent.metadata.server.token.key.path", pemFiles.tokenKeyPair);

    RbacClusters.Config config = new RbacClusters.Config()
        .users(brokerUser, Collections.emptyList());

    applyProperties(props, config);
    turnOffAuditLogs(config);
    config.withTokenLogin(pemFiles.tokenPublicKey);
    config.withManagedCluster(false);

    return config;
  }

  /**
   * MT LDAP admin config.
   *
   * @param ldapPort Port for ldap server
   * @param mdsPort  Port for the metadata server
   * @param brokerUser   Account name for test clients
   * @param apiFlavor       The admin client API flavor - CP, CP_TRANSITIONAL or CC
   * @return Cluster config
   */
  public static RbacClusters.Config cloudLdap(
      int ldapPort,
      int mdsPort,
      String brokerUser,
      String apiFlavor) {
    // Passing -1 for both ports leaves Kafka listeners unset and audit logging disabled.
    return cloudLdap(
        ldapPort, mdsPort, brokerUser, apiFlavor, -1, -1
    );
  }

  public static RbacClusters.Config cloudLdap(
      int ldapPort,
      int mdsPort,
      String brokerUser,
      String apiFlavor,
      int kafkaListenerPortBase,
      int kafkaAuditLogPort) {
    Map<String, String> props = new HashMap<>();
    // The multitenant backend reads logical cluster metadata from a directory.
    Path tempDir = TestUtils.tempDirectory().toPath();

    try {
      // Writes the LC_META_ABC logical-cluster file into the directory, then stores its real path;
      // toRealPath also throws if the directory is gone, which lands in the catch below.
      Utils.createLogicalClusterFile(Utils.LC_META_ABC, tempDir);
      props.put("multitenant.metadata.dir", tempDir.toRealPath().toString());

      props.put("multitenant.metadata.class",
          "io.confluent.kafka.multitenant.PhysicalClusterMetadata");

    } catch (IOException ioe) {
      // The IOException is wrapped in an unchecked exception so factory callers need no throws
      // clause.
      throw new RuntimeException("Could not create Multitenant temp dir data", ioe);
    }

    props.put("confluent.metadata.server.api.flavor", apiFlavor);

    props.put("super.users", "User:" + brokerUser);

    String portToUse = MdsTestUtil.acquirePort(mdsPort);

    props.put("confluent.metadata.server.listeners",
        MdsTestUtil.DEFAULT_HTTP_HOST + ":" + portToUse);
    props.put("confluent.metadata.server.advertised.listeners",
        MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST + ":" + portToUse);
    // A size and TTL of 0 for the auth cache are set together with the multitenant authorizer and
    // the two access-rule providers below.
    props.put("confluent.metadata.server.db.auth.cache.max.size", "0");
    props.put("confluent.metadata.server.db.auth.cache.ttl.ms", "0");
    props.put(
        "authorizer.class.name",
        "io.confluent.kafka.multitenant.authorizer.MultiTenantAuthorizer"
    );
    props.put("confluent.authorizer.access.rule.providers", "MULTI_TENANT,CONFLUENT");
    props.put("confluent.authorizer.authority.name", "confluent.cloud");

    // Kafka server
    if (kafkaListenerPortBase != -1) {
      props.put("listeners", String.format("EXTERNAL://localhost:%d,INTERNAL://localhost:%d",
          kafkaListenerPortBase, kafkaListenerPortBase + 1));
    }
    props.put("confluent.metadata.server.auth.service.address", "localhost:8091");
    props.put("confluent.metadata.server.authentication.method", "BASIC");

    props.put("ldap.java.naming.provider.url",
        "ldap://localhost:" + ldapPort + "/dc=example,dc=com");

    props.put("ldap.refresh.interval.ms", "50");
    props.put("ldap.java.naming.security.principal", "uid=admin,ou=system");
    props.put("ldap.java.naming.security.credentials", "secret");
    props.put("ldap.java.naming.security.authentication", "simple");

    props.put("ldap.group.name.attribute", "cn");
    props.put("ldap.group.member.attribute.pattern",
        "uid=(.*),ou=users,dc=example,dc=com");

    // Any positive audit port switches on the multitenant security event logger; 0 or a negative
    // value takes the else branch and disables it.
    if (kafkaAuditLogPort > 0) {
      props.put("confluent.security.event.logger.multitenant.enable", "true");
      props.put("confluent.security.event.logger.exporter.kafka.topic.replicas", "1");
      props.put("listener.name.external.confluent.security.event.logger.authentication.enable",
          "true");
      props.put("confluent.security.event.logger.enable", "true");
      // The router JSON names one destination broker at localhost:kafkaAuditLogPort and sends both
      // allowed and denied events to the confluent-audit-log-events topic.
      props.put("confluent.security.event.router.config",
          "{\"destinations\":{\"bootstrap_servers\":[\"localhost:" + kafkaAuditLogPort + "\"],"
              + "\"topics\":{\"confluent-audit-log-events\":{}}},\"default_topics\":{\"allowed\":"
              + "\"confluent-audit-log-events\",\"denied\":\"confluent-audit-log-events\"}}");
      props.put("confluent.security.event.logger.exporter.kafka.sasl.mechanism", "SCRAM-SHA-256");
      props.put("confluent.security.event.logger.exporter.kafka.security.protocol", "SASL_PLAINTEXT");
      // The JAAS line and the two v2 settings below carry the same SCRAM username and password;
      // they must agree with an account on the audit destination broker.
      props.put("confluent.security.event.logger.exporter.kafka.sasl.jaas.config",
          "org.apache.kafka.common.security.scram.ScramLoginModule required "
              + "username=\"mds\" password=\"mds-secret\";");
      props.put("confluent.security.event.logger.exporter.kafka.v2.user", "mds");
      props.put("confluent.security.event.logger.exporter.kafka.v2.pass", "mds-secret");
    } else {
      props.put("confluent.security.event.logger.enable", "false");
    }

    // Paging settings: a default page of 10, a cap of 100, and a page-token TTL of 5.
    props.put("confluent.metadata.server.default.page.size", "10");
    props.put("confluent.metadata.server.max.page.size", "100");
    props.put("confluent.metadata.server.page.token.ttl", "5");

    RbacClusters.Config config = new RbacClusters.Config()
        .users(brokerUser, Collections.emptyList());

    applyProperties(props, config);
    // The same condition as the else branch above, so audit logging is turned off only when no
    // audit port was given.
    if (kafkaAuditLogPort <= 0) {
      turnOffAuditLogs(config);
    }
    config.withManagedCluster(false);

    return config;
  }

  /**
   * Hash with bearer.
   *
   * @param brokerUser Account name for test clients
   * @return Cluster config
   */
  public static RbacClusters.Config cloudHashTopic(
      String brokerUser, List<String> users, int mdsPort) {
    // The two cloudHashTopic overloads differ only in the port, 8090 by default; both select the
    // MULTI_TENANT,CONFLUENT providers.
    return cloudHash(brokerUser, users, mdsPort, "MULTI_TENANT,CONFLUENT");
  }

  public static RbacClusters.Config cloudHashTopic(
      String brokerUser, List<String> users) {
    return cloudHash(brokerUser, users, 8090, "MULTI_TENANT,CONFLUENT");
  }

  /**
   * Hash with bearer.
   *
   * @param brokerUser Account name for test clients
   * @return Cluster config
   */
  public static RbacClusters.Config cloudHashDb(
      String brokerUser, List<String> users, String dbUrl, String dbUser, String dbPass) {
    return cloudHashDb(brokerUser, users, dbUrl, dbUser, dbPass, 8090);
  }

  /**
   * Hash with bearer.
   *
   * @param brokerUser Account name for test clients
   * @return Cluster config
   */
  public static RbacClusters.Config cloudHashDb(
      String brokerUser,
      List<String> users,
      String dbUrl,
      String dbUser,
      String dbPass,
      int mdsPort) {
    // Builds the cloud hash config with the database-backed provider, then adds database settings
    // on top.
    RbacClusters.Config config = cloudHash(
        brokerUser,
        users,
        mdsPort,
        "MULTI_TENANT,CC_CONTROL_PLANE_MDS_DB"
    );

    // Writes the database URL, credentials and providers as metadata-broker overrides.
    applyCloudDbConfig(config, dbUrl, dbUser, dbPass);

    // The same three database settings are also applied through overrideBrokerConfig.
    config.overrideBrokerConfig("confluent.metadata.server.db.url", dbUrl);
    config.overrideBrokerConfig("confluent.metadata.server.db.username", dbUser);
    config.overrideBrokerConfig("confluent.metadata.server.db.password", dbPass);

    return config;
  }

  /**
   * Shared body of the cloud hash factories: the flavor is fixed to CC and the access-rule
   * providers string comes from the caller.
   */
  private static RbacClusters.Config cloudHash(
      String brokerUser,
      List<String> users,
      int mdsPort,
      String accessRuleProvidersString) {
    Map<String, String> props = new HashMap<>();
    props.put("confluent.metadata.server.api.flavor", "CC");

    props.put("super.users", "User:" + brokerUser);

    String portToUse = MdsTestUtil.acquirePort(mdsPort);

    props.put(
        "confluent.metadata.server.listeners",
        MdsTestUtil.DEFAULT_HTTP_HOST + ":" + portToUse
    );
    props.put(
        "confluent.metadata.server.advertised.listeners",
        MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST + ":" + portToUse
    );

    props.put(
        "authorizer.class.name",
        "io.confluent.kafka.multitenant.authorizer.MultiTenantAuthorizer"
    );
    props.put(
        "confluent.authorizer.access.rule.providers",
        accessRuleProvidersString
    );
    props.put("confluent.metadata.server.authentication.method", "BEARER");
    props.put("confluent.metadata.server.user.store", "FILE");

    // As in hashWithTokens, the file holds exactly users; brokerUser is added only if listed
    // there.
    File hashPropsFile = createHashLoginPropFile(users);
    props.put("confluent.metadata.server.user.store.file.path", hashPropsFile.getPath());

    TokenPemFiles pemFiles = createTokenPemFiles();
    props.put("confluent.metadata.server.token.key.path", pemFiles.tokenKeyPair);
    props.put("confluent.security.event.logger.exporter.kafka.topic.replicas", "1");

    RbacClusters.Config config = new RbacClusters.Config()
        .users(brokerUser, Collections.emptyList());

    applyProperties(props, config);
    turnOffAuditLogs(config);
    // The providers string reaches both overrideMetadataBrokerConfig (via applyProperties) and
    // overrideBrokerConfig.
    config.overrideBrokerConfig(
        "confluent.authorizer.access.rule.providers",
        accessRuleProvidersString
    );

    config.withTokenLogin(pemFiles.tokenPublicKey);
    config.withManagedCluster(false);

    return config;
  }

  /**
   * Cloud-like config with bearer tokens verified against a PEM public key.
   *
   * @param brokerUser Account name for test clients
   * @return Cluster config
   */
  public static RbacClusters.Config actualCloudConfig(
      String brokerUser, int mdsPort, String publicKeyPath) {
    Map<String, String> props = new HashMap<>();

    // ANONYMOUS heads the super-user list here, ahead of the broker user.
    props.put("super.users", "User:ANONYMOUS;User:" + brokerUser);

    String portToUse = MdsTestUtil.acquirePort(mdsPort);

    props.put(
        "confluent.metadata.server.listeners",
        MdsTestUtil.DEFAULT_HTTP_HOST + ":" + portToUse
    );
    props.put(
        "confluent.metadata.server.advertised.listeners",
        MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST + ":" + portToUse
    );
    props.put(
        "authorizer.class.name",
        "io.confluent.kafka.multitenant.authorizer.MultiTenantAuthorizer"
    );
    props.put("confluent.authorizer.access.rule.providers", "MULTI_TENANT,CONFLUENT");
    props.put("confluent.metadata.server.authentication.method", "BEARER");
    props.put("confluent.metadata.server.api.flavor", "CC");
    // With user store NONE no password logins exist; tokens are checked against the PEM file at
    // publicKeyPath, using the issuer set below.
    props.put("confluent.metadata.server.user.store", "NONE");

    props.put("confluent.metadata.server.issuer", "Confluent");
    props.put("confluent.metadata.server.jwksLocation", publicKeyPath);
    props.put("confluent.metadata.server.verificationKeyResolver", "pemFile");

    RbacClusters.Config config = new RbacClusters.Config()
        .users(brokerUser, Collections.emptyList());

    applyProperties(props, config);
    turnOffAuditLogs(config);
    // The same caller-supplied public key is used by the token login, so tokens must be signed
    // with its matching private key.
    config.withTokenLogin(publicKeyPath);
    config.withManagedCluster(false);

    return config;
  }


  /**
   * Each map entry becomes one metadata-broker override; a HashMap has no fixed iteration order,
   * so callers cannot rely on the order in which keys are applied.
   */
  private static void applyProperties(Map<String, String> props, RbacClusters.Config config) {
    for (Map.Entry<String, String> entry : props.entrySet()) {
      config.overrideMetadataBrokerConfig(entry.getKey(), entry.getValue());
    }
  }


  /**
   * Writes one line per user in the order given, with each user's password equal to its name; an
   * empty list yields an empty file.
   */
  public static File createHashLoginPropFile(List<String> users) {
    try {
      // Each call makes a new uniquely named temp file, removed when the JVM exits.
      File propFile = File.createTempFile("intTest-hashLoginService-", ".properties");
      propFile.deleteOnExit();
      OutputStream os = Files.newOutputStream(
          propFile.toPath(),
          StandardOpenOption.CREATE,
          StandardOpenOption.TRUNCATE_EXISTING
      );
      PrintStream printStream = new PrintStream(os);
      for (String user : users) {
        // Each line has the form "name: password"; the user name doubles as the password.
        printStream.println(user + ": " + user);
      }
      // Closing the PrintStream flushes its buffer and closes the underlying file stream.
      printStream.close();
      return propFile;
    } catch (IOException e) {
      // Wrapped unchecked, as in the other factories.
      throw new RuntimeException("Failed to create HashLogin property file", e);
    }
  }

  /**
   * Sets the security event logger and telemetry events flags to false on the metadata broker.
   */
  public static void minimizeBackgroundServices(RbacClusters.Config config) {
    // Disable the security event logger
    config.overrideMetadataBrokerConfig("confluent.security.event.logger.enable", "false");
    // Disable telemetry events
    config.overrideMetadataBrokerConfig("confluent.telemetry.events.enable", "false");
  }

  /**
   * Holds the paths of the two PEM files from createTokenPemFiles: the key pair goes into the
   * server's token key setting and generateToken, the public key into withTokenLogin.
   */
  public static class TokenPemFiles {
    public final String tokenKeyPair;
    public final String tokenPublicKey;

    public TokenPemFiles(String tokenKeyPair, String tokenPublicKey) {
      this.tokenPublicKey = tokenPublicKey;
      this.tokenKeyPair = tokenKeyPair;
    }
  }

  /**
   * Creates two temp PEM files, each removed on JVM exit, and passes their paths to
   * JwtTestHelper.writeKeys in key-pair-then-public order.
   */
  public static TokenPemFiles createTokenPemFiles() {
    try {
      File publicPem = File.createTempFile("integTest-token-public", ".pem");
      publicPem.deleteOnExit();

      File keyPairPem = File.createTempFile("integTest-token-keypair", ".pem");
      keyPairPem.deleteOnExit();

      JwtTestHelper.writeKeys(keyPairPem.toPath(), publicPem.toPath());
      // The constructor takes the key pair first, matching the field order rather than the order
      // of file creation.
      return new TokenPemFiles(keyPairPem.getPath(), publicPem.getPath());
    } catch (IOException e) {
      // Kafka's unchecked ConfigException carries the IOException as its cause.
      throw new ConfigException("Failed to generate required pem file", e);
    }
  }

  /**
   * Configures a fresh JwtProvider with only the key-pair path and builds a JWS token for a User
   * principal with the given name.
   */
  public static String generateToken(String keyPairPath, String principal) throws JoseException {
    JwtProvider provider = new JwtProvider();
    provider.configure(Collections.singletonMap("token.key.path", keyPairPath));
    return provider.newJwsToken(new KafkaPrincipal("User", principal));
  }

  /**
   * Same as the two-argument form plus an issuer; with a bearer setup the issuer must match what
   * the server expects.
   */
  public static String generateToken(String keyPairPath, String principal, String issuer) throws JoseException {
    JwtProvider provider = new JwtProvider();
    Map<String, String> props = new HashMap<String, String>() {{
      put("token.key.path", keyPairPath);
      put("token.issuer", issuer);
    }};
    provider.configure(props);
    return provider.newJwsToken(new KafkaPrincipal("User", principal));
  }

  /**
   * Like the issuer form, but also passes an organization resource id and any number of audience
   * values, possibly none, to the token builder.
   */
  public static String generateTokenWithOrgResourceId(String keyPairPath, String principal, String issuer, String orgResourceId, String... audience) throws JoseException {
    JwtProvider provider = new JwtProvider();
    Map<String, String> props = new HashMap<String, String>() {{
      put("token.key.path", keyPairPath);
      put("token.issuer", issuer);
    }};
    provider.configure(props);
    return provider.newJwsToken(orgResourceId, new KafkaPrincipal("User", principal), audience);
  }

  public static void applyCloudDbConfig(
      RbacClusters.Config config,
      PostgresDbTestBed postgresDbTestBed) {
    // Reads URL, user and password from the test bed and delegates to the string overload.
    applyCloudDbConfig(
        config,
        postgresDbTestBed.getDbUrl(),
        postgresDbTestBed.getDbUser(),
        postgresDbTestBed.getDbPass()
    );
  }

  public static void applyCloudDbConfig(
      RbacClusters.Config config,
      String dbUrl,
      String dbUser,
      String dbPass) {
    Map<String, String> props = new HashMap<>();

    props.put(
        "confluent.metadata.server.db.url",
        dbUrl
    );

    props.put(
        "confluent.metadata.server.db.username",
        dbUser
    );

    props.put(
        "confluent.metadata.server.db.password",
        dbPass
    );


    // name() gives the enum constant's name, so the joined value is
    // "MULTI_TENANT,CC_CONTROL_PLANE_MDS_DB".
    props.put(
        "confluent.authorizer.access.rule.providers",
        String.join(
            ",",
            ConfluentBuiltInProviders.AccessRuleProviders.MULTI_TENANT.name(),
            "CC_CONTROL_PLANE_MDS_DB"
        )
    );

    applyProperties(props, config);
  }

  /**
   * Writes only the event logger flag; other audit settings already applied stay as they are.
   */
  public static void turnOffAuditLogs(RbacClusters.Config config) {
    config.overrideMetadataBrokerConfig("confluent.security.event.logger.enable", "false");
  }

  /**
   * Enables the event logger with short exporter timeouts, 1000 ms for delivery and 500 ms for
   * requests.
   */
  public static void turnOnAuditLogs(RbacClusters.Config config) {
    config.overrideMetadataBrokerConfig("confluent.security.event.logger.enable", "true");
    config.overrideMetadataBrokerConfig("confluent.security.event.logger.exporter.kafka.delivery.timeout.ms", "1000");
    config.overrideMetadataBrokerConfig("confluent.security.event.logger.exporter.kafka.request.timeout.ms", "500");
  }
}
