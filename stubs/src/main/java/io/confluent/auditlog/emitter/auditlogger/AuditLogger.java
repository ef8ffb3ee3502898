// Stand-in for Confluent's audit-log emitter, written from cc-rbac's callers: sends one structured
// CloudEvent (compact JSON) per request of a service to a topic of the audit-log cluster, with a
// Kafka producer of the given settings.
package io.confluent.auditlog.emitter.auditlogger;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.Duration;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.StringSerializer;

public class AuditLogger implements AutoCloseable {
  public static final String REQUEST_TYPE = "io.confluent.cloud/request";

  private static final ObjectMapper MAPPER =
      new ObjectMapper().setDefaultPropertyInclusion(
          JsonInclude.Value.construct(JsonInclude.Include.NON_NULL, JsonInclude.Include.NON_NULL));

  private final KafkaProducer<String, String> producer;
  private final String topic;
  private final String serviceName;

  public AuditLogger(Map<String, Object> producerConfigs, String topic, String serviceName) {
    this.producer = new KafkaProducer<>(producerConfigs, new StringSerializer(), new StringSerializer());
    this.topic = topic;
    this.serviceName = serviceName;
  }

  /**
   * Sends the event of a request: the method called, the caller, the request id and client address
   * the request came with (either may be null), and the request's fields.
   */
  public void log(String methodName, String principal, String requestId, String clientAddress,
                  Map<String, Object> request) {
    Map<String, Object> authenticationInfo = new LinkedHashMap<>();
    authenticationInfo.put("principal", principal);
    Map<String, Object> requestMetadata = new LinkedHashMap<>();
    requestMetadata.put("requestId", requestId);
    requestMetadata.put("clientAddress", clientAddress);
    Map<String, Object> data = new LinkedHashMap<>();
    data.put("serviceName", serviceName);
    data.put("methodName", methodName);
    data.put("authenticationInfo", authenticationInfo);
    data.put("requestMetadata", requestMetadata);
    data.put("request", request);
    Map<String, Object> event = new LinkedHashMap<>();
    event.put("specversion", "1.0");
    event.put("id", UUID.randomUUID().toString());
    event.put("source", serviceName);
    event.put("type", REQUEST_TYPE);
    event.put("datacontenttype", "application/json");
    event.put("time", Instant.now().toString());
    event.put("data", data);
    try {
      producer.send(new ProducerRecord<>(topic, MAPPER.writeValueAsString(event)));
    } catch (JsonProcessingException e) {
      throw new IllegalArgumentException("Audit event cannot be written", e);
    }
  }

  @Override
  public void close() {
    producer.close(Duration.ofSeconds(5));
  }
}
