// Stand-in for Confluent's rest-utils Application, written from cc-rbac's callers: a Jetty 9.4 server
// with Jersey under the context path /security, on the first of the configured listeners, that stops
// gracefully: it stops accepting at once and keeps the connections of requests in flight for
// shutdown.graceful.ms; the workers of requests cut off then still get up to WORKER_STOP_MS to end
// before the server has stopped.
package io.confluent.rest;

import java.net.URI;

import javax.ws.rs.core.Configurable;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.StatisticsHandler;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.glassfish.jersey.CommonProperties;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.server.ServerProperties;
import org.glassfish.jersey.servlet.ServletContainer;

public abstract class Application<T extends RestConfig> {
  public static final String CONTEXT_PATH = "/security";
  public static final long WORKER_STOP_MS = 5000;

  protected final T config;
  private volatile Server server;

  public Application(T config) {
    this.config = config;
  }

  public abstract void setupResources(Configurable<?> configurable, T appConfig);

  public T getConfiguration() {
    return config;
  }

  public Server getServer() {
    return server;
  }

  public void start() throws Exception {
    ResourceConfig resourceConfig = new ResourceConfig();
    resourceConfig.property(ServerProperties.WADL_FEATURE_DISABLE, true);
    resourceConfig.property(CommonProperties.JSON_JACKSON_DISABLED_MODULES, "DefaultScalaModule");
    setupResources(resourceConfig, config);

    URI listener = URI.create(config.getString(RestConfig.LISTENERS_CONFIG).split(",")[0].trim());
    QueuedThreadPool workers = new QueuedThreadPool();
    Server jetty = new Server(workers);
    ServerConnector connector = new ServerConnector(jetty);
    connector.setHost(listener.getHost());
    connector.setPort(listener.getPort());
    jetty.addConnector(connector);

    ServletContextHandler context = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
    context.setContextPath(CONTEXT_PATH);
    context.addServlet(new ServletHolder(new ServletContainer(resourceConfig)), "/*");
    StatisticsHandler statistics = new StatisticsHandler();
    statistics.setHandler(context);
    jetty.setHandler(statistics);
    jetty.setStopTimeout(config.getLong(RestConfig.SHUTDOWN_GRACEFUL_MS_CONFIG, 1000));
    jetty.setStopAtShutdown(true);
    server = jetty;
    jetty.start();
    workers.setStopTimeout(WORKER_STOP_MS);
  }

  public int localPort() {
    return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
  }

  public void join() throws InterruptedException {
    server.join();
  }

  public void stop() throws Exception {
    if (server != null) {
      server.stop();
    }
  }
}
