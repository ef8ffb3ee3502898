// Stand-in for Confluent's audit-log provider, written from cc-rbac's callers: when
// confluent.security.event.logger.enable is true, a Kafka producer configured from
// confluent.security.event.logger.exporter.kafka.* sends audit events to the default topics of
// confluent.security.event.router.config.
package io.confluent.security.audit.provider;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;
import java.time.Duration;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.StringSerializer;

public class ConfluentAuditLogProvider implements AutoCloseable {
  public static final String ENABLE_CONFIG = "confluent.security.event.logger.enable";
  public static final String ROUTER_CONFIG = "confluent.security.event.router.config";
  public static final String EXPORTER_PREFIX = "confluent.security.event.logger.exporter.kafka.";

  private volatile KafkaProducer<String, String> producer;
  private volatile boolean ready;
  private boolean enabled;
  private String allowedTopic;
  private String deniedTopic;

  public void configure(Map<String, ?> configs) {
    enabled = Boolean.parseBoolean(String.valueOf(configs.get(ENABLE_CONFIG)));
    if (!enabled) {
      ready = true;
      return;
    }
    JsonNode router;
    try {
      router = new ObjectMapper().readTree(String.valueOf(configs.get(ROUTER_CONFIG)));
    } catch (IOException e) {
      throw new UncheckedIOException("Invalid " + ROUTER_CONFIG, e);
    }
    allowedTopic = router.path("default_topics").path("allowed").asText();
    deniedTopic = router.path("default_topics").path("denied").asText();
    Map<String, Object> producerConfigs = new HashMap<>();
    configs.forEach((key, value) -> {
      if (key.startsWith(EXPORTER_PREFIX) && ProducerConfig.configNames().contains(key.substring(EXPORTER_PREFIX.length()))) {
        producerConfigs.put(key.substring(EXPORTER_PREFIX.length()), value);
      }
    });
    StringBuilder servers = new StringBuilder();
    router.path("destinations").path("bootstrap_servers").forEach(s -> servers.append(servers.length() > 0 ? "," : "").append(s.asText()));
    producerConfigs.put(ProducerConfig.BOOTSTRAP_SERVERS_CONFIG, servers.toString());
    producerConfigs.put(ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG, StringSerializer.class.getName());
    producerConfigs.put(ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG, StringSerializer.class.getName());
    Thread starter = new Thread(() -> {
      producer = new KafkaProducer<>(producerConfigs);
      while (!ready && producer != null) {
        try {
          producer.partitionsFor(allowedTopic);
          ready = true;
        } catch (Exception e) {
          // the audit-log cluster is not reachable yet
        }
      }
    }, "audit-log-provider-start");
    starter.setDaemon(true);
    starter.start();
  }

  public boolean isEventLoggerReady() {
    return ready;
  }

  public boolean enabled() {
    return enabled;
  }

  /** Sends an event to the default topic for allowed or denied authorizations. */
  public void log(boolean granted, String key, String event) {
    if (enabled && producer != null) {
      producer.send(new ProducerRecord<>(granted ? allowedTopic : deniedTopic, key, event));
    }
  }

  @Override
  public void close() {
    KafkaProducer<String, String> p = producer;
    producer = null;
    if (p != null) {
      p.close(Duration.ofSeconds(5));
    }
  }
}
