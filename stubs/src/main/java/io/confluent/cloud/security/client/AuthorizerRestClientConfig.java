// Stand-in for Confluent Cloud's authorizer client library, written from its callers: where the
// authorizer is (confluent.cloud.authorizer.url).
package io.confluent.cloud.security.client;

import java.util.Properties;

public class AuthorizerRestClientConfig {
  public static final String URL_CONFIG = "confluent.cloud.authorizer.url";

  private final String url;

  public AuthorizerRestClientConfig(Properties props) {
    this.url = props.getProperty(URL_CONFIG);
  }

  public String url() {
    return url;
  }
}
