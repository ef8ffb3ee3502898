package cloud.cyvevia;

import static io.confluent.testing.TestIndependenceUtil.uniquify;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.doReturn;
import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertNotNull;
import static org.testng.Assert.assertNull;
import static org.testng.Assert.assertTrue;
import static org.testng.Assert.fail;
import static utils.MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST;

import com.bazaarvoice.jolt.Diffy;
import com.bazaarvoice.jolt.JsonUtils;
import com.google.common.collect.Comparators;

import io.confluent.rbacapi.entities.V2ListResponse;
import io.confluent.rbacapi.entities.V2RoleBinding;
import io.confluent.rbacapi.entities.V2SingleRoleBindingResponse;
import io.confluent.rbacapi.retrofit.v2.V2CloudRbacRoleBindingRestApi;
import io.confluent.rbacapi.retrofit.v2.V2CloudRbacRoleBindingRestRetrofitFactory;
import io.confluent.security.authorizer.ResourcePattern;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;

import okhttp3.Credentials;

import org.testng.SkipException;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.DataProvider;
import org.testng.annotations.Optional;
import org.testng.annotations.Parameters;
import org.testng.annotations.Test;

import retrofit2.Response;

import utils.RoleCrudUtil;

@Test
public class V2CloudRbacRoleBindingListTest extends V2CloudRbacRoleBindingTestBase {

  /**
   * Shared empty expectation for rows where a principal should see nothing at a scope, either
   * exactly or inclusively. Collections.emptyList() is immutable, so no row or test can add to it
   * by accident.
   */
  private List<ResourcePattern> noBindings = Collections.emptyList();
  /**
   * Backend name taken from the TestNG suite parameter "backend" and set once in setup(). before()
   * reads it for every test method to decide whether pagination tests run at all.
   */
  private String backendType;

  @BeforeClass
  @Parameters("backend")
  public void setup(@Optional("box") final String backendType) {
    this.backendType = backendType;
  }

  @BeforeMethod
  public void before(Method method) {
    // Mockito stub on the feature configuration service: the default page size is 10 for any
    // organization string. Re-applying it before each method undoes the override in
    // testPaginationPageSizeFromLd, and it is the value that paginationCornerCase expects when the
    // page size is 0 or -1.
    doReturn(10).when(getFeatureConfigurationService()).orgRoleBindingsDefaultPageSize(anyString());
    // The match is on the lower-cased method name, so any test whose name contains "pagination" in
    // any letter case is skipped on the topic backend. Examples are testValidPagination and
    // testExpiredPaginationToken. Renaming a test can move it into or out of this skip.
    if ("topic".equals(backendType) && method.getName().toLowerCase().contains("pagination")) {
      // Throwing SkipException from a @BeforeMethod makes TestNG report the test as skipped rather
      // than failed.
      throw new SkipException("Skipping pagination tests for topic-backed rbac");
    }
  }

  @DataProvider
  public Object[][] nonResourceRoleBindingsAtScope() {
    // Bindings placed directly on envCrn. The rows give them at the exact scope only to the org,
    // env, multi and redundant admins. The cluster admin and the resource owners see nothing at
    // envCrn itself.
    List<V2RoleBinding> expectedEnv1Bindings = Arrays.asList(
        envAdminEnvAdminRb, envAdminMetricsViewerRb,
        multiAdminEnvAdminRb, redundantAdminEnvAdminRb);
    // The only binding directly on env2Crn. It is visible just to the org admin and ENV_2_ADMIN;
    // every other principal gets empty lists there.
    List<V2RoleBinding> expectedEnv2Bindings = Arrays.asList(env2AdminEnvAdminRb);
    // Bindings placed directly on clusterCrn. The org, environment, cluster, multi and redundant
    // admins see them at that exact scope. ENV_2_ADMIN and CLUSTER_3_TOPIC_OWNER see nothing
    // there, even inclusively.
    List<V2RoleBinding> expectedEnv1Cluster1Bindings = Arrays.asList(
        ccAdminCCAdminRb, ccAdminMetricsViewerRb,
        multiAdminCCAdminRb, redundantAdminCCAdminRb);
    // Rows are grouped by scope: organization, environment 1, environment 2, cluster 1 and then
    // cluster 2. In the cluster 2 group, every principal, admins included, expects empty lists
    // both exactly and inclusively.
    return new Object[][] {
        // Test admin roles at org level
        {ORG_ADMIN, orgCrn, expectedOrgBindings, org1Rolebindings},
        {REDUNDANT_ADMIN, orgCrn, expectedOrgBindings, org1Rolebindings},
        {ENV_ADMIN, orgCrn, noBindings, org1RolebindingsEnvAndBelow},
        {ENV_2_ADMIN, orgCrn, noBindings, org1RolebindingsEnv2AndBelow},
        {C_C_ADMIN, orgCrn, noBindings, org1RolebindingsCCAndBelow},
        {MULTI_ADMIN, orgCrn, noBindings, org1RolebindingsEnvAndBelow},
        // Test non-admin users at org level
        {CLUSTER_OWNER, orgCrn, noBindings, clusterBinding},
        {TOPIC_OWNER, orgCrn, noBindings, topicBindings},
        {TOPIC_WILDCARD_OWNER, orgCrn, noBindings, topicWildcardBindings},
        {TOPIC_PREFIX_OWNER, orgCrn, noBindings, topicPrefixBindings},
        {GROUP_OWNER, orgCrn, noBindings, groupBindings},
        {GROUP_WILDCARD_OWNER, orgCrn, noBindings, groupWildcardBindings},
        {GROUP_PREFIX_OWNER, orgCrn, noBindings, groupPrefixBindings},
        {DEVELOPER, orgCrn, noBindings, developerBindings},
        {CLUSTER_3_TOPIC_OWNER, orgCrn, noBindings, cluster3TopicBinding},
        // Test at environment 1
        {ORG_ADMIN, envCrn, expectedEnv1Bindings, org1RolebindingsEnvAndBelow},
        {ENV_ADMIN, envCrn, expectedEnv1Bindings, org1RolebindingsEnvAndBelow},
        {MULTI_ADMIN, envCrn, expectedEnv1Bindings, org1RolebindingsEnvAndBelow},
        {REDUNDANT_ADMIN, envCrn, expectedEnv1Bindings, org1RolebindingsEnvAndBelow},
        {ENV_2_ADMIN, envCrn, noBindings, noBindings},
        {C_C_ADMIN, envCrn, noBindings, org1RolebindingsCCAndBelow},
        {CLUSTER_OWNER, envCrn, noBindings, clusterBinding},
        {TOPIC_OWNER, envCrn, noBindings, topicBindings},
        {TOPIC_WILDCARD_OWNER, envCrn, noBindings, topicWildcardBindings},
        {TOPIC_PREFIX_OWNER, envCrn, noBindings, topicPrefixBindings},
        {GROUP_OWNER, envCrn, noBindings, groupBindings},
        {GROUP_WILDCARD_OWNER, envCrn, noBindings, groupWildcardBindings},
        {GROUP_PREFIX_OWNER, envCrn, noBindings, groupPrefixBindings},
        {DEVELOPER, envCrn, noBindings,  developerBindings},
        {CLUSTER_3_TOPIC_OWNER, envCrn, noBindings, cluster3TopicBinding},
        // Test at environment 2
        {ORG_ADMIN, env2Crn, expectedEnv2Bindings, org1RolebindingsEnv2AndBelow},
        {ENV_2_ADMIN, env2Crn, expectedEnv2Bindings, org1RolebindingsEnv2AndBelow},
        {ENV_ADMIN, env2Crn, noBindings, noBindings},
        {MULTI_ADMIN, env2Crn, noBindings, noBindings},
        {C_C_ADMIN, env2Crn, noBindings, noBindings},
        {CLUSTER_OWNER, env2Crn, noBindings, noBindings},
        {TOPIC_OWNER, env2Crn, noBindings, noBindings},
        {TOPIC_WILDCARD_OWNER, env2Crn, noBindings, noBindings},
        {TOPIC_PREFIX_OWNER, env2Crn, noBindings, noBindings},
        {GROUP_OWNER, env2Crn, noBindings, noBindings},
        {GROUP_WILDCARD_OWNER, env2Crn, noBindings, noBindings},
        {GROUP_PREFIX_OWNER, env2Crn, noBindings, noBindings},
        {DEVELOPER, env2Crn, noBindings, noBindings},
        {CLUSTER_3_TOPIC_OWNER, env2Crn, noBindings, noBindings},
        // Test at cluster 1
        {ORG_ADMIN, clusterCrn, expectedEnv1Cluster1Bindings, org1RolebindingsCCAndBelow},
        {ENV_ADMIN, clusterCrn, expectedEnv1Cluster1Bindings, org1RolebindingsCCAndBelow},
        {C_C_ADMIN, clusterCrn, expectedEnv1Cluster1Bindings, org1RolebindingsCCAndBelow},
        {MULTI_ADMIN, clusterCrn, expectedEnv1Cluster1Bindings, org1RolebindingsCCAndBelow},
        {REDUNDANT_ADMIN, clusterCrn, expectedEnv1Cluster1Bindings, org1RolebindingsCCAndBelow},
        {ENV_2_ADMIN, clusterCrn, noBindings, noBindings},
        {CLUSTER_OWNER, clusterCrn, noBindings, clusterBinding},
        {TOPIC_OWNER, clusterCrn, noBindings, topicBindings},
        {TOPIC_WILDCARD_OWNER, clusterCrn, noBindings, topicWildcardBindings},
        {TOPIC_PREFIX_OWNER, clusterCrn, noBindings, topicPrefixBindings},
        {GROUP_OWNER, clusterCrn, noBindings, groupBindings},
        {GROUP_WILDCARD_OWNER, clusterCrn, noBindings, groupWildcardBindings},
        {GROUP_PREFIX_OWNER, clusterCrn, noBindings, groupPrefixBindings},
        {DEVELOPER, clusterCrn, noBindings, developerBindings},
        {CLUSTER_3_TOPIC_OWNER, clusterCrn, noBindings, noBindings},
        // Test at cluster 2
        {ORG_ADMIN, envCluster2Crn, noBindings, noBindings},
        {ENV_ADMIN, envCluster2Crn, noBindings, noBindings},
        {MULTI_ADMIN, envCluster2Crn, noBindings, noBindings},
        {ENV_2_ADMIN, envCluster2Crn, noBindings, noBindings},
        {C_C_ADMIN, envCluster2Crn, noBindings, noBindings},
        {CLUSTER_OWNER, envCluster2Crn, noBindings, noBindings},
        {TOPIC_OWNER, envCluster2Crn, noBindings, noBindings},
        {TOPIC_WILDCARD_OWNER, envCluster2Crn, noBindings, noBindings},
        {TOPIC_PREFIX_OWNER, envCluster2Crn, noBindings, noBindings},
        {GROUP_OWNER, envCluster2Crn, noBindings, noBindings},
        {GROUP_WILDCARD_OWNER, envCluster2Crn, noBindings, noBindings},
        {GROUP_PREFIX_OWNER, envCluster2Crn, noBindings, noBindings},
        {DEVELOPER, envCluster2Crn, noBindings, noBindings},
        {CLUSTER_3_TOPIC_OWNER, envCluster2Crn, noBindings, noBindings},
    };
  }

