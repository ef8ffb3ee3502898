/*
 * Checks the settings CCRbacInABox builds for a local run. Written to a file and read back through
 * CCRbacConfig.getPropsFromFile, integer settings such as the page size and token TTL come back as
 * their string values and the user store is FILE. With the first flag set, the user store is LDAP
 * and points at a directory on localhost port 10389.
 */
package io.confluent.rbacapi.box;

import io.confluent.rbacapi.app.CCRbacConfig;

import java.util.Properties;

import org.testng.Assert;
import org.testng.annotations.Test;

public class CCRbacInABoxTest {

  @Test
  public void testConfigFileKeepsIntegerSettings() throws Exception {
    String path = CCRbacInABox.setupTestConfigFile(false, false, "jdbc:postgresql://localhost:5432/test", 7389, 8050, -1);
    Properties props = CCRbacConfig.getPropsFromFile(path);
    Assert.assertEquals(props.getProperty("default.page.size"), "10");
    Assert.assertEquals(props.getProperty("page.token.ttl"), "5");
    Assert.assertEquals(props.getProperty("user.store"), "FILE");
  }

  @Test
  public void testLdapModeConfiguresItsDirectory() throws Exception {
    // Unlike the first test, this reads the Properties directly with no file round trip, and only
    // the first flag differs.
    Properties props = CCRbacInABox.setupTestConfig(true, false, "jdbc:postgresql://localhost:5432/test", 7389, 8050, -1);
    Assert.assertEquals(props.getProperty("user.store"), "LDAP");
    Assert.assertEquals(props.getProperty("ldap.java.naming.provider.url"), "ldap://localhost:10389/dc=example,dc=com");
  }
}
