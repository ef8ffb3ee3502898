/*
 * Checks that CCRbac.isFile returns true for a bundled role definition fixture path and false for
 * an unrelated path.
 */
package io.confluent.rbacapi;

import io.confluent.rbacapi.app.CCRbac;

import org.testng.Assert;
import org.testng.annotations.Test;

@Test
public class CCRbacRoleDefFileCheckingTest {

  @Test
  public void testLookupOfValidFile() {
    Assert.assertTrue(CCRbac.isFile("testfixtures/cc-rbac-role-def-org-admin-toaster.json"));
  }

  @Test
  public void testLookupOfInvalidFile() {
    Assert.assertFalse(CCRbac.isFile("pants/shoes.json"));
  }
}
