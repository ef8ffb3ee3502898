/*
 * Jackson module that makes MdsScope invisible in JSON: the serializer hands the wrapped Scope to
 * Jackson's usual serialization, and the deserializer reads the whole value as a Scope and wraps
 * it.
 */
package io.confluent.rbacapi.jackson;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.module.SimpleModule;

import io.confluent.rbacapi.entities.MdsScope;
import io.confluent.security.authorizer.Scope;

import java.io.IOException;

/**
 * Writes an MdsScope as the scope it holds, and reads it back.
 */
public class MdsJacksonModule extends SimpleModule {

  public MdsJacksonModule() {
    super("MdsJacksonModule");
    addSerializer(MdsScope.class, new JsonSerializer<MdsScope>() {
      @Override
      public void serialize(MdsScope mdsScope, JsonGenerator gen, SerializerProvider provider) throws IOException {
        // No wrapper object is written, so the output is exactly the Scope's JSON.
        provider.defaultSerializeValue(mdsScope.scope(), gen);
      }
    });
    addDeserializer(MdsScope.class, new JsonDeserializer<MdsScope>() {
      @Override
      public MdsScope deserialize(JsonParser parser, DeserializationContext context) throws IOException {
        // Jackson does not call this for a JSON null, so a null scope stays null for the @NotNull
        // checks.
        return new MdsScope(parser.readValueAs(Scope.class));
      }
    });
  }
}
