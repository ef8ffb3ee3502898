/*
 * Runs the role-binding REST server and shuts it down. run() gathers the role definition files
 * (the built-in one first, then any extra ones the feature service names that exist on the
 * classpath) and opens the RbacStore. It then configures the audit-log provider, the authorizer,
 * the PLAIN callback handler, an optional v2 audit logger and an optional JWT verifier. It asks
 * the AppFactory for the application, starts it and blocks in join(). close(), called from another
 * thread, stops the application and waits on a latch that run() counts down after its finally
 * block has released the logger, the provider and the store. The volatile fields app, running and
 * closed carry state between those threads.
 */
package io.confluent.rbacapi.app;

import io.confluent.auditlog.emitter.auditlogger.AuditLogger;
import io.confluent.rbacapi.auth.UserStoreCallbackHandler;
import io.confluent.rbacapi.services.CloudFeatureConfigurationService;
import io.confluent.rbacapi.services.FeatureConfigurationService;
import io.confluent.security.audit.provider.ConfluentAuditLogProvider;
import io.confluent.security.auth.metadata.AuthStore;
import io.confluent.security.authorizer.Authorizer;
import io.confluent.security.rbac.RbacRoles;
import io.confluent.tokenapi.jwt.JwtProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.apache.kafka.clients.admin.ConfluentAdmin;
import org.apache.kafka.common.config.SaslConfigs;
import org.apache.kafka.common.security.auth.AuthenticateCallbackHandler;
import org.apache.kafka.common.security.plain.internals.PlainSaslServer;
import org.apache.kafka.common.security.scram.ScramLoginModule;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The cc-rbac server: role bindings in PostgreSQL, served over REST under /security.
 */
public class CCRbac implements AutoCloseable {
  private static final Logger log = LoggerFactory.getLogger(CCRbac.class);
  /**
   * Classpath resource holding the base role definitions; it is always the first entry in the list
   * passed to RbacRoles.load.
   */
  public static final String ROLE_DEFINITIONS = "cloud_rbac_roles.json";
  public static final String AUDIT_LOG_V2_TOPIC = "confluent-audit-log-events-v2";

  /**
   * Assigned in serve() before the application is built, so it stays null until run() has loaded
   * the roles and configured the audit-log provider.
   */
  public volatile EmbeddedAuthorizer embeddedAuthorizer;

  private final FeatureConfigurationService featureService;
  private final AppFactory appFactory;
  /**
   * Written by the thread in run() and read by close() and the status getters, hence volatile.
   */
  private volatile RbacApiApplication app;
  private volatile boolean running;
  /**
   * Set by close() so serve() can stop an application that started after close() had already
   * called stop().
   */
  private volatile boolean closed;
  /**
   * Counted down exactly once when run() returns; close() waits on it so the store and loggers are
   * closed before close() returns.
   */
  private final CountDownLatch stopped = new CountDownLatch(1);

  public CCRbac() {
    this(new CloudFeatureConfigurationService(), new AppFactory());
  }

  public CCRbac(FeatureConfigurationService featureService) {
    this(featureService, new AppFactory());
  }

  public CCRbac(AppFactory appFactory) {
    this(new CloudFeatureConfigurationService(), appFactory);
  }

  /**
   * Every public constructor delegates here; the collaborators are stored as given, without null
   * checks.
   */
  private CCRbac(FeatureConfigurationService featureService, AppFactory appFactory) {
    this.featureService = featureService;
    this.appFactory = appFactory;
  }

  /** Serves until close() has stopped the server. */
  public void run(CCRbacConfig config) throws Exception {
    try {
      serve(config);
    } finally {
      // Counting down in finally releases close() even if serve() throws, for example when the
      // store or role files fail to load.
      stopped.countDown();
    }
  }

  private void serve(CCRbacConfig config) throws Exception {
    List<String> roleFiles = new ArrayList<>();
    roleFiles.add(ROLE_DEFINITIONS);
    for (String file : featureService.additionalRoleDefFiles()) {
      // isFile looks on the classpath, not the filesystem; a missing extra file is only logged, so
      // startup continues with fewer roles.
      if (isFile(file)) {
        roleFiles.add(file);
      } else {
        log.warn("Skipping missing role definition file {}", file);
      }
    }
    // Created before the try block, so a failure here leaves nothing to close; once it succeeds,
    // the finally block closes the store.
    RbacStore store = new RbacStore(config, RbacRoles.load(CCRbac.class.getClassLoader(), roleFiles));
    ConfluentAuditLogProvider auditLogProvider = new ConfluentAuditLogProvider();
    UserStoreCallbackHandler callbackHandler = new UserStoreCallbackHandler();
    // Starts as null so the finally block can tell whether the logger was ever created.
    AuditLogger auditLogger = null;
    try {
      // The provider is configured first because the authorizer built on the next line writes its
      // decisions through it.
      auditLogProvider.configure(config.originals());
      embeddedAuthorizer = new EmbeddedAuthorizer(store, auditLogProvider, config.superUsers());
      callbackHandler.configure(config.originals(), PlainSaslServer.PLAIN_MECHANISM, Collections.emptyList());
      auditLogger = auditLogger(config, auditLogProvider);
      // The two nulls fill the metadataClusterId and internalAdminClient parameters of
      // AppFactory.getApp.
      app = appFactory.getApp(config, embeddedAuthorizer, store, jwtProvider(config), callbackHandler, null, null,
          featureService, auditLogger);
      app.start();
      // If close() read app after it was assigned but before start(), its stop() ran too early;
      // stopping again here lets join() return.
      if (closed) {
        app.stop();
      }
      running = true;
      log.info("cc-rbac listening on port {}", getCCRbacPort());
      // Blocks until the server stops, normally through close(); the finally block then runs
      // before the latch is released.
      app.join();
    } finally {
      running = false;
      if (auditLogger != null) {
        auditLogger.close();
      }
      auditLogProvider.close();
      store.close();
    }
  }

