/*
 * Checks that an RBAC authorize call and a role binding made through the V2 REST API each leave a
 * matching audit log record on Kafka. setup creates two LDAP users, builds one REST client per
 * user, and has the flow service admin bind OrganizationAdmin at the organization scope to the
 * second user. Each test then acts through one of those clients and hands a fresh consumer to
 * getAuditLogRecord. That method polls an audit topic until a record containing a given request id
 * appears, and the test asserts on substrings of that record's JSON text.
 */
package parity.coop;

import io.confluent.rbacapi.entities.AuthorizeRequest;
import io.confluent.rbacapi.entities.MdsScope;
import io.confluent.rbacapi.retrofit.v2.V2RbacRestApi;
import io.confluent.rbacapi.retrofit.v2.V2RbacRetrofitFactory;
import io.confluent.security.authorizer.Action;
import io.confluent.security.authorizer.AuthorizeResult;
import io.confluent.security.authorizer.Operation;
import io.confluent.security.authorizer.ResourceType;
import io.confluent.security.authorizer.Scope;
import io.confluent.testing.TestIndependenceUtil;
import io.confluent.testing.ldap.client.ExampleComLdapCrud;
import io.confluent.testing.ldap.client.LdapCrud;

import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.testng.Assert;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Optional;
import org.testng.annotations.Parameters;
import org.testng.annotations.Test;

import retrofit2.Response;

import utils.MdsTestUtil;

@Test
public class V2CloudAuthorizeAuditTest extends ParityTestBase {

  /**
   * One REST client per user id, filled in setup; each is built with that user's id, and the tests
   * pick the acting user by looking it up here.
   */
  private final Map<String, V2RbacRestApi> retrofitClients = new HashMap<>();
  private final String flowServiceAdminUserId = "flowserviceadmin";
  /**
   * The generated names below are reused inside the expected audit strings, so the assertions must
   * build those strings from these fields rather than from literals.
   */
  private final String org1AdminUserId = TestIndependenceUtil.uniquify("org-admin-user");
  private final String org1Name = TestIndependenceUtil.uniquify("org1");
  private final String env1Name = TestIndependenceUtil.uniquify("env1");
  private final String cluster1Name = TestIndependenceUtil.uniquify("lkc-123");
  private final String org1PathElement = "organization=" + org1Name;
  private final String env1PathElement = "environment=" + env1Name;
  private final String cc1PathElement = "cloud-cluster=" + cluster1Name;
  private final MdsScope org1MdsScope = MdsScope.of(new Scope.Builder(org1PathElement).build());
  /**
   * Topic scope under organization, environment and cloud cluster, with the Kafka cluster set to
   * the same name as the cloud cluster; this is why the expected subject ends in
   * cloud-cluster=X/kafka=X/topic=test-topic with both X equal.
   */
  private final MdsScope topicScope =
      MdsScope.of(
          new Scope.Builder(org1PathElement, env1PathElement, cc1PathElement)
              .withKafkaCluster(cluster1Name)
              .build());

  private LdapCrud ldapCrud;
  private int actualMdsPort;
  /**
   * Holds the TestNG backend parameter; only "box" turns on the v2 audit record checks.
   */
  private String configuredBackendType;

  @BeforeClass
  @Parameters({"backend"})
  public void setup(@Optional("box") String backendType) throws Exception {
    configuredBackendType = backendType;
    ldapCrud = new ExampleComLdapCrud(ParitySuite.getActualLdapPort());
    actualMdsPort = ParitySuite.getActualMdsPort();

    List<String> users = Arrays.asList(flowServiceAdminUserId, org1AdminUserId);
    ldapCrud.createUsers(users);

    users.forEach(
        user ->
            retrofitClients.put(
                user,
                V2RbacRetrofitFactory.build(
                    MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort, user)));

    // This OrganizationAdmin binding at the organization scope is what the audit record later
    // reports as the granting role, with outerScope naming the organization.
    V2RbacRestApi fsaClient = retrofitClients.get(flowServiceAdminUserId);
    Assert.assertTrue(
        fsaClient
            .addClusterRoleForPrincipal(
                "User:" + org1AdminUserId, "OrganizationAdmin", org1MdsScope)
            .execute()
            .isSuccessful());
  }

