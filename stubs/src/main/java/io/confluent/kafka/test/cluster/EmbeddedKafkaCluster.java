// Stand-in for Confluent's EmbeddedKafkaCluster test utility, written from its callers: in-process
// Apache Kafka brokers in ZooKeeper mode, each with the audit-log provider it is given (that of the
// metadata server the cluster hosts) or else the one its confluent.security.event.* keys describe;
// only the keys Apache Kafka knows reach the broker.
package io.confluent.kafka.test.cluster;

import io.confluent.security.audit.provider.ConfluentAuditLogProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import kafka.server.ConfigType;
import kafka.server.KafkaConfig;
import kafka.server.KafkaServer;
import kafka.zk.AdminZkClient;
import kafka.zk.EmbeddedZookeeper;
import kafka.zk.KafkaZkClient;

import org.apache.kafka.common.network.ListenerName;
import org.apache.kafka.common.security.scram.internals.ScramCredentialUtils;
import org.apache.kafka.common.security.scram.internals.ScramFormatter;
import org.apache.kafka.common.security.scram.internals.ScramMechanism;
import org.apache.kafka.common.utils.Time;
import org.apache.kafka.test.TestUtils;
import org.apache.zookeeper.client.ZKClientConfig;

import scala.Option;

public class EmbeddedKafkaCluster {
  private static final String AUDIT_PREFIX = "confluent.security.event.";

  private final EmbeddedZookeeper zookeeper = new EmbeddedZookeeper();
  private final List<Broker> brokers = new ArrayList<>();

  private String zkConnect() {
    return "localhost:" + zookeeper.port();
  }

  /** Stores SCRAM-SHA-256 credentials for the users (name to password) in ZooKeeper. */
  public void createScramUsers(Map<String, String> passwords) throws Exception {
    KafkaZkClient zkClient = KafkaZkClient.apply(zkConnect(), false, 30000, 30000, 10, Time.SYSTEM,
        "scram-users", new ZKClientConfig(), "kafka.server", "SessionExpireListener", false, false);
    try {
      AdminZkClient adminZkClient = new AdminZkClient(zkClient, Option.empty());
      ScramFormatter formatter = new ScramFormatter(ScramMechanism.SCRAM_SHA_256);
      for (Map.Entry<String, String> user : passwords.entrySet()) {
        Properties props = new Properties();
        props.put(ScramMechanism.SCRAM_SHA_256.mechanismName(),
            ScramCredentialUtils.credentialToString(formatter.generateCredential(user.getValue(), 4096)));
        adminZkClient.changeConfigs(ConfigType.User(), user.getKey(), props, false);
      }
    } finally {
      zkClient.close();
    }
  }

  /** Starts the brokers, with the given audit-log provider or, if it is null, each with its own. */
  public void startBrokers(int count, Map<String, ?> config, ConfluentAuditLogProvider hostedAuditLogProvider) {
    for (int i = 0; i < count; i++) {
      Map<String, Object> props = new HashMap<>();
      props.put("broker.id", String.valueOf(i));
      props.put("zookeeper.connect", zkConnect());
      props.put("log.dirs", TestUtils.tempDirectory().getPath());
      props.put("offsets.topic.replication.factor", "1");
      props.put("offsets.topic.num.partitions", "1");
      props.put("transaction.state.log.replication.factor", "1");
      props.put("transaction.state.log.min.isr", "1");
      props.put("group.initial.rebalance.delay.ms", "0");
      props.put("controlled.shutdown.enable", "false");
      Map<String, Object> audit = new HashMap<>();
      config.forEach((key, value) -> {
        if (key.startsWith(AUDIT_PREFIX)) {
          audit.put(key, value);
        } else if (isKafkaConfig(key, value)) {
          props.put(key, value);
        }
      });
      ConfluentAuditLogProvider auditLogProvider = hostedAuditLogProvider;
      if (auditLogProvider == null) {
        auditLogProvider = new ConfluentAuditLogProvider();
        auditLogProvider.configure(audit.containsKey(ConfluentAuditLogProvider.ROUTER_CONFIG) ? audit
            : Collections.singletonMap(ConfluentAuditLogProvider.ENABLE_CONFIG, "false"));
      }
      Broker broker = new Broker(new KafkaConfig(props), auditLogProvider);
      brokers.add(broker);
      broker.startup();
    }
  }

  private static boolean isKafkaConfig(String key, Object value) {
    if (String.valueOf(value).startsWith("io.confluent.")) {
      return false;
    }
    return key.startsWith("listener.name.") ? !key.contains("confluent")
        : KafkaConfig.configDef().names().contains(key);
  }

  public List<Broker> brokers() {
    return brokers;
  }

  public String bootstrapServers(String listenerName) {
    return brokers.stream()
        .map(b -> "localhost:" + b.boundPort(ListenerName.normalised(listenerName)))
        .collect(Collectors.joining(","));
  }

  public void shutdown() {
    for (Broker broker : brokers) {
      broker.shutdown();
      broker.awaitShutdown();
      broker.auditLogProvider().close();
    }
    brokers.clear();
    zookeeper.shutdown();
  }

  /** An Apache Kafka broker with the audit-log provider of a Confluent Server broker. */
  public static class Broker extends KafkaServer {
    private final ConfluentAuditLogProvider auditLogProvider;

    public Broker(KafkaConfig config, ConfluentAuditLogProvider auditLogProvider) {
      super(config, Time.SYSTEM, Option.empty(), false);
      this.auditLogProvider = auditLogProvider;
    }

    public ConfluentAuditLogProvider auditLogProvider() {
      return auditLogProvider;
    }
  }
}
