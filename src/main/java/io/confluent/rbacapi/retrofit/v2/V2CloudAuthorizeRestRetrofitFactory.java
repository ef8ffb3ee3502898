/*
 * Builds Retrofit clients for the authorize API. Each public method forms the base URL from
 * scheme-and-host plus port, and the value of the Authorization header. The private build method
 * then attaches that value to every request through an OkHttp interceptor, and bodies are decoded
 * by a default Jackson converter.
 */
package io.confluent.rbacapi.retrofit.v2;

import java.util.concurrent.TimeUnit;

import okhttp3.Credentials;
import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.jackson.JacksonConverterFactory;

/**
 * Clients of the CRN authorize endpoint, with an API key and secret, a user or a bearer token.
 */
public class V2CloudAuthorizeRestRetrofitFactory {

  public static V2CloudAuthorizeRestApi buildWithKeySecret(String schemeAndHost, int port, String key, String secret) {
    return build(schemeAndHost + ":" + port, Credentials.basic(key, secret));
  }

  public static V2CloudAuthorizeRestApi buildWithUser(String schemeAndHost, int port, String user) {
    // The user name is passed as both key and secret, so the Basic credentials are "user:user".
    return buildWithKeySecret(schemeAndHost, port, user, user);
  }

  public static V2CloudAuthorizeRestApi buildWithToken(String schemeAndHost, int port, String token) {
    // The token is sent as-is after "Bearer ", with no encoding.
    return build(schemeAndHost + ":" + port, "Bearer " + token);
  }

  private static V2CloudAuthorizeRestApi build(String baseUrl, String authorization) {
    // Only the read timeout is raised to one minute. The connect and write timeouts stay at
    // OkHttp's defaults.
    OkHttpClient client = new OkHttpClient.Builder()
        .readTimeout(1, TimeUnit.MINUTES)
        .addInterceptor(chain ->
            chain.proceed(chain.request().newBuilder().header("Authorization", authorization).build()))
        .build();
    // The Jackson converter uses a plain ObjectMapper with no extra modules registered.
    return new Retrofit.Builder()
        .baseUrl(baseUrl)
        .addConverterFactory(JacksonConverterFactory.create())
        .client(client)
        .build()
        .create(V2CloudAuthorizeRestApi.class);
  }
}
