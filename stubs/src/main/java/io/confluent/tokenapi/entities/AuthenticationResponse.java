// Stand-in for Confluent's token API AuthenticationResponse, written from cc-rbac's callers: the token
// issued to an authenticated caller.
package io.confluent.tokenapi.entities;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class AuthenticationResponse {
  private final String authToken;
  private final String tokenType;
  private final long expiresIn;

  @JsonCreator
  public AuthenticationResponse(@JsonProperty("auth_token") String authToken,
                                @JsonProperty("token_type") String tokenType,
                                @JsonProperty("expires_in") long expiresIn) {
    this.authToken = authToken;
    this.tokenType = tokenType;
    this.expiresIn = expiresIn;
  }

  @JsonProperty("auth_token")
  public String authToken() {
    return authToken;
  }

  @JsonProperty("token_type")
  public String tokenType() {
    return tokenType;
  }

  @JsonProperty("expires_in")
  public long expiresIn() {
    return expiresIn;
  }
}
