package com.evnerel.edu;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

import eduserver.EduServer;

/**
 * Each test starts as a fresh install on a phone that can reach the stub server.
 */
public abstract class HostedAppTestBase {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    protected AppHost host;
    protected EduServer server;

    @Before
    public void startHostAndServer() throws Exception {
        host = new AppHost();
        server = host.startServer();
    }

    @After
    public void stopServer() {
        host.stopServer();
    }
}
