// Stand-in for Confluent's audit-log emitter, written from cc-rbac's callers: sends an event to a topic
// of the audit-log cluster with a SCRAM producer.
package io.confluent.auditlog.emitter.auditlogger;

import java.util.Map;
import java.time.Duration;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.StringSerializer;

public class AuditLogger implements AutoCloseable {
  private final KafkaProducer<String, String> producer;
  private final String topic;

  public AuditLogger(Map<String, Object> producerConfigs, String topic) {
    this.producer = new KafkaProducer<>(producerConfigs, new StringSerializer(), new StringSerializer());
    this.topic = topic;
  }

  public void log(String key, String event) {
    producer.send(new ProducerRecord<>(topic, key, event));
  }

  @Override
  public void close() {
    producer.close(Duration.ofSeconds(5));
  }
}
