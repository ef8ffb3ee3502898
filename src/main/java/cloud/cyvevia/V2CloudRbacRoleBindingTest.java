/*
 * Exercises the iam/v2 role-binding REST endpoints end to end: creating bindings, deleting them by
 * principal/role/CRN and by id, which callers may do either, how malformed CRNs, principals and
 * topic names are rejected, the per-organization binding quotas, and the exact JSON returned. Data
 * providers feed principal/role/CRN rows into tests, and helpers turn each row into an expected
 * outcome by parsing the CRN through the inherited authority before comparing it with the HTTP
 * status and with principalHasRole. Clients, the server port, caller names and the mocked
 * feature-configuration service come from the base class. Principal names are uniquified per call
 * so bindings made by one run never satisfy another's checks.
 */
package cloud.cyvevia;

import com.bazaarvoice.jolt.Diffy;
import com.bazaarvoice.jolt.JsonUtils;

import io.confluent.crn.CrnSyntaxException;
import io.confluent.crn.ScopedResourcePattern;
import io.confluent.rbacapi.entities.V2ListResponse;
import io.confluent.rbacapi.entities.V2RoleBinding;
import io.confluent.rbacapi.entities.V2SingleRoleBindingResponse;
import io.confluent.rbacapi.retrofit.v2.V2CloudRbacRoleBindingRestApi;
import io.confluent.rbacapi.retrofit.v2.V2CloudRbacRoleBindingRestRetrofitFactory;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.Scope;
import io.confluent.testing.TestIndependenceUtil;

import java.io.IOException;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.client.Entity;

import okhttp3.Credentials;
import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.apache.commons.lang3.StringUtils;
import org.apache.kafka.common.resource.PatternType;
import org.mockito.Mockito;
import org.testcontainers.shaded.com.google.common.collect.ImmutableSet;
import org.testng.Assert;
import org.testng.annotations.AfterMethod;
import org.testng.annotations.DataProvider;
import org.testng.annotations.Test;

import retrofit2.Response;

import utils.MdsTestUtil;
import utils.RoleCrudUtil;

/**
 * TestNG runs each public method of this class as a test; methods with a dataProvider run once per
 * row of the named provider.
 */
@Test
public class V2CloudRbacRoleBindingTest extends V2CloudRbacRoleBindingTestBase {

  // All valid role/crn combos for cloud roles.
  @DataProvider
  public Object[][] validRoleBindings() {
    // Columns are principal base name, role, CRN. Repeated names such as u-topic are safe because
    // every test uniquifies the principal before use. Each row is one the org admin is expected to
    // create successfully, and the permission tests reuse the same rows to decide, per caller,
    // whether that caller should succeed.
    return new Object[][]{
        {"u-org1", "OrganizationAdmin", "crn://confluent.cloud/organization=" + ORG_ID},
        {"u-org-mv", "MetricsViewer", "crn://confluent.cloud/organization=" + ORG_ID},
        {"u-org-operator", "Operator", "crn://confluent.cloud/organization=" + ORG_ID},
        {"u-env", "EnvironmentAdmin", "crn://confluent.cloud/organization=" + ORG_ID + "/environment=env-d"},
        {"u-env-mv", "MetricsViewer", "crn://confluent.cloud/organization=" + ORG_ID + "/environment=env-d"},
        {"u-env-operator", "Operator", "crn://confluent.cloud/organization=" + ORG_ID + "/environment=env-d"},
        {"u-cluster", "CloudClusterAdmin", "crn://confluent.cloud/organization=" + ORG_ID + "/environment=env-d/cloud-cluster=lkc-ef123"},
        {"u-cluster-mv", "MetricsViewer", "crn://confluent.cloud/organization=" + ORG_ID + "/environment=env-d/cloud-cluster=lkc-ef123"},
        {"u-cluster-operator", "Operator", "crn://confluent.cloud/organization=" + ORG_ID + "/environment=env-d/cloud-cluster=lkc-ef123"},
        {"u-connector-dr", "DeveloperRead", "crn://confluent.cloud/organization=" + ORG_ID + "/environment=env-d/cloud-cluster=lkc-ef123/connector=connector-123"},
        {"u-connector-dm", "DeveloperManage", "crn://confluent.cloud/organization=" + ORG_ID + "/environment=env-d/cloud-cluster=lkc-ef123/connector=connector-123"},
        {"u-kafka", "ResourceOwner", "crn://confluent.cloud/organization=" + ORG_ID + "/environment=env-d/cloud-cluster=lkc-ef123/kafka=lkc-ef123"},
        {"u-topic", "DeveloperRead", "crn://confluent.cloud/organization=" + ORG_ID + "/environment=env-d/cloud-cluster=lkc-ef123/kafka=lkc-ef123/topic=topic1"},
        {"u-topic", "DeveloperWrite", "crn://confluent.cloud/organization=" + ORG_ID + "/environment=env-d/cloud-cluster=lkc-ef123/kafka=lkc-ef123/topic=topic1"},
        {"u-topic", "DeveloperManage", "crn://confluent.cloud/organization=" + ORG_ID + "/environment=env-d/cloud-cluster=lkc-ef123/kafka=lkc-ef123/topic=topic1"},
        {"u-topic", "DeveloperRead", "crn://confluent.cloud/organization=" + ORG_ID + "/environment=env-d/cloud-cluster=lkc-ef123/kafka=lkc-ef123"},
        {"u-topic", "DeveloperWrite", "crn://confluent.cloud/organization=" + ORG_ID + "/environment=env-d/cloud-cluster=lkc-ef123/kafka=lkc-ef123"},
        {"u-topic", "DeveloperManage", "crn://confluent.cloud/organization=" + ORG_ID + "/environment=env-d/cloud-cluster=lkc-ef123/kafka=lkc-ef123"},
        {"u-group", "DeveloperRead", "crn://confluent.cloud/organization=" + ORG_ID + "/environment=env-d/cloud-cluster=lkc-ef123/kafka=lkc-ef123/group=group1"},
        {"u-topic-wildcard", "DeveloperRead", "crn://confluent.cloud/organization=" + ORG_ID + "/environment=env-d/cloud-cluster=lkc-ef123/kafka=lkc-ef123/topic=*"},
        {"u-group-wildcard", "DeveloperRead", "crn://confluent.cloud/organization=" + ORG_ID + "/environment=env-d/cloud-cluster=lkc-ef123/kafka=lkc-ef123/group=*"},
        {"u-topic-prefix", "DeveloperRead", "crn://confluent.cloud/organization=" + ORG_ID + "/environment=env-d/cloud-cluster=lkc-ef123/kafka=lkc-ef123/topic=foo*"},
        {"u-group-prefix", "DeveloperRead", "crn://confluent.cloud/organization=" + ORG_ID + "/environment=env-d/cloud-cluster=lkc-ef123/kafka=lkc-ef123/group=bar*"},
        {"u-schema", "ResourceOwner", "crn://confluent.cloud/organization=" + ORG_ID + "/environment=env-d/schema-registry=lsrc-jkl012/subject=table"},
        {"u-schema", "DeveloperManage", "crn://confluent.cloud/organization=" + ORG_ID + "/environment=env-d/schema-registry=lsrc-jkl012/subject=table"},
        {"u-schema", "DeveloperRead", "crn://confluent.cloud/organization=" + ORG_ID + "/environment=env-d/schema-registry=lsrc-jkl012/subject=table"},
        {"u-schema", "DeveloperWrite", "crn://confluent.cloud/organization=" + ORG_ID + "/environment=env-d/schema-registry=lsrc-jkl012/subject=table"},
        {"u-ksql", "KsqlAdmin", "crn://confluent.cloud/organization=" + ORG_ID + "/environment=env-d/cloud-cluster=lkc-ef123/ksql=monitors"},
    };
  }

