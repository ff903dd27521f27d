/*
 * Base for Spring Boot tests against one static MockWebServer and the in-memory H2 database
 * "test". The retry limit is 3 and the token refresh rate is 3600000 ms, one hour. Subclasses
 * queue replies on the shared server and get repository beans. They also get helpers to seed a
 * signed-in user and to drain leftover requests.
 */
package com.ixveno.autoprint;

import com.ixveno.autoprint.models.UserTokens;
import com.ixveno.autoprint.repositories.StationRepository;
import com.ixveno.autoprint.repositories.StorePrinterStationRepository;
import com.ixveno.autoprint.repositories.StoreRepository;
import com.ixveno.autoprint.repositories.UserTokensRepository;

import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * The program's context against a local mock order server and an in-memory database.
 */
@SpringBootTest(properties = {"spring.datasource.url=jdbc:h2:mem:test;DB_CLOSE_DELAY=-1",
        "app.rest.maxretries=3", "refresh.token.rate=3600000", "logging.level.root=WARN"})
public abstract class MockServerTest {

    // Static, so every subclass and every test case in this JVM shares one server and its request
    // queue.
    protected static final MockWebServer server = new MockWebServer();

    @Autowired
    protected UserTokensRepository userTokensRepository;

    @Autowired
    protected StoreRepository storeRepository;

    @Autowired
    protected StationRepository stationRepository;

    @Autowired
    protected StorePrinterStationRepository linkRepository;

    @DynamicPropertySource
    static void orderServer(DynamicPropertyRegistry registry) {
        // The supplier is read when the context starts. The trailing slash is removed so app.url
        // plus a path has no doubled slash.
        registry.add("app.url", () -> server.url("").toString().replaceAll("/$", ""));
    }

    protected static MockResponse json(String body) {
        // Sets the JSON content type, so a client that reads the response header treats the body
        // as JSON.
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(body);
    }

    /** Drops the requests that earlier cases left on the shared mock server. */
    protected static void dropEarlierRequests() throws InterruptedException {
        // takeRequest returns null once no request arrives within 10 ms, which ends the loop with
        // the queue empty.
        while (server.takeRequest(10, TimeUnit.MILLISECONDS) != null) {
            // dropped
        }
    }

    protected void signedInAs(String username, String jwt, String refreshToken) {
        // Deletes first, so afterwards exactly one token row exists, and it is the newest.
        userTokensRepository.deleteAll();
        userTokensRepository.save(UserTokens.builder().username(username).authToken(jwt).refreshToken(refreshToken).build());
    }
}
