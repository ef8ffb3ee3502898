// Stand-in for Confluent's RbacClusters test utility, written from its callers. Its host, Confluent
// Server, is not to be had, so it starts a metadata cluster of Apache Kafka brokers (EXTERNAL and
// INTERNAL listeners with SASL_PLAINTEXT and SCRAM-SHA-256 for the users <u> / <u>-secret, plus the
// config's listeners and the broker keys Apache Kafka knows) and hosts cc-rbac's own server (CCRbac)
// as their metadata server. The server is configured from the confluent.metadata.server.* keys with
// the prefix removed, beside the config's other keys (ldap.*, confluent.security.event.*,
// confluent.authorizer.*, super.users, the db keys); the token-login key is its jwksLocation unless
// one is set. Every broker's audit-log provider is the server's. Confluent Server keeps role bindings
// in a Kafka topic, and cc-rbac has no topic-backed store: when the config names no database (the
// topic backend), the server gets a test database of its own (PostgresDbTestBed), dropped at
// shutdown. A config with authentication.method NONE (the audit-log cluster) gets no metadata
// server, as cc-rbac has no unauthenticated mode. The managed cluster is not started.
package io.confluent.security.test.utils;

import io.confluent.kafka.test.cluster.EmbeddedKafkaCluster;
import io.confluent.kafka.test.utils.KafkaTestUtils;
import io.confluent.rbacapi.app.CCRbac;
import io.confluent.rbacapi.app.CCRbacConfig;
import io.confluent.rest.RestConfig;
import io.confluent.security.audit.provider.ConfluentAuditLogProvider;
import io.confluent.tokenapi.jwt.JwtProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.kafka.common.security.auth.SecurityProtocol;
import org.awaitility.Awaitility;

import utils.PostgresDbTestBed;

public class RbacClusters {
  public static final String SCRAM = "SCRAM-SHA-256";
  public static final String MDS_PREFIX = "confluent.metadata.server.";

  public final Config config;
  public final Map<String, User> users = new LinkedHashMap<>();
  public final EmbeddedKafkaCluster metadataCluster = new EmbeddedKafkaCluster();
  private CCRbac metadataServer;
  private PostgresDbTestBed ownDb;

  public RbacClusters(Config config) throws Exception {
    this.config = config;
    Map<String, String> passwords = new HashMap<>();
    List<String> names = new ArrayList<>(config.otherUsers);
    names.add(0, config.brokerUser);
    for (String name : names) {
      User user = new User(name);
      users.put(name, user);
      passwords.put(name, user.password);
    }
    try {
      metadataCluster.createScramUsers(passwords);
      ConfluentAuditLogProvider auditLogProvider = null;
      if (!"NONE".equalsIgnoreCase(config.metadataBrokerConfig.get(MDS_PREFIX + "authentication.method"))) {
        auditLogProvider = startMetadataServer().embeddedAuthorizer.auditLogProvider();
      }
      String jaas = users.get(config.brokerUser).jaasConfig;
      Map<String, Object> props = new HashMap<>();
      props.put("listeners", "EXTERNAL://localhost:0,INTERNAL://localhost:0");
      props.put("listener.security.protocol.map", "EXTERNAL:SASL_PLAINTEXT,INTERNAL:SASL_PLAINTEXT");
      props.put("inter.broker.listener.name", "INTERNAL");
      props.put("sasl.enabled.mechanisms", SCRAM);
      props.put("sasl.mechanism.inter.broker.protocol", SCRAM);
      props.put("listener.name.external.scram-sha-256.sasl.jaas.config", jaas);
      props.put("listener.name.internal.scram-sha-256.sasl.jaas.config", jaas);
      props.putAll(config.metadataBrokerConfig);
      Object superUsers = props.get("super.users");
      props.put("super.users", (superUsers == null ? "" : superUsers + ";") + "User:" + config.brokerUser);
      metadataCluster.startBrokers(config.metadataBrokers, props, auditLogProvider);
    } catch (Exception e) {
      shutdown();
      throw e;
    }
  }

