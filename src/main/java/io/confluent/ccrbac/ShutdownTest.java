/*
 * Starts the RBAC API application in a background thread with only a test resource registered,
 * then checks how closing it treats a request still in flight. A client thread calls /sleepy,
 * which sets the shared sleepyCalled flag and sleeps five seconds. Once the flag is seen, another
 * thread calls close() while the main thread polls /awake until connections are refused.
 * Timestamps from the three threads are then ordered to show whether the graceful shutdown window
 * let the slow request finish first. The Postgres test bed and the HTTP client are set up once per
 * class and shared by every data row.
 */
package io.confluent.ccrbac;

import io.confluent.auditlog.emitter.auditlogger.AuditLogger;
import io.confluent.rbacapi.app.CCRbac;
import io.confluent.rbacapi.app.CCRbacConfig;
import io.confluent.rbacapi.app.RbacApiAppConfig;
import io.confluent.rbacapi.app.RbacApiApplication;
import io.confluent.rbacapi.services.FeatureConfigurationService;
import io.confluent.rest.RestConfig;
import io.confluent.security.auth.metadata.AuthStore;
import io.confluent.security.authorizer.Authorizer;
import io.confluent.tokenapi.jwt.JwtProvider;

import java.io.File;
import java.time.Duration;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.ProcessingException;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.core.Configurable;
import javax.ws.rs.core.Response;

import org.apache.kafka.clients.admin.ConfluentAdmin;
import org.apache.kafka.common.security.auth.AuthenticateCallbackHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.testcontainers.shaded.org.awaitility.Awaitility;
import org.testng.Assert;
import org.testng.AssertJUnit;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.DataProvider;
import org.testng.annotations.Test;

import utils.PostgresDbTestBed;

public class ShutdownTest {

  private final static Logger log = LoggerFactory.getLogger(io.confluent.ccrbac.ShutdownTest.class);
  /**
   * Every request built by getEndpoint goes to this base URL, so the application under test must
   * listen here.
   */
  public static String LISTENING_HOST = "http://localhost:8090";
  /**
   * Assigned on the application thread in startCCRbacThread and read by the closer thread in
   * testShutdown; each data row creates a new instance.
   */
  private CCRbac ccRbac;
  private final String CONFIG_FILE_NAME = "cc_rbac_config.properties";

  /**
   * Static so SleepyResource can reach it; set when the server starts handling /sleepy and reset
   * before each test method, so close() is issued only once the slow request is in progress.
   */
  private final static AtomicReference<Boolean> sleepyCalled = new AtomicReference<>(false);
  private final static PostgresDbTestBed postgresDbTestBed = new PostgresDbTestBed();
  private final static String SLEEPY_ENDPOINT_RESPONSE = "sleepy"; // must match response in SleepyResource
  /**
   * One JAX-RS client is reused for every request in the class and closed in afterAll.
   */
  private final static Client client = ClientBuilder.newClient();


  @BeforeClass
  public static void beforeAll() {
    // The database URL from the test bed is injected into each application config in
    // startCCRbacThread.
    postgresDbTestBed.setupDb();
    log.info("Set up with DB URL: " + postgresDbTestBed.getDbUrl());
  }


  @AfterClass
  public static void afterAll() {
    log.info("Cleaning up after test class...");
    postgresDbTestBed.teardownDb();
    client.close();
  }

  @BeforeMethod
  public void beforeEach() {
    // Clears the flag left by the previous data row; otherwise the await on sleepyCalled could
    // pass before the new /sleepy call arrives.
    sleepyCalled.set(false);
  }

  @DataProvider
  public Object[][] testData() {
    // Each row is the graceful shutdown window in ms, the body expected from /sleepy, and whether
    // the request and the application run may throw. With 10000 ms the window outlasts the five
    // second sleep, so the body arrives; with 1 ms it does not, the body stays null and the
    // exceptions are tolerated.
    return new Object[][]{
            {"10000", SLEEPY_ENDPOINT_RESPONSE, false}, // Graceful shutdown has enough time to allow /sleepy endpoint to return SLEEPY_ENDPOINT_RESPONSE, failed health checks, and shutdown afterwards
            { "1", null, true},               // No graceful shutdown should completely stop application
    };
  }