  /** The verifier of bearer tokens with authentication.method BEARER; null otherwise. */
  private static JwtProvider jwtProvider(CCRbacConfig config) {
    // Any method other than BEARER (matched case-insensitively) yields null, so the application
    // gets no JWT verifier.
    if (!"BEARER".equalsIgnoreCase(config.authenticationMethod())) {
      return null;
    }
    JwtProvider jwtProvider = new JwtProvider();
    jwtProvider.configure(config.originals());
    return jwtProvider;
  }

  /** The v2 audit logger, on the audit-log cluster as the v2 user; null when audit logs are off. */
  private static AuditLogger auditLogger(CCRbacConfig config, ConfluentAuditLogProvider auditLogProvider) {
    if (!auditLogProvider.enabled()) {
      return null;
    }
    Map<String, Object> producerConfigs = auditLogProvider.producerConfigs();
    String user = config.getString(CCRbacConfig.AUDIT_LOG_V2_USER_CONFIG);
    // Without a v2 user, the producer keeps the provider's own credentials.
    if (user != null) {
      // With user u1 and password p1 the entry reads:
      // org.apache.kafka.common.security.scram.ScramLoginModule required username="u1"
      // password="p1";
      producerConfigs.put(SaslConfigs.SASL_JAAS_CONFIG, ScramLoginModule.class.getName() + " required username=\""
          + user + "\" password=\"" + config.getString(CCRbacConfig.AUDIT_LOG_V2_PASS_CONFIG) + "\";");
    }
    String authority = config.getString(ConfluentAuditLogProvider.AUTHORITY_CONFIG, "confluent.cloud");
    return new AuditLogger(producerConfigs, AUDIT_LOG_V2_TOPIC, "crn://" + authority + "/service=cc-rbac");
  }

  /**
   * Stops the server, letting requests in flight finish within shutdown.graceful.ms, and waits
   * until run() has released what it holds.
   */
  @Override
  public void close() {
    RbacApiApplication current = app;
    // When no application has been assigned yet, close() returns at once without setting closed or
    // waiting.
    if (current != null) {
      closed = true;
      try {
        current.stop();
      } catch (Exception e) {
        log.warn("cc-rbac stopped with an error: {}", e.toString());
      }
      try {
        // Waits until run() has returned from its finally block.
        stopped.await();
      } catch (InterruptedException e) {
        // Restores the interrupt flag and returns without waiting any longer.
        Thread.currentThread().interrupt();
      }
    }
  }

  public boolean isRunning() {
    // running is set only after start(), and the server must also report itself started.
    return running && isServerStarted();
  }

  public boolean isServerStarted() {
    RbacApiApplication current = app;
    // getServer() is checked for null before isStarted() is called on it.
    return current != null && current.getServer() != null && current.getServer().isStarted();
  }

  public int getCCRbacPort() {
    // Returns -1 while the server has not started; the log line in serve() runs after start(), so
    // it prints the real port.
    return isServerStarted() ? app.localPort() : -1;
  }

  public RbacApiApplication getRbacApiApplication() {
    return app;
  }

  /** True if the name is a resource on the classpath. */
  public static boolean isFile(String path) {
    return CCRbac.class.getClassLoader().getResource(path) != null;
  }

  public static void main(String[] args) throws Exception {
    // Takes the path of the configuration as its only argument and blocks on this thread until the
    // server stops.
    new CCRbac().run(CCRbacConfig.loadFromFileAndEnvironment(args[0]));
  }

  /**
   * Makes the REST application that CCRbac starts.
   */
  public static class AppFactory {
    /**
     * Public and non-final, so a subclass passed to CCRbac(AppFactory) can return a different
     * application.
     */
    public RbacApiApplication getApp(RbacApiAppConfig config, Authorizer authorizer, AuthStore authStore,
                                     JwtProvider jwtProvider, AuthenticateCallbackHandler authenticateCallbackHandler,
                                     String metadataClusterId, ConfluentAdmin internalAdminClient,
                                     FeatureConfigurationService featureService, AuditLogger auditLogger) {
      return new RbacApiApplication(config, authorizer, authStore, jwtProvider, authenticateCallbackHandler,
          metadataClusterId, internalAdminClient, featureService, auditLogger);
    }
  }
}
