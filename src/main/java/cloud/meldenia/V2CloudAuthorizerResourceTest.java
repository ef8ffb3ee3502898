/*
 * Calls the authorize REST endpoint directly through Retrofit clients, mainly the one
 * authenticated as `ORG_ADMIN`. It checks the raw HTTP code, the parsed list of
 * `AuthorizerResponse` objects on success, and the exact JSON error body on 400 responses. A
 * success should return one response per action, echoing its resource and operation. Invalid
 * input, such as a malformed CRN or an empty action list, should come back as a 400 whose error
 * body is compared character for character.
 */
package cloud.meldenia;

import cloud.cyvevia.V2CloudRbacRoleBindingTestBase;

import io.confluent.cloud.security.client.AuthorizerAction;
import io.confluent.cloud.security.client.AuthorizerRequest;
import io.confluent.cloud.security.client.AuthorizerResponse;
import io.confluent.rbacapi.retrofit.v2.V2CloudAuthorizeRestApi;
import io.confluent.rbacapi.retrofit.v2.V2CloudAuthorizeRestRetrofitFactory;
import io.confluent.security.authorizer.AuthorizeResult;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.testng.Assert;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

import retrofit2.Response;

import utils.MdsTestUtil;

@Test
public class V2CloudAuthorizerResourceTest extends V2CloudRbacRoleBindingTestBase {

  V2CloudAuthorizeRestApi keyRestApiClient;

  V2CloudAuthorizeRestApi tokenRestApiClient;

  V2CloudAuthorizeRestApi userRestApiClient;

  @BeforeClass
  public void setupV2CloudAuthorizerResourceTest() throws IOException {
    keyRestApiClient = V2CloudAuthorizeRestRetrofitFactory.buildWithKeySecret(
        MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort, "KEY", "SECRET");
    tokenRestApiClient = V2CloudAuthorizeRestRetrofitFactory.buildWithToken(
        MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort, "Token");
    userRestApiClient = V2CloudAuthorizeRestRetrofitFactory.buildWithUser(
        MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort, ORG_ADMIN);
  }

  @Test
  public void testBasicAuthorizeApiCall() throws Exception {
    // Each row is a CRN and an operation; the organization, environment and cluster segments are
    // written as `?`. The test expects both actions to be DENIED for `ORG_ADMIN`.
    String[][] parameters = {
        { "crn://confluent.cloud/organization=?/environment=?/cloud-cluster=?/"
              + "schema-registry=lsrc-ab123/subject=test_subject","Read"},
        { "crn://confluent.cloud/organization=?/environment=?/cloud-cluster=?/"
              + "schema-registry=lsrc-ab123/subject=test_subject2","ReadCompatibility"}
    };
    List<AuthorizerAction> actions = new LinkedList<AuthorizerAction>();
    for (String[] parameter : parameters) {
      actions.add(new AuthorizerAction(parameter[0],parameter[1]));
    }
    // Call the authorize API
    Response<List<AuthorizerResponse>> response = userRestApiClient
        .authorize(new AuthorizerRequest(null, actions))
        .execute();
    // Check response
    Assert.assertEquals(response.code(), 200);
    List<AuthorizerResponse> responseList = response.body();
    Assert.assertNotNull(responseList);
    // One response per action; the loop below then pairs response `i` with parameter row `i`, so
    // order must be kept.
    Assert.assertEquals(responseList.size(), parameters.length);
    // TODO: Add more assertions at the response object level.
    // Add positive cases to this test to test whether server
    // to client serialization is working properly.
    for (int i = 0; i < responseList.size(); i++) {
        AuthorizerResponse authResponse = responseList.get(i);
        Assert.assertEquals(authResponse.getResourceName(),parameters[i][0]);
        Assert.assertEquals(authResponse.getOperation(),parameters[i][1]);
        Assert.assertEquals(authResponse.getResult(),io.confluent.security.authorizer.AuthorizeResult.DENIED);
    }
  }

  @Test
  public void testInvalidCrnExceptionMessage() throws Exception {
    List<AuthorizerAction> actions = new LinkedList<AuthorizerAction>();
    actions.add(new AuthorizerAction("http://confluent.cloud/organization=org/environmen=env", "Read"));
    // Call the authorize API
    Response<List<AuthorizerResponse>> response = userRestApiClient
        .authorize(new AuthorizerRequest(null, actions)).execute();
    // Check response
    Assert.assertEquals(response.code(), 400);
    List<AuthorizerResponse> responseList = response.body();
    // Retrofit leaves `body()` null on a non-2xx response, so the error payload is read from
    // `errorBody()` instead.
    Assert.assertNull(responseList);
    // Check errorBody
    String result = response.errorBody().string();
    // TODO: Fix the message to not be duplicate.
    String expected = "{\"status_code\":400,"
            + "\"message\":\"Invalid CRN in authorize resource_name:"
            + "http://confluent.cloud/organization=org/environmen=env operation:"
            + "Read: http://confluent.cloud/organization=org/environmen=env\","
            + "\"type\":\"CRN Syntax Exception\"}";
    Assert.assertEquals(result, expected);
  }

  @Test
  public void testEmptyActionListExceptionMessage() throws Exception {
    // An empty action list is sent on purpose; the server should answer with a 400 validation
    // error instead of an empty result list.
    List<AuthorizerAction> actions = new LinkedList<AuthorizerAction>();
    // Call the authorize API
    Response<List<AuthorizerResponse>> response = userRestApiClient
        .authorize(new AuthorizerRequest(null, actions)).execute();
    // Check response
    Assert.assertEquals(response.code(), 400);
    List<AuthorizerResponse> responseList = response.body();
    Assert.assertNull(responseList);
    // Check errorBody
    String result = response.errorBody().string();
    // The expected JSON has the fields in the order status_code, message, type, because the
    // comparison is a plain string match.
    String expected = "{\"status_code\":400,\"message\":\"No Authorizer action specified\","
        + "\"type\":\"VALIDATION ISSUE\"}";
    Assert.assertEquals(result, expected);
  }
}
