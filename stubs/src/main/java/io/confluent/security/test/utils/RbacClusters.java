// Stand-in for Confluent's RbacClusters test utility, written from its callers: a metadata Kafka
// cluster whose EXTERNAL and INTERNAL listeners use SASL_PLAINTEXT with SCRAM-SHA-256 for the users
// <u> / <u>-secret. It does not host a metadata server yet: the confluent.metadata.server.* keys, the
// managed-cluster and token-login settings stay in the Config.
package io.confluent.security.test.utils;

import io.confluent.kafka.test.cluster.EmbeddedKafkaCluster;
import io.confluent.kafka.test.utils.KafkaTestUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.kafka.common.security.auth.SecurityProtocol;

public class RbacClusters {
  public static final String SCRAM = "SCRAM-SHA-256";

  public final Config config;
  public final Map<String, User> users = new LinkedHashMap<>();
  public final EmbeddedKafkaCluster metadataCluster = new EmbeddedKafkaCluster();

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
      metadataCluster.startBrokers(config.metadataBrokers, props);
    } catch (Exception e) {
      shutdown();
      throw e;
    }
  }

  public KafkaTestUtils.ClientBuilder mdsClientBuilder(String user) {
    return new KafkaTestUtils.ClientBuilder(metadataCluster.bootstrapServers("EXTERNAL"),
        SecurityProtocol.SASL_PLAINTEXT, SCRAM, users.get(user).jaasConfig);
  }

  public void shutdown() {
    metadataCluster.shutdown();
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