  // All invalid role/crn combos
  @DataProvider
  public Object[][] invalidRoleBindings() {
    // Columns are a description, principal base name, role and CRN; only the last three reach the
    // server. The expected status is not listed here: the consuming tests derive 400 or 403 from
    // how the CRN parses locally.
    return new Object[][]{
        // scope-permission mismatches
        {"Org role env scope", "u-org1", "OrganizationAdmin", "crn://confluent.cloud/organization=" + ORG_ID + "/environment=env-d"},
        {"Org role c-c scope", "u-org1", "OrganizationAdmin", "crn://confluent.cloud/organization=" + ORG_ID + "/environment=env-d/cloud-cluster=lkc-ef123"},
        {"Org role kafka scope", "u-org1", "OrganizationAdmin", "crn://confluent.cloud/organization=" + ORG_ID + "/environment=env-d/cloud-cluster=lkc-ef123/kafka=lkc-ef123"},
        {"Org role topic scope", "u-org1", "OrganizationAdmin", "crn://confluent.cloud/organization=" + ORG_ID + "/environment=env-d/cloud-cluster=lkc-ef123/kafka=lkc-ef123/topic=topic1"},
        {"Env role org scope", "u-env", "EnvironmentAdmin", "crn://confluent.cloud/organization=" + ORG_ID},
        {"Env role c-c scope", "u-env", "EnvironmentAdmin", "crn://confluent.cloud/organization=" + ORG_ID + "/environment=env-d/cloud-cluster=lkc-ef123"},
        {"Env role kafka scope", "u-env", "EnvironmentAdmin", "crn://confluent.cloud/organization=" + ORG_ID + "/environment=env-d/cloud-cluster=lkc-ef123/kafka=lkc-ef123"},
        {"Env role topic scope", "u-env", "EnvironmentAdmin", "crn://confluent.cloud/organization=" + ORG_ID + "/environment=env-d/cloud-cluster=lkc-ef123/kafka=lkc-ef123/topic=topic1"},
        {"C-C role org scope", "u-cluster", "CloudClusterAdmin", "crn://confluent.cloud/organization=" + ORG_ID},
        {"C-C role env scope", "u-cluster", "CloudClusterAdmin", "crn://confluent.cloud/organization=" + ORG_ID + "/environment=env-d"},
        {"C-C role kafka scope", "u-cluster", "CloudClusterAdmin", "crn://confluent.cloud/organization=" + ORG_ID + "/environment=env-d/cloud-cluster=lkc-ef123/kafka=lkc-ef123"},
        {"C-C role topic scope", "u-cluster", "CloudClusterAdmin", "crn://confluent.cloud/organization=" + ORG_ID + "/environment=env-d/cloud-cluster=lkc-ef123/kafka=lkc-ef123/topic=topic1"},
        {"kafka role org scope", "u-kafka", "ResourceOwner", "crn://confluent.cloud/organization=" + ORG_ID},
        {"kafka role env scope", "u-kafka", "ResourceOwner", "crn://confluent.cloud/organization=" + ORG_ID + "/environment=env-d"},
        {"kafka role c-c scope", "u-kafka", "ResourceOwner", "crn://confluent.cloud/organization=" + ORG_ID + "/environment=env-d/cloud-cluster=lkc-ef123"},
        {"kafka role org scope with topic resource", "u-kafka", "ResourceOwner", "crn://confluent.cloud/organization=" + ORG_ID + "/topic=topic1"},
        {"kafka role env scope with topic resource", "u-kafka", "ResourceOwner", "crn://confluent.cloud/organization=" + ORG_ID + "/environment=env-d/topic=topic1"},
        {"kafka role c-c scope with topic resource", "u-kafka", "ResourceOwner", "crn://confluent.cloud/organization=" + ORG_ID + "/environment=env-d/cloud-cluster=lkc-ef123/topic=topic1"},
        {"topic role org scope", "u-topic", "DeveloperRead", "crn://confluent.cloud/organization=" + ORG_ID},
        {"topic role env scope", "u-topic", "DeveloperRead", "crn://confluent.cloud/organization=" + ORG_ID + "/environment=env-d"},
        {"topic role c-c scope", "u-topic", "DeveloperRead", "crn://confluent.cloud/organization=" + ORG_ID + "/environment=env-d/cloud-cluster=lkc-ef123"},
        {"topic role org scope with topic resource", "u-topic", "DeveloperRead", "crn://confluent.cloud/organization=" + ORG_ID + "/topic=topic1"},
        {"topic role env scope with topic resource", "u-topic", "DeveloperRead", "crn://confluent.cloud/organization=" + ORG_ID + "/environment=env-d/topic=topic1"},
        {"topic role c-c scope with topic resource", "u-topic", "DeveloperRead", "crn://confluent.cloud/organization=" + ORG_ID + "/environment=env-d/cloud-cluster=lkc-ef123/topic=topic1"},
        {"Mv role kafka scope", "u-mv", "MetricsViewer", "crn://confluent.cloud/organization=" + ORG_ID + "/environment=env-d/cloud-cluster=lkc-ef123/kafka=lkc-ef123"},
        {"Mv role topic scope", "u-mv", "MetricsViewer", "crn://confluent.cloud/organization=" + ORG_ID + "/environment=env-d/cloud-cluster=lkc-ef123/kafka=lkc-ef123/topic=topic1"},
        {"Operator role kafka scope", "u-operator", "Operator", "crn://confluent.cloud/organization=" + ORG_ID + "/environment=env-d/cloud-cluster=lkc-ef123/kafka=lkc-ef123"},
        {"Operator role topic scope", "u-operator", "Operator", "crn://confluent.cloud/organization=" + ORG_ID + "/environment=env-d/cloud-cluster=lkc-ef123/kafka=lkc-ef123/topic=topic1"},

        // wrong resource type
        {"wrong resource type", "u-kafka", "DeveloperWrite", "crn://confluent.cloud/organization=" + ORG_ID + "/environment=env-d/cloud-cluster=lkc-ef123/kafka=lkc-ef123/group=group1"},
        // bad crn failure modes
        {"root scope", "u-org1", "OrganizationAdmin", "crn://confluent.cloud"},
        {"missing /", "u-org2", "OrganizationAdmin", "crn:/confluent.cloud/organization=" + ORG_ID},
        {"not a crn", "u-org2", "OrganizationAdmin", "http://confluent.cloud/organization=" + ORG_ID},
        {"misspelled role", "u-kafka", "DevelopeRead", "crn://confluent.cloud/organization=" + ORG_ID + "/environment=env-d/cloud-cluster=lkc-ef123/kafka=lkc-ef123"},
        {"invalid scope 1", "u-kafka2", "DeveloperRead", "crn://confluent.cloud/organization=" + ORG_ID + "/environment=env-d/cloud-cluster=lkc-ef123/cc=lkc-ef123"},
        {"invalid scope 2", "u-cluster", "CloudClusterAdmin", "crn://confluent.cloud/organization=" + ORG_ID + "/cloud-cluster=lkc-ef123"},
        {"invalid scope 3", "u-cluster", "CloudClusterAdmin", "crn://confluent.cloud/organization=" + ORG_ID + "/environment=env-d/cloud-cluster="},
        {"invalid scope 4", "u-kafka2", "DeveloperRead", "crn://confluent.cloud/organization=" + ORG_ID + "/environment=env-d/cloud-cluster=lkc-ef123/kafka="},
        {"invalid resource pattern 1", "u-kafka2", "DeveloperRead", "crn://confluent.cloud/organization=" + ORG_ID + "/environment=env-d/cloud-cluster=lkc-ef123/kafka=lkc-ef123/topic=top*ic1"},
        {"invalid resource type", "u-kafka2", "DeveloperRead", "crn://confluent.cloud/organization=" + ORG_ID + "/environment=env-d/cloud-cluster=lkc-ef123/kafka=lkc-ef123/topc=topic1"},
        {"invalid scope resource type", "u-kafka2", "DeveloperRead", "crn://confluent.cloud/organization=" + ORG_ID + "/environment=env-d/cloud-cluster=lkc-ef123/ksql=AppNAme/topic=topic1"},
        {"missing resource pattern", "u-operator", "DeveloperRead", "crn://confluent.cloud/organization=" + ORG_ID + "/environment=env-d/cloud-cluster=lkc-ef123"},
    };
  }

  @DataProvider
  public Object[][] cdxTests() {
    // Columns are role, CRN, expected create/delete status and whether the binding should be found
    // as a resource-level binding (true) or only through principalHasRole (false); the 403 row is
    // the one a service admin may not grant.
    return new Object[][]{
        {"StreamShareRead", topicCrn, 200, true},
        {"StreamShareRead", groupCrn, 200, true},
        {"StreamShareSchemaRegistryRead", subjectCrn, 200, true},
        {"StreamShareMetadataRead", envCrn, 200, false},
        {"StreamShareRead", transactionCrn, 403, false}
    };
  }

  // The internal implementation of these tests is particular to the hierarchy for cloud
  // for other implementations, create child classes of these tests and override the internals.

  @AfterMethod
  public void resetMockFeatureConfigurationService() {
    // Only the quota test stubs isRbacLimitsEnable to true, so resetting it after every method
    // keeps that stub from leaking into later tests that expect no per-scope limits.
    Mockito.doReturn(false)
        .when(getFeatureConfigurationService())
        .isRbacLimitsEnable(Mockito.anyString());
  }

  @Test(dataProvider = "validRoleBindings")
  public void testCreateCloudRoleBinding(String principal, String role, String crn) throws Exception {
    // The org admin acts at organization level, and allowedAtScope decides from the CRN whether
    // that level covers the binding.
    checkCreateSuccessAtScopeLevel(ORG_ADMIN, "organization", principal, role, crn);
  }

  @Test(dataProvider = "invalidRoleBindings")
  public void testCreateInvalidCloudRoleBinding(String reason, String principal, String role, String crn) throws Exception {
    // Uniquifying keeps a refused binding from being confused with one another test managed to
    // create for the same base name.
    String principalStr = RoleCrudUtil.kafkaPrincipalString(TestIndependenceUtil.uniquify(principal));
    V2RoleBinding v2RoleBinding = new V2RoleBinding(null, principalStr, role, crn);
    // Only failure is asserted here; the exact code depends on how the CRN parses, which is worked
    // out below.
    Response<V2SingleRoleBindingResponse> response = orgAdminClient.createRoleBinding(v2RoleBinding).execute();
    Assert.assertFalse(response.isSuccessful());
    int returnedCode = response.code();
    ScopedResourcePattern scopedPattern;
    try {
      scopedPattern = authority.resolveScopePattern(authority.canonicalCrn(v2RoleBinding.getCrnPattern()));
    } catch (CrnSyntaxException ex) {
      // meaning, the user used a bad crn format
      Assert.assertEquals(returnedCode, 400);
      return;
    }
    // ROOT scope will be an auth error before a bad request
    Assert.assertEquals(returnedCode, Scope.ROOT_SCOPE.equals(scopedPattern.scope()) ? 403 : 400);
    // A refused create must leave nothing stored for the uniquified principal.
    Assert.assertFalse(principalHasRole(principalStr, role, crn));
  }

  @Test
  public void testCreateCloudRoleBindingInvalidPrincipalType() throws Exception {
    String principal = "u-org1";
    String role = "OrganizationAdmin";
    String crn = "crn://confluent.cloud/organization=" + ORG_ID;
    // The principal has a type prefix other than the one kafkaPrincipalString produces, so the
    // request is a bad request (400) even though role and CRN are the valid org-admin pair.
    String principalStr = "Luser:" + TestIndependenceUtil.uniquify(principal);
    V2RoleBinding v2RoleBinding = new V2RoleBinding(null, principalStr, role, crn);
    Response<V2SingleRoleBindingResponse> response = orgAdminClient.createRoleBinding(v2RoleBinding).execute();
    Assert.assertFalse(response.isSuccessful());
    Assert.assertEquals(response.code(), 400);
    // Checked on the raw string because the invalid principal must not have produced a binding
    // under any form.
    Assert.assertFalse(principalHasRole(principalStr, role, crn));
  }

