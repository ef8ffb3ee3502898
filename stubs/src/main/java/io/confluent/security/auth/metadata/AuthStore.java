// Stand-in for Confluent's metadata AuthStore, written from cc-rbac's callers: the store of role
// bindings that an application reads through its cache.
package io.confluent.security.auth.metadata;

public interface AuthStore {
  AuthCache authCache();
}
