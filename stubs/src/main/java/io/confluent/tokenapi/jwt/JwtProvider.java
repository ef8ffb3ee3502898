// Stand-in for Confluent's token API JwtProvider, written from cc-rbac's callers: signs RS256 JWS tokens
// for a principal with the private key of the PEM file at token.key.path, and verifies them with the
// public key of that file, or of jwksLocation: a PEM file (verificationKeyResolver pemfile) or an
// HTTPS JWKS fetched when first needed (https). The issuer is token.issuer (default Confluent); a
// token must name one of the comma-separated audience values, if any are configured.
package io.confluent.tokenapi.jwt;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.jose4j.jwk.HttpsJwks;
import org.jose4j.jws.AlgorithmIdentifiers;
import org.jose4j.jws.JsonWebSignature;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.consumer.InvalidJwtException;
import org.jose4j.jwt.consumer.JwtConsumer;
import org.jose4j.jwt.consumer.JwtConsumerBuilder;
import org.jose4j.keys.resolvers.HttpsJwksVerificationKeyResolver;
import org.jose4j.keys.resolvers.VerificationKeyResolver;
import org.jose4j.lang.JoseException;

public class JwtProvider {
  public static final String TOKEN_KEY_PATH_CONFIG = "token.key.path";
  public static final String TOKEN_ISSUER_CONFIG = "token.issuer";
  public static final String TOKEN_MAX_LIFETIME_MS_CONFIG = "token.max.lifetime.ms";
  public static final String DEFAULT_ISSUER = "Confluent";
  public static final String JWKS_LOCATION_CONFIG = "jwksLocation";
  public static final String VERIFICATION_KEY_RESOLVER_CONFIG = "verificationKeyResolver";
  public static final String AUDIENCE_CONFIG = "audience";
  public static final String ORG_RESOURCE_ID_CLAIM = "organizationResourceId";

  private static final Pattern PEM_BLOCK =
      Pattern.compile("-----BEGIN ([A-Z ]+)-----([^-]+)-----END \\1-----");

  private PrivateKey privateKey;
  private PublicKey publicKey;
  private VerificationKeyResolver keyResolver;
  private String[] audiences = new String[0];
  private String issuer = DEFAULT_ISSUER;
  private long maxLifetimeMs = 3_600_000L;

  public void configure(Map<String, ?> configs) {
    Object issuerConfig = configs.get(TOKEN_ISSUER_CONFIG);
    if (issuerConfig != null) {
      issuer = issuerConfig.toString();
    }
    Object lifetime = configs.get(TOKEN_MAX_LIFETIME_MS_CONFIG);
    if (lifetime != null) {
      maxLifetimeMs = Long.parseLong(lifetime.toString());
    }
    Object audience = configs.get(AUDIENCE_CONFIG);
    if (audience != null) {
      audiences = audience.toString().split("\\s*,\\s*");
    }
    if (configs.get(TOKEN_KEY_PATH_CONFIG) != null) {
      readKeys(configs.get(TOKEN_KEY_PATH_CONFIG).toString());
    }
    Object jwksLocation = configs.get(JWKS_LOCATION_CONFIG);
    if (jwksLocation != null) {
      if ("https".equalsIgnoreCase(String.valueOf(configs.get(VERIFICATION_KEY_RESOLVER_CONFIG)))) {
        keyResolver = new HttpsJwksVerificationKeyResolver(new HttpsJwks(jwksLocation.toString()));
      } else {
        readKeys(jwksLocation.toString());
      }
    }
  }

  private void readKeys(String path) {
    try {
      String pem = new String(Files.readAllBytes(Paths.get(path)));
      KeyFactory keyFactory = KeyFactory.getInstance("RSA");
      Matcher matcher = PEM_BLOCK.matcher(pem);
      while (matcher.find()) {
        byte[] der = Base64.getMimeDecoder().decode(matcher.group(2).trim());
        if (matcher.group(1).equals("PRIVATE KEY")) {
          privateKey = keyFactory.generatePrivate(new PKCS8EncodedKeySpec(der));
        } else if (matcher.group(1).equals("PUBLIC KEY")) {
          publicKey = keyFactory.generatePublic(new X509EncodedKeySpec(der));
        }
      }
    } catch (IOException e) {
      throw new UncheckedIOException("Could not read " + path, e);
    } catch (GeneralSecurityException e) {
      throw new IllegalArgumentException("Invalid key in " + path, e);
    }
  }

  public String newJwsToken(KafkaPrincipal principal) throws JoseException {
    return newJwsToken(null, principal);
  }

  public String newJwsToken(String orgResourceId, KafkaPrincipal principal, String... audience)
      throws JoseException {
    JwtClaims claims = new JwtClaims();
    claims.setIssuer(issuer);
    claims.setSubject(principal.getName());
    claims.setIssuedAtToNow();
    claims.setExpirationTimeMinutesInTheFuture(maxLifetimeMs / 60_000f);
    claims.setGeneratedJwtId();
    if (orgResourceId != null) {
      claims.setClaim(ORG_RESOURCE_ID_CLAIM, orgResourceId);
    }
    if (audience.length > 0) {
      claims.setAudience(audience);
    }
    JsonWebSignature jws = new JsonWebSignature();
    jws.setPayload(claims.toJson());
    jws.setKey(privateKey);
    jws.setAlgorithmHeaderValue(AlgorithmIdentifiers.RSA_USING_SHA256);
    return jws.getCompactSerialization();
  }

  /** The claims of a token signed with the verification key for the issuer and one of the audiences. */
  public JwtClaims verify(String token) throws InvalidJwtException {
    JwtConsumerBuilder builder = new JwtConsumerBuilder()
        .setRequireExpirationTime()
        .setRequireSubject()
        .setExpectedIssuer(issuer);
    if (keyResolver != null) {
      builder.setVerificationKeyResolver(keyResolver);
    } else {
      builder.setVerificationKey(publicKey);
    }
    if (audiences.length > 0) {
      builder.setExpectedAudience(audiences);
    } else {
      builder.setSkipDefaultAudienceValidation();
    }
    JwtConsumer consumer = builder.build();
    return consumer.processToClaims(token);
  }
}
