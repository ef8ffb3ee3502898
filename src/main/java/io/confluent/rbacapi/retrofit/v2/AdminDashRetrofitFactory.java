package io.confluent.rbacapi.retrofit.v2;

/**
 * Clients of the admin dashboard's internal role-binding list. They call as the dashboard's service
 * account, flowserviceadmin (Basic, password = user name as in the test directory).
 */
public class AdminDashRetrofitFactory {
  public static final String SERVICE_USER = "flowserviceadmin";

  public static V2CloudRbacRoleBindingRestApi build(String schemeAndHost, int port) {
    return V2CloudRbacRoleBindingRestRetrofitFactory.build(schemeAndHost, port, SERVICE_USER);
  }
}