  @Test(dataProvider = "testData")
  public void  testShutdown(String gracefulShutdownMs, String expectedSleepyEndpointResponse, boolean expectException) throws Exception {
    // Blocks until /awake answers, so the server is up before the slow request is sent.
    Thread ccRbacThread = startCCRbacThread(gracefulShutdownMs, expectException);

    AtomicReference<String> hangingResult = new AtomicReference<>();
    AtomicLong hangEndTime = new AtomicLong();
    // Runs the slow request off the main thread so close can be issued while it is still open;
    // hangEndTime is recorded only after a body was read.
    Thread hangingThread = new Thread(() -> {
      log.info("Sending request to hang");
      try {
        Response resp = getEndpoint("/sleepy");
        hangingResult.set(resp.readEntity(String.class));
        hangEndTime.set(System.currentTimeMillis());
        log.info("returned " + hangingResult.get());
        Assert.assertEquals(resp.getStatus(), 200);
        Assert.assertEquals(hangingResult.get(), expectedSleepyEndpointResponse);
      } catch (Exception e){
        // A failed request is expected when the shutdown window is too short to wait for it.
        if(expectException){
          log.info("Caught exception ", e);
        } else {
          AssertJUnit.fail("failed.");
        }
      }
    });
    hangingThread.start();

    // Hanging till we have hit endpoint on server
    Awaitility.await().atMost(250, TimeUnit.MILLISECONDS)
            .until(sleepyCalled::get);

    AtomicLong closeStartTime = new AtomicLong();
    AtomicLong closeEndTime = new AtomicLong();
    // close() runs on its own thread because the assertions expect it to return only after the
    // slow request in the graceful case, while the main thread must keep probing health meanwhile.
    Thread closerThread = new Thread(() -> {
      closeStartTime.set(System.currentTimeMillis());
      log.info("Sending close signal...");
      ccRbac.close();
      log.info("Finished closing thread.");
      closeEndTime.set(System.currentTimeMillis());
    });
    closerThread.start();

    // wait until the health check starts failing while the app shuts down
    AtomicLong healthCheckFailedTime = new AtomicLong();
    // Sets the library-wide default poll interval, so this and any later await in the JVM poll
    // every 5 ms, keeping healthCheckFailedTime close to the moment connections stop.
    Awaitility.setDefaultPollInterval(5, TimeUnit.MILLISECONDS);
    // Only a ProcessingException, such as a refused connection, counts as failure; any HTTP
    // response, even an error status, keeps polling, and after 5000 ms the await throws.
    Awaitility.await().atMost(5000, TimeUnit.MILLISECONDS)
            .until(() -> {
              try {
                getEndpoint("/awake").close();
                return false;
              } catch (ProcessingException e) {
                healthCheckFailedTime.set(System.currentTimeMillis());
                return true;
              }
            });

    // All three threads must finish before their timestamps and results are read.
    ccRbacThread.join();
    closerThread.join();
    hangingThread.join();

    // The second row expects null because the exception path never sets hangingResult.
    Assert.assertEquals(hangingResult.get(), expectedSleepyEndpointResponse);
    if(expectedSleepyEndpointResponse != null) {
      // in this case, close() returns after hangingEndpoint returns,
      // so hangEndTime < closeEndTime.
      Assert.assertTrue(closeStartTime.get() < healthCheckFailedTime.get());
      // Requires health checks to fail while /sleepy is still sleeping, so new connections stop
      // before the in-flight request returns.
      Assert.assertTrue(healthCheckFailedTime.get() < hangEndTime.get());
      Assert.assertTrue(hangEndTime.get() < closeEndTime.get());

    } else {
      // in this case, the hanging request ends before the health check fails,
      // so hangEndTime < closeEndTime.
      Assert.assertTrue(closeStartTime.get() < healthCheckFailedTime.get());
      // When the request threw, hangEndTime keeps its initial value of 0.
      Assert.assertTrue(hangEndTime.get() < healthCheckFailedTime.get());
      Assert.assertTrue(healthCheckFailedTime.get() < closeEndTime.get());
    }
  }