  private CCRbac startMetadataServer() {
    Properties props = new Properties();
    config.metadataBrokerConfig.forEach((key, value) -> {
      if (!key.equals(RestConfig.LISTENERS_CONFIG)) {
        props.put(key, value);
      }
    });
    config.metadataBrokerConfig.forEach((key, value) -> {
      if (key.startsWith(MDS_PREFIX)) {
        props.put(key.substring(MDS_PREFIX.length()), value);
      }
    });
    if (config.tokenPublicKeyPath != null) {
      props.putIfAbsent(JwtProvider.JWKS_LOCATION_CONFIG, config.tokenPublicKeyPath);
    }
    if (!props.containsKey(CCRbacConfig.DB_URL_CONFIG)) {
      ownDb = new PostgresDbTestBed();
      ownDb.setupDb();
      props.put(CCRbacConfig.DB_URL_CONFIG, ownDb.getDbUrl());
      props.put(CCRbacConfig.DB_USERNAME_CONFIG, ownDb.getDbUser());
      props.put(CCRbacConfig.DB_PASSWORD_CONFIG, ownDb.getDbPass());
    }
    CCRbac server = new CCRbac();
    metadataServer = server;
    AtomicReference<Exception> failure = new AtomicReference<>();
    Thread thread = new Thread(() -> {
      try {
        server.run(new CCRbacConfig(props));
      } catch (Exception e) {
        failure.set(e);
      }
    }, "metadata-server");
    thread.start();
    Awaitility.await().atMost(60, TimeUnit.SECONDS).until(() -> server.isRunning() || !thread.isAlive());
    if (!server.isRunning()) {
      throw new IllegalStateException("The metadata server did not start", failure.get());
    }
    return server;
  }

  /** The port of the hosted metadata server, or -1 if there is none. */
  public int metadataServerPort() {
    return metadataServer == null ? -1 : metadataServer.getCCRbacPort();
  }

  public KafkaTestUtils.ClientBuilder mdsClientBuilder(String user) {
    return new KafkaTestUtils.ClientBuilder(metadataCluster.bootstrapServers("EXTERNAL"),
        SecurityProtocol.SASL_PLAINTEXT, SCRAM, users.get(user).jaasConfig);
  }

  public void shutdown() {
    if (metadataServer != null) {
      metadataServer.close();
      metadataServer = null;
    }
    metadataCluster.shutdown();
    if (ownDb != null) {
      ownDb.teardownDb();
      ownDb = null;
    }
  }

  public static class User {
    public final String password;
    public final String jaasConfig;

    public User(String name) {
      this.password = name + "-secret";
      this.jaasConfig = "org.apache.kafka.common.security.scram.ScramLoginModule required username=\""
          + name + "\" password=\"" + password + "\";";
    }
  }

  public static class Config {
    public final Map<String, String> metadataBrokerConfig = new HashMap<>();
    public final Map<String, String> brokerConfig = new HashMap<>();
    public String brokerUser = "mds";
    public List<String> otherUsers = new ArrayList<>();
    public int metadataBrokers = 1;
    public boolean managedCluster;
    public String tokenPublicKeyPath;

    public Config users(String brokerUser, List<String> otherUsers) {
      this.brokerUser = brokerUser;
      this.otherUsers = new ArrayList<>(otherUsers);
      return this;
    }

    public Config overrideMetadataBrokerConfig(String key, String value) {
      metadataBrokerConfig.put(key, value);
      return this;
    }

    public Config overrideBrokerConfig(String key, String value) {
      brokerConfig.put(key, value);
      return this;
    }

    public Config withManagedCluster(boolean managedCluster) {
      this.managedCluster = managedCluster;
      return this;
    }

    public Config withTokenLogin(String publicKeyPath) {
      this.tokenPublicKeyPath = publicKeyPath;
      return this;
    }

    public Config addMetadataServer() {
      metadataBrokers++;
      return this;
    }
  }
}
