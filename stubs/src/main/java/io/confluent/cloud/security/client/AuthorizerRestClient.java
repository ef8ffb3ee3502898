// Stand-in for Confluent Cloud's authorizer client library, written from its callers: asks cc-rbac's
// CRN authorize endpoint (PUT /security/iam/v2/authorize) with an API key and secret.
package io.confluent.cloud.security.client;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.List;

import okhttp3.Credentials;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class AuthorizerRestClient {
  public static final String AUTHORIZE_PATH = "/security/iam/v2/authorize";
  private static final MediaType JSON = MediaType.get("application/json");
  private static final ObjectMapper MAPPER = new ObjectMapper();

  private final String url;
  private final OkHttpClient client = new OkHttpClient();

  public AuthorizerRestClient(AuthorizerRestClientConfig config) {
    this.url = config.url() + AUTHORIZE_PATH;
  }

  public List<AuthorizerResponse> authorize(String key, String secret, AuthorizerRequest request)
      throws AuthorizerRestClientException {
    try {
      Request httpRequest = new Request.Builder().url(url)
          .header("Authorization", Credentials.basic(key, secret))
          .put(RequestBody.create(JSON, MAPPER.writeValueAsBytes(request)))
          .build();
      try (Response response = client.newCall(httpRequest).execute()) {
        if (!response.isSuccessful()) {
          throw new AuthorizerRestClientException("Code:" + response.code() + " Message:" + response.message());
        }
        return MAPPER.readValue(response.body().bytes(), new TypeReference<List<AuthorizerResponse>>() { });
      }
    } catch (IOException e) {
      throw new AuthorizerRestClientException(e.toString());
    }
  }
}
