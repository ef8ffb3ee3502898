package io.confluent.rbacapi.retrofit.v2;

/**
 * Clients of the admin dashboard's internal role-binding list. They call as the dashboard's service
 * account, from the system properties admindash.user and admindash.password; by default
 * flowserviceadmin, with its user name as password as in the test directory.
 */
public class AdminDashRetrofitFactory {
  /**
   * Read once when the class loads, so setting admindash.user afterwards changes nothing;
   * admindash.password is read again on every build.
   */
  public static final String SERVICE_USER = System.getProperty("admindash.user", "flowserviceadmin");

  public static V2CloudRbacRoleBindingRestApi build(String schemeAndHost, int port) {
    return V2CloudRbacRoleBindingRestRetrofitFactory.build(schemeAndHost, port, SERVICE_USER,
        System.getProperty("admindash.password", SERVICE_USER));
  }
}