  @Test(dataProvider = "nonResourceRoleBindingsAtScope")
  public void testNonResourceRoleBindingsAtScope(String principal,
                                                 String crn,
                                                 List<V2RoleBinding> expectedBindings,
                                                 List<V2RoleBinding> expectedInclusiveBindings) throws Exception {
    // The client is looked up by principal name, so authorization is decided for that principal
    // and not for a shared admin.
    V2CloudRbacRoleBindingRestApi selfRbacRestApi = retrofitClients.get(principal);
    // Arguments in the order the calls in this class use them: principal filter, role name filter,
    // CRN pattern, page size, page token and list of excluded principals. Null filters and a null
    // token ask for the first unfiltered page.
    Response<V2ListResponse<V2SingleRoleBindingResponse>> response =
        selfRbacRestApi.listRoleBindings(null, null, crn, expectedBindings.size(), null, null).execute();
    // checkListResponse, inherited from the base class, receives the expected status, the expected
    // bindings and the api version string "iam/v2".
    checkListResponse(response, 200, expectedBindings, "iam/v2");

    response = selfRbacRestApi.listRoleBindings(null, null, crn + "/*", expectedInclusiveBindings.size(), null, null).execute();
    checkListResponse(response, 200, expectedInclusiveBindings, "iam/v2");
  }

  /**
   * Number of full pages needed to read MAX_NUM_RB_RETURNED_FROM_ORG_1 bindings at the given page
   * size. If that total were 13, a page size of 5 gives 2 full pages, and any page size above 13
   * gives 0. A page size of 0 would throw ArithmeticException, but validPagination only passes
   * sizes of 1 or more.
   */
  private int calcNumPages(int pageSize) {
    return Math.floorDiv(MAX_NUM_RB_RETURNED_FROM_ORG_1, pageSize);
  }

  /**
   * Items left for one last, partial page. With the same total of 13 and page size 5 this is 3.
   * When the page size divides the total, for example 13 itself, it is 0 and no partial page is
   * read.
   */
  private int calcRemainder(int pageSize) {
    return Math.floorMod(MAX_NUM_RB_RETURNED_FROM_ORG_1, pageSize);
  }

  // 1. We want to test different partition sizes, and make sure partitioning does not mess up the order.
  //    Therefore the page size ranges between 1 and max possible page size
  //    `MAX_NUM_RB_RETURNED_FROM_ORG_1`.
  // 2. We want to test values higher than `MAX_NUM_RB_RETURNED_FROM_ORG_1` to make sure that the
  //    correct `next` token is returned. Also, 100 is the max page size.
  // 3. The last 1 to 2 data points in the validPagination data set is for the purpose of hand-testing
  //    the default page size. To do that, one might have to lower MAX_NUM_RB_RETURNED_FROM_ORG_1 to
  //    e.g. 5, and comment out the line `doReturn` in function `before`.
  @DataProvider
  public Object[][] validPagination() {
    // Each row holds page size, number of full pages and remainder. Indices 0 to
    // MAX_NUM_RB_RETURNED_FROM_ORG_1 - 1 cover page sizes 1 to that maximum. The two extra slots
    // hold the larger page sizes set below.
    Object[][] objects = new Object[MAX_NUM_RB_RETURNED_FROM_ORG_1 + 2][3];
    // pageSize runs from 1 to MAX_NUM_RB_RETURNED_FROM_ORG_1 inclusive and is stored at index
    // pageSize - 1. Row 0 is page size 1, which needs one page per binding and leaves remainder 0.
    // The last row in the loop is page size equal to the total, which gives one full page and
    // remainder 0.
    for (int pageSize = 1; pageSize < MAX_NUM_RB_RETURNED_FROM_ORG_1 + 1; ++pageSize) {
      int numPages = calcNumPages(pageSize);
      int remainder = calcRemainder(pageSize);
      objects[pageSize-1] = new Object[] {pageSize, numPages, remainder};
    }
    // test the case of page size higher than MAX_NUM_RB_RETURNED_FROM_ORG_1
    int nPlusOne = MAX_NUM_RB_RETURNED_FROM_ORG_1 + 1;
    // For a size one above the total, calcNumPages gives 0 and calcRemainder gives the whole
    // total. testValidPagination then skips its loop and reads everything in the single remainder
    // request, whose next token must be null.
    objects[MAX_NUM_RB_RETURNED_FROM_ORG_1] = new Object[] {nPlusOne, calcNumPages(nPlusOne), calcRemainder(nPlusOne)};
    // Page size 100 takes the same path as the row above whenever the total is below 100. The
    // comment above names 100 as the largest allowed page size.
    objects[MAX_NUM_RB_RETURNED_FROM_ORG_1 + 1] = new Object[] {100, calcNumPages(100), calcRemainder(100)};
    return objects;
  }

  // Test that for `numPages` - 1 iterations, there is a `next` token,
  // but the last iteration does not result in a `next` token.
  @Test(dataProvider = "validPagination")
  public void testValidPagination(int pageSize, int numPages, int remainder) throws IOException {
    // Reads the whole org tree as org admin and feeds each page's next token into the following
    // request. next starts as null, which asks for the first page.
    V2CloudRbacRoleBindingRestApi restApi = retrofitClients.get(ORG_ADMIN);
    String next = null;
    Response<V2ListResponse<V2SingleRoleBindingResponse>> response = null;
    List<V2SingleRoleBindingResponse> allRoleBindings = new ArrayList<>();
    for (int i = 0; i < numPages; ++i) {
      response =
          restApi.listRoleBindings(null, null,orgCrn + "/*", pageSize, next, null).execute();
      assertTrue(response.isSuccessful());
      // Inside the loop, every page must be completely full. Only the extra request after the loop
      // may return fewer items.
      assertEquals(response.body().data.size(), pageSize);
      next = response.body().metadata.next;
      // Every full page carries a token, except the final full page when nothing is left over.
      // When there is a remainder, the final full page still points to the partial page. For
      // example, with total 13 and size 5, pages 1 and 2 both carry tokens, and the third request
      // returns 3 items and no token.
      if (i == numPages - 1 && remainder == 0) {
        assertNull(next);
      } else {
        assertNotNull(next);
      }
      allRoleBindings.addAll(response.body().data);
    }

    if (remainder != 0) {
      // one more call to read the remaining data points
      response =
          restApi.listRoleBindings(null, null,orgCrn + "/*", pageSize, next, null).execute();
      assertTrue(response.isSuccessful());
      // The partial page holds exactly the leftover count. The token must then disappear, or a
      // client would loop over an empty tail.
      assertEquals(response.body().data.size(), remainder);
      next = response.body().metadata.next;
      assertNull(next);
      allRoleBindings.addAll(response.body().data);
    }

    // The concatenated pages must be strictly increasing by binding id. This fails when a binding
    // repeats across a page boundary or when pages arrive out of order, so it shows paging keeps
    // one id order across requests.
    assertTrue(Comparators.isInStrictOrder(allRoleBindings, Comparator.comparing(singleResponse -> singleResponse.getV2RoleBinding().getId())));
    // Passes the last page's response together with every binding collected over all pages. The
    // collected bindings must match the full org1Rolebindings fixture.
    checkListResponsePaginated(response, allRoleBindings, org1Rolebindings, "iam/v2");
  }

  /**
   * Three single-filter cases: principal only, role name only, and excluded principals only. Each
   * expectation is built by applying the same filter to org1Rolebindings locally, so the rows
   * follow any change to the fixtures without edits here.
   */
  @DataProvider
  public Object[][] validPaginationWithNonNullFilters() {
    final String principalFilter = RoleCrudUtil.kafkaPrincipalString(ORG_ADMIN);
    final String roleFilter = "OrganizationAdmin";
    final List<String> excludePrincipalFilter = Arrays.asList(RoleCrudUtil.kafkaPrincipalString(ORG_ADMIN));

    return new Object[][] {
      {principalFilter, null, Collections.emptyList(),
       org1Rolebindings.stream().filter(rb -> principalFilter.equals(rb.getPrincipal())).collect(Collectors.toList())
      },
      {null, roleFilter, Collections.emptyList(),
       org1Rolebindings.stream().filter(rb -> roleFilter.equals(rb.getRoleName())).collect(Collectors.toList())
      },
      {null, null, excludePrincipalFilter,
       org1Rolebindings.stream().filter(rb -> !excludePrincipalFilter.contains(rb.getPrincipal())).collect(Collectors.toList())
      }
    };
  }

  @Test(dataProvider = "validPaginationWithNonNullFilters")
  public void testValidPaginationWithNonNullFilters(String principalFilter, String roleFilter, List<String> excludePrincipalFilter, List<V2RoleBinding> expectedRoleBindings) throws IOException {
    V2CloudRbacRoleBindingRestApi restApi = retrofitClients.get(ORG_ADMIN);
    // First reads the whole filtered set in one page sized to the expected count, so the result
    // can be checked before paging starts.
    Response<V2ListResponse<V2SingleRoleBindingResponse>> response = restApi.listRoleBindings(
      principalFilter, roleFilter, orgCrn + "/*", expectedRoleBindings.size(), null, excludePrincipalFilter
    ).execute();
    assertTrue(response.isSuccessful());
    checkListResponse(response, 200, expectedRoleBindings, "iam/v2");

    // After the check above passes, this equals the number of matching bindings. The loop below
    // then makes exactly that many single-item requests.
    int expectedNumRoleBindings = response.body().data.size();
    List<V2SingleRoleBindingResponse> collectedRoleBindingsThroughPagination = new ArrayList<>();
    String next = null;
    for (int i = 0; i < expectedNumRoleBindings; i++) {
      // The same filters are sent with every token. testPaginationApiParamModification shows that
      // a token replayed with different filters is rejected with 400.
      response = restApi.listRoleBindings(
          principalFilter, roleFilter, orgCrn + "/*", 1, next, excludePrincipalFilter
      ).execute();
      assertTrue(response.isSuccessful());
      collectedRoleBindingsThroughPagination.addAll(response.body().data);

      next = response.body().metadata.next;
      // The token must vanish exactly on the last item. With 3 matching bindings, pages 1 and 2
      // carry a token and page 3 does not.
      if (i == expectedNumRoleBindings - 1) {
        assertNull(next);
      } else {
        assertNotNull(next);
      }
    }
    // Passes the last response and the bindings gathered one per page. They must equal the locally
    // filtered expectation, in the same way as the single-page read above.
    checkListResponsePaginated(response, collectedRoleBindingsThroughPagination, expectedRoleBindings, "iam/v2");
  }

