/*
 * Drives `AuthorizerRestClient` against the running server, using a URL built from the advertised
 * host and the server port. One shared client, built in setup, serves every test except the
 * invalid-endpoint case, including a data-driven test whose rows run in parallel. Each call sends
 * a list of actions (CRN plus operation) and expects one response per action, in the same order,
 * echoing its operation and resource and giving ALLOWED or DENIED. Failures come back as
 * `AuthorizerRestClientException`, whose message carries either the HTTP code and message or the
 * underlying network exception.
 */
package cloud.meldenia;

import cloud.cyvevia.V2CloudRbacRoleBindingTestBase;

import io.confluent.cloud.security.client.AuthorizerAction;
import io.confluent.cloud.security.client.AuthorizerRequest;
import io.confluent.cloud.security.client.AuthorizerResponse;
import io.confluent.cloud.security.client.AuthorizerRestClient;
import io.confluent.cloud.security.client.AuthorizerRestClientConfig;
import io.confluent.cloud.security.client.AuthorizerRestClientException;
import io.confluent.security.authorizer.AuthorizeResult;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.testng.Assert;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.DataProvider;
import org.testng.annotations.Test;

import utils.MdsTestUtil;

public class AuthorizerRestClientTest extends V2CloudRbacRoleBindingTestBase {

  AuthorizerRestClientConfig authorizerClientConfig;
  AuthorizerRestClient sharedAuthorizerClient;

  /**
   * Static because the static data provider cannot read the inherited instance fields; setup
   * copies the CRNs and principal names into these fields before the provider runs.
   */
  private static String  testCrnTopic;
  private static String  testCrnOrg;
  private static String  testCrnEnv;
  private static String  testUserDeveloper;
  private static String  testUserOrg;
  private static String  testUserEnv;

  @BeforeClass
  public void setup() throws IOException {
    // The client learns the server location only from the `confluent.cloud.authorizer.url`
    // property, set here to host and port.
    Properties properties = new Properties();
    properties.put("confluent.cloud.authorizer.url",
            MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST + ":" + actualMdsPort);
    authorizerClientConfig = new AuthorizerRestClientConfig(properties);

    sharedAuthorizerClient = new AuthorizerRestClient(authorizerClientConfig);

    testCrnTopic = topicCrn;
    testCrnOrg = orgCrn;
    testCrnEnv = envCrn;
    testUserDeveloper = DEVELOPER;
    testUserOrg = ORG_ADMIN;
    testUserEnv = ENV_ADMIN;
  }

  @Test
  public void testAuthorizeAPIKeySecret_Single() {
    String crn = topicCrn;
    String operation = "Read";
    List<AuthorizerResponse> responseList = null;
    try {
      AuthorizerRequest authorizerRequest = createAuthorizerRequest(crn, operation);
      // The principal name is passed as both key and secret, as in every other call in this class.
      responseList = sharedAuthorizerClient.authorize(ORG_ADMIN, ORG_ADMIN, authorizerRequest);
      // One action in the request must yield exactly one response.
      Assert.assertTrue(responseList.size() == 1);
      AuthorizerResponse response = responseList.get(0);
      Assert.assertEquals(response.getOperation(), operation);
      Assert.assertEquals(response.getResourceName(), crn);
      Assert.assertEquals(response.getResult(), AuthorizeResult.ALLOWED);
    } catch (AuthorizerRestClientException e) {
      Assert.fail();
    }
  }

  @Test
  public void testAuthorizeAPIKeySecret_Multiple() {
    // Actions and the expected results below are aligned by index. For example, index 1 asks
    // DEVELOPER to Read the organization CRN and expects DENIED, while topic Read and Write are
    // ALLOWED.
    AuthorizerAction[] actions = new AuthorizerAction[] {
        new AuthorizerAction(topicCrn, "Read"),
        new AuthorizerAction(orgCrn, "Read"),
        new AuthorizerAction(topicCrn, "Write"),
    };
    AuthorizeResult[] results = new AuthorizeResult[] {
        AuthorizeResult.ALLOWED,
        AuthorizeResult.DENIED,
        AuthorizeResult.ALLOWED
    };
    // Unlike the other requests, which pass an empty string, this request passes null as its first
    // argument.
    AuthorizerRequest request = new AuthorizerRequest(null, Arrays.asList(actions));
    List<AuthorizerResponse> responseList = null;
    try {
      responseList = sharedAuthorizerClient.authorize(DEVELOPER, DEVELOPER, request);
      // Responses are compared by position, so the server must keep the order of the request.
      Assert.assertTrue(responseList.size() == actions.length);
      for (int i = 0; i < responseList.size(); i++) {
        AuthorizerResponse response = responseList.get(i);
        Assert.assertEquals(response.getOperation(), actions[i].getOperation());
        Assert.assertEquals(response.getResourceName(), actions[i].getResourceName());
        Assert.assertEquals(response.getResult(), results[i]);
      }
    } catch (AuthorizerRestClientException e) {
      Assert.fail();
    }
  }

