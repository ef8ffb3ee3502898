// Stand-in for Confluent's test LDAP client, written from its callers: creates users whose password is
// their name; users that exist already are left as they are.
package io.confluent.testing.ldap.client;

import java.util.Arrays;
import java.util.List;

public interface LdapCrud {

  void createUsers(List<String> userNames);

  default void createUsers(String... userNames) {
    createUsers(Arrays.asList(userNames));
  }

  default void createUser(String userName) {
    createUsers(List.of(userName));
  }
}