  @Test
  public void testUsePaginationTokenTwice() throws IOException {
    // Checks that replaying one token returns the same page again, so using a token does not
    // consume it or move it forward.
    V2CloudRbacRoleBindingRestApi restApi = retrofitClients.get(ORG_ADMIN);

    Response<V2ListResponse<V2SingleRoleBindingResponse>> response =
        restApi.listRoleBindings(null, null, orgCrn + "/*", 1, null, null).execute();
    assertTrue(response.isSuccessful());
    String next = response.body().metadata.next;
    // The org tree holds more than one binding, so a first page of one must leave a token behind.
    assertNotNull(next);

    response
      = restApi.listRoleBindings(null, null,orgCrn + "/*", 1, next, null).execute();
    assertTrue(response.isSuccessful());
    List<V2SingleRoleBindingResponse> firstList = response.body().data;

    response
        = restApi.listRoleBindings(null, null,orgCrn + "/*", 1, next, null).execute();
    assertTrue(response.isSuccessful());
    List<V2SingleRoleBindingResponse> secondList = response.body().data;

    // Sizes are compared first so that get(i) stays inside both lists while the ids are compared
    // position by position.
    assertEquals(firstList.size(), secondList.size());
    for (int i = 0; i < firstList.size(); ++i) {
      String firstId = firstList.get(i).getV2RoleBinding().getId();
      String secondId = secondList.get(i).getV2RoleBinding().getId();
      assertEquals(firstId, secondId);
    }
  }

  /**
   * Checks that pagination stays consistent while role bindings are added and removed between page requests:
   * 1. Create an org admin rb for U_PAG_ORG_ADMIN, recreating it until the fourth character of its id is not
   *    after 'u', then create an environment admin rb under the same org.
   * 2. List rbs under the org scope with page size 1; one rb and a non-null next page token come back.
   * 3. Create MetricsViewer rbs until one gets an id not lower than the org admin rb id.
   * 4. Use the next page token with page sizes 1 and 2; the single remaining rb is not a MetricsViewer rb
   *    and the next page token is null.
   * 5. List all rbs in one page, then list again with page size 1 to get a fresh next page token.
   * 6. Delete the last created MetricsViewer rb and page through the rest with the token from step 5.
   */
  @Test
  public void testPaginationConsistency() throws IOException {
    // A fresh organization and user keep this test's bindings apart from the shared fixtures. The
    // counts asserted below therefore involve only bindings created here.
    String paginationOrgCrn = uniquify("crn://confluent.cloud/organization=org-");
    String paginationEnvCrn = paginationOrgCrn + "/environment=foo";
    final String U_PAG_ORG_ADMIN = uniquify("u-pagination-org");
    ldapCrud.createUsers(U_PAG_ORG_ADMIN);

    // Stays empty until the first binding exists. The delete inside the loop runs only once
    // response is non-null, and by then this holds the previous attempt's id.
    String orgAdminRbId = "";
    Response<V2SingleRoleBindingResponse> response = null;
    // recreate the U_PAG_ORG_ADMIN rb until the fourth character of its id is not after 'u'
    do {
      if (response != null) {
        // On a retry, the previous attempt's binding is deleted before a new one is created, so
        // the user keeps a single OrganizationAdmin binding in this organization.
        response = suCloudClient.deleteRoleBindingById(orgAdminRbId).execute();
        assertTrue(response.isSuccessful());
      }

      response = suCloudClient.createRoleBinding(new V2RoleBinding(
          null, RoleCrudUtil.kafkaPrincipalString(U_PAG_ORG_ADMIN), "OrganizationAdmin", paginationOrgCrn
      )).execute();
      assertTrue(response.isSuccessful());

      // Binding ids begin with "rb-" (see badGetRoleBinding), so charAt(3) is the first character
      // after that prefix. The loop retries while that character sorts after 'u'. A low leading
      // character leaves more ids that compare at or above this one, which the MetricsViewer loop
      // below waits for.
      orgAdminRbId = response.body().getV2RoleBinding().getId();
    } while (orgAdminRbId.charAt(3) > 'u');

    // All later calls run as the new org admin through a client built for it against the test
    // server's host and port.
    V2CloudRbacRoleBindingRestApi restApi =
        V2CloudRbacRoleBindingRestRetrofitFactory.build(DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort, U_PAG_ORG_ADMIN);

    // create an environment admin rb under paginationOrgCrn
    response = restApi.createRoleBinding(new V2RoleBinding(
        null, RoleCrudUtil.kafkaPrincipalString(U_PAG_ORG_ADMIN), "EnvironmentAdmin", paginationEnvCrn
    )).execute();
    assertTrue(response.isSuccessful());

    // list rbs with paginationOrgCrn, pageSize = 1 and pageToken = null,
    // we should get just one rb and a non null next token
    Response<V2ListResponse<V2SingleRoleBindingResponse>> listResponse =
        restApi.listRoleBindings(null, null,paginationOrgCrn + "/*", 1, null, null).execute();
    assertTrue(listResponse.isSuccessful());
    // The organization now holds exactly the two bindings made above. A page of one therefore
    // returns one binding and leaves a token for the other.
    assertEquals(listResponse.body().data.size(), 1);
    String next = listResponse.body().metadata.next;
    assertNotNull(next);

    // Create MetricsViewer rbs until one gets an id not lower than the org admin rb id
    int numMetricsViewerRbs = 0;
    // numMetricsViewerRbs counts the created MetricsViewer bindings. Each binding is for a
    // distinct principal, made by appending the counter to the user name.
    String metricsViewerRbId = "";
    do {
      response = restApi.createRoleBinding(new V2RoleBinding(
          null, RoleCrudUtil.kafkaPrincipalString(U_PAG_ORG_ADMIN + numMetricsViewerRbs),"MetricsViewer", paginationOrgCrn
      )).execute();
      assertTrue(response.isSuccessful());
      metricsViewerRbId = response.body().getV2RoleBinding().getId();
      ++numMetricsViewerRbs;
    } while (metricsViewerRbId.compareTo(orgAdminRbId) < 0);

    listResponse =
        restApi.listRoleBindings(null, null,paginationOrgCrn + "/*", 1, next, null).execute();
    assertTrue(listResponse.isSuccessful());
    assertEquals(listResponse.body().data.size(), 1);
    // rbs created after the token was issued must not show up on the next page
    assertFalse(listResponse.body().data.get(0).roleName.equals("MetricsViewer"));
    String newNext = listResponse.body().metadata.next;
    assertNull(newNext);

    listResponse =
        restApi.listRoleBindings(null, null,paginationOrgCrn + "/*", 2, next, null).execute();
    assertTrue(listResponse.isSuccessful());
    assertEquals(listResponse.body().data.size(), 1);
    assertFalse(listResponse.body().data.get(0).roleName.equals("MetricsViewer"));

    newNext = listResponse.body().metadata.next;
    assertNull(newNext);

    // use a large page size so that all elements should appear in one page
    if (2 + numMetricsViewerRbs > 100) {
      fail("Asking for more than max page size. Double check the rb ids of the created MV rbs.");
    }
    listResponse =
        restApi.listRoleBindings(
            null, null, paginationOrgCrn + "/*", 2 + numMetricsViewerRbs, null, null
        ).execute();
    assertTrue(listResponse.isSuccessful());
    // A fresh listing without a token does see everything: the org admin binding, the environment
    // admin binding and every MetricsViewer binding.
    assertEquals(listResponse.body().data.size(), 2 + numMetricsViewerRbs);
    // Prints each id to standard output so that a failure can be matched against the id order in
    // the test log.
    listResponse.body().data.forEach((elem) -> System.out.println(elem.id));
    next = listResponse.body().metadata.next;
    assertNull(next);

    // call list again with page size 1
    listResponse =
        restApi.listRoleBindings(null, null, paginationOrgCrn + "/*", 1, null, null).execute();
    assertTrue(listResponse.isSuccessful());
    assertEquals(listResponse.body().data.size(), 1);
    // This new token starts after the first of 2 + numMetricsViewerRbs bindings, which leaves 1 +
    // numMetricsViewerRbs bindings behind it.
    next = listResponse.body().metadata.next;
    assertNotNull(next);

    // Removes the last MetricsViewer binding created, after the token above was issued.
    response = restApi.deleteRoleBindingById(metricsViewerRbId).execute();
    assertTrue(response.isSuccessful());

    // the remaining rbs come back one per page until the token runs out
    for (int i = 0; i < numMetricsViewerRbs; ++i) {
      // Only numMetricsViewerRbs single-item pages follow, and the last one has no token, so the
      // deleted binding is not returned. With 3 MetricsViewer bindings, 5 existed: the first page
      // took 1, 4 were left, and the deletion leaves 3 pages.
      listResponse =
          restApi.listRoleBindings(null, null, paginationOrgCrn + "/*", 1, next, null).execute();
      assertTrue(listResponse.isSuccessful());
      assertEquals(listResponse.body().data.size(), 1);
      next = listResponse.body().metadata.next;
      if (i == numMetricsViewerRbs - 1) {
        assertNull(next);
      } else {
        assertNotNull(next);
      }
    }
  }

  /**
   * Each row gives the parameters replayed with a token: principal, role name, CRN pattern and
   * excluded principals. The test obtains tokens under three different filter sets and expects
   * each row to be accepted for at most one of them.
   */
  @DataProvider
  public Object[][] paginationApiParamModification() {
    return new Object[][] {
        { null, null, orgCrn, Collections.emptyList() },
        { RoleCrudUtil.kafkaPrincipalString(ORG_ADMIN), null, orgCrn, Collections.emptyList() },
        { null, "OrganiztionAdmin", orgCrn, Collections.emptyList() },
        { null, null, envCrn, Collections.emptyList() },
        { null, null, orgCrn, Arrays.asList("abc") },
    };
  }

