// Stand-in for Confluent's authorizer Jackson module, written from cc-rbac's callers: writes a
// KafkaPrincipal as "User:name" and reads it back as a plain KafkaPrincipal.
package io.confluent.security.authorizer.jackson;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.module.SimpleModule;

import java.io.IOException;

import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.apache.kafka.common.utils.SecurityUtils;

public class KafkaModule extends SimpleModule {

  public KafkaModule() {
    super("KafkaModule");
    addSerializer(KafkaPrincipal.class, new JsonSerializer<KafkaPrincipal>() {
      @Override
      public void serialize(KafkaPrincipal principal, JsonGenerator gen, SerializerProvider provider)
          throws IOException {
        gen.writeString(principal.toString());
      }
    });
    addDeserializer(KafkaPrincipal.class, new JsonDeserializer<KafkaPrincipal>() {
      @Override
      public KafkaPrincipal deserialize(JsonParser parser, DeserializationContext context) throws IOException {
        return SecurityUtils.parseKafkaPrincipal(parser.getValueAsString());
      }
    });
  }
}
