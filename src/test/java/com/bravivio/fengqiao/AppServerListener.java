package com.bravivio.fengqiao;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

import server.AppServer;

/**
 * Starts the app-server stand-in on 127.0.0.1 before any test and points the app at it (ServerRequest.mainUrl reads
 * the system property fengqiao.mainUrl when it is first loaded). Surefire registers it for every run.
 */
public class AppServerListener extends RunListener {

    private static AppServer server;

    @Override
    public void testRunStarted(Description description) throws Exception {
        start();
    }

    static synchronized void start() throws Exception {
        if (server == null) {
            server = AppServer.start(0);
            System.setProperty("fengqiao.mainUrl", server.getUrl());
        }
    }
}