  @Test(dataProvider = "paginationApiParamModification")
  public void testPaginationApiParamModification(
    String principal, String roleName, String crnPattern, List<String> principalsToExclude
  ) throws IOException {
    V2CloudRbacRoleBindingRestApi restApi = retrofitClients.get(ORG_ADMIN);
    Response<V2ListResponse<V2SingleRoleBindingResponse>> response =
        restApi.listRoleBindings(null, null,orgCrn, 1, null, null).execute();
    assertTrue(response.isSuccessful());
    String next = response.body().metadata.next;
    assertNotNull(next);

    // Replays the token with the row's parameters and page size 0. The server accepts only
    // parameters identical to those the token was issued with and answers 400 otherwise.
    response = restApi.listRoleBindings(principal, roleName,crnPattern, 0, next, principalsToExclude)
        .execute();
    // Only the first row, with no filters, orgCrn and an empty exclusion list, matches the
    // unfiltered token.
    if (principal == null && roleName == null && orgCrn.equals(crnPattern) &&
        Collections.emptyList().equals(principalsToExclude)) {
      assertTrue(response.isSuccessful());
      assertEquals(response.code(), 200);
    } else {
      assertFalse(response.isSuccessful());
      assertEquals(response.code(), 400);
    }

    String roleNameFilter = "OrganizationAdmin";
    String principalFilter = RoleCrudUtil.kafkaPrincipalString(ORG_ADMIN);
    // Same check with a token from a role-name-filtered listing. No row carries exactly
    // "OrganizationAdmin", so every row is expected to get 400 here.
    response = restApi.listRoleBindings(null, roleNameFilter,orgCrn, 1, null, null).execute();
    assertTrue(response.isSuccessful());
    next = response.body().metadata.next;
    assertNotNull(next);
    response = restApi.listRoleBindings(principal, roleName,crnPattern, 0, next, principalsToExclude)
        .execute();
    if (principal == null && roleNameFilter.equals(roleName) && orgCrn.equals(crnPattern) &&
        Collections.emptyList().equals(principalsToExclude)) {
      assertTrue(response.isSuccessful());
      assertEquals(response.code(), 200);
    } else {
      assertFalse(response.isSuccessful());
      assertEquals(response.code(), 400);
    }

    // Token from a principal-filtered listing. Only the second row, with the org admin's principal
    // string and no other filter, repeats those parameters.
    response = restApi.listRoleBindings(principalFilter, null,orgCrn, 1, null, null).execute();
    assertTrue(response.isSuccessful());
    next = response.body().metadata.next;
    assertNotNull(next);
    response = restApi.listRoleBindings(principal, roleName, crnPattern,0, next, principalsToExclude)
        .execute();
    if (principalFilter.equals(principal) && roleName == null && orgCrn.equals(crnPattern) &&
        Collections.emptyList().equals(principalsToExclude)) {
      assertTrue(response.isSuccessful());
      assertEquals(response.code(), 200);
    } else {
      assertFalse(response.isSuccessful());
      assertEquals(response.code(), 400);
    }
  }

  /**
   * Each row gives page size, page token, expected status and expected number of bindings. Page
   * sizes 0 and -1 fall back to the default page size, and an empty token behaves like no token.
   * The token "foo" is rejected with 400.
   */
  @DataProvider
  public Object[][] paginationCornerCase() {
    // Must equal the page size stubbed in before(), because rows with page size 0 or -1 receive
    // that default.
    final int defaultPageSize = 10;

    return new Object[][] {
        { -1, null, 200, defaultPageSize },
        { 0, null, 200, defaultPageSize },
        { 0, null, 200, defaultPageSize },
        { 0, "", 200, defaultPageSize },
        { 0, "foo", 400, defaultPageSize },
    };
  }

  @Test(dataProvider = "paginationCornerCase")
  public void testPaginationCornerCase(
    int pageSize, String pageToken, int expectedCode, int expectedNumBindings
  ) throws IOException {
    V2CloudRbacRoleBindingRestApi restApi = retrofitClients.get(ORG_ADMIN);
    Response<V2ListResponse<V2SingleRoleBindingResponse>> response =
        restApi.listRoleBindings(null, null, orgCrn + "/*", pageSize, pageToken, null).execute();

    assertEquals(response.code(), expectedCode);
    // The binding count is checked only for successful responses, since the 400 row has no list
    // body.
    if (response.code() == 200) {
      assertEquals(response.body().data.size(), expectedNumBindings);
    }
  }

  @Test
  public void testExpiredPaginationToken() throws IOException, InterruptedException {
    V2CloudRbacRoleBindingRestApi restApi = retrofitClients.get(ORG_ADMIN);
    Response<V2ListResponse<V2SingleRoleBindingResponse>> response =
        restApi.listRoleBindings(null, null,orgCrn + "/*", 1, null, null).execute();
    assertTrue(response.isSuccessful());

    // Waits five seconds before using the token. The following assertions pass only if the server
    // treats a token of that age as expired.
    Thread.sleep(5000);
    String next = response.body().metadata.next;
    response =
        restApi.listRoleBindings(null, null,orgCrn + "/*", 1, next, null).execute();
    assertFalse(response.isSuccessful());

    assertEquals(response.code(), 410); // indicate page token has expired
  }

  /**
   * Each row gives a list of principals to exclude and the org1 bindings left after removing those
   * principals, computed locally. The last row excludes every user in users, so nothing is
   * expected back.
   */
  @DataProvider
  public Object[][] excludePrincipals() {
    List<String> orgAdminExcludeList = Arrays.asList(RoleCrudUtil.kafkaPrincipalString(ORG_ADMIN));
    List<String> orgAndEnvAdminExcludeList = Arrays.asList(RoleCrudUtil.kafkaPrincipalString(ORG_ADMIN),
        RoleCrudUtil.kafkaPrincipalString(ENV_ADMIN));
    // Maps each user name to the principal string form the server compares against.
    List<String> allUsersExcludeList = users.stream().map(user -> RoleCrudUtil.kafkaPrincipalString(user)).collect(
      Collectors.toList());

    return new Object[][] {
      // test bindings exclude org admin
      { orgAdminExcludeList,
        org1Rolebindings.stream().filter(rb -> !orgAdminExcludeList.contains(rb.getPrincipal())).collect(Collectors.toList())
      },
      // test bindings exclude org and env admins
      {orgAndEnvAdminExcludeList,
       org1Rolebindings.stream().filter(rb -> !orgAndEnvAdminExcludeList.contains(rb.getPrincipal())).collect(Collectors.toList())
      },
      {allUsersExcludeList, Collections.emptyList()
      }
    };
  }

  @Test(dataProvider = "excludePrincipals")
  public void testExcludePrincipals(List<String> excludePrincipals, List<V2RoleBinding> expectedRoleBindings) throws IOException {
    // Uses the superuser client and a page size of MAX_NUM_RB_RETURNED_FROM_ORG_1, so every
    // remaining org1 binding fits in one page and exclusion is the only thing narrowing the
    // result.
    Response<V2ListResponse<V2SingleRoleBindingResponse>> response
      = suCloudClient.listRoleBindings(null, null,orgCrn + "/*", MAX_NUM_RB_RETURNED_FROM_ORG_1, null, excludePrincipals)
        .execute();
    checkListResponse(response, 200, expectedRoleBindings, "iam/v2");
  }

  @DataProvider
  public Object[][] excludePrincipalsEdgeCase() {
    // Rows pair an exclusion list with the status it should produce.
    return new Object[][] {
      // test param exclude_principals is unspecified. In java retrofit2, unspecified optional param is
      // passed into the api endpoint as null. When the api receives null
      // `exclude_principals`, no RBs are filtered by user.
      { null, 200 },
      // an empty list behaves the same as a null param
      { Collections.emptyList(), 200 },
      { Arrays.asList("", ""), 400 },
      { Arrays.asList("abc", "123"), 400},
    };
  }

  @Test(dataProvider = "excludePrincipalsEdgeCase")
  public void testExcludePrincipalsEdgeCase(List<String> excludePrincipals, int expectedCode) throws IOException {
    Response<V2ListResponse<V2SingleRoleBindingResponse>> response
      = suCloudClient.listRoleBindings(null, null,orgCrn + "/*", MAX_NUM_RB_RETURNED_FROM_ORG_1, null, excludePrincipals)
        .execute();
    // Every row is compared against all org1 bindings. For the 200 rows this confirms that null
    // and an empty list exclude nothing.
    checkListResponse(response, expectedCode, org1Rolebindings, "iam/v2");
  }

