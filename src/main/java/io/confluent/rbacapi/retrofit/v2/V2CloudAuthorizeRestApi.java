/*
 * Declares a Retrofit call that sends an authorizer request as the JSON body of a PUT and decodes
 * the reply as a list of authorizer responses.
 */
package io.confluent.rbacapi.retrofit.v2;

import io.confluent.cloud.security.client.AuthorizerRequest;
import io.confluent.cloud.security.client.AuthorizerResponse;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.PUT;

public interface V2CloudAuthorizeRestApi {

  // Decide actions on the resources named by CRNs
  @PUT("/security/iam/v2/authorize")
  Call<List<AuthorizerResponse>> authorize(@Body AuthorizerRequest request);
}