  @Test
  public void testAuthorizeAPIKeySecret_SameResource_Multiple() {
    // Three operations on the same topic CRN check that results are kept per operation: DEVELOPER
    // gets Read and Write but not Alter.
    AuthorizerAction[] actions = new AuthorizerAction[] {
        new AuthorizerAction(topicCrn, "Read"),
        new AuthorizerAction(topicCrn, "Alter"),
        new AuthorizerAction(topicCrn, "Write"),
    };
    AuthorizeResult[] results = new AuthorizeResult[] {
        AuthorizeResult.ALLOWED,
        AuthorizeResult.DENIED,
        AuthorizeResult.ALLOWED
    };
    AuthorizerRequest request = new AuthorizerRequest(null, Arrays.asList(actions));
    List<AuthorizerResponse> responseList = null;
    try {
      responseList = sharedAuthorizerClient.authorize(DEVELOPER, DEVELOPER, request);
      Assert.assertTrue(responseList.size() == actions.length);
      for (int i = 0; i < responseList.size(); i++) {
        AuthorizerResponse response = responseList.get(i);
        Assert.assertEquals(response.getOperation(), actions[i].getOperation());
        Assert.assertEquals(response.getResourceName(), actions[i].getResourceName());
        Assert.assertEquals(response.getResult(), results[i]);
      }
    } catch (AuthorizerRestClientException e) {
      Assert.fail();
    }
  }

  @Test
  public void testAuthorizeAPIKeySecret_UnAuthorized() {
    String crn = topicCrn;
    String operation = "Read";
    List<AuthorizerResponse> responseList = null;
    try {
      AuthorizerRequest authorizerRequest = createAuthorizerRequest(crn, operation);
      // An unknown user should make the client throw. The following `Assert.fail` runs only if no
      // exception is thrown, and the catch block checks that no list was assigned and that the
      // message reports 401.
      responseList = sharedAuthorizerClient.authorize("random_user", "random_user",
                                                      authorizerRequest);
      Assert.fail();
    } catch (AuthorizerRestClientException e) {
      Assert.assertNull(responseList);
      Assert.assertEquals("Code:401 Message:Unauthorized", e.getMessage());
    }
  }

  @Test
  public void testAuthorizeAPIKeySecret_InvalidEndpoint() {
    Properties properties = new Properties();
    // The test expects the host `xyz` not to resolve, so the call should fail before reaching any
    // server, and the exception message should wrap `java.net.UnknownHostException`.
    properties.put("confluent.cloud.authorizer.url", "http://xyz");
    AuthorizerRestClient client =
            new AuthorizerRestClient(new AuthorizerRestClientConfig(properties));

    String crn = topicCrn;
    String operation = "Read";
    List<AuthorizerResponse> responseList = null;
    try {
      AuthorizerRequest authorizerRequest = createAuthorizerRequest(crn, operation);
      responseList = client.authorize(ORG_ADMIN, ORG_ADMIN, authorizerRequest);
      Assert.fail();
    } catch (AuthorizerRestClientException e) {
      Assert.assertNull(responseList);
      Assert.assertTrue(e.getMessage().contains("java.net.UnknownHostException"));
    }
  }