  @DataProvider
  public Object[][] resourceRoleBindingsAtScope() {
    List<V2RoleBinding> expectedKafkaAndBelowBindings = Arrays.asList(
      clusterOwnerResourceOwnerRb,
      topicOwnerResourceOwnerRb,
      topicWildcardOwnerResourceOwnerRb,
      topicPrefixOwnerResourceOwnerRb,
      topicOwner2ResourceOwnerRb,
      topicOwner2ResourceOwnerOtherTopicRb,
      topicOwner2TopicPrefixRb,
      topicOwner2OtherTopicPrefixRb,
      groupOwnerResourceOwnerRb,
      groupWildcardOwnerResourceOwnerRb,
      groupPrefixOwnerResourceOwnerRb,
      developerDeveloperReadRb,
      developerDeveloperWriteRb,
      developerDeveloperManageRb
    );

    // Each row gives principal, CRN, the exact-scope expectation and the inclusive expectation. A
    // resource-level owner sees only its own bindings, and only where its resource pattern
    // overlaps the requested one, as the inline notes on the wildcard and prefix rows explain.
    // Admins above a resource see every binding on it.
    return new Object[][] {
        // organization level admins on kafka crn
        {ORG_ADMIN, kafkaCrn, clusterBinding, expectedKafkaAndBelowBindings},
        {REDUNDANT_ADMIN, kafkaCrn, clusterBinding, expectedKafkaAndBelowBindings},
        // Environment-level admin on a kafka crn
        {ENV_ADMIN, kafkaCrn, clusterBinding, expectedKafkaAndBelowBindings},
        // cluster-level admins on kafka crn
        {C_C_ADMIN, kafkaCrn, clusterBinding, expectedKafkaAndBelowBindings},
        {MULTI_ADMIN, kafkaCrn, clusterBinding, expectedKafkaAndBelowBindings},
        // cluster-level non-admins on kafka crn
        {CLUSTER_OWNER, kafkaCrn, clusterBinding, clusterBinding},
        {ENV_2_ADMIN, kafkaCrn, noBindings, noBindings},
        {TOPIC_OWNER, kafkaCrn, noBindings, topicBindings},
        {TOPIC_WILDCARD_OWNER, kafkaCrn, noBindings, topicWildcardBindings},
        {TOPIC_PREFIX_OWNER, kafkaCrn, noBindings, topicPrefixBindings},
        {GROUP_OWNER, kafkaCrn, noBindings, groupBindings},
        {GROUP_WILDCARD_OWNER, kafkaCrn, noBindings, groupWildcardBindings},
        {GROUP_PREFIX_OWNER, kafkaCrn, noBindings, groupPrefixBindings},
        {DEVELOPER, kafkaCrn, noBindings, developerBindings},
        {CLUSTER_3_TOPIC_OWNER, kafkaCrn, noBindings, noBindings},
        // topic crn
        {ORG_ADMIN, topicCrn, topicBindings, topicBindings},
        {REDUNDANT_ADMIN, topicCrn, topicBindings, topicBindings},
        {ENV_ADMIN, topicCrn, topicBindings, topicBindings},
        {C_C_ADMIN, topicCrn, topicBindings, topicBindings},
        {MULTI_ADMIN, topicCrn, topicBindings, topicBindings},
        {TOPIC_OWNER, topicCrn, topicBindings, topicBindings},
        {TOPIC_WILDCARD_OWNER, topicCrn, topicBindings, topicBindings},
        {TOPIC_PREFIX_OWNER, topicCrn, topicBindings, topicBindings},
        {DEVELOPER, topicCrn, developerBindings, developerBindings},
        // none qualifies
        {GROUP_OWNER, topicCrn, noBindings, noBindings},
        {GROUP_WILDCARD_OWNER, topicCrn, noBindings, noBindings},
        {GROUP_PREFIX_OWNER, topicCrn, noBindings, noBindings},
        {ENV_2_ADMIN, topicCrn, noBindings, noBindings},
        {CLUSTER_OWNER, topicCrn, noBindings, noBindings},
        {CLUSTER_3_TOPIC_OWNER, topicCrn, noBindings, noBindings},
        // topic wildcard crn
        {ORG_ADMIN, topicWildcardCrn, topicWildcardBindings, topicWildcardBindings},
        {REDUNDANT_ADMIN, topicWildcardCrn, topicWildcardBindings, topicWildcardBindings},
        {ENV_ADMIN, topicWildcardCrn, topicWildcardBindings, topicWildcardBindings},
        {C_C_ADMIN, topicWildcardCrn, topicWildcardBindings, topicWildcardBindings},
        {MULTI_ADMIN, topicWildcardCrn, topicWildcardBindings, topicWildcardBindings},
        {TOPIC_WILDCARD_OWNER, topicWildcardCrn, topicWildcardBindings, topicWildcardBindings},
        // matches 'top' in 'topX*' so assert role bindings contains TPO as well
        {TOPIC_PREFIX_OWNER, topicWildcardCrn, topicPrefixBindings, topicPrefixBindings},
        // matches 'top' in 'topX*' and 'topic' pattern so assert role bindings contains TO as well
        {TOPIC_OWNER, topicWildcardCrn, topicBindings, topicBindings},
        {DEVELOPER, topicWildcardCrn, developerBindings, developerBindings},
        // none qualifies
        {GROUP_OWNER, topicWildcardCrn, noBindings, noBindings},
        {GROUP_WILDCARD_OWNER, topicWildcardCrn, noBindings, noBindings},
        {GROUP_PREFIX_OWNER, topicWildcardCrn, noBindings, noBindings},
        {ENV_2_ADMIN, topicWildcardCrn, noBindings, noBindings},
        {CLUSTER_OWNER, topicWildcardCrn, noBindings, noBindings},
        {CLUSTER_3_TOPIC_OWNER, topicWildcardCrn, noBindings, noBindings},
        // topic prefix crn
        {ORG_ADMIN, topicPrefixCrn, topicPrefixBindings, topicPrefixBindings},
        {REDUNDANT_ADMIN, topicPrefixCrn, topicPrefixBindings, topicPrefixBindings},
        {ENV_ADMIN, topicPrefixCrn, topicPrefixBindings, topicPrefixBindings},
        {C_C_ADMIN, topicPrefixCrn, topicPrefixBindings, topicPrefixBindings},
        {MULTI_ADMIN, topicPrefixCrn, topicPrefixBindings, topicPrefixBindings},
        {TOPIC_WILDCARD_OWNER, topicPrefixCrn, topicPrefixBindings, topicPrefixBindings},
        {TOPIC_PREFIX_OWNER, topicPrefixCrn, topicPrefixBindings, topicPrefixBindings},
        // matches 'top' in 'topX*' and 'topic' pattern so assert role bindings contains TO as well
        {TOPIC_OWNER, topicPrefixCrn, topicBindings, topicBindings},
        {DEVELOPER, topicPrefixCrn, developerBindings, developerBindings},
        // none qualifies
        {GROUP_OWNER, topicPrefixCrn, noBindings, noBindings},
        {GROUP_WILDCARD_OWNER, topicPrefixCrn, noBindings, noBindings},
        {GROUP_PREFIX_OWNER, topicPrefixCrn, noBindings, noBindings},
        {ENV_2_ADMIN, topicPrefixCrn, noBindings, noBindings},
        {CLUSTER_OWNER, topicPrefixCrn, noBindings, noBindings},
        {CLUSTER_3_TOPIC_OWNER, topicPrefixCrn, noBindings, noBindings},
        // group crn
        {ORG_ADMIN, groupCrn, groupBindings, groupBindings},
        {REDUNDANT_ADMIN, groupCrn, groupBindings, groupBindings},
        {ENV_ADMIN, groupCrn, groupBindings, groupBindings},
        {C_C_ADMIN, groupCrn, groupBindings, groupBindings},
        {MULTI_ADMIN, groupCrn, groupBindings, groupBindings},
        {GROUP_OWNER, groupCrn, groupBindings, groupBindings},
        {GROUP_WILDCARD_OWNER, groupCrn, groupBindings, groupBindings},
        {GROUP_PREFIX_OWNER, groupCrn, groupBindings, groupBindings},
        // none qualifies
        {TOPIC_OWNER, groupCrn, noBindings, noBindings},
        {TOPIC_WILDCARD_OWNER, groupCrn, noBindings, noBindings},
        {TOPIC_PREFIX_OWNER, groupCrn, noBindings, noBindings},
        {DEVELOPER, groupCrn, noBindings, noBindings},
        {ENV_2_ADMIN, groupCrn, noBindings, noBindings},
        {CLUSTER_OWNER, groupCrn, noBindings, noBindings},
        {CLUSTER_3_TOPIC_OWNER, groupCrn, noBindings, noBindings},
        // group wildcard crn
        {ORG_ADMIN, groupWildcardCrn, groupWildcardBindings, groupWildcardBindings},
        {REDUNDANT_ADMIN, groupWildcardCrn, groupWildcardBindings, groupWildcardBindings},
        {ENV_ADMIN, groupWildcardCrn, groupWildcardBindings, groupWildcardBindings},
        {C_C_ADMIN, groupWildcardCrn, groupWildcardBindings, groupWildcardBindings},
        {MULTI_ADMIN, groupWildcardCrn, groupWildcardBindings, groupWildcardBindings},
        {GROUP_WILDCARD_OWNER, groupWildcardCrn, groupWildcardBindings, groupWildcardBindings},
        // 'group' in 'groupX*' matched groupPrefix
        {GROUP_PREFIX_OWNER, groupWildcardCrn, groupPrefixBindings, groupPrefixBindings},
        // 'group' matched with 'group' in 'groupX*'
        {GROUP_OWNER, groupWildcardCrn, groupBindings, groupBindings},
        // none qualifies
        {TOPIC_OWNER, groupWildcardCrn, noBindings, noBindings},
        {TOPIC_WILDCARD_OWNER, groupWildcardCrn, noBindings, noBindings},
        {TOPIC_PREFIX_OWNER, groupWildcardCrn, noBindings, noBindings},
        {DEVELOPER, groupWildcardCrn, noBindings, noBindings},
        {ENV_2_ADMIN, groupWildcardCrn, noBindings, noBindings},
        {CLUSTER_OWNER, groupWildcardCrn, noBindings, noBindings},
        {CLUSTER_3_TOPIC_OWNER, groupWildcardCrn, noBindings, noBindings},
        // group prefix crn
        {ORG_ADMIN, groupPrefixCrn, groupPrefixBindings, groupPrefixBindings},
        {REDUNDANT_ADMIN, groupPrefixCrn, groupPrefixBindings, groupPrefixBindings},
        {ENV_ADMIN, groupPrefixCrn, groupPrefixBindings, groupPrefixBindings},
        {C_C_ADMIN, groupPrefixCrn, groupPrefixBindings, groupPrefixBindings},
        {MULTI_ADMIN, groupPrefixCrn, groupPrefixBindings, groupPrefixBindings},
        {GROUP_WILDCARD_OWNER, groupPrefixCrn, groupPrefixBindings, groupPrefixBindings},
        {GROUP_PREFIX_OWNER, groupPrefixCrn, groupPrefixBindings, groupPrefixBindings},
        // 'group' in 'groupX*' matched 'group'
        {GROUP_OWNER, groupPrefixCrn, groupBindings, groupBindings},
        // none qualifies
        {TOPIC_OWNER, groupPrefixCrn, noBindings, noBindings},
        {TOPIC_WILDCARD_OWNER, groupPrefixCrn, noBindings, noBindings},
        {TOPIC_PREFIX_OWNER, groupPrefixCrn, noBindings, noBindings},
        {DEVELOPER, groupPrefixCrn, noBindings, noBindings},
        {ENV_2_ADMIN, groupPrefixCrn, noBindings, noBindings},
        {CLUSTER_OWNER, groupPrefixCrn, noBindings, noBindings},
        {CLUSTER_3_TOPIC_OWNER, groupPrefixCrn, noBindings, noBindings},
        // topic in cluster 3
        {ORG_ADMIN, envCluster3TopicCrn, cluster3TopicBinding, cluster3TopicBinding},
        {REDUNDANT_ADMIN, envCluster3TopicCrn, cluster3TopicBinding, cluster3TopicBinding},
        {ENV_ADMIN, envCluster3TopicCrn, cluster3TopicBinding, cluster3TopicBinding},
        {CLUSTER_3_TOPIC_OWNER, envCluster3TopicCrn, cluster3TopicBinding, cluster3TopicBinding},
        {MULTI_ADMIN, envCluster3TopicCrn, cluster3TopicBinding, cluster3TopicBinding},
        // none qualifies
        {C_C_ADMIN, envCluster3TopicCrn, noBindings, noBindings},
        {TOPIC_OWNER, envCluster3TopicCrn, noBindings, noBindings},
        {TOPIC_WILDCARD_OWNER, envCluster3TopicCrn, noBindings, noBindings},
        {TOPIC_PREFIX_OWNER, envCluster3TopicCrn, noBindings, noBindings},
        {GROUP_OWNER, envCluster3TopicCrn, noBindings, noBindings},
        {GROUP_WILDCARD_OWNER, envCluster3TopicCrn, noBindings, noBindings},
        {GROUP_PREFIX_OWNER, envCluster3TopicCrn, noBindings, noBindings},
        {DEVELOPER, envCluster3TopicCrn, noBindings, noBindings},
        {ENV_2_ADMIN, envCluster3TopicCrn, noBindings, noBindings},
        {CLUSTER_OWNER, envCluster3TopicCrn, noBindings, noBindings}
    };
  }

