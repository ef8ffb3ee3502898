// Stand-in for Confluent's audit-log provider, written from cc-rbac's callers: when
// confluent.security.event.logger.enable is true, it sends one CloudEvent per authorization to the
// allowed or denied default topic of confluent.security.event.router.config, with a Kafka producer
// configured from confluent.security.event.logger.exporter.kafka.*. The codec
// (confluent.security.event.logger.cloudevent.codec) is structured (the whole event as compact JSON)
// or binary (the data as the value, the other attributes as ce_ headers). The data is written by
// Gson, which escapes '=' as \u003d; the attributes are not escaped.
package io.confluent.security.audit.provider;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.stream.JsonWriter;

import io.confluent.security.authorizer.Action;
import io.confluent.security.authorizer.Scope;

import java.io.IOException;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.apache.kafka.common.serialization.StringSerializer;

public class ConfluentAuditLogProvider implements AutoCloseable {
  public static final String ENABLE_CONFIG = "confluent.security.event.logger.enable";
  public static final String ROUTER_CONFIG = "confluent.security.event.router.config";
  public static final String CODEC_CONFIG = "confluent.security.event.logger.cloudevent.codec";
  public static final String AUTHORITY_CONFIG = "confluent.authorizer.authority.name";
  public static final String EXPORTER_PREFIX = "confluent.security.event.logger.exporter.kafka.";
  public static final String AUTHORIZATION_TYPE = "io.confluent.kafka.server/authorization";

  private static final Gson DATA_GSON = new Gson();

  private final Map<String, Object> producerConfigs = new HashMap<>();
  private volatile KafkaProducer<String, String> producer;
  private volatile boolean ready;
  private boolean enabled;
  private boolean binary;
  private String authority;
  private String allowedTopic;
  private String deniedTopic;

  public void configure(Map<String, ?> configs) {
    enabled = Boolean.parseBoolean(String.valueOf(configs.get(ENABLE_CONFIG)));
    if (!enabled) {
      ready = true;
      return;
    }
    binary = "binary".equalsIgnoreCase(String.valueOf(configs.get(CODEC_CONFIG)));
    Object authorityConfig = configs.get(AUTHORITY_CONFIG);
    authority = authorityConfig == null ? "confluent.cloud" : authorityConfig.toString();
    JsonNode router;
    try {
      router = new ObjectMapper().readTree(String.valueOf(configs.get(ROUTER_CONFIG)));
    } catch (IOException e) {
      throw new UncheckedIOException("Invalid " + ROUTER_CONFIG, e);
    }
    allowedTopic = router.path("default_topics").path("allowed").asText();
    deniedTopic = router.path("default_topics").path("denied").asText();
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
    KafkaProducer<String, String> p = new KafkaProducer<>(producerConfigs);
    producer = p;
    Thread starter = new Thread(() -> {
      while (!ready && producer != null) {
        try {
          p.partitionsFor(allowedTopic);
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

  /** The settings of the exporter's producer: bootstrap servers of the router, security settings. */
  public Map<String, Object> producerConfigs() {
    return new HashMap<>(producerConfigs);
  }

  /**
   * Sends the event of an authorization. For a granted action, role and bindingScope are those of
   * the granting role binding.
   */
  public void logAuthorization(String requestId, KafkaPrincipal principal, Action action, boolean granted,
                               String role, Scope bindingScope) {
    KafkaProducer<String, String> p = producer;
    if (!enabled || p == null) {
      return;
    }
    String source = "crn://" + authority + "/";
    String subject = crn(source, action);
    String topic = granted ? allowedTopic : deniedTopic;

    JsonObject authentication = new JsonObject();
    authentication.addProperty("principal", principal.toString());
    JsonObject authorization = new JsonObject();
    authorization.addProperty("granted", granted);
    authorization.addProperty("operation", action.operation().name());
    authorization.addProperty("resourceType", action.resourceType().name());
    authorization.addProperty("resourceName", action.resourceName());
    authorization.addProperty("patternType", action.patternType().name());
    if (role != null) {
      JsonArray outerScope = new JsonArray();
      bindingScope.path().forEach(outerScope::add);
      JsonObject scope = new JsonObject();
      scope.add("outerScope", outerScope);
      scope.add("clusters", DATA_GSON.toJsonTree(bindingScope.clusters()));
      JsonObject rbac = new JsonObject();
      rbac.addProperty("role", role);
      rbac.add("scope", scope);
      authorization.add("rbacAuthorization", rbac);
    }
    JsonObject requestMetadata = new JsonObject();
    requestMetadata.addProperty("requestId", requestId);
    JsonObject data = new JsonObject();
    data.addProperty("serviceName", source);
    data.addProperty("methodName", "mds.Authorize");
    data.addProperty("resourceName", subject);
    data.add("authenticationInfo", authentication);
    data.add("authorizationInfo", authorization);
    data.add("requestMetadata", requestMetadata);
    String dataJson = DATA_GSON.toJson(data);

    Map<String, String> attributes = new LinkedHashMap<>();
    attributes.put("specversion", "1.0");
    attributes.put("id", UUID.randomUUID().toString());
    attributes.put("source", source);
    attributes.put("type", AUTHORIZATION_TYPE);
    attributes.put("datacontenttype", "application/json");
    attributes.put("subject", subject);
    attributes.put("time", Instant.now().toString());
    attributes.put("route", topic);
    if (binary) {
      ProducerRecord<String, String> record = new ProducerRecord<>(topic, dataJson);
      attributes.forEach((name, value) -> record.headers().add(
          name.equals("datacontenttype") ? "content-type" : "ce_" + name, value.getBytes(StandardCharsets.UTF_8)));
      p.send(record);
    } else {
      p.send(new ProducerRecord<>(topic, structured(attributes, dataJson)));
    }
  }

  private static String structured(Map<String, String> attributes, String dataJson) {
    StringWriter out = new StringWriter();
    try (JsonWriter writer = new JsonWriter(out)) {
      writer.beginObject();
      for (Map.Entry<String, String> attribute : attributes.entrySet()) {
        writer.name(attribute.getKey()).value(attribute.getValue());
      }
      writer.name("data").jsonValue(dataJson);
      writer.endObject();
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    return out.toString();
  }

  /** The CRN of the action's resource: the scope's path, its clusters, then type=name. */
  private static String crn(String source, Action action) {
    StringBuilder crn = new StringBuilder(source).append(String.join("/", action.scope().path()));
    action.scope().clusters().forEach((type, id) ->
        crn.append(crn.length() > source.length() ? "/" : "").append(type.replace("-cluster", "")).append('=').append(id));
    return crn.append(crn.length() > source.length() ? "/" : "")
        .append(action.resourceType().name().toLowerCase()).append('=').append(action.resourceName()).toString();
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