  @Test
  public void testInternalCloudRoleBindingDeniedForOrgAdmin() throws Exception {
    String principal = "sa-org1";
    String role = "StreamShareRead";
    // StreamShareRead on topicCrn is one of the roles the cdxTests rows let the share service
    // admin grant; here the org admin tries it.
    String principalStr = RoleCrudUtil.kafkaPrincipalString(TestIndependenceUtil.uniquify(principal));
    V2RoleBinding v2RoleBinding = new V2RoleBinding(null, principalStr, role, topicCrn);
    // The org admin is forbidden to grant this role even though it holds the organization, so
    // create must return 403 and no resource-level binding may appear.
    Response<V2SingleRoleBindingResponse> response = orgAdminClient.createRoleBinding(v2RoleBinding).execute();
    Assert.assertFalse(response.isSuccessful());
    Assert.assertEquals(response.code(), 403);
    Assert.assertFalse(principalHasRoleBinding(principalStr, role, topicCrn));
    // Deleting the same binding is forbidden as well, with 403 rather than 404, even though it was
    // never created.
    response = orgAdminClient.deleteRoleBinding(v2RoleBinding).execute();
    Assert.assertFalse(response.isSuccessful());
    Assert.assertEquals(response.code(), 403);
  }

  @Test(dataProvider = "cdxTests")
  public void testInternalCloudRoleBindingForCDXServiceAdmin(String role, String crn, int expectedStatus, boolean expectResourceRoleBinding) throws Exception {
    String principal = "sa-org1";
    String principalStr = RoleCrudUtil.kafkaPrincipalString(TestIndependenceUtil.uniquify(principal));
    V2RoleBinding v2RoleBinding = new V2RoleBinding(null, principalStr, role, crn);
    // A fresh client authenticated as the share service admin; the factory takes host, port and
    // caller name.
    V2CloudRbacRoleBindingRestApi cdxCloudClient = V2CloudRbacRoleBindingRestRetrofitFactory.build(MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort, "cdxshareserviceadmin");
    Response<V2SingleRoleBindingResponse> response = cdxCloudClient.createRoleBinding(v2RoleBinding).execute();
    // Rows with a 4xx status assert that create fails with that exact code and leaves no binding;
    // the other rows must succeed.
    if (expectedStatus >= 400) {
      Assert.assertFalse(response.isSuccessful());
      Assert.assertEquals(response.code(), expectedStatus);
      Assert.assertFalse(principalHasRoleBinding(principalStr, role, crn));
    } else {
      Assert.assertTrue(response.isSuccessful());
      // Resource-scoped rows (topic, group, subject) are looked up as resource bindings, while the
      // environment-scoped metadata row is checked with principalHasRole.
      if (expectResourceRoleBinding) {
        Assert.assertTrue(principalHasRoleBinding(principalStr, role, crn));
      } else {
        Assert.assertTrue(principalHasRole(principalStr, role, crn));
      }
    }
    // Delete is expected to mirror create: the same 4xx code for forbidden rows, success
    // otherwise, which also removes the binding so it does not linger for other tests.
    response = cdxCloudClient.deleteRoleBinding(v2RoleBinding).execute();
    if (expectedStatus >= 400) {
      Assert.assertFalse(response.isSuccessful());
      Assert.assertEquals(response.code(), expectedStatus);
    } else {
      Assert.assertTrue(response.isSuccessful());
    }
  }

  @Test(dataProvider = "cdxTests")
  public void testInternalCloudRoleBindingForFlowServiceAdmin(String role, String crn, int expectedStatus, boolean expectResourceRoleBinding) throws Exception {
    if (expectedStatus >= 400) {
      return; // failure cases are covered by testInternalCloudRoleBindingForCDXServiceAdmin
    }
    String principal = "sa-org1";
    String principalStr = RoleCrudUtil.kafkaPrincipalString(TestIndependenceUtil.uniquify(principal));
    V2RoleBinding v2RoleBinding = new V2RoleBinding(null, principalStr, role, crn);
    // The binding is created by the share service admin so that the next steps can test deletion
    // by a different service admin.
    V2CloudRbacRoleBindingRestApi cdxCloudClient = V2CloudRbacRoleBindingRestRetrofitFactory.build(MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort, "cdxshareserviceadmin");
    Response<V2SingleRoleBindingResponse> response = cdxCloudClient.createRoleBinding(v2RoleBinding).execute();
    Assert.assertTrue(response.isSuccessful());
    V2CloudRbacRoleBindingRestApi flowCloudClient = V2CloudRbacRoleBindingRestRetrofitFactory.build(MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort, "flowserviceadmin");
    // The flow service admin must be able to remove a binding it did not create.
    response = flowCloudClient.deleteRoleBinding(v2RoleBinding).execute();
    Assert.assertTrue(response.isSuccessful());
  }

  @Test
  public void testCreateCloudRoleBindingDoesntHaveDeleted() throws Exception {
    String principal = "u-org1";
    String role = "OrganizationAdmin";
    String crn = "crn://confluent.cloud/organization=" + ORG_ID;
    String principalStr = RoleCrudUtil.kafkaPrincipalString(TestIndependenceUtil.uniquify(principal));
    V2RoleBinding v2RoleBinding = new V2RoleBinding(null, principalStr, role, crn);
    // create with retrofit client
    Request request = orgAdminClient.createRoleBinding(v2RoleBinding).request();
    // add basic auth header for ORG_ADMIN
    String authToken = Credentials.basic(ORG_ADMIN, ORG_ADMIN);
    // The credentials use ORG_ADMIN as both user and password; they are attached to the request
    // itself because the fresh OkHttpClient below has none of the Retrofit client's setup.
    Headers headers = request.headers()
        .newBuilder()
        .add("Authorization", authToken)
        .build();
    request = request.newBuilder()
        .headers(headers)
        .build();
    // use OkHttp client to parse the raw responses
    OkHttpClient client = new OkHttpClient();
    // 201 is the only success code accepted for a create.
    okhttp3.Response response = client.newCall(request)
        .execute();
    Assert.assertTrue(response.isSuccessful());
    Assert.assertEquals(response.code(), 201);
    // The body text is read once and searched for the JSON key names, so absence of deleted_at is
    // checked on the wire rather than on a deserialized field.
    String text = response.body().string();
    Assert.assertTrue(text.contains("\"created_at\""));
    // deleted_at should be missing, deserialization would put "null" in though
    Assert.assertFalse(text.contains("\"deleted_at\""));
  }

  private void checkCreateRoleBindingResponse(String caller, String principal, String role, String crn,
                                                boolean expectedSuccess) throws IOException, CrnSyntaxException {
    // Shared create check: one create call made as caller, then either full validation of the 201
    // response or a 403, and finally a lookup that must agree with expectedSuccess.
    String principalStr = RoleCrudUtil.kafkaPrincipalString(TestIndependenceUtil.uniquify(principal));
    V2RoleBinding v2RoleBinding = new V2RoleBinding(null, principalStr, role, crn);
    V2CloudRbacRoleBindingRestApi client = V2CloudRbacRoleBindingRestRetrofitFactory.build(MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort, caller);
    // The client is built per call so the same helper can be used with any caller name.
    Response<V2SingleRoleBindingResponse> response = client.createRoleBinding(v2RoleBinding).execute();
    if (expectedSuccess) {
      Assert.assertTrue(response.isSuccessful());
      // endpoint should return 201 - Created
      Assert.assertEquals(response.code(), 201);
      Assert.assertEquals(response.body().getApiVersion(), "iam/v2");
      Assert.assertEquals(response.body().getKind(), "RoleBinding");
      Assert.assertEquals(response.body().principal, principalStr);
      Assert.assertEquals(response.body().roleName, role);
      Assert.assertEquals(response.body().crnPattern, crn);
      Assert.assertTrue(response.body().id.startsWith("rb-"));
      // parse throws if created_at is not an ISO date-time with an offset, which fails the test.
      DateTimeFormatter.ISO_OFFSET_DATE_TIME.parse(response.body().metadata.createdAt);
      // The self link is the request URL plus the new id, for example .../iam/v2/role-bindings
      // followed by /rb- and the id, and the Location header must carry the same value.
      String expectedLocation = response.raw().request().url() + "/" + response.body().id;
      Assert.assertEquals(response.body().metadata.self, expectedLocation);
      // A freshly created binding must have no deleted_at.
      Assert.assertNull(response.body().metadata.deletedAt);
      // location header should exist for created resources, should match metadata self
      String location = response.headers().get("Location");
      Assert.assertEquals(location, expectedLocation);
      Assert.assertEquals(response.headers().get("Content-Type"), "application/json");
    } else {
      Assert.assertEquals(response.code(), 403);
    }
    // The stored state must match the expected outcome both ways: present after a permitted
    // create, absent after a forbidden one.
    Assert.assertEquals(principalHasRole(principalStr, role, crn), expectedSuccess);
  }

  /**
   * Returns only the status code, without body checks; the caller passes an already uniquified
   * principal so it can look the binding up afterwards.
   */
  private int resultCodeForCreate(String caller, String principalStr, String role, String crn) throws Exception {
    V2RoleBinding v2RoleBinding = new V2RoleBinding(null, principalStr, role, crn);
    V2CloudRbacRoleBindingRestApi client = V2CloudRbacRoleBindingRestRetrofitFactory.build(MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort, caller);
    return client.createRoleBinding(v2RoleBinding).execute().code();
  }

  private boolean allowedAtScope(String bindingScope, String crn) throws CrnSyntaxException {
    // The CRN is parsed locally with the same authority used by the other expectation helpers.
    Scope scope = authority.resolveScopePattern(authority.canonicalCrn(crn)).scope();
    // The caller is expected to be allowed when the library finds a scope with the given
    // binding-scope name among the resolved scope's ancestors; a null result means a 403 is
    // expected.
    if (scope.ancestorWithBindingScope(bindingScope) != null) {
      return true;
    }
    return false;
  }

