// Stand-in for Confluent's KafkaTestUtils, written from its callers: Kafka clients for a test
// cluster's listener, authenticated with a SASL mechanism and JAAS line when the protocol uses SASL.
package io.confluent.kafka.test.utils;

import java.util.Properties;

import org.apache.kafka.clients.CommonClientConfigs;
import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.config.SaslConfigs;
import org.apache.kafka.common.security.auth.SecurityProtocol;
import org.apache.kafka.common.serialization.StringDeserializer;

public class KafkaTestUtils {

  public static AdminClient createAdminClient(String bootstrapServers, SecurityProtocol protocol,
                                              String saslMechanism, String jaasConfig) {
    return new ClientBuilder(bootstrapServers, protocol, saslMechanism, jaasConfig).buildAdminClient();
  }

  public static class ClientBuilder {
    private final String bootstrapServers;
    private final SecurityProtocol protocol;
    private final String saslMechanism;
    private final String jaasConfig;

    public ClientBuilder(String bootstrapServers, SecurityProtocol protocol, String saslMechanism,
                         String jaasConfig) {
      this.bootstrapServers = bootstrapServers;
      this.protocol = protocol;
      this.saslMechanism = saslMechanism;
      this.jaasConfig = jaasConfig;
    }

    private Properties clientProps() {
      Properties props = new Properties();
      props.put(CommonClientConfigs.BOOTSTRAP_SERVERS_CONFIG, bootstrapServers);
      props.put(CommonClientConfigs.SECURITY_PROTOCOL_CONFIG, protocol.name);
      if (protocol == SecurityProtocol.SASL_PLAINTEXT || protocol == SecurityProtocol.SASL_SSL) {
        props.put(SaslConfigs.SASL_MECHANISM, saslMechanism);
        props.put(SaslConfigs.SASL_JAAS_CONFIG, jaasConfig);
      }
      return props;
    }

    public AdminClient buildAdminClient() {
      return AdminClient.create(clientProps());
    }

    public KafkaConsumer<String, String> buildConsumer(String groupId) {
      Properties props = clientProps();
      props.put(ConsumerConfig.GROUP_ID_CONFIG, groupId);
      props.put(ConsumerConfig.AUTO_OFFSET_RESET_CONFIG, "earliest");
      props.put(ConsumerConfig.ENABLE_AUTO_COMMIT_CONFIG, "true");
      props.put(ConsumerConfig.KEY_DESERIALIZER_CLASS_CONFIG, StringDeserializer.class.getName());
      props.put(ConsumerConfig.VALUE_DESERIALIZER_CLASS_CONFIG, StringDeserializer.class.getName());
      return new KafkaConsumer<>(props);
    }
  }
}
