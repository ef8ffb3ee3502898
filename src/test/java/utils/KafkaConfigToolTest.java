/*
 * Checks that the KafkaConfigTool builders keep what they are given: noAuth keeps the broker user,
 * justLDAPv1 sets the metadata server's API flavor to CP, and cloudLdap turns on the security
 * event logger of the metadata broker.
 */
package utils;

import io.confluent.security.test.utils.RbacClusters;

import java.util.Collections;

import org.testng.Assert;
import org.testng.annotations.Test;

public class KafkaConfigToolTest {

  @Test
  public void testConfigsKeepTheirArguments() {
    Assert.assertEquals(KafkaConfigTool.noAuth("alice").brokerUser, "alice");

    RbacClusters.Config v1 = KafkaConfigTool.justLDAPv1(7389, 8090, "mds", Collections.singletonList("bob"));
    Assert.assertEquals(v1.metadataBrokerConfig.get("confluent.metadata.server.api.flavor"), "CP");

    RbacClusters.Config audited = KafkaConfigTool.cloudLdap(7389, 8090, "mds", "CC_V2_TRANSITIONAL", -1, 9092);
    Assert.assertEquals(audited.metadataBrokerConfig.get("confluent.security.event.logger.enable"), "true");
  }
}