  /**
   * Decides whether a caller owning one resource may manage the binding described by crn; it is
   * true only when the CRN resolves to a resource pattern of the same type and the name rule for
   * that type matches.
   */
  private boolean allowedOnResource(String resourceType, PatternType patternType, String name, String crn) throws CrnSyntaxException {
    ResourcePattern pattern = authority.resolveScopePattern(authority.canonicalCrn(crn)).resourcePattern();
    // CRNs that resolve to a scope with no resource pattern, such as the organization row, are
    // never allowed for a resource owner.
    if (pattern != null && resourceType.equals(pattern.resourceType().name())) {
      // Cluster ownership matches on type alone; this test runs before any use of patternType or
      // name, which lets cluster callers pass null for both.
      if (resourceType.equals("Cluster")) {
        return true;
      }
      // A literal "*" owner covers every name of the type, for example both topic=topic1 and
      // topic=foo*.
      if (patternType.equals(PatternType.LITERAL) && name.equals("*")) {
        return true;
      }
      if (patternType.equals(PatternType.PREFIXED)) {
        // A prefix owner of topic1 matches a binding on topic1 or topic1-x but not on topic2.
        return pattern.name().startsWith(name);
      }
      // Any other literal owner matches only the exact name, so a topic1 owner is allowed
      // topic=topic1 and refused topic=*.
      return pattern.name().equals(name);
    }
    return false;
  }

  private void checkCreateSuccessAtScopeLevel(String caller, String level, String principal, String role,
                                                  String crn) throws Exception {
    // The expected outcome comes only from the CRN and the caller's level; the role is not
    // consulted.
    boolean expectedSuccess = allowedAtScope(level, crn);
    checkCreateRoleBindingResponse(caller, principal, role, crn, expectedSuccess);
  }

  private void checkCreateOverLimit(String caller, String principal, String role, String crn) throws Exception {
    String principalStr = RoleCrudUtil.kafkaPrincipalString(TestIndependenceUtil.uniquify(principal));
    // 402 is the code the quota tests expect once a scope holds as many bindings as it may, and
    // the refused binding must not be stored.
    Assert.assertEquals(resultCodeForCreate(caller, principalStr, role, crn), 402);
    Assert.assertEquals(principalHasRole(principalStr, role, crn), false);
  }

  private void checkCreateSuccessOnResourceType(String caller, String resourceType, PatternType patternType,
                                                    String name, String principal, String role, String crn) throws Exception {
    // Same as the scope-level check, but the expectation comes from the caller owning one resource
    // of resourceType.
    boolean expectedSuccess = allowedOnResource(resourceType, patternType, name, crn);
    checkCreateRoleBindingResponse(caller, principal, role, crn, expectedSuccess);
  }

  @Test(dataProvider = "validRoleBindings")
  public void testCreateCloudRolePermissionsGrandfatheringAdmin(String principal, String role, String crn) throws Exception {
    // For this caller, success depends only on the resource type the CRN resolves to.
    ResourcePattern pattern = authority.resolveScopePattern(authority.canonicalCrn(crn)).resourcePattern();
    Set<String> fullyScopedResourcePattern = ImmutableSet.of("Organization", "Environment", "CloudCluster", "KsqlCluster");
    // Success is expected for Subject and for the four scope-like types in the set; every other
    // type, such as Topic or Group, is expected to return 403.
    boolean expectedSuccess = pattern.resourceType().name().equals("Subject") || fullyScopedResourcePattern.contains(pattern.resourceType().name());
    checkCreateRoleBindingResponse("rbacgrandfatheringadmin", principal, role, crn, expectedSuccess);
  }

  @Test(dataProvider = "validRoleBindings")
  public void testCreateCloudRolePermissionsEnvAdmin(String principal, String role, String crn) throws Exception {
    checkCreateSuccessAtScopeLevel(ENV_ADMIN, "environment", principal, role, crn);
  }

  @Test(dataProvider = "validRoleBindings")
  public void testCreateCloudRolePermissionsCCAdmin(String principal, String role, String crn) throws Exception {
    checkCreateSuccessAtScopeLevel(C_C_ADMIN, "cloud-cluster", principal, role, crn);
  }

  @Test(dataProvider = "validRoleBindings")
  public void testCreateCloudRolePermissionsClusterOwner(String principal, String role, String crn) throws Exception {
    // Cluster ownership matches on type alone, so patternType and name stay null and
    // allowedOnResource never reads them.
    checkCreateSuccessOnResourceType(CLUSTER_OWNER, "Cluster", null, null, principal, role, crn);
  }

  @Test(dataProvider = "validRoleBindings")
  public void testCreateCloudRolePermissionsTopicOwner(String principal, String role, String crn) throws Exception {
    // topic1 owner can assign topic1 rolebindings
    String topicName = topicCrn.substring(topicCrn.indexOf("topic=") + "topic=".length());
    // The topic name is whatever follows the first "topic=" in topicCrn; for a CRN ending in
    // topic=topic1, indexOf plus 6 yields topic1.
    checkCreateSuccessOnResourceType(TOPIC_OWNER, "Topic", PatternType.LITERAL, topicName, principal, role, crn);
  }

  /**
   * With a literal "*" name, allowedOnResource accepts any Topic CRN from the rows, including the
   * wildcard and prefixed ones.
   */
  @Test(dataProvider = "validRoleBindings")
  public void testCreateCloudRolePermissionsTopicWildcardOwner(String principal, String role, String crn) throws Exception {
    // the owner of all topics can assign any topic rolebindings
    checkCreateSuccessOnResourceType(TOPIC_WILDCARD_OWNER, "Topic", PatternType.LITERAL, "*", principal, role, crn);
  }

  @Test(dataProvider = "validRoleBindings")
  public void testCreateCloudRolePermissionsTopicPrefixOwner(String principal, String role, String crn) throws Exception {
    // topic1 owner can assign topic1 rolebindings, but only with a literal prefix not wildcard
    String topicName = topicCrn.substring(topicCrn.indexOf("topic=") + "topic=".length());
    // The name is compared as a prefix, so a row whose topic name starts with the owned topic's
    // name is expected to succeed.
    checkCreateSuccessOnResourceType(TOPIC_OWNER, "Topic", PatternType.PREFIXED, topicName, principal, role, crn);
  }

  @Test(dataProvider = "validRoleBindings")
  public void testCreateCloudRolePermissionsDeveloper(String principal, String role, String crn) throws Exception {
    String principalStr = RoleCrudUtil.kafkaPrincipalString(TestIndependenceUtil.uniquify(principal));
    // A developer may not create any of the valid bindings, at any scope.
    Assert.assertEquals(resultCodeForCreate(DEVELOPER, principalStr, role, crn), 403);
  }

  @Test(dataProvider = "validRoleBindings")
  public void testCreateCloudRolePermissionsNobody(String principal, String role, String crn) throws Exception {
    String principalStr = RoleCrudUtil.kafkaPrincipalString(TestIndependenceUtil.uniquify(principal));
    // A caller with no roles is refused every valid binding.
    Assert.assertEquals(resultCodeForCreate(NOBODY, principalStr, role, crn), 403);
  }

  @Test(dataProvider = "validRoleBindings")
  public void testDeleteCloudRoleBinding(String principal, String role, String crn) throws Exception {
    // The helper creates the binding as org admin first, then deletes it as the given caller.
    checkDeleteSuccessAtScopeLevel(ORG_ADMIN, "organization", principal, role, crn);
  }

  @Test(dataProvider = "validRoleBindings")
  public void testDeleteValidCloudRoleBindingById(String principal, String role, String crn) throws Exception {
    // Same flow, but the delete uses the id returned by the create.
    checkDeleteSuccessAtScopeLevelById(ORG_ADMIN, "organization", principal, role, crn);
  }

  @Test(dataProvider = "invalidRoleBindings")
  public void testDeleteInvalidCloudRoleBinding(String reason, String principal, String role, String crn) throws Exception {
    String principalStr = RoleCrudUtil.kafkaPrincipalString(TestIndependenceUtil.uniquify(principal));
    V2RoleBinding v2RoleBinding = new V2RoleBinding(null, principalStr, role, crn);
    // Nothing is created first: the invalid binding is sent straight to delete, and the expected
    // code is derived from the CRN in the same way as for create.
    Response<V2SingleRoleBindingResponse> response = orgAdminClient.deleteRoleBinding(v2RoleBinding).execute();
    Assert.assertFalse(response.isSuccessful());
    int returnedCode = response.code();
    ScopedResourcePattern scopedPattern;
    try {
      scopedPattern = authority.resolveScopePattern(authority.canonicalCrn(v2RoleBinding.getCrnPattern()));
    } catch (CrnSyntaxException ex) {
      // meaning, the user used a bad crn format
      Assert.assertEquals(returnedCode, 400);
      // A CRN that does not parse must get 400 on delete just as it does on create.
      return;
    }
    // ROOT scope will be an auth error before a bad request
    Assert.assertEquals(returnedCode, Scope.ROOT_SCOPE.equals(scopedPattern.scope()) ? 403 : 400);
  }

  /**
   * The tests build topic names of the given length from the letter a; 249 characters is the
   * longest accepted and 250 the shortest refused.
   */
  @DataProvider
  public Object[][] topicLengthTests() {
    // testName, topic length, expected http code
    return new Object[][]{
        // empty string is a bad request
        {"EmptyString", 0, 400},

        {"MinValidLength", 1, 201},
        {"MiddleLength", 101, 201},
        {"MaxValidLength", 249, 201},

        {"JustOverLimit", 250, 400},
        {"StupidBig", 999, 400},
    };
  }

  @Test(dataProvider = "topicLengthTests")
  public void topicNameLengthTest(String testName, int topicNameLength, int expectedHttpCode) throws Exception {
    String principalString = RoleCrudUtil.kafkaPrincipalString(TestIndependenceUtil.uniquify("u-" + testName));
    // For example, length 3 gives the topic name aaa and length 0 an empty name, which makes the
    // CRN end in topic=.
    String topicName = StringUtils.repeat("a", topicNameLength);
    String crn = "crn://confluent.cloud/organization=" + ORG_ID
        + "/environment=env-d/cloud-cluster=lkc-ef123/kafka=lkc-ef123/topic=" + topicName;
    // The org admin is used so that only the topic name decides the outcome.
    int code = resultCodeForCreate(ORG_ADMIN, principalString, "DeveloperRead", crn);
    Assert.assertEquals(code, expectedHttpCode);
  }