  /**
   * Starts the application and returns only after /awake has answered 200 with the body awake; if
   * that takes over five seconds the await throws.
   */
  private Thread startCCRbacThread(String gracefulShutdownMs, boolean expectException) {
    Thread ccRbacThread = new Thread(() -> {
      try{
        // The config comes from a classpath resource; if it is missing, getResource returns null
        // and the chained getFile call throws.
        String filename = new File(getClass().getClassLoader().getResource(CONFIG_FILE_NAME).getFile())
                .getAbsolutePath();

        Properties props = CCRbacConfig.getPropsFromFile(filename);
        // These two keys override the file, so each row sets its own shutdown window and the run
        // uses the test bed database.
        props.put("shutdown.graceful.ms", gracefulShutdownMs);
        props.put("confluent.metadata.server.db.url", postgresDbTestBed.getDbUrl());
        CCRbacConfig config = new CCRbacConfig(props);
        // SleepyAppFactory swaps in an application that serves only SleepyResource.
        ccRbac = new CCRbac(new SleepyAppFactory());
        ccRbac.run(config);
      } catch (Exception e) {
        log.info("Exception in CC RBAC Main caught.");
        // The rethrow ends only this background thread and does not by itself fail the test
        // method.
        if(!expectException){
          throw new RuntimeException(e);
        }
      }
    });
    ccRbacThread.start();

    Awaitility.await().atMost(5, TimeUnit.SECONDS)
            .until(() -> {
              try {
                Response resp = getEndpoint("/awake");
                // Requires both status 200 and the exact body, so any other response keeps the
                // await polling.
                return resp.getStatus() == 200 && resp.readEntity(String.class).equals("awake");
              } catch (ProcessingException e) {
                return false;
              }
            });
    log.info("Started CC RBAC thread successfully.");
    return ccRbacThread;
  }

  /**
   * Passes config and collaborators through to SleepyRbacApiApplication, dropping the feature
   * service and audit logger arguments.
   */
  private static class SleepyAppFactory extends CCRbac.AppFactory {
    @Override
    public RbacApiApplication getApp(RbacApiAppConfig config, Authorizer authorizer, AuthStore authStore,
                                     JwtProvider jwtProvider, AuthenticateCallbackHandler authenticateCallbackHandler,
                                     String metadataClusterId, ConfluentAdmin internalAdminClient,
                                     FeatureConfigurationService featureService, AuditLogger auditLogger){
      return new SleepyRbacApiApplication(config, authorizer, authStore, jwtProvider, authenticateCallbackHandler,
          metadataClusterId, internalAdminClient);
    }
  }

  /**
   * Built with a null audit logger; setupResources is overridden without calling super, so
   * SleepyResource is the only registered resource.
   */
  private static class SleepyRbacApiApplication extends RbacApiApplication {
    public SleepyRbacApiApplication(RbacApiAppConfig config,
                                    Authorizer authorizer,
                                    AuthStore authStore,
                                    JwtProvider jwtProvider,
                                    AuthenticateCallbackHandler authenticateCallbackHandler,
                                    String clusterId,
                                    ConfluentAdmin adminClient) {
      super(config, authorizer, authStore, jwtProvider, authenticateCallbackHandler, clusterId, adminClient, /* auditLogger= */ null);
    }

    @Override
    public void setupResources(Configurable<?> configurable, RestConfig restConfig) {
      configurable.register(new SleepyResource());
    }
  }

  /**
   * Its two GET routes give a fast health probe and a request that stays in flight for five
   * seconds.
   */
  @Path("/")
  public static class SleepyResource {
    @GET
    @Path("/awake")
    public String awake() {
      return "awake";
    }

    @GET
    @Path("/sleepy")
    public String sleepy() throws InterruptedException {
      // Set before sleeping so the test knows the request has reached the server and is being held
      // open.
      sleepyCalled.set(true);
      Thread.sleep(Duration.ofSeconds(5).toMillis());
      return SLEEPY_ENDPOINT_RESPONSE;
    }

  }

  /**
   * Sends a blocking GET to LISTENING_HOST plus /security plus path; connection failures surface
   * as ProcessingException, which callers use to detect a stopped server, and the caller closes
   * the returned Response.
   */
  protected Response getEndpoint(String path) {
    log.info("Starting client");
    final Response response =
            client.target(LISTENING_HOST)
                    .path("/security" + path)
                    .request()
                    .get();

    log.info("Marking request finished");
    return response;
  }
}