  @Test
  public void testRequestIdInAuditLogs() throws IOException, InterruptedException {
    // The org admin asks about its own principal, so the caller and the subject of the check are
    // the same user.
    String testUserPrincipal = "User:" + org1AdminUserId;
    List<Action> actions =
        Collections.singletonList(
            new Action(
                topicScope.scope(),
                new ResourceType("Topic"),
                "test-topic",
                new Operation("Describe")));

    AuthorizeRequest authorizeRequest = new AuthorizeRequest(testUserPrincipal, actions);

    // "request-id-test" is the id the one-argument getAuditLogRecord searches for; changing one
    // requires changing the other.
    Response<List<AuthorizeResult>> response =
        retrofitClients.get(org1AdminUserId).authorize("request-id-test", authorizeRequest)
            .execute();

    Assert.assertTrue(response.isSuccessful());
    Assert.assertEquals(response.code(), 200);

    // A new consumer is needed for each lookup, because getAuditLogRecord closes the consumer it
    // is given.
    KafkaConsumer<String, String> consumer =
        ParitySuite.getClientBuilder().buildConsumer("test-group");

    String auditLogRecord = getAuditLogRecord(consumer);
    // Null here means no record containing the request id arrived within the ten-second polling
    // window.
    Assert.assertNotNull(auditLogRecord);
    Assert.assertTrue(auditLogRecord.contains("\"source\":\"crn://confluent.cloud/\""));
    Assert.assertTrue(auditLogRecord.contains("\"type\":\"io.confluent.kafka.server/authorization\""));
    Assert.assertTrue(auditLogRecord.contains("\"datacontenttype\":\"application/json\""));
    Assert.assertTrue(auditLogRecord.contains("\"subject\":\"crn://confluent.cloud/organization=" + org1Name + "/environment=" + env1Name + "/cloud-cluster=" + cluster1Name + "/kafka=" + cluster1Name + "/topic=test-topic\""));
    Assert.assertTrue(auditLogRecord.contains("\"route\":\"confluent-audit-log-events\""));
    Assert.assertTrue(auditLogRecord.contains("\"serviceName\":\"crn://confluent.cloud/\""));
    Assert.assertTrue(auditLogRecord.contains("\"methodName\":\"mds.Authorize\""));
    Assert.assertTrue(auditLogRecord.contains("\"resourceName\":\"crn://confluent.cloud/organization\\u003d" + org1Name + "/environment\\u003d" + env1Name + "/cloud-cluster\\u003d" + cluster1Name + "/kafka\\u003d" + cluster1Name + "/topic\\u003dtest-topic\""));
    Assert.assertTrue(auditLogRecord.contains("\"principal\":\"User:" + org1AdminUserId + "\""));
    Assert.assertTrue(auditLogRecord.contains("\"granted\":true"));
    Assert.assertTrue(auditLogRecord.contains("\"operation\":\"Describe\""));
    Assert.assertTrue(auditLogRecord.contains("\"resourceType\":\"Topic\""));
    Assert.assertTrue(auditLogRecord.contains("\"resourceName\":\"test-topic\""));
    Assert.assertTrue(auditLogRecord.contains("\"patternType\":\"LITERAL\""));
    Assert.assertTrue(auditLogRecord.contains("\"role\":\"OrganizationAdmin\""));
    Assert.assertTrue(
        auditLogRecord.contains(
            "\"outerScope\":[\"organization\\u003d" + org1Name + "\"]"));

    // The record must not contain a client_address field at all.
    Assert.assertFalse(auditLogRecord.contains("client_address"));
  }

  @Test
  public void testRequestIdInV2AuditLogs() throws IOException, InterruptedException {
    // Repeats the binding already made in setup; the call must still succeed.
    V2RbacRestApi fsaClient = retrofitClients.get(flowServiceAdminUserId);
    Assert.assertTrue(
        fsaClient
            .addClusterRoleForPrincipal(
                "User:" + org1AdminUserId, "OrganizationAdmin", org1MdsScope)
            .execute()
            .isSuccessful());
    // Only the box backend is checked for a v2 record; on other backends the test asserts only
    // that the binding call succeeded.
    if ("box".equals(configuredBackendType)) {
      KafkaConsumer<String, String> consumer =
          ParitySuite.getClientBuilder().buildConsumer("test-group");
      // Searches the v2 topic for "request-1234" instead of the v1 defaults; the record must also
      // name the cc-rbac service, the BindRoleForPrincipal method and the address 1.2.3.4.
      String auditLogRecord =
          getAuditLogRecord(consumer, "confluent-audit-log-events-v2", "request-1234");
      Assert.assertTrue(auditLogRecord.contains("crn://confluent.cloud/service=cc-rbac"));
      Assert.assertTrue(auditLogRecord.contains("BindRoleForPrincipal"));
      Assert.assertTrue(auditLogRecord.contains("request-1234"));
      Assert.assertTrue(auditLogRecord.contains("1.2.3.4"));
    }
  }

  /**
   * Defaults match the authorize call in testRequestIdInAuditLogs: the v1 topic and the
   * "request-id-test" id.
   */
  public static String getAuditLogRecord(KafkaConsumer<String, String> consumer) {
    return getAuditLogRecord(consumer, "confluent-audit-log-events", "request-id-test");
  }

  /**
   * Subscribes, then polls in 500 ms steps until a record whose value contains requestId turns up
   * or ten seconds pass, returning that value or null. The finally block closes the consumer on
   * every path, including a failing poll, so the consumer cannot be used again afterwards.
   */
  public static String getAuditLogRecord(KafkaConsumer<String, String> consumer,
      String topic,
      String requestId) {
    consumer.subscribe(Collections.singleton(topic));
    String auditLogRecord = null;
    try {
      // The deadline is checked before each poll, so the loop can overrun ten seconds by up to one
      // poll, about 10.5 s at worst.
      long endAt = System.currentTimeMillis() + 10000;
      while (auditLogRecord == null && System.currentTimeMillis() < endAt) {
        ConsumerRecords<String, String> consumerRecords =
            consumer.poll(Duration.ofMillis(500));
        for (ConsumerRecord<String, String> consumerRecord :
            consumerRecords.records(topic)) {
          // This is a substring match on the whole JSON value, so the first record that mentions
          // the id anywhere wins; break leaves only the for loop, and the now non-null result ends
          // the while loop.
          if (consumerRecord.value().contains(requestId)) {
            auditLogRecord = consumerRecord.value();
            break;
          }
        }
      }
    } finally {
      consumer.close();
    }
    return auditLogRecord;
  }

}
