// Stand-in for Confluent's authorizer AuthorizeResult, written from cc-rbac's callers.
package io.confluent.security.authorizer;

public enum AuthorizeResult {
  ALLOWED,
  DENIED
}