  @Test
  public void testDeleteCloudRoleBindingInvalidPrincipal() throws Exception {
    String principal = "u-org1";
    String role = "OrganizationAdmin";
    String crn = "crn://confluent.cloud/organization=" + ORG_ID;
    // Same invalid principal type as in the create test; delete must reject it with 400 before
    // looking for the binding.
    String principalStr = "Luser:" + TestIndependenceUtil.uniquify(principal);
    V2RoleBinding v2RoleBinding = new V2RoleBinding(null, principalStr, role, crn);
    Response<V2SingleRoleBindingResponse> response = orgAdminClient.deleteRoleBinding(v2RoleBinding).execute();
    Assert.assertFalse(response.isSuccessful());
    Assert.assertEquals(response.code(), 400);
    Assert.assertFalse(principalHasRole(principalStr, role, crn));
  }

  private int resultCodeForDeleteById(String caller, String id) throws Exception {
    V2CloudRbacRoleBindingRestApi client = V2CloudRbacRoleBindingRestRetrofitFactory.build(MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort, caller);
    // Returns only the status of a delete by id made as caller.
    return client.deleteRoleBindingById(id).execute().code();
  }

  private void checkDeleteRoleBindingResponse(String caller, String principal, String role, String crn,
                                                boolean expectedSuccess) throws IOException, CrnSyntaxException {
    // Shared delete check: the binding is first created by the org admin, so when the caller's
    // delete is refused the binding is still there, and the final lookup proves whether it was
    // removed.
    String principalStr = RoleCrudUtil.kafkaPrincipalString(TestIndependenceUtil.uniquify(principal));
    V2RoleBinding v2RoleBinding = new V2RoleBinding(null, principalStr, role, crn);
    Assert.assertTrue(orgAdminClient.createRoleBinding(v2RoleBinding).execute().isSuccessful());
    Assert.assertTrue(principalHasRole(principalStr, role, crn));
    V2CloudRbacRoleBindingRestApi client = V2CloudRbacRoleBindingRestRetrofitFactory.build(MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort, caller);
    // Delete names the binding by principal, role and CRN rather than by id.
    Response<V2SingleRoleBindingResponse> response = client.deleteRoleBinding(v2RoleBinding).execute();
    if (expectedSuccess) {
      Assert.assertTrue(response.isSuccessful());
      // endpoint should return 200 OK
      Assert.assertEquals(response.code(), 200);
      Assert.assertEquals(response.body().getApiVersion(), "iam/v2");
      Assert.assertEquals(response.body().getKind(), "RoleBinding");
      Assert.assertEquals(response.body().principal, principalStr);
      Assert.assertEquals(response.body().roleName, role);
      Assert.assertEquals(response.body().crnPattern, crn);
      Assert.assertTrue(response.body().id.startsWith("rb-"));
      DateTimeFormatter.ISO_OFFSET_DATE_TIME.parse(response.body().metadata.createdAt);
      // deleted_at on the response object is when the change was committed
      DateTimeFormatter.ISO_OFFSET_DATE_TIME.parse(response.body().metadata.deletedAt);
      // The response's self link is the request URL plus the id, and the Location header must
      // match it.
      String expectedLocation = response.raw().request().url() + "/" + response.body().id;
      Assert.assertEquals(response.body().metadata.self, expectedLocation);
      // location header should exist for created resources, should match metadata self
      String location = response.headers().get("Location");
      Assert.assertEquals(location, expectedLocation);
      Assert.assertEquals(response.headers().get("Content-Type"), "application/json");
    } else {
      Assert.assertEquals(response.code(), 403);
    }
    // After a permitted delete the binding must be gone; after a refused one it must remain.
    Assert.assertEquals(!principalHasRole(principalStr, role, crn), expectedSuccess);
  }

  private void checkDeleteByIdRoleBindingResponse(String caller, String principal, String role, String crn,
                                              boolean expectedSuccess) throws IOException, CrnSyntaxException {
    String principalStr = RoleCrudUtil.kafkaPrincipalString(TestIndependenceUtil.uniquify(principal));
    V2RoleBinding v2RoleBinding = new V2RoleBinding(null, principalStr, role, crn);
    Response<V2SingleRoleBindingResponse> response = orgAdminClient.createRoleBinding(v2RoleBinding).execute();
    Assert.assertTrue(response.isSuccessful());
    Assert.assertTrue(principalHasRole(principalStr, role, crn));
    V2CloudRbacRoleBindingRestApi client = V2CloudRbacRoleBindingRestRetrofitFactory.build(MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort, caller);
    // The id comes from the create response, so this exercises the id path of the API.
    response = client.deleteRoleBindingById(response.body().id).execute();
    if (expectedSuccess) {
      Assert.assertTrue(response.isSuccessful());
      // endpoint should return 200 OK
      Assert.assertEquals(response.code(), 200);
      Assert.assertEquals(response.body().getApiVersion(), "iam/v2");
      Assert.assertEquals(response.body().getKind(), "RoleBinding");
      Assert.assertEquals(response.body().principal, principalStr);
      Assert.assertEquals(response.body().roleName, role);
      Assert.assertEquals(response.body().crnPattern, crn);
      Assert.assertTrue(response.body().id.startsWith("rb-"));
      DateTimeFormatter.ISO_OFFSET_DATE_TIME.parse(response.body().metadata.createdAt);
      // deleted_at on the response object is when the change was committed
      DateTimeFormatter.ISO_OFFSET_DATE_TIME.parse(response.body().metadata.deletedAt);
      // Here the request URL already ends in the id, so it is itself the expected self link
      // without appending anything.
      String expectedLocation = response.raw().request().url().toString();
      Assert.assertEquals(response.body().metadata.self, expectedLocation);
      // location header should exist for created resources, should match metadata self
      String location = response.headers().get("Location");
      Assert.assertEquals(location, expectedLocation);
      Assert.assertEquals(response.headers().get("Content-Type"), "application/json");
    } else {
      Assert.assertEquals(response.code(), 403);
    }
    // The inverted lookup has the same meaning as in the triple-based delete check.
    Assert.assertEquals(!principalHasRole(principalStr, role, crn), expectedSuccess);
  }

  private void checkDeleteSuccessAtScopeLevel(String caller, String level, String principal, String role,
                                                  String crn) throws Exception {
    // Expectation and check for deletes at scope level; it mirrors the create helper, using the
    // delete check instead.
    boolean expectedSuccess = allowedAtScope(level, crn);
    checkDeleteRoleBindingResponse(caller, principal, role, crn, expectedSuccess);
  }

  private void checkDeleteSuccessAtScopeLevelById(String caller, String level, String principal, String role,
                                              String crn) throws Exception {
    // Same as above, with the delete made by id.
    boolean expectedSuccess = allowedAtScope(level, crn);
    checkDeleteByIdRoleBindingResponse(caller, principal, role, crn, expectedSuccess);
  }

  private void checkDeleteSuccessOnResourceType(String caller, String resourceType, PatternType patternType,
                                                    String name, String principal, String role, String crn) throws Exception {
    // Resource-owner expectation for a delete by principal, role and CRN.
    boolean expectedSuccess = allowedOnResource(resourceType, patternType, name, crn);
    checkDeleteRoleBindingResponse(caller, principal, role, crn, expectedSuccess);
  }

  private void checkDeleteSuccessOnResourceTypeById(String caller, String resourceType, PatternType patternType,
                                                String name, String principal, String role, String crn) throws Exception {
    // Resource-owner expectation for a delete by id.
    boolean expectedSuccess = allowedOnResource(resourceType, patternType, name, crn);
    checkDeleteByIdRoleBindingResponse(caller, principal, role, crn, expectedSuccess);
  }

  @Test(dataProvider = "validRoleBindings")
  public void testDeleteCloudRolePermissionsEnvAdmin(String principal, String role, String crn) throws Exception {
    // The two calls each uniquify the principal, so they create and delete two separate bindings.
    checkDeleteSuccessAtScopeLevel(ENV_ADMIN, "environment", principal, role, crn);
    checkDeleteSuccessAtScopeLevelById(ENV_ADMIN, "environment", principal, role, crn);
  }

  @Test(dataProvider = "validRoleBindings")
  public void testDeleteCloudRolePermissionsCCAdmin(String principal, String role, String crn) throws Exception {
    // Both delete forms must follow the same cloud-cluster level rule.
    checkDeleteSuccessAtScopeLevel(C_C_ADMIN, "cloud-cluster", principal, role, crn);
    checkDeleteSuccessAtScopeLevelById(C_C_ADMIN, "cloud-cluster", principal, role, crn);
  }

  @Test(dataProvider = "validRoleBindings")
  public void testDeleteCloudRolePermissionsClusterOwner(String principal, String role, String crn) throws Exception {
    // Cluster ownership again matches on type alone, for both delete forms.
    checkDeleteSuccessOnResourceType(CLUSTER_OWNER, "Cluster", null, null, principal, role, crn);
    checkDeleteSuccessOnResourceTypeById(CLUSTER_OWNER, "Cluster", null, null, principal, role, crn);
  }

  @Test(dataProvider = "validRoleBindings")
  public void testDeleteCloudRolePermissionsTopicOwner(String principal, String role, String crn) throws Exception {
    // topic1 owner can delete topic1 rolebindings
    String topicName = topicCrn.substring(topicCrn.indexOf("topic=") + "topic=".length());
    // The topic owner may delete bindings only on exactly that topic, by either form.
    checkDeleteSuccessOnResourceType(TOPIC_OWNER, "Topic", PatternType.LITERAL, topicName, principal, role, crn);
    checkDeleteSuccessOnResourceTypeById(TOPIC_OWNER, "Topic", PatternType.LITERAL, topicName, principal, role, crn);
  }

  @Test(dataProvider = "validRoleBindings")
  public void testDeleteCloudRolePermissionsDeveloper(String principal, String role, String crn) throws Exception {
    String principalStr = RoleCrudUtil.kafkaPrincipalString(TestIndependenceUtil.uniquify(principal));
    V2RoleBinding v2RoleBinding = new V2RoleBinding(null, principalStr, role, crn);
    // Created by the org admin so that the developer's refused delete can be shown to leave it in
    // place.
    Assert.assertTrue(orgAdminClient.createRoleBinding(v2RoleBinding).execute().isSuccessful());
    Assert.assertTrue(principalHasRole(principalStr, role, crn));
    Assert.assertEquals(resultCodeForDelete(DEVELOPER, principalStr, role, crn), 403);
    // The binding must survive the refused delete.
    Assert.assertTrue(principalHasRole(principalStr, role, crn));
  }