  /**
   * Same two-step check as testNonResourceRoleBindingsAtScope, applied to Kafka cluster and
   * resource CRNs. Each page is sized to its expected count.
   */
  @Test(dataProvider = "resourceRoleBindingsAtScope")
  public void testResourceRoleBindingsAtScope(String principal,
                                              String crn,
                                              List<V2RoleBinding> expectedBindings,
                                              List<V2RoleBinding> expectedInclusiveBindings) throws Exception {
    V2CloudRbacRoleBindingRestApi selfRbacRestApi = retrofitClients.get(principal);
    Response<V2ListResponse<V2SingleRoleBindingResponse>> response =
        selfRbacRestApi.listRoleBindings(null, null,crn, expectedBindings.size(), null, null).execute();
    checkListResponse(response, 200, expectedBindings, "iam/v2");

    response = selfRbacRestApi.listRoleBindings(null, null,crn + "/*", expectedInclusiveBindings.size(), null, null).execute();
    checkListResponse(response, 200, expectedInclusiveBindings, "iam/v2");
  }

  @DataProvider
  public Object[][] getRoleBindings() {
    // Pairs each principal with the org1 bindings it may read by id. testGetRoleBindings expects
    // every other org1 binding to be refused.
    return new Object[][]{
        { ORG_ADMIN, org1Rolebindings },
        { REDUNDANT_ADMIN, org1Rolebindings },
        { ENV_ADMIN, org1RolebindingsEnvAndBelow },
        { MULTI_ADMIN, org1RolebindingsEnvAndBelow },
        { ENV_2_ADMIN, org1RolebindingsEnv2AndBelow },
        { C_C_ADMIN, org1RolebindingsCCAndBelow },
        { CLUSTER_OWNER, clusterBinding },
        { TOPIC_OWNER, topicBindings },
        { TOPIC_WILDCARD_OWNER, topicWildcardBindings },
        { TOPIC_PREFIX_OWNER, topicPrefixBindings },
        { GROUP_OWNER, groupBindings },
        { GROUP_WILDCARD_OWNER, groupWildcardBindings },
        { GROUP_PREFIX_OWNER, groupPrefixBindings },
        { CLUSTER_3_TOPIC_OWNER, cluster3TopicBinding },
        { DEVELOPER, developerBindings }
    };
  }

  @Test(dataProvider = "getRoleBindings")
  public void testGetRoleBindings(String principal, List<V2RoleBinding> expectedBindings) throws Exception {
    V2CloudRbacRoleBindingRestApi selfRbacRestApi = retrofitClients.get(principal);
    // Tries every org1 binding id as this principal. A binding in the expected list must come back
    // with 200 and an equal body, and any other must give 403.
    for (V2RoleBinding roleBinding : org1Rolebindings) {
      Response<V2SingleRoleBindingResponse> response = selfRbacRestApi.getRoleBinding(roleBinding.getId()).execute();
      if (expectedBindings.contains(roleBinding)) {
        assertTrue(response.isSuccessful());
        assertEquals(response.code(), 200);
        assertEquals(roleBinding, response.body().getV2RoleBinding());
      } else {
        assertFalse(response.isSuccessful());
        assertEquals(response.code(), 403);
      }
    }
  }

  @DataProvider
  public Object[][] crossOrgListRoleBindings() {
    // An environment id under org 1 that no fixture binding is expected to use. Listing it returns
    // an empty list rather than an error.
    String emptyEnvCrn = "crn://confluent.cloud/organization=" + ORG_ID + "/environment=env-empty";
    // Org 2 principals listing org 1 CRNs are expected to get 200 with an empty list, not a
    // refusal.
    return new Object[][]{
        {ORG_2_ADMIN, orgCrn},
        {ORG_2_ADMIN, envCrn},
        {ORG_2_ENV_ADMIN, envCrn},
        {ORG_2_ADMIN, clusterCrn},
        // Listing an environment that doesn't exist should give empty list
        {ORG_2_ADMIN, emptyEnvCrn},
    };
  }

  @Test(dataProvider = "crossOrgListRoleBindings")
  public void testCrossOrgListRoleBindings(String org2CallingPrincipal, String crn) throws IOException {
    final V2CloudRbacRoleBindingRestApi client = retrofitClients.get(org2CallingPrincipal);
    Response<V2ListResponse<V2SingleRoleBindingResponse>> response = client.listRoleBindings(
        null, null,crn, MAX_NUM_RB_RETURNED_FROM_ORG_1, null, null).execute();
    checkListResponse(response, 200, Collections.emptyList(), "iam/v2");

    response = client.listRoleBindings(null, null,crn + "/*", MAX_NUM_RB_RETURNED_FROM_ORG_1, null, null).execute();
    checkListResponse(response, 200, Collections.emptyList(), "iam/v2");
  }

  @Test
  public void testCrossOrgGetRoleBindings() throws IOException {
    final V2CloudRbacRoleBindingRestApi client = retrofitClients.get(ORG_2_ADMIN);
    // Every org1 binding fetched by id as the org 2 admin must be refused with 403.
    for (V2RoleBinding roleBinding : org1Rolebindings) {
      Response<V2SingleRoleBindingResponse> response = client.getRoleBinding(roleBinding.getId()).execute();
      assertFalse(response.isSuccessful());
      assertEquals(response.code(), 403);
    }
  }

  @Test
  public void testGetRoleBindingLeaksNoInfo() throws Exception {
    // A uniquified principal keeps this binding distinct from the fixture bindings on orgCrn while
    // the test adds and removes it.
    final String principalStr = RoleCrudUtil.kafkaPrincipalString(uniquify(ORG_ADMIN));
    final String role = "OrganizationAdmin";
    V2RoleBinding v2RoleBinding = new V2RoleBinding(null, principalStr, role, orgCrn);
    Response<V2SingleRoleBindingResponse> response = orgAdminClient.createRoleBinding(v2RoleBinding).execute();
    assertTrue(response.isSuccessful());
    assertTrue(principalHasRole(principalStr, role, orgCrn));
    String id = response.body().id;

    V2CloudRbacRoleBindingRestApi envAdminClient = retrofitClients.get(ENV_ADMIN);

    // The env admin's delete is sent while the binding still exists, before the org admin removes
    // it. Swapping these steps would compare two missing-binding cases and no longer test an
    // existing binding that the caller may not touch.
    Response<V2SingleRoleBindingResponse> unauthorizedExistingResponse = envAdminClient.deleteRoleBindingById(id).execute();
    // resultCodeForDelete must yield 200 for the org admin. The check after it confirms the role
    // is gone before the two gets are sent.
    assertEquals(resultCodeForDelete(ORG_ADMIN, principalStr, role, orgCrn), 200);
    assertFalse(principalHasRole(principalStr, role, orgCrn));
    // The binding is now missing. One get comes from a caller with rights over the organization
    // and one from the env admin.
    Response<V2SingleRoleBindingResponse> authorizedNonExistingResponse =
        orgAdminClient.getRoleBinding(id).execute();
    Response<V2SingleRoleBindingResponse> unauthorizedNonExistingResponse =
        envAdminClient.getRoleBinding(id).execute();

    // Retrofit leaves body() null for unsuccessful responses. Equal bodies, together with the
    // equal error text and status below, mean the caller cannot tell the three cases apart.
    assertEquals(unauthorizedExistingResponse.body(), authorizedNonExistingResponse.body());
    assertEquals(authorizedNonExistingResponse.body(), unauthorizedNonExistingResponse.body());

    // Each error body is read exactly once, since an OkHttp response body can be consumed only a
    // single time.
    final String unauthorizedExistingMsg = unauthorizedExistingResponse.errorBody().string();
    final String authorizedNonExistingMsg = authorizedNonExistingResponse.errorBody().string();
    final String unauthorizedNonExistingMsg = unauthorizedNonExistingResponse.errorBody().string();
    assertEquals(unauthorizedExistingMsg, authorizedNonExistingMsg);
    assertEquals(authorizedNonExistingMsg, unauthorizedNonExistingMsg);

    assertEquals(unauthorizedExistingResponse.code(), 403);
    assertEquals(authorizedNonExistingResponse.code(), 403);
    assertEquals(unauthorizedNonExistingResponse.code(), 403);
  }

  @DataProvider
  public Object[][] badGetRoleBinding() {
    // Each row breaks one id rule: an empty id, a wrong prefix, a bare "rb-" prefix, and
    // non-alphanumeric characters after the prefix. The second column is a fragment the 400 error
    // text must contain.
    return new Object[][] {
        {"", "must not be null"},
        {"r-123", "Invalid role binding id : Role binding id must start with 'rb-'"},
        {"rb-", "Invalid role binding id : Role binding id must not just be a 'rb-' prefix"},
        {"rb-123///", "Invalid role binding id : Role binding id must be alphanumeric"},
    };
  }

  @Test(dataProvider = "badGetRoleBinding")
  public void testBadGetRoleBinding(String id, String errMsg) throws IOException {
    // Only containment of the fragment is asserted, so the server may add more text to the
    // message.
    final Response<V2SingleRoleBindingResponse> response = orgAdminClient.getRoleBinding(id).execute();
    assertFalse(response.isSuccessful());
    assertEquals(response.code(), 400);
    assertTrue(response.errorBody().string().contains(errMsg));
  }

