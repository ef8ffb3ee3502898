/*
 * Builds Retrofit clients for V2RbacRestApi. Each public overload turns its arguments into a base
 * URL and an Authorization header value, or null for none. It hands both to the private build
 * method, which adds an interceptor only when a header value is present. Bodies go through a
 * scalars converter first, then through Jackson with the MdsJacksonModule and KafkaModule types.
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
import retrofit2.converter.scalars.ScalarsConverterFactory;

/**
 * Clients of the v2alpha1 REST API, without authentication, with Basic credentials or with a bearer token.
 */
public class V2RbacRetrofitFactory {

  public static V2RbacRestApi build(String schemeAndHost, int port) {
    // A null authorization means requests from this client carry no Authorization header at all.
    return build(schemeAndHost + ":" + port, null);
  }

  public static V2RbacRestApi build(String schemeAndHost, int port, String userName) {
    // The password is set equal to the user name, so Basic credentials are "user:user".
    return build(schemeAndHost, port, userName, userName);
  }

  public static V2RbacRestApi build(String schemeAndHost, int port, String userName, String password) {
    return build(schemeAndHost + ":" + port, Credentials.basic(userName, password));
  }

  public static V2RbacRestApi buildWithToken(String schemeAndHost, int port, String bearerToken) {
    return build(schemeAndHost + ":" + port, "Bearer " + bearerToken);
  }

  private static V2RbacRestApi build(String baseUrl, String authorization) {
    ObjectMapper objectMapper = new ObjectMapper();
    objectMapper.registerModule(new MdsJacksonModule());
    objectMapper.registerModule(new KafkaModule());
    OkHttpClient.Builder client = new OkHttpClient.Builder()
        .readTimeout(1, TimeUnit.MINUTES)
        .writeTimeout(1, TimeUnit.MINUTES)
        .connectTimeout(1, TimeUnit.MINUTES);
    // The interceptor is added only for a non-null value, so the unauthenticated client sends
    // requests unchanged.
    if (authorization != null) {
      client.addInterceptor(chain ->
          chain.proceed(chain.request().newBuilder().header("Authorization", authorization).build()));
    }
    // Retrofit asks converters in the order they are added. Strings and primitives are therefore
    // read and written as plain text by the scalars converter before Jackson would treat them as
    // JSON.
    Retrofit retrofit = new Retrofit.Builder()
        .baseUrl(baseUrl)
        .addConverterFactory(ScalarsConverterFactory.create())
        .addConverterFactory(JacksonConverterFactory.create(objectMapper))
        .client(client.build())
        .build();
    return retrofit.create(V2RbacRestApi.class);
  }
}
