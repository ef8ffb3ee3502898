// Stand-in for Confluent's test LDAP client for dc=example,dc=com, written from its callers: adds
// uid=<name>,ou=users,dc=example,dc=com with password <name>, bound as uid=admin,ou=system.
package io.confluent.testing.ldap.client;

import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.ResultCode;

import java.util.List;

public class ExampleComLdapCrud implements LdapCrud {
  private final int ldapPort;

  public ExampleComLdapCrud(int ldapPort) {
    this.ldapPort = ldapPort;
  }

  @Override
  public void createUsers(List<String> userNames) {
    try (LDAPConnection connection = new LDAPConnection("localhost", ldapPort, "uid=admin,ou=system", "secret")) {
      for (String user : userNames) {
        try {
          connection.add("uid=" + user + ",ou=users,dc=example,dc=com",
              new Attribute("objectClass", "top", "person", "organizationalPerson", "inetOrgPerson"),
              new Attribute("uid", user),
              new Attribute("cn", user),
              new Attribute("sn", user),
              new Attribute("userPassword", user));
        } catch (LDAPException e) {
          if (e.getResultCode() != ResultCode.ENTRY_ALREADY_EXISTS) {
            throw e;
          }
        }
      }
    } catch (LDAPException e) {
      throw new IllegalStateException("Could not create LDAP users " + userNames, e);
    }
  }
}