  @DataProvider
  public Object[][] filterPrincipalsAndRoleName() {
    // The lists below name the individual fixture bindings each row expects. An exact-scope list
    // and an inclusive list differ when matching bindings also sit below the CRN.
    List<V2RoleBinding> orgAdminBindings = Arrays.asList(orgAdminOrgAdminRb, orgAdminMetricsViewerRb);
    List<V2RoleBinding> redundantAdminBindings = Arrays.asList(redundantAdminOrgAdminRb, redundantAdminEnvAdminRb,
        redundantAdminCCAdminRb);
    List<V2RoleBinding> orgAdminsBindings = Arrays.asList(orgAdminOrgAdminRb, redundantAdminOrgAdminRb);
    List<V2RoleBinding> orgAdminMetricsViewerBinding = Arrays.asList(orgAdminMetricsViewerRb);
    List<V2RoleBinding> orgAndBelowMetricsViewerBindings = Arrays.asList(orgAdminMetricsViewerRb, envAdminMetricsViewerRb,
        ccAdminMetricsViewerRb);
    List<V2RoleBinding> redundantAdminOrgAdminBinding = Arrays.asList(redundantAdminOrgAdminRb);
    List<V2RoleBinding> multiAdminBindings = Arrays.asList(multiAdminEnvAdminRb, multiAdminCCAdminRb);
    List<V2RoleBinding> envAdminsBindings = Arrays.asList(envAdminEnvAdminRb, env2AdminEnvAdminRb, multiAdminEnvAdminRb,
        redundantAdminEnvAdminRb);
    List<V2RoleBinding> envAdminBindings = Arrays.asList(envAdminEnvAdminRb, envAdminMetricsViewerRb);
    List<V2RoleBinding> redundantAdminEnvAdminBinding = Arrays.asList(redundantAdminEnvAdminRb);
    List<V2RoleBinding> redundantAdminEnvAdminCCAdminBindings = Arrays.asList(redundantAdminEnvAdminRb, redundantAdminCCAdminRb);
    List<V2RoleBinding> multiAdminEnvAdminBinding = Arrays.asList(multiAdminEnvAdminRb);
    List<V2RoleBinding> multiAdminEnvAdminCCAdminBindings = Arrays.asList(multiAdminEnvAdminRb, multiAdminCCAdminRb);
    List<V2RoleBinding> env1AdminBindings = Arrays.asList(envAdminEnvAdminRb, multiAdminEnvAdminRb, redundantAdminEnvAdminRb);
    List<V2RoleBinding> envAdminMetricsViewerBinding = Arrays.asList(envAdminMetricsViewerRb);
    List<V2RoleBinding> envAndBelowMetricsViewerBindings = Arrays.asList(envAdminMetricsViewerRb, ccAdminMetricsViewerRb);
    List<V2RoleBinding> ccAdminBindings = Arrays.asList(ccAdminCCAdminRb, ccAdminMetricsViewerRb);
    List<V2RoleBinding> redundantAdminCCAdminBinding = Arrays.asList(redundantAdminCCAdminRb);
    List<V2RoleBinding> multiAdminCCAdminBinding = Arrays.asList(multiAdminCCAdminRb);
    List<V2RoleBinding> ccAdminsBindings = Arrays.asList(ccAdminCCAdminRb, multiAdminCCAdminRb, redundantAdminCCAdminRb);
    List<V2RoleBinding> ccAdminMetricsViewerBinding = Arrays.asList(ccAdminMetricsViewerRb);
    List<V2RoleBinding> ccAndBelowMetricsViewerBindings = Arrays.asList(ccAdminMetricsViewerRb);
    List<V2RoleBinding> clusterOwnerBinding = Arrays.asList(clusterOwnerResourceOwnerRb);
    List<V2RoleBinding> topicOwnerBinding = Arrays.asList(topicOwnerResourceOwnerRb);
    List<V2RoleBinding> developerBindings = Arrays.asList(developerDeveloperReadRb, developerDeveloperWriteRb, developerDeveloperManageRb);
    List<V2RoleBinding> developerReadBinding = Arrays.asList(developerDeveloperReadRb);
    List<V2RoleBinding> developerWriteBinding = Arrays.asList(developerDeveloperWriteRb);

    return new Object[][] {
      // Test filtering by user principal
      // 1. Expect orgAdminOrgAdminRb and orgAdminMetricsViewerRb
      {ORG_ADMIN, RoleCrudUtil.kafkaPrincipalString(ORG_ADMIN), null, orgCrn,
        200, orgAdminBindings, orgAdminBindings},
      // 2. Expect redundantAdminOrgAdminRb
      {ORG_ADMIN, RoleCrudUtil.kafkaPrincipalString(REDUNDANT_ADMIN), null, orgCrn,
        200, redundantAdminOrgAdminBinding, redundantAdminBindings},
      // 3. Expect orgAdminOrgAdminRb and redundantAdminOrgAdminRb
      {ORG_ADMIN, null, "OrganizationAdmin", orgCrn,
        200, orgAdminsBindings, orgAdminsBindings},
      // 4. Expect orgAdminMetricsViewerRb
      {ORG_ADMIN, null, "MetricsViewer", orgCrn,
        200, orgAdminMetricsViewerBinding, orgAndBelowMetricsViewerBindings},
      // 5. Expect redundantAdminOrgAdminRb
      {ORG_ADMIN, RoleCrudUtil.kafkaPrincipalString(REDUNDANT_ADMIN), "OrganizationAdmin", orgCrn,
        200, redundantAdminOrgAdminBinding, redundantAdminOrgAdminBinding},
      // 6. Expect none
      {ORG_ADMIN, RoleCrudUtil.kafkaPrincipalString(MULTI_ADMIN), null, orgCrn,
        200, Collections.emptyList(), multiAdminBindings},
      // 7. Expect none
      {ORG_ADMIN, null, "EnvironmentAdmin", orgCrn,
        200, Collections.emptyList(), envAdminsBindings},
      // 8. Expect envAdminEnvAdminRb and envAdminMetricsviewerRb
      {ENV_ADMIN, RoleCrudUtil.kafkaPrincipalString(ENV_ADMIN), null, envCrn,
        200, envAdminBindings, envAdminBindings},
      // 9. Expect redundantAdminEnvAdminRb
      {ENV_ADMIN, RoleCrudUtil.kafkaPrincipalString(REDUNDANT_ADMIN), null, envCrn,
        200, redundantAdminEnvAdminBinding, redundantAdminEnvAdminCCAdminBindings},
      // 10. Expect multiAdminEnvAdminRb
      {ENV_ADMIN, RoleCrudUtil.kafkaPrincipalString(MULTI_ADMIN), null, envCrn,
        200, multiAdminEnvAdminBinding, multiAdminEnvAdminCCAdminBindings},
      // 11. Expect envAdminEnvAdminRb and multiAdminEnvAdminRb and redundantAdminEnvRb
      {ENV_ADMIN, null, "EnvironmentAdmin", envCrn,
        200, env1AdminBindings, env1AdminBindings},
      // 12. Expect envAdminMetricsViewerRb
      {ENV_ADMIN, null, "MetricsViewer", envCrn,
        200, envAdminMetricsViewerBinding, envAndBelowMetricsViewerBindings},
      // 13. Expect multiAdminEnvAdminRb
      {ENV_ADMIN, RoleCrudUtil.kafkaPrincipalString(MULTI_ADMIN), "EnvironmentAdmin", envCrn,
        200, multiAdminEnvAdminBinding, multiAdminEnvAdminBinding},
      // 14. Expect none
      {ENV_ADMIN, RoleCrudUtil.kafkaPrincipalString(ENV_2_ADMIN), null, envCrn,
        200, Collections.emptyList(), Collections.emptyList()},
      // 15. Expect none
      {ENV_ADMIN, null, "OrganizationAdmin", envCrn,
        200, Collections.emptyList(), Collections.emptyList()},
      // 16. Expect ccAdminCcAdminRb and ccAdminMetricsViewerRb
      {C_C_ADMIN, RoleCrudUtil.kafkaPrincipalString(C_C_ADMIN), null, clusterCrn,
        200, ccAdminBindings, ccAdminBindings},
      // 17. Expect redundantAdminCCAdminRb
      {C_C_ADMIN, RoleCrudUtil.kafkaPrincipalString(REDUNDANT_ADMIN), null, clusterCrn,
        200, redundantAdminCCAdminBinding, redundantAdminCCAdminBinding},
      // 18. Expect multiAdminCCAdminRb
      {C_C_ADMIN, RoleCrudUtil.kafkaPrincipalString(MULTI_ADMIN), null, clusterCrn,
        200, multiAdminCCAdminBinding, multiAdminCCAdminBinding},
      // 19. Expect ccAdminCCAdminRb, redundantAdminCCAdminRb and multiAdminCCAdminRb
      {C_C_ADMIN, null, "CloudClusterAdmin", clusterCrn,
        200, ccAdminsBindings, ccAdminsBindings},
      // 20. Expect ccAdminMetricsViewerRb
      {C_C_ADMIN, null, "MetricsViewer", clusterCrn,
        200, ccAdminMetricsViewerBinding, ccAndBelowMetricsViewerBindings},
      // 21. Expect multiAdminCCAdminRb
      {C_C_ADMIN, RoleCrudUtil.kafkaPrincipalString(MULTI_ADMIN), "CloudClusterAdmin", clusterCrn,
        200, multiAdminCCAdminBinding, multiAdminCCAdminBinding},
      // 22. Expect none
      {C_C_ADMIN, RoleCrudUtil.kafkaPrincipalString(ENV_2_ADMIN), null, clusterCrn,
        200, Collections.emptyList(), Collections.emptyList()},
      // 23. Expect none
      {C_C_ADMIN, null, "OrganizationAdmin", clusterCrn,
        200, Collections.emptyList(), Collections.emptyList()},
      // 24. Expect clusterOwnerResourceOwnerRb
      {CLUSTER_OWNER, RoleCrudUtil.kafkaPrincipalString(CLUSTER_OWNER), null, kafkaCrn,
        200, clusterOwnerBinding, clusterOwnerBinding},
      // 25. Test filtering by role
      {CLUSTER_OWNER, null, "ResourceOwner", kafkaCrn,
        200, clusterOwnerBinding, clusterOwnerBinding},
      // 26. Test filtering by both
      {CLUSTER_OWNER, RoleCrudUtil.kafkaPrincipalString(CLUSTER_OWNER), "ResourceOwner", kafkaCrn,
        200, clusterOwnerBinding, clusterOwnerBinding},
      // 27. Expect none
      {CLUSTER_OWNER, RoleCrudUtil.kafkaPrincipalString(ENV_2_ADMIN), null, kafkaCrn,
        200, Collections.emptyList(), Collections.emptyList()},
      // 28. Expect none
      {CLUSTER_OWNER, null, "OrganizationAdmin", kafkaCrn,
        200, Collections.emptyList(), Collections.emptyList()},
      // 29. Expect topicOwnerResourceOwnerRb
      {TOPIC_OWNER, RoleCrudUtil.kafkaPrincipalString(TOPIC_OWNER), null, topicCrn,
        200, topicOwnerBinding, topicOwnerBinding},
      // 30. Expect developerDeveloperReadRb, developerDeveloperWriteRb, and developerDeveloperManageRb
      {TOPIC_OWNER, RoleCrudUtil.kafkaPrincipalString(DEVELOPER), null, topicCrn,
        200, developerBindings, developerBindings},
      // 31. Expect developerDeveloperReadRb
      {TOPIC_OWNER, null, "DeveloperRead", topicCrn,
        200, developerReadBinding, developerReadBinding},
      // 32. Expect developerDeveloperWriteRb
      {TOPIC_OWNER, null, "DeveloperWrite", topicCrn,
        200, developerWriteBinding, developerWriteBinding},
      // 33. Test filtering by both
      {TOPIC_OWNER, RoleCrudUtil.kafkaPrincipalString(TOPIC_OWNER), "ResourceOwner", topicCrn,
        200, topicOwnerBinding, topicOwnerBinding},
      // 34. Expect none
      {TOPIC_OWNER, RoleCrudUtil.kafkaPrincipalString(ENV_2_ADMIN), null, topicCrn,
        200, Collections.emptyList(), Collections.emptyList()},
      // 35. Expect none
      {TOPIC_OWNER, null, "OrganizationAdmin", topicCrn,
        200, Collections.emptyList(), Collections.emptyList()},

      // Test invalid role
      // 36. Expect 400
      {ORG_ADMIN, null, "not-a-role", orgCrn,
        400, Collections.emptyList(), Collections.emptyList()},
      // 37. Expect 400
      {ORG_ADMIN, RoleCrudUtil.kafkaPrincipalString(ORG_ADMIN), "not-a-role", orgCrn,
        400, Collections.emptyList(), Collections.emptyList()},

      // Test prefix
      // 38. Expect 400
      {ORG_ADMIN, "USRE:" + ORG_ADMIN, null, orgCrn,
        400, Collections.emptyList(), Collections.emptyList()},
      // 39. Expect 400
      {ORG_ADMIN, "USRE:" + ORG_ADMIN, "OrganizationAdmin", orgCrn,
        400, Collections.emptyList(), Collections.emptyList()},
    };
  }