  @Test(dataProvider = "validRoleBindings")
  public void testDeleteCloudRolePermissionsDeveloperById(String principal, String role, String crn) throws Exception {
    String principalStr = RoleCrudUtil.kafkaPrincipalString(TestIndependenceUtil.uniquify(principal));
    V2RoleBinding v2RoleBinding = new V2RoleBinding(null, principalStr, role, crn);
    Response<V2SingleRoleBindingResponse> response = orgAdminClient.createRoleBinding(v2RoleBinding).execute();
    Assert.assertTrue(response.isSuccessful());
    // The developer is refused a delete by id as well, and the binding remains.
    Assert.assertTrue(principalHasRole(principalStr, role, crn));
    // call delete with retrofit client by id
    Assert.assertEquals(resultCodeForDeleteById(DEVELOPER, response.body().id), 403);
    Assert.assertTrue(principalHasRole(principalStr, role, crn));
  }

  @Test(dataProvider = "validRoleBindings")
  public void testDeleteCloudRolePermissionsNobody(String principal, String role, String crn) throws Exception {
    String principalStr = RoleCrudUtil.kafkaPrincipalString(TestIndependenceUtil.uniquify(principal));
    V2RoleBinding v2RoleBinding = new V2RoleBinding(null, principalStr, role, crn);
    Assert.assertTrue(orgAdminClient.createRoleBinding(v2RoleBinding).execute().isSuccessful());
    Assert.assertTrue(principalHasRole(principalStr, role, crn));
    // A caller with no roles is refused a delete by principal, role and CRN.
    Assert.assertEquals(resultCodeForDelete(NOBODY, principalStr, role, crn), 403);
    Assert.assertTrue(principalHasRole(principalStr, role, crn));
  }

  @Test(dataProvider = "validRoleBindings")
  public void testDeleteCloudRolePermissionsNobodyById(String principal, String role, String crn) throws Exception {
    String principalStr = RoleCrudUtil.kafkaPrincipalString(TestIndependenceUtil.uniquify(principal));
    V2RoleBinding v2RoleBinding = new V2RoleBinding(null, principalStr, role, crn);
    Response<V2SingleRoleBindingResponse> response = orgAdminClient.createRoleBinding(v2RoleBinding).execute();
    Assert.assertTrue(response.isSuccessful());
    Assert.assertTrue(principalHasRole(principalStr, role, crn));
    // The same refusal applies when the delete is made by id.
    Assert.assertEquals(resultCodeForDeleteById(NOBODY, response.body().id), 403);
    Assert.assertTrue(principalHasRole(principalStr, role, crn));
  }

  @Test(dataProvider = "validRoleBindings")
  public void testDeleteNonexistentPermitted(String principal, String role, String crn) throws Exception {
    String principalStr = RoleCrudUtil.kafkaPrincipalString(TestIndependenceUtil.uniquify(principal));
    // The org admin would be allowed, so a binding that was never created yields 404 rather than
    // 403.
    Assert.assertEquals(resultCodeForDelete(ORG_ADMIN, principalStr, role, crn), 404,
        "OrgAdmin should be able to delete this, but it doesn't exist");
  }

  @Test(dataProvider = "validRoleBindings")
  public void testDeleteNonexistentPermittedById(String principal, String role, String crn) throws Exception {
    String principalStr = RoleCrudUtil.kafkaPrincipalString(TestIndependenceUtil.uniquify(principal));
    V2RoleBinding v2RoleBinding = new V2RoleBinding(null, principalStr, role, crn);
    Response<V2SingleRoleBindingResponse> response = orgAdminClient.createRoleBinding(v2RoleBinding).execute();
    Assert.assertTrue(response.isSuccessful());
    Assert.assertTrue(principalHasRole(principalStr, role, crn));
    // delete the rb by usual cloud delete
    Assert.assertEquals(resultCodeForDelete(ORG_ADMIN, principalStr, role, crn), 200);
    // Once the binding has been deleted by principal, role and CRN, deleting the same id as org
    // admin returns 403, not 404.
    Assert.assertFalse(principalHasRole(principalStr, role, crn));
    // try to delete by id
    Assert.assertEquals(resultCodeForDeleteById(ORG_ADMIN, response.body().id),  403,"OrgAdmin should be able to delete this, but it doesn't exist");
  }

  @Test(dataProvider = "validRoleBindings")
  public void testDeleteNonexistentForbidden(String principal, String role, String crn) throws Exception {
    String principalStr = RoleCrudUtil.kafkaPrincipalString(TestIndependenceUtil.uniquify(principal));
    // A caller with no rights gets 403 for a binding that never existed, not 404.
    Assert.assertEquals(resultCodeForDelete(NOBODY, principalStr, role, crn), 403,
        "User should not be able to access this, much less delete it");
  }

  @Test(dataProvider = "validRoleBindings")
  public void testDeleteNonexistentForbiddenById(String principal, String role, String crn) throws Exception {
    String principalStr = RoleCrudUtil.kafkaPrincipalString(TestIndependenceUtil.uniquify(principal));
    V2RoleBinding v2RoleBinding = new V2RoleBinding(null, principalStr, role, crn);
    Response<V2SingleRoleBindingResponse> response = orgAdminClient.createRoleBinding(v2RoleBinding).execute();
    Assert.assertTrue(response.isSuccessful());
    Assert.assertTrue(principalHasRole(principalStr, role, crn));
    // delete the rb by usual cloud delete
    Assert.assertEquals(resultCodeForDelete(ORG_ADMIN, principalStr, role, crn), 200);
    // The id of a binding that has already been removed must also give a caller with no rights a
    // 403.
    Assert.assertFalse(principalHasRole(principalStr, role, crn));
    // now try to delete it by id as nobody
    Assert.assertEquals(resultCodeForDeleteById(NOBODY, response.body().id), 403,
        "User should not be able to access this, much less delete it");
  }

  @Test
  public void testDeleteByIdLeaksNoInfo() throws Exception {
    // The uniquified principal makes this org-admin binding on orgCrn distinct from the ORG_ADMIN
    // caller's own binding, so the org admin is allowed to delete it.
    String principalStr = RoleCrudUtil.kafkaPrincipalString(TestIndependenceUtil.uniquify(ORG_ADMIN));
    String role = "OrganizationAdmin";
    V2RoleBinding v2RoleBinding = new V2RoleBinding(null, principalStr, role, orgCrn);
    Response<V2SingleRoleBindingResponse> response = orgAdminClient.createRoleBinding(v2RoleBinding).execute();
    Assert.assertTrue(response.isSuccessful());
    Assert.assertTrue(principalHasRole(principalStr, role, orgCrn));
    String id = response.body().id;
    // generate actual response for deletion of a real rolebinding
    V2CloudRbacRoleBindingRestApi nobodyClient = V2CloudRbacRoleBindingRestRetrofitFactory.build(MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort, NOBODY);
    // Taken while the binding still exists, for comparison with the two responses after it is
    // gone.
    Response<V2SingleRoleBindingResponse> unauthorizedExistingResponse = nobodyClient.deleteRoleBindingById(id).execute();
    // delete the rb by usual cloud delete
    Assert.assertEquals(resultCodeForDelete(ORG_ADMIN, principalStr, role, orgCrn), 200);
    Assert.assertFalse(principalHasRole(principalStr, role, orgCrn));
    // now try to delete with same id
    Response<V2SingleRoleBindingResponse> authorizedNonExistingResponse = orgAdminClient.deleteRoleBindingById(id).execute();
    Response<V2SingleRoleBindingResponse> unauthorizedNonExistingResponse = nobodyClient.deleteRoleBindingById(id).execute();
    // The deserialized bodies must be equal across all three responses, so body content cannot
    // tell a missing binding from a forbidden one.
    Assert.assertEquals(unauthorizedExistingResponse.body(), authorizedNonExistingResponse.body());
    Assert.assertEquals(authorizedNonExistingResponse.body(), unauthorizedNonExistingResponse.body());
    // Each error body is read exactly once; the three texts must be identical.
    String unauthorizedExistingMsg = unauthorizedExistingResponse.errorBody().string();
    String authorizedNonExistingMsg = authorizedNonExistingResponse.errorBody().string();
    String unauthorizedNonExistingMsg = unauthorizedNonExistingResponse.errorBody().string();
    Assert.assertEquals(unauthorizedExistingMsg, authorizedNonExistingMsg);
    Assert.assertEquals(authorizedNonExistingMsg, unauthorizedNonExistingMsg);
    // All three codes must be 403, so neither the status nor the message shows whether the id
    // exists or whether the caller could delete it.
    Assert.assertEquals(unauthorizedExistingResponse.code(), 403);
    Assert.assertEquals(authorizedNonExistingResponse.code(), 403);
    Assert.assertEquals(unauthorizedNonExistingResponse.code(), 403);
  }

