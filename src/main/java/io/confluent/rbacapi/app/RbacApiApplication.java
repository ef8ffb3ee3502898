/*
 * Builds the JAX-RS application of cc-rbac from collaborators given at construction and registers
 * its parts in setupResources. These parts are a resolver that hands out one shared Jackson
 * mapper, the authentication filter, and the resource classes. Requests pass the filter first and
 * then reach resources that share one EmbeddedAuthorizer and its store. The authorizer passed in
 * must be an EmbeddedAuthorizer, because setupResources casts it.
 */
package io.confluent.rbacapi.app;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.confluent.auditlog.emitter.auditlogger.AuditLogger;
import io.confluent.rbacapi.auth.AuthenticationFilter;
import io.confluent.rbacapi.jackson.MdsJacksonModule;
import io.confluent.rbacapi.resources.base.AdminDashResource;
import io.confluent.rbacapi.resources.base.AuthorizeResource;
import io.confluent.rbacapi.resources.base.CloudAuthorizeResource;
import io.confluent.rbacapi.resources.base.CloudLifecycleResource;
import io.confluent.rbacapi.resources.base.LookupResource;
import io.confluent.rbacapi.resources.base.MonitorResource;
import io.confluent.rbacapi.resources.base.PrincipalsResource;
import io.confluent.rbacapi.resources.base.RoleBindingsResource;
import io.confluent.rbacapi.resources.base.RolesResource;
import io.confluent.rbacapi.services.CloudFeatureConfigurationService;
import io.confluent.rbacapi.services.FeatureConfigurationService;
import io.confluent.rest.Application;
import io.confluent.rest.RestConfig;
import io.confluent.security.auth.metadata.AuthStore;
import io.confluent.security.authorizer.Authorizer;
import io.confluent.security.authorizer.jackson.KafkaModule;
import io.confluent.tokenapi.jwt.JwtProvider;

import javax.ws.rs.core.Configurable;
import javax.ws.rs.ext.ContextResolver;

import org.apache.kafka.clients.admin.ConfluentAdmin;
import org.apache.kafka.common.security.auth.AuthenticateCallbackHandler;

/**
 * The REST application of cc-rbac: authentication, then the v2alpha1, iam/v2 and internal resources.
 */
public class RbacApiApplication extends Application<RestConfig> {
  /**
   * Shared by every request through ObjectMapperResolver. The two modules add the MDS and Kafka
   * authorizer types, and unknown JSON fields are ignored instead of failing deserialization.
   */
  public static final ObjectMapper OBJECT_MAPPER = new ObjectMapper()
      .registerModule(new MdsJacksonModule())
      .registerModule(new KafkaModule())
      .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

  protected final Authorizer authorizer;
  protected final AuthStore authStore;
  protected final JwtProvider jwtProvider;
  protected final AuthenticateCallbackHandler authenticateCallbackHandler;
  protected final String clusterId;
  protected final ConfluentAdmin adminClient;
  protected final FeatureConfigurationService featureService;
  protected final AuditLogger auditLogger;

  /**
   * Convenience constructor that uses a CloudFeatureConfigurationService as the feature service.
   */
  public RbacApiApplication(RbacApiAppConfig config,
                            Authorizer authorizer,
                            AuthStore authStore,
                            JwtProvider jwtProvider,
                            AuthenticateCallbackHandler authenticateCallbackHandler,
                            String clusterId,
                            ConfluentAdmin adminClient,
                            AuditLogger auditLogger) {
    this(config, authorizer, authStore, jwtProvider, authenticateCallbackHandler, clusterId, adminClient,
        new CloudFeatureConfigurationService(), auditLogger);
  }

  public RbacApiApplication(RbacApiAppConfig config,
                            Authorizer authorizer,
                            AuthStore authStore,
                            JwtProvider jwtProvider,
                            AuthenticateCallbackHandler authenticateCallbackHandler,
                            String clusterId,
                            ConfluentAdmin adminClient,
                            FeatureConfigurationService featureService,
                            AuditLogger auditLogger) {
    // Must come first in a Java constructor; the fields are set after the parent has read the
    // config.
    super(config);
    this.authorizer = authorizer;
    this.authStore = authStore;
    this.jwtProvider = jwtProvider;
    this.authenticateCallbackHandler = authenticateCallbackHandler;
    this.clusterId = clusterId;
    this.adminClient = adminClient;
    this.featureService = featureService;
    this.auditLogger = auditLogger;
  }

  @Override
  public void setupResources(Configurable<?> configurable, RestConfig restConfig) {
    // Throws ClassCastException for any other Authorizer. The resources need its store, roles and
    // scope-aware checks, which the plain interface lacks.
    EmbeddedAuthorizer embeddedAuthorizer = (EmbeddedAuthorizer) authorizer;
    configurable.register(new ObjectMapperResolver());
    // The filter is pre-matching, so it runs before routing and sets the principal that the
    // resources registered below read.
    configurable.register(new AuthenticationFilter(authenticateCallbackHandler, jwtProvider));
    configurable.register(new RolesResource(embeddedAuthorizer.rbacRoles()));
    configurable.register(new MonitorResource(authStore));
    configurable.register(new PrincipalsResource(embeddedAuthorizer, featureService, auditLogger));
    configurable.register(new LookupResource(embeddedAuthorizer));
    // Kept in a local so that the same instance also backs CloudAuthorizeResource instead of a
    // second one being built.
    AuthorizeResource authorizeResource = new AuthorizeResource(embeddedAuthorizer);
    configurable.register(authorizeResource);
    configurable.register(new CloudAuthorizeResource(authorizeResource));
    // Unlike the other resources, this one also receives the REST config.
    configurable.register(new RoleBindingsResource(embeddedAuthorizer, featureService, restConfig));
    configurable.register(new CloudLifecycleResource(embeddedAuthorizer));
    configurable.register(new AdminDashResource(embeddedAuthorizer));
  }

  /**
   * JAX-RS asks this provider for a mapper per type. It returns the same static mapper for every
   * type, so all resources serialize alike.
   */
  @javax.ws.rs.ext.Provider
  public static class ObjectMapperResolver implements ContextResolver<ObjectMapper> {
    @Override
    public ObjectMapper getContext(Class<?> type) {
      return OBJECT_MAPPER;
    }
  }
}