  @Test(dataProvider = "filterPrincipalsAndRoleName")
  public void testFilterPrincipalsAndRoleName(String callingPrincipal,
                                              String principalFilter,
                                              String roleNameFilter,
                                              String crn,
                                              Integer expectedCode,
                                              List<V2RoleBinding> expectedBindings,
                                              List<V2RoleBinding> expectedInclusiveBindings) throws IOException {
    final V2CloudRbacRoleBindingRestApi client = retrofitClients.get(callingPrincipal);
    // The page size equals the expected count. For rows that expect no bindings, including the 400
    // rows, it is 0, which is read as the default page size.
    Response<V2ListResponse<V2SingleRoleBindingResponse>> response =
        client.listRoleBindings(principalFilter, roleNameFilter,crn, expectedBindings.size(), null, null).execute();
    checkListResponse(response, expectedCode, expectedBindings, "iam/v2");

    response = client.listRoleBindings(principalFilter, roleNameFilter,
        crn + "/*", expectedInclusiveBindings.size(), null, null).execute();
    checkListResponse(response, expectedCode, expectedInclusiveBindings, "iam/v2");
  }

  @DataProvider
  public Object[][] badListRoleBindings() {
    // The first column only labels each case. The test asserts only that the CRN is rejected, not
    // which status or message comes back.
    return new Object[][] {
        {"root scope", "crn://confluent.cloud"},
        {"no org", "crn://confluent.cloud/service-account=sa-abc123"},
        {"env only", "crn://confluent.cloud/environment=env-d/service-account=sa-abc123"},
        {"missing /", "crn:/confluent.cloud/organization=" + ORG_ID},
        {"not a crn", "http://confluent.cloud/organization=" + ORG_ID},
        {"invalid scope 1", "crn://confluent.cloud/organization=" + ORG_ID
                            + "/environment=env-d/cloud-cluster=lkc-ef123/cc=lkc-ef123"},
        {"invalid scope 2", "crn://confluent.cloud/organization=" + ORG_ID
                            + "/cloud-cluster=lkc-ef123"},
        {"invalid scope 3", "crn://confluent.cloud/organization=" + ORG_ID
                            + "/environment=env-d/cloud-cluster="},
        {"invalid scope 4", "crn://confluent.cloud/organization=" + ORG_ID
                            + "/environment=env-d/cloud-cluster=lkc-ef123/kafka="},
        {"invalid resource pattern 1", "crn://confluent.cloud/organization=" + ORG_ID
                                       + "/environment=env-d/cloud-cluster=lkc-ef123/kafka=lkc-ef123/topic=top*ic1"},
        {"invalid resource type", "crn://confluent.cloud/organization=" + ORG_ID
                                  + "/environment=env-d/cloud-cluster=lkc-ef123/kafka=lkc-ef123/topc=topic1"},
        {"two valid resources", "crn://confluent.cloud/organization=" + ORG_ID
                                + "/environment=env-d/cloud-cluster=lkc-ef123/kafka=lkc-ef123/topic=topic1/group=g2"},
        {"invalid scope resource type", "crn://confluent.cloud/organization=" + ORG_ID
                                     + "/environment=env-d/cloud-cluster=lkc-ef123/ksql=lksqlc-ef123/topic=topic1"},
        {"invalid scope resource type", "crn://confluent.cloud/organization=" + ORG_ID
                                        + "/environment=env-d/cloud-cluster=lkc-ef123/connector=lcc-ef123/topic=topic1"},
    };
  }

  @Test(dataProvider = "badListRoleBindings")
  public void testBadListRoleBindings(String reason, String crn) throws IOException {
    // A page size large enough for every org binding keeps the page size from being the reason a
    // request fails.
    Response<V2ListResponse<V2SingleRoleBindingResponse>> response =
        orgAdminClient.listRoleBindings(null, null,crn, MAX_NUM_RB_RETURNED_FROM_ORG_1, null, null).execute();
    assertFalse(response.isSuccessful());
  }

  @Test
  public void testListRoleBindingsJSON() throws IOException {
    // Calls the endpoint with a JAX-RS client and basic auth instead of Retrofit, so the raw JSON,
    // including field names and explicit nulls, is checked rather than deserialized objects.
    final String authToken = Credentials.basic("flowserviceadmin", "flowserviceadmin");
    // An organization with no bindings should give 200, an empty data array and a null next token.
    javax.ws.rs.core.Response response = client.target(String.format("http://localhost:%s/security", actualMdsPort))
        .path("/iam/v2/role-bindings")
        .queryParam("crn_pattern", "crn://confluent.cloud/organization=not-an-org")
        .request(MediaType.APPLICATION_JSON)
        .header(HttpHeaders.AUTHORIZATION, authToken)
        .get();
    assertEquals(response.getStatus(), 200);
    String responseStr = response.readEntity(String.class);
    // Single-quoted JSON text that JsonUtils.javason turns into an object. Diffy then reports any
    // difference from the parsed response, including missing or extra keys.
    String expectedJavason = " " +
        "  { " +
        "    'api_version': 'iam/v2', " +
        "    'kind': 'RoleBindingList', " +
        "    'data': [], " +
        "    'metadata': { " +
        "      'next': null " +
        "    } " +
        "  } ";
    Diffy.Result diff =
        diffy.diff(JsonUtils.javason(expectedJavason), JsonUtils.jsonToObject(responseStr));
    assertTrue(diff.isEmpty());
  }

  @Test
  public void testGetRoleBindingByIdJSON() throws IOException {
    final String principalStr = RoleCrudUtil.kafkaPrincipalString(uniquify("u-json"));
    // A uniquified organization and principal keep this binding apart from other tests' data.
    final String crn = "crn://confluent.cloud/organization=" + uniquify("org");
    V2RoleBinding v2RoleBinding = new V2RoleBinding(null, principalStr, "OrganizationAdmin", crn);
    Response<V2SingleRoleBindingResponse> response = suCloudClient.createRoleBinding(v2RoleBinding).execute();
    assertTrue(response.isSuccessful());

    final String authToken = Credentials.basic("flowserviceadmin", "flowserviceadmin");
    javax.ws.rs.core.Response jsonResponse = client.target(String.format("http://localhost:%s/security", actualMdsPort))
        .path("/iam/v2/role-bindings/" + response.body().getV2RoleBinding().getId())
        .request(MediaType.APPLICATION_JSON)
        .header(HttpHeaders.AUTHORIZATION, authToken)
        .get();
    assertEquals(jsonResponse.getStatus(), 200);
    String responseStr = jsonResponse.readEntity(String.class);
    // id, self and created_at appear as null because the server generates them. The code below
    // checks that they exist and then nulls them in the response so the rest can be compared
    // exactly.
    String expectedJavason = " " +
        "  { " +
        "    'api_version': 'iam/v2', " +
        "    'kind': 'RoleBinding', " +
        "    'id': null, " +
        "    'principal': '" + principalStr + "', " +
        "    'role_name': 'OrganizationAdmin', " +
        "    'crn_pattern': '" + crn + "', " +
        "    'metadata': { " +
        "      'self': null, " +
        "      'created_at': null " +
        "    } " +
        "  } ";

    // Fails early when the generated fields are absent. Otherwise nulling them would hide a
    // missing key from the comparison.
    Map<String, Object> jsonMap = JsonUtils.jsonToMap(responseStr);
    if (!jsonMap.containsKey("id") || !jsonMap.containsKey("metadata")) {
      fail("Response object doesn't contain at least one of 'id' or 'metadata'");
    }
    // re-parse metadata on its own so its fields can be checked and replaced as a map
    Map<String, Object> metadataMap = JsonUtils.jsonToMap(JsonUtils.toJsonString(jsonMap.get("metadata")));
    // The nested generated fields are checked for presence before they too are nulled.
    if (!metadataMap.containsKey("self") || !metadataMap.containsKey("created_at")) {
      fail("Response object doesn't contain at least one of 'self' or 'created_at'");
    }

    // Null out generated fields for comparison, but check them above
    jsonMap.put("id", null);
    metadataMap.put("self", null);
    metadataMap.put("created_at", null);
    // metadataMap is a separate map parsed from a JSON copy, so edits to it reach the comparison
    // only after it is put back into jsonMap.
    jsonMap.put("metadata", metadataMap);

    Diffy.Result diff =
        diffy.diff(JsonUtils.javason(expectedJavason), jsonMap);
    assertTrue(diff.isEmpty());
  }

  /**
   * Tests that the default page size is taken from the feature configuration service.
   */
  @Test
  public void testPaginationPageSizeFromLd() throws IOException {
    // Overrides the stub from before() with 20 for this test, so the default page size comes from
    // the feature configuration service and not from the request.
    doReturn(20).when(getFeatureConfigurationService()).orgRoleBindingsDefaultPageSize(anyString());

    V2CloudRbacRoleBindingRestApi restApi = retrofitClients.get(ORG_ADMIN);
    Response<V2ListResponse<V2SingleRoleBindingResponse>> response =
        restApi.listRoleBindings(null, null,orgCrn + "/*", 0, null, null)
            .execute();
    assertEquals(response.code(), 200);
    assertEquals(response.body().data.size(), 20);
    // A next token must be present, so the test needs more than 20 bindings visible to the org
    // admin under orgCrn.
    assertNotNull(response.body().metadata.next);

    // Puts back 10, the same value that before() sets again for every test method.
    doReturn(10).when(getFeatureConfigurationService()).orgRoleBindingsDefaultPageSize(anyString());
  }
}