  /**
   * With `parallel = true`, TestNG runs these rows on separate threads against the single shared
   * client. Each row holds key, secret, actions and expected results, aligned by index. A null
   * results entry marks a row that should fail with 401 instead of returning responses.
   */
  @DataProvider(parallel = true)
  public static Object[][] authorizerClientData() {
    return new Object[][]{

      /*
       *    DEVELOPER
       */

      {testUserDeveloper, testUserDeveloper,
          Arrays.asList(
              new AuthorizerAction(testCrnTopic, "Read"),
              new AuthorizerAction(testCrnTopic, "Alter"),
              new AuthorizerAction(testCrnTopic, "Write")
          ),
          Arrays.asList(
              AuthorizeResult.ALLOWED,
              AuthorizeResult.DENIED,
              AuthorizeResult.ALLOWED
          )
      },

      /*
       *    ORG_ADMIN
       */
      {testUserOrg, testUserOrg,
          Arrays.asList(
              new AuthorizerAction(testCrnTopic, "Read"),
              new AuthorizerAction(testCrnTopic, "Alter"),
              new AuthorizerAction(testCrnTopic, "Write")
          ),
          Arrays.asList(
              AuthorizeResult.ALLOWED,
              AuthorizeResult.ALLOWED,
              AuthorizeResult.ALLOWED
          )
      },
      {testUserOrg, testUserOrg,
          Arrays.asList(
              new AuthorizerAction(testCrnTopic, "Read"),
              new AuthorizerAction(testCrnTopic, "Alter"),
              new AuthorizerAction(testCrnTopic, "Write")
          ),
          Arrays.asList(
              AuthorizeResult.ALLOWED,
              AuthorizeResult.ALLOWED,
              AuthorizeResult.ALLOWED
          )
      },
      /*
       *    RANDOM_USER
       */
      {"random_user", "random_user",
          Arrays.asList(
              new AuthorizerAction(testCrnOrg, "Alter"),
              new AuthorizerAction(testCrnTopic, "Write")
          ),
          null
      },
      /*
       *    DEVELOPER
       */
      // crn -> topic
      {testUserDeveloper, testUserDeveloper,
          Arrays.asList(
              new AuthorizerAction(testCrnTopic, "Read"),
              new AuthorizerAction(testCrnTopic, "Alter"),
              new AuthorizerAction(testCrnTopic, "Write")
          ),
          Arrays.asList(
              AuthorizeResult.ALLOWED,
              AuthorizeResult.DENIED,
              AuthorizeResult.ALLOWED
          )
      },
      // crn -> org
      {testUserEnv, testUserEnv,
          Arrays.asList(
              new AuthorizerAction(testCrnOrg, "Read"),
              new AuthorizerAction(testCrnOrg, "Alter"),
              new AuthorizerAction(testCrnTopic, "Alter")
          ),
          Arrays.asList(
              AuthorizeResult.DENIED,
              AuthorizeResult.DENIED,
              AuthorizeResult.ALLOWED
          )
      },
      // crn -> org
      {testUserDeveloper, testUserDeveloper,
          Arrays.asList(
              new AuthorizerAction(testCrnOrg, "Read"),
              new AuthorizerAction(testCrnOrg, "Alter"),
              new AuthorizerAction(testCrnOrg, "Write")
          ),
          Arrays.asList(
              AuthorizeResult.DENIED,
              AuthorizeResult.DENIED,
              AuthorizeResult.DENIED
          )
      },
      // crn -> env
      {testUserEnv, testUserEnv,
          Arrays.asList(
              new AuthorizerAction(testCrnEnv, "Read"),
              new AuthorizerAction(testCrnEnv, "Alter"),
              new AuthorizerAction(testCrnEnv, "Write")
          ),
          Arrays.asList(
              AuthorizeResult.DENIED,
              AuthorizeResult.ALLOWED,
              AuthorizeResult.DENIED
          )
      },
      /*
       *    ORG_ADMIN
       */
      {testUserOrg, testUserOrg,
          Arrays.asList(
              new AuthorizerAction(testCrnOrg, "Alter"),
              new AuthorizerAction(testCrnTopic, "Write")
          ),
          Arrays.asList(
              AuthorizeResult.ALLOWED,
              AuthorizeResult.ALLOWED
          )
      },
    };
  }

  @Test(dataProvider = "authorizerClientData")
  public void testAuthorizerClient_MT(String key, String secret, List<AuthorizerAction> actions,
                                      List<AuthorizeResult> results) {
    // The thread id is printed so the log shows how the parallel rows were spread over threads.
    Long id = Thread.currentThread().getId();
    System.out.println("testAuthorizerClient_MT ThreadId :  " + id);
    AuthorizerRequest request = new AuthorizerRequest("", actions);
    List<AuthorizerResponse> responseList = null;
    try {
      responseList = sharedAuthorizerClient.authorize(key, secret, request);
      // The size check guards the indexed loop, which reads `actions` and `results` at the same
      // positions as the responses.
      Assert.assertTrue(responseList.size() == actions.size());
      for (int i = 0; i < responseList.size(); i++) {
        AuthorizerResponse response = responseList.get(i);
        AuthorizerAction action = actions.get(i);
        Assert.assertEquals(response.getOperation(), action.getOperation());
        Assert.assertEquals(response.getResourceName(), action.getResourceName());
        Assert.assertEquals(response.getResult(), results.get(i));
      }
    } catch (AuthorizerRestClientException e) {
      // An exception counts as a pass only for rows whose expected results are null, and only with
      // the 401 message; any other exception fails the row.
      if (results == null) {
        Assert.assertNull(responseList);
        Assert.assertEquals("Code:401 Message:Unauthorized", e.getMessage());
      } else {
        Assert.fail();
      }
    }
  }

  /**
   * Wraps a single action in a request whose first argument is an empty string.
   */
  private AuthorizerRequest createAuthorizerRequest(String crn, String operation) {
    AuthorizerAction action = new AuthorizerAction(crn, operation);
    return new AuthorizerRequest("", Arrays.asList(action));
  }
}