  @Test
  public void testCreateTooManyCloudRoleBindingsWithoutRbacQuotasFeature() throws Exception {
    // A fresh uniquified organization, so bindings made by other tests do not count toward this
    // organization's total.
    String orgCrn = TestIndependenceUtil.uniquify("crn://confluent.cloud/organization=org-");
    String[][] roleBindings = {
        {"u-org1", "OrganizationAdmin", orgCrn},
        {"u-env", "EnvironmentAdmin", orgCrn + "/environment=env-d"},
        {"u-cluster", "CloudClusterAdmin", orgCrn + "/environment=env-d/cloud-cluster=lkc-ef123"},
        {"u-kafka", "ResourceOwner", orgCrn + "/environment=env-d/cloud-cluster=lkc-ef123/kafka=lkc-ef123"},
        {"u-topic", "DeveloperRead", orgCrn + "/environment=env-d/cloud-cluster=lkc-ef123/kafka=lkc-ef123/topic=topic1"},
        {"u-topic", "DeveloperRead", orgCrn + "/environment=env-d/cloud-cluster=lkc-ef123/kafka=lkc-ef123"},
        {"u-topic", "DeveloperRead", orgCrn + "/environment=env-d/cloud-cluster=lkc-ef123/kafka=lkc-ef123/group=group1"},
        {"u-topic", "DeveloperWrite", orgCrn + "/environment=env-d/cloud-cluster=lkc-ef123/kafka=lkc-ef123/topic=topic1"}
    };
    // The super-user client grants ORG_ADMIN the org admin role on the new organization so the org
    // admin can create bindings there; this is binding number one.
    Response<V2SingleRoleBindingResponse> response = suCloudClient.createRoleBinding(new V2RoleBinding(null,
        RoleCrudUtil.kafkaPrincipalString(ORG_ADMIN), "OrganizationAdmin", orgCrn)).execute();
    Assert.assertTrue(response.isSuccessful());
    // Starting at 1 makes 999 creates, bringing the organization to 1000 bindings. Each create
    // uniquifies its principal, so every iteration adds a new binding; i modulo 8 walks the rows,
    // for example i=1 gives u-env and i=8 gives u-org1.
    for (int i = 1; i < 1000; i++) {
      // these should all be successes, should be created at scope level orgcrn
      String[] roleBinding = roleBindings[i % roleBindings.length];
      checkCreateSuccessAtScopeLevel(ORG_ADMIN, "organization", roleBinding[0], roleBinding[1], roleBinding[2]);
    }
    // With the flag left off, every row is refused with 402, whatever its scope, because all
    // bindings count against the organization.
    for (int i = 0; i < roleBindings.length; i++) {
      // these should all be failures, at any scope level
      String[] roleBinding = roleBindings[i % roleBindings.length];
      checkCreateOverLimit(ORG_ADMIN, roleBinding[0], roleBinding[1], roleBinding[2]);
    }
    // The listing filters on DeveloperRead under the organization with 50 as the page argument.
    // Three of the eight rows are DeveloperRead, so the loop above created 375 of them, well over
    // the 50 read below.
    Response<V2ListResponse<V2SingleRoleBindingResponse>> response1 =
        orgAdminClient.listRoleBindings(null, "DeveloperRead", orgCrn + "/*", 50, null, null).execute();
    Assert.assertTrue(response1.isSuccessful());
    // Removing 50 bindings leaves room for exactly 50 more.
    for (int i = 0; i < 50; i++) {
      // First delete 50 role bindings
      V2RoleBinding roleBinding = response1.body().data.get(i).getV2RoleBinding();
      Assert.assertTrue((orgAdminClient.deleteRoleBinding(roleBinding).execute()).isSuccessful());
    }
    // The 50 new creates cycle from row 0, bringing the total back to the earlier count.
    for (int i = 0; i < 50; i++) {
      // now add more
      String[] roleBinding = roleBindings[i % roleBindings.length];
      checkCreateSuccessAtScopeLevel(ORG_ADMIN, "organization", roleBinding[0], roleBinding[1], roleBinding[2]);
    }
    // The organization is full again, so every row must be refused once more.
    for (int i = 0; i < roleBindings.length; i++) {
      // these should all be failures, at any scope level
      String[] roleBinding = roleBindings[i % roleBindings.length];
      checkCreateOverLimit(ORG_ADMIN, roleBinding[0], roleBinding[1], roleBinding[2]);
    }
  }

  @Test
  public void testCreateTooManyCloudRoleBindingsWithRbacQuotasFeature() throws Exception {
    // A fresh uniquified organization, so only bindings made here count toward its quotas.
    String orgCrn = TestIndependenceUtil.uniquify("crn://confluent.cloud/organization=org-");
    String[][] roleBindingsOrgEnvScope = {
        {"u-org1", "OrganizationAdmin", orgCrn},
        {"u-env1", "EnvironmentAdmin", orgCrn + "/environment=env-d1"}};

    // These bindings sit at cloud-cluster scope and below, which the test expects to be counted
    // apart from the organization and environment ones when the flag is on.
    String[][] roleBindingsOrgEnvCloudCluster = {
        {"u-cluster", "CloudClusterAdmin", orgCrn + "/environment=env-d1/cloud-cluster=lkc-ef1234"},
        {"u-kafka", "ResourceOwner", orgCrn + "/environment=env-d1/cloud-cluster=lkc-ef1234/kafka=lkc-ef1234"},
        {"u-topic", "DeveloperRead", orgCrn + "/environment=env-d1/cloud-cluster=lkc-ef1234/kafka=lkc-ef1234/topic=topic1"}};

    // Turns the quota feature on for any argument; the after-method hook turns it off again.
    Mockito.doReturn(true)
        .when(getFeatureConfigurationService())
        .isRbacLimitsEnable(Mockito.anyString());

    // The super-user grant is the first organization-scope binding.
    Response<V2SingleRoleBindingResponse> response = suCloudClient.createRoleBinding(new V2RoleBinding(null,
        RoleCrudUtil.kafkaPrincipalString(ORG_ADMIN), "OrganizationAdmin", orgCrn)).execute();
    Assert.assertTrue(response.isSuccessful());
    // The 999 creates alternate between the two rows, for example i=1 gives the environment row
    // and i=2 the organization row.
    for (int i = 1; i < 1000; i++) {
      // these should all be successes, should be created at scope level orgcrn
      String[] roleBinding = roleBindingsOrgEnvScope[i % roleBindingsOrgEnvScope.length];
      checkCreateSuccessAtScopeLevel(ORG_ADMIN, "organization", roleBinding[0], roleBinding[1], roleBinding[2]);
    }
    // Both organization-scope and environment-scope creates must now be refused with 402.
    for (int i = 0; i < roleBindingsOrgEnvScope.length; i++) {
      // these should all be failures for ORG/ENV scope role bindings
      String[] roleBinding = roleBindingsOrgEnvScope[i % roleBindingsOrgEnvScope.length];
      checkCreateOverLimit(ORG_ADMIN, roleBinding[0], roleBinding[1], roleBinding[2]);
    }
    // Counts how many bindings the loop below really deletes, so that exactly that many are
    // recreated.
    int totalDeleted = 5;
    Response<V2ListResponse<V2SingleRoleBindingResponse>> response1 =
            orgAdminClient.listRoleBindings(null, "OrganizationAdmin", orgCrn + "/*", 10, null, null).execute();
    Assert.assertTrue(response1.isSuccessful());
    // Reads entries 0 to 4 of the listing, so the listing must return at least five bindings.
    for (int i = 0; i < 5; i++) {
        // First delete 5 role bindings, expect at least one successful, but no error
        V2RoleBinding roleBinding = response1.body().data.get(i).getV2RoleBinding();
        // The org admin may not remove its own org admin binding, so that entry is skipped and the
        // count drops; if it is among the first five, 4 are deleted and 4 recreated.
        if (roleBinding.getPrincipal().equals(RoleCrudUtil.kafkaPrincipalString(ORG_ADMIN))) {
            // We cannot delete self role binding
            totalDeleted--;
            continue;
        }
        Assert.assertTrue(orgAdminClient.deleteRoleBinding(roleBinding).execute().isSuccessful());
    }
    // Recreates one binding per freed slot, cycling from the organization row.
    for (int i = 0; i < totalDeleted; i++) {
      // now add more org-env role bindings
      String[] roleBinding = roleBindingsOrgEnvScope[i % roleBindingsOrgEnvScope.length];
      checkCreateSuccessAtScopeLevel(ORG_ADMIN, "organization", roleBinding[0], roleBinding[1], roleBinding[2]);
    }

    // let us test org/env/cloud-cluster scope now.

      System.out.println("Starting test org/env/cloudcluster scope");
    // These creates succeed although organization and environment creates were just refused,
    // showing that with the flag on the cloud-cluster bindings have a limit of their own; 500
    // creates fill it.
    for (int i = 0; i < 500; i++) {
      // these should all be successes, should be created at scope level orgcrn
      String[] roleBinding = roleBindingsOrgEnvCloudCluster[i % roleBindingsOrgEnvCloudCluster.length];
      checkCreateSuccessAtScopeLevel(ORG_ADMIN, "organization", roleBinding[0], roleBinding[1], roleBinding[2]);
    }
    // Every cloud-cluster-scope row must now be refused with 402.
    for (int i = 0; i < roleBindingsOrgEnvCloudCluster.length; i++) {
      // these should all be failures for ORG/ENV/Cloud-Cluster scope role bindings
      String[] roleBinding = roleBindingsOrgEnvCloudCluster[i % roleBindingsOrgEnvCloudCluster.length];
      checkCreateOverLimit(ORG_ADMIN, roleBinding[0], roleBinding[1], roleBinding[2]);
    }
    // Reset for the second delete round.
    totalDeleted = 5;
    // Lists ResourceOwner bindings under the cloud cluster, again reading at most 10 and deleting
    // the first five.
    Response<V2ListResponse<V2SingleRoleBindingResponse>> response2 =
        orgAdminClient.listRoleBindings(null, "ResourceOwner", orgCrn + "/environment=env-d1/cloud-cluster=lkc-ef1234/*", 10, null, null).execute();
    Assert.assertTrue(response2.isSuccessful());
    for (int i = 0; i < 5; i++) {
      // delete 5 role bindings, expect at least one successful, but no error
      V2RoleBinding roleBinding = response2.body().data.get(i).getV2RoleBinding();
      // Same self-binding guard as in the first round.
      if (roleBinding.getPrincipal().equals(RoleCrudUtil.kafkaPrincipalString(ORG_ADMIN))) {
        // Cannot delete self role binding
        totalDeleted--;
        continue;
      }
        Assert.assertTrue(orgAdminClient.deleteRoleBinding(roleBinding).execute().isSuccessful());
    }
    // Refills exactly the slots freed above, cycling from the cloud-cluster row.
    for (int i = 0; i < totalDeleted; i++) {
      String[] roleBinding = roleBindingsOrgEnvCloudCluster[i % roleBindingsOrgEnvCloudCluster.length];
      checkCreateSuccessAtScopeLevel(ORG_ADMIN, "organization", roleBinding[0], roleBinding[1], roleBinding[2]);
    }
  }

