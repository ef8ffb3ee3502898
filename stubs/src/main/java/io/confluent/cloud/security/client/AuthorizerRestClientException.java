// Stand-in for Confluent Cloud's authorizer client library, written from its callers: a failed
// authorize call.
package io.confluent.cloud.security.client;

public class AuthorizerRestClientException extends Exception {

  public AuthorizerRestClientException(String message) {
    super(message);
  }
}
