/*
 * Builds a Retrofit client for V2CloudRolesApi. It sends one precomputed HTTP Basic header on
 * every request and decodes bodies with an ObjectMapper carrying the MdsJacksonModule and
 * KafkaModule types.
 */
package io.confluent.rbacapi.retrofit.v2;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.confluent.rbacapi.jackson.MdsJacksonModule;
import io.confluent.security.authorizer.jackson.KafkaModule;

import java.util.concurrent.TimeUnit;

import okhttp3.Credentials;
import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.jackson.JacksonConverterFactory;

/**
 * Builds clients of the iam/v2 roles endpoints that authenticate with HTTP Basic.
 */
public class V2CloudRolesRetrofitFactory {

  public static V2CloudRolesApi build(String schemeAndHost, int port, String user, String password) {
    // The modules are registered before the mapper is handed to the converter, so the converter
    // can handle the types they define.
    ObjectMapper objectMapper = new ObjectMapper()
        .registerModule(new MdsJacksonModule())
        .registerModule(new KafkaModule());
    // The header is encoded once here, so the client keeps these credentials for its whole
    // lifetime.
    String authToken = Credentials.basic(user, password);
    // The read, write and connect timeouts are all one minute.
    OkHttpClient client = new OkHttpClient.Builder()
        .readTimeout(1, TimeUnit.MINUTES)
        .writeTimeout(1, TimeUnit.MINUTES)
        .connectTimeout(1, TimeUnit.MINUTES)
        .addInterceptor(chain -> chain.proceed(chain.request().newBuilder().header("Authorization", authToken).build()))
        .build();
    return new Retrofit.Builder()
        .baseUrl(schemeAndHost + ":" + port)
        .addConverterFactory(JacksonConverterFactory.create(objectMapper))
        .client(client)
        .build()
        .create(V2CloudRolesApi.class);
  }
}
