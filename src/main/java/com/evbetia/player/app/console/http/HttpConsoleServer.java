/*
 * Runs the HTTP console: the constructor builds a SignageHTTPD on the given port and credentials,
 * using the context's player API client, and gives it a TpAsyncRunner so accepted connections are
 * handled on a small thread pool. start opens the listener, isAlive reports whether both the
 * server and the pool still run, and terminate stops the server, shuts the pool down and drops
 * both references. isAlive and terminate are synchronized, so a status check never sees one field
 * cleared and the other not.
 */
package com.evbetia.player.app.console.http;

import com.evbetia.player.app.api.IPlayerApiServiceClient;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.log.ILogger;
import com.evbetia.player.app.log.LoggerTagMessageDecorator;
import com.evbetia.player.app.webserver.NanoHTTPD;

import java.io.IOException;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.concurrent.BasicThreadFactory;

public class HttpConsoleServer {
    int port;
    String userName;
    String password;
    NanoHTTPD server;
    TpAsyncRunner asyncRunner;
    IAppContext appContext;
    ILogger logger;

    public HttpConsoleServer(IAppContext appContext, int port, String userName, String password) {
        this.port = port;
        this.userName = userName;
        this.password = password;
        this.appContext = appContext;
        // Log lines from this console carry the "http-console" tag.
        this.logger = new LoggerTagMessageDecorator("http-console", appContext.getLogger());
        IPlayerApiServiceClient apiClient = appContext.getPlayerApi();
        server = new SignageHTTPD(apiClient, port, userName, password);
        asyncRunner = new TpAsyncRunner();
        // Set before start is called, so each connection the server accepts is handed to this
        // pool.
        server.setAsyncRunner(asyncRunner);
    }

    public int getPort() { return port; }

    public void start() throws IOException {
        server.start();
    }

    public synchronized boolean isAlive() {
        return server != null && server.isAlive() && asyncRunner != null && asyncRunner.isAlive();
    }

    public synchronized void terminate() {
        // The server is stopped before the pool, so no new connection is queued on an executor
        // that is already shut down; shutdownNow then interrupts handlers that are still running.
        server.stop();
        asyncRunner.stop();
        server = null;
        asyncRunner = null;
    }

    public static class TpAsyncRunner implements NanoHTTPD.AsyncRunner {
        public ThreadPoolExecutor executor;

        public TpAsyncRunner() {
            // At most four threads, with up to 100 further connections waiting in the queue; once
            // both are full, execute rejects the next one with RejectedExecutionException under
            // the executor's default policy.
            executor = new ThreadPoolExecutor(
                    4,
                    4,
                    10000,
                    TimeUnit.MILLISECONDS,
                    new LinkedBlockingDeque<Runnable>(100),
                    new BasicThreadFactory.Builder()
                            .priority(Thread.NORM_PRIORITY - 1)
                            .namingPattern("manage-console-httpd-%d")
                            .daemon(true).build()
            );
            // Lets even the four core threads exit after 10000 ms idle, so an unused console holds
            // no threads.
            executor.allowCoreThreadTimeOut(true);
        }

        @Override
        public void closeAll() {

        }

        @Override
        public void closed(NanoHTTPD.ClientHandler clientHandler) {

        }

        @Override
        public void exec(NanoHTTPD.ClientHandler code) {
            executor.execute(code);
        }

        public void stop() {
            executor.shutdownNow();
        }

        public boolean isAlive() {
            // True until stop has been called, and false from then on, because a shut-down
            // executor cannot be restarted.
            return !executor.isShutdown();
        }
    }

}