  @Test
  public void testRemoveSelfRoleBindings() throws IOException {
    // Extra environment and cloud-cluster bindings held by the org admin itself.
    V2RoleBinding envBinding = new V2RoleBinding(null,
        RoleCrudUtil.kafkaPrincipalString(ORG_ADMIN), "EnvironmentAdmin", envCrn);
    V2RoleBinding ccBinding = new V2RoleBinding(null,
        RoleCrudUtil.kafkaPrincipalString(ORG_ADMIN), "CloudClusterAdmin", clusterCrn);
    Assert.assertTrue(orgAdminClient.createRoleBinding(envBinding).execute().isSuccessful());
    Assert.assertTrue(orgAdminClient.createRoleBinding(ccBinding).execute().isSuccessful());
    Assert.assertTrue(orgAdminClient.deleteRoleBinding(envBinding).execute().isSuccessful());
    // The org admin may remove its own lower-scope bindings, but the final assertion expects its
    // own org admin binding, orgAdminOrgAdminRb, to be kept.
    Assert.assertTrue(orgAdminClient.deleteRoleBinding(ccBinding).execute().isSuccessful());
    // cannot remove rolebinding org admin org admin
    Assert.assertFalse(orgAdminClient.deleteRoleBinding(orgAdminOrgAdminRb).execute().isSuccessful());
  }

  @Test
  public void testRemoveSelfRoleBindingsById() throws IOException {
    V2RoleBinding envBinding = new V2RoleBinding(null,
        RoleCrudUtil.kafkaPrincipalString(ORG_ADMIN), "EnvironmentAdmin", envCrn);
    V2RoleBinding ccBinding = new V2RoleBinding(null,
        RoleCrudUtil.kafkaPrincipalString(ORG_ADMIN), "CloudClusterAdmin", clusterCrn);
    // Same scenario as the previous test, with every delete made by id.
    Response<V2SingleRoleBindingResponse> envResponse = orgAdminClient.createRoleBinding(envBinding).execute();
    Response<V2SingleRoleBindingResponse> ccResponse = orgAdminClient.createRoleBinding(ccBinding).execute();
    Assert.assertTrue(envResponse.isSuccessful());
    Assert.assertTrue(ccResponse.isSuccessful());
    // Ids come from the create responses; the org admin's own org-level binding is looked up by
    // its stored id.
    Assert.assertTrue(orgAdminClient.deleteRoleBindingById(envResponse.body().id).execute().isSuccessful());
    Assert.assertTrue(orgAdminClient.deleteRoleBindingById(ccResponse.body().id).execute().isSuccessful());
    // cannot remove rolebinding org admin org admin
    Assert.assertFalse(orgAdminClient.deleteRoleBindingById(orgAdminOrgAdminRb.getId()).execute().isSuccessful());
  }

  @Test
  public void testRemoveOtherOrgAdminRoleBinding() throws IOException {
    // MULTI_ADMIN is a different principal from the caller.
    V2RoleBinding v2RoleBinding = new V2RoleBinding(null,
        RoleCrudUtil.kafkaPrincipalString(MULTI_ADMIN), "OrganizationAdmin", orgCrn);
    Assert.assertTrue(orgAdminClient.createRoleBinding(v2RoleBinding).execute().isSuccessful());
    // Unlike the caller's own binding, another principal's org admin binding may be removed.
    Assert.assertTrue(orgAdminClient.deleteRoleBinding(v2RoleBinding).execute().isSuccessful());
  }

  @Test
  public void testRemoveOtherOrgAdminRoleBindingById() throws IOException {
    V2RoleBinding v2RoleBinding = new V2RoleBinding(null,
        RoleCrudUtil.kafkaPrincipalString(MULTI_ADMIN), "OrganizationAdmin", orgCrn);
    Response<V2SingleRoleBindingResponse> response = orgAdminClient.createRoleBinding(v2RoleBinding).execute();
    Assert.assertTrue(response.isSuccessful());
    // The same holds when the delete is made by id.
    Assert.assertTrue(orgAdminClient.deleteRoleBindingById(response.body().id).execute().isSuccessful());
  }

  @Test
  public void testCreateRoleBindingJSON() {
    // add basic auth header for the flow service admin
    String authToken = Credentials.basic("flowserviceadmin", "flowserviceadmin");
    // A fixed principal is enough here because the organization CRN is uniquified, so the binding
    // is new on every run.
    String principalStr = RoleCrudUtil.kafkaPrincipalString("u-json");
    String crn = "crn://confluent.cloud/organization=" + TestIndependenceUtil.uniquify("org");
    // The template is written with single quotes and turned into valid JSON by swapping them for
    // double quotes before the values are filled in.
    String body = "{'principal':'%s', 'crn_pattern':'%s', 'role_name':'OrganizationAdmin'}"
        .replace("'", "\"");
    body = String.format(body, principalStr, crn);
    // Posts raw JSON through the JAX-RS client, so the server's parsing of snake_case field names
    // is tested without the Retrofit entity classes.
    javax.ws.rs.core.Response response = client
        .target(String.format("http://localhost:%s/security", actualMdsPort))
        .path("/iam/v2/role-bindings")
        .request("application/json")
        .header("Authorization", authToken)
        .post(Entity.json(body));
    // 201 is the status expected from a create.
    Assert.assertEquals(response.getStatus(), 201);
    String responseStr = response.readEntity(String.class);
    // Expected response in JsonUtils' relaxed single-quote form; the fields that change per call
    // are null here and are nulled in the actual map below so they drop out of the comparison.
    String expectedJavason = " {" +
        "    'api_version': 'iam/v2',    'kind': 'RoleBinding',    'id': null,    " +
        "'principal': '" + principalStr +
        "',    'role_name': 'OrganizationAdmin',    'crn_pattern': '" + crn +
        "',    'metadata': {      'self': null,      'created_at': null    }  } ";
    // Key presence is checked first, because nulling a field that is missing would make the
    // comparison pass without it.
    Map<String, Object> jsonMap = JsonUtils.jsonToMap(responseStr);
    // make sure id and metadata are returned
    if (!jsonMap.containsKey("id")
        || !jsonMap.containsKey("metadata")) {
      Assert.fail("Response object doesn't contain at least one of 'id' or 'metadata'");
    }
    // Serializing the nested metadata and parsing it again yields a Map<String, Object> that can
    // be edited and put back.
    Map<String, Object> metadataMap = JsonUtils.jsonToMap(JsonUtils.toJsonString(jsonMap.get("metadata")));
    // make sure self and created_at are returned
    if (!metadataMap.containsKey("self")
        || !metadataMap.containsKey("created_at")) {
      Assert.fail("Response object doesn't contain at least one of 'self' or 'created_at'");
    }
    // Blanking the id, self and created_at values leaves only stable fields to compare against the
    // template.
    jsonMap.put("id", null);
    metadataMap.put("self", null);
    metadataMap.put("created_at", null);
    jsonMap.put("metadata", metadataMap);
    // The diff must be empty: no missing, extra or differing fields.
    Diffy.Result diff = diffy.diff(JsonUtils.javason(expectedJavason), jsonMap);
    Assert.assertTrue(diff.isEmpty());
  }

  @Test
  public void testDeleteRoleBindingByIdJSON() throws IOException {
    // Both principal and organization are uniquified, so this binding is distinct from the one in
    // the create JSON test.
    String principalStr = RoleCrudUtil.kafkaPrincipalString(TestIndependenceUtil.uniquify("u-json"));
    String crn = "crn://confluent.cloud/organization=" + TestIndependenceUtil.uniquify("org");
    V2RoleBinding v2RoleBinding = new V2RoleBinding(null,
        principalStr, "OrganizationAdmin", crn);
    // Created by the super-user client; only the delete goes over raw HTTP.
    Response<V2SingleRoleBindingResponse> response = suCloudClient.createRoleBinding(v2RoleBinding).execute();
    Assert.assertTrue(response.isSuccessful());
    String authToken = Credentials.basic("flowserviceadmin", "flowserviceadmin");
    // Sends a DELETE to the role-bindings path followed by the id, authenticated as the flow
    // service admin.
    javax.ws.rs.core.Response jsonResponse = client
        .target(String.format("http://localhost:%s/security", actualMdsPort))
        .path("/iam/v2/role-bindings/" + response.body().getV2RoleBinding().getId())
        .request("application/json")
        .header("Authorization", authToken)
        .delete();
    // 200 is the status expected from a delete.
    Assert.assertEquals(jsonResponse.getStatus(), 200);
    String responseStr = jsonResponse.readEntity(String.class);
    // Same template as for create, with deleted_at added, since a delete response must report when
    // the removal took effect.
    String expectedJavason = " {" +
        "    'api_version': 'iam/v2',    'kind': 'RoleBinding',    'id': null,    " +
        "'principal': '" + principalStr +
        "',    'role_name': 'OrganizationAdmin',    'crn_pattern': '" + crn +
        "',    'metadata': {      'self': null,      'created_at': null,      'deleted_at': null    }  } ";
    Map<String, Object> jsonMap = JsonUtils.jsonToMap(responseStr);
    // make sure id and metadata are returned
    if (!jsonMap.containsKey("id")
        || !jsonMap.containsKey("metadata")) {
      Assert.fail("Response object doesn't contain at least one of 'id' or 'metadata'");
    }
    // deleted_at must be present in addition to self and created_at before the values are blanked.
    Map<String, Object> metadataMap = JsonUtils.jsonToMap(JsonUtils.toJsonString(jsonMap.get("metadata")));
    // make sure self, created_at, and deleted_at are returned
    if (!metadataMap.containsKey("self")
        || !metadataMap.containsKey("created_at")
        || !metadataMap.containsKey("deleted_at")) {
      Assert.fail("Response object doesn't contain at least one of 'self', 'created_at', or 'deleted_at'");
    }
    // All four changing values are nulled so the diff compares only API version, kind, principal,
    // role and CRN.
    jsonMap.put("id", null);
    metadataMap.put("self", null);
    metadataMap.put("created_at", null);
    metadataMap.put("deleted_at", null);
    jsonMap.put("metadata", metadataMap);
    // An empty diff means the delete response has exactly the expected fields and values.
    Diffy.Result diff = diffy.diff(JsonUtils.javason(expectedJavason), jsonMap);
    Assert.assertTrue(diff.isEmpty());
  }
}
