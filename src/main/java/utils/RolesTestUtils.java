/*
 * Test helpers that read role definitions, either over HTTP from a server on localhost or from a
 * JSON file on the classpath. Each endpoint method builds its URL with rolesUrl and fetches it
 * through get. get asserts the expected status with TestNG and returns the body only on 200, so
 * asking for any other status makes the callers return null. The single-role methods rethrow JSON
 * parse errors as UncheckedIOException, while the list method lets JsonProcessingException
 * through.
 */
package utils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.confluent.security.rbac.Role;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.testng.Assert;

/**
 * Reads role definitions from the roles endpoints (/security/{apiVersion}/roles) and from role files.
 */
public class RolesTestUtils {
  /**
   * One mapper and one client serve all calls, so connections are pooled across requests.
   */
  private static final ObjectMapper MAPPER = new ObjectMapper();
  private static final OkHttpClient CLIENT = new OkHttpClient();

  /** The role's JSON, or null when the answer is not 200; asserts the status. */
  public static Map<String, Object> roleJsonFromRolesEndpoint(String roleName, String apiVersion, int port,
                                                             String authHeaderValue, int expectedStatus) {
    String body = get(rolesUrl(apiVersion, port).addPathSegment(roleName).build(), authHeaderValue, expectedStatus);
    try {
      return body == null ? null : MAPPER.readValue(body, new TypeReference<Map<String, Object>>() { });
    } catch (JsonProcessingException e) {
      throw new UncheckedIOException(e);
    }
  }

  public static Role roleFromRolesEndpoint(String roleName, String apiVersion, int port,
                                           String authHeaderValue, int expectedStatus) {
    String body = get(rolesUrl(apiVersion, port).addPathSegment(roleName).build(), authHeaderValue, expectedStatus);
    try {
      return body == null ? null : MAPPER.readValue(body, Role.class);
    } catch (JsonProcessingException e) {
      throw new UncheckedIOException(e);
    }
  }

  public static JsonNode rolesJsonFromRolesEndpoint(String apiVersion, int port, String authHeaderValue,
                                                    String namespace, int expectedStatus)
      throws JsonProcessingException {
    HttpUrl.Builder url = rolesUrl(apiVersion, port);
    // A null namespace sends no query parameter; otherwise the URL ends in ?namespace=<value>.
    if (namespace != null) {
      url.addQueryParameter("namespace", namespace);
    }
    String body = get(url.build(), authHeaderValue, expectedStatus);
    return body == null ? null : MAPPER.readTree(body);
  }

  /** The named role's node in a role-definition file on the classpath, or null. */
  public static JsonNode roleJsonNode(String classpathFile, String roleName) throws IOException {
    try (InputStream in = RolesTestUtils.class.getClassLoader().getResourceAsStream(classpathFile)) {
      if (in == null) {
        throw new IOException("No such resource: " + classpathFile);
      }
      // Iterating the parsed tree visits the elements of an array, or the field values of an
      // object. The first entry whose name matches wins.
      for (JsonNode role : MAPPER.readTree(in)) {
        // path() returns a missing node rather than null, so an entry with no name yields "" and
        // does not match.
        if (roleName.equals(role.path("name").asText())) {
          return role;
        }
      }
      return null;
    }
  }

  private static HttpUrl.Builder rolesUrl(String apiVersion, int port) {
    return HttpUrl.parse("http://localhost:" + port + "/security/" + apiVersion + "/roles").newBuilder();
  }

  private static String get(HttpUrl url, String authHeaderValue, int expectedStatus) {
    Request request = new Request.Builder().url(url).header("Authorization", authHeaderValue).get().build();
    try (Response response = CLIENT.newCall(request).execute()) {
      // A status mismatch throws AssertionError before the body is read.
      Assert.assertEquals(response.code(), expectedStatus, "GET " + url);
      // The body must be read inside the try block, because closing the response releases it.
      return response.code() == 200 ? response.body().string() : null;
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}
