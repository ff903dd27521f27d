/*
 * Spring tests of RestService against the mock HTTP server. Each test starts signed in with an old
 * jwt and refresh token, earlier requests dropped and the request count noted. Together they cover
 * five cases: a 401 answered by one refresh and a repeat; two calls refused together sharing one
 * refresh; a refused login passed back unchanged; retries on broken connections; and how sanitize
 * treats object, array and plain bodies.
 */
package com.ixveno.autoprint.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixveno.autoprint.MockServerTest;
import com.ixveno.autoprint.dtos.RestRequest;
import com.ixveno.autoprint.dtos.RestResponse;
import com.ixveno.autoprint.models.UserTokens;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.QueueDispatcher;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class RestServiceTest extends MockServerTest {

    @Autowired
    private RestService restService;

    @Autowired
    private UserRepositoryService userRepositoryService;

    /**
     * Server request count after setup; tests subtract it to count only the requests their own
     * call made.
     */
    private int requestsBefore;

    @BeforeEach
    void signIn() throws InterruptedException {
        signedInAs("kitchen", "old-jwt", "old-refresh");
        dropEarlierRequests();
        requestsBefore = server.getRequestCount();
    }

    /**
     * The action string is what tells the login call apart from the others in these tests; every
     * request needs auth and targets /api/v1/thing.
     */
    private static RestRequest get(String action, boolean sanitize) {
        return RestRequest.builder().action(action).uri("/api/v1/thing").method("GET").body("{}")
                .mediaType("application/json").authRequired(true).sanitize(sanitize).build();
    }

    @Test
    void unauthorizedCallRefreshesTheTokensAndRepeatsWithTheNewOne() throws Exception {
        // Three responses in order: 401 to the first try, new tokens to the refresh, success to
        // the repeat. The recorded requests then show the old bearer, a refresh whose body is the
        // bare old refresh token, and the new bearer.
        server.enqueue(new MockResponse().setResponseCode(401));
        server.enqueue(json("{\"jwt\":\"new-jwt\",\"refreshToken\":\"new-refresh\"}"));
        server.enqueue(json("{\"ok\":true}"));

        RestResponse response = restService.call(get("fetch_thing", true));

        assertTrue(response.getIsSuccessful());
        assertEquals("{\"ok\":true}", response.getResponse());
        assertEquals("Bearer old-jwt", server.takeRequest().getHeader("Authorization"));
        RecordedRequest refresh = server.takeRequest();
        assertEquals("/api/v1/auth/token/refresh", refresh.getPath());
        assertEquals("old-refresh", refresh.getBody().readUtf8());
        assertEquals("Bearer new-jwt", server.takeRequest().getHeader("Authorization"));
        // The stored tokens carry the new refresh token and keep the username, still in a single
        // row.
        UserTokens tokens = userRepositoryService.getUserTokens();
        assertEquals("new-refresh", tokens.getRefreshToken());
        assertEquals("kitchen", tokens.getUsername());
        assertEquals(1, userTokensRepository.count());
    }

    @Test
    void callsRefusedAtOnceBothSucceedWithOneRefresh() throws Exception {
        // Each first attempt counts down and waits up to 5 s, so neither is refused until both are
        // in flight.
        CountDownLatch bothRefused = new CountDownLatch(2);
        AtomicBoolean refreshUsed = new AtomicBoolean();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                if (request.getPath().equals("/api/v1/auth/token/refresh")) {
                    // Only the first refresh that carries old-refresh gets tokens, and any later
                    // refresh gets 401. Both calls succeed only if one refresh serves both and the
                    // other call picks up its new jwt.
                    return request.getBody().readUtf8().equals("old-refresh") && !refreshUsed.getAndSet(true)
                            ? json("{\"jwt\":\"new-jwt\",\"refreshToken\":\"new-refresh\"}")
                            : new MockResponse().setResponseCode(401);
                }
                // Any request bearing the new jwt succeeds, whichever call sends it.
                if ("Bearer new-jwt".equals(request.getHeader("Authorization"))) {
                    return json("{\"ok\":true}");
                }
                bothRefused.countDown();
                bothRefused.await(5, TimeUnit.SECONDS);
                return new MockResponse().setResponseCode(401);
            }
        });
        try {
            CompletableFuture<RestResponse> first = CompletableFuture.supplyAsync(() -> restService.call(get("receipt", true)));
            CompletableFuture<RestResponse> second = CompletableFuture.supplyAsync(() -> restService.call(get("labels", true)));

            assertEquals("{\"ok\":true}", first.get(10, TimeUnit.SECONDS).getResponse());
            assertEquals("{\"ok\":true}", second.get(10, TimeUnit.SECONDS).getResponse());
            assertEquals("new-refresh", userRepositoryService.getUserTokens().getRefreshToken());
        } finally {
            // Puts back the queue-based dispatcher that enqueue relies on, even when an assertion
            // above failed.
            server.setDispatcher(new QueueDispatcher());
        }
    }

    @Test
    void unauthorizedLoginComesBackWithoutRefresh() {
        // Only one response is queued, and a request count of 1 shows that no refresh or repeat
        // followed the 401.
        server.enqueue(new MockResponse().setResponseCode(401));

        RestResponse response = restService.call(get("login", true));

        assertFalse(response.getIsSuccessful());
        assertEquals(401, response.getStatusCode());
        assertEquals(1, server.getRequestCount() - requestsBefore);
    }

    @Test
    void ioFailuresAreRetriedUpToTheLimitThenUnsuccessful() {
        // Three dropped connections. The call gives up after the third with no status code, since
        // no response ever arrived, so three attempts in all is the limit tested.
        for (int i = 0; i < 3; i++) {
            server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START));
        }

        RestResponse response = restService.call(get("fetch_thing", true));

        assertFalse(response.getIsSuccessful());
        assertNull(response.getStatusCode());
        assertEquals(3, server.getRequestCount() - requestsBefore);
    }

    @Test
    void sanitizeStripsWhatStandsBeforeAnObjectButKeepsAnArrayAndPlainText() {
        // Four bodies in call order: an object behind a prefix, an array, plain text with a 503,
        // and text containing a brace that is read with sanitize off.
        server.enqueue(json(")]}',\n{\"a\":1}"));
        server.enqueue(json("[{\"a\":1}]"));
        server.enqueue(new MockResponse().setResponseCode(503).setBody("Service unavailable"));
        server.enqueue(json("raw{bytes"));

        // Everything before the object's opening brace is removed.
        assertEquals("{\"a\":1}", restService.call(get("fetch_thing", true)).getResponse());
        // A body starting with an array comes back as sent.
        assertEquals("[{\"a\":1}]", restService.call(get("fetch_thing", true)).getResponse());
        RestResponse plain = restService.call(get("fetch_thing", true));
        assertEquals(503, plain.getStatusCode());
        assertEquals("Service unavailable", plain.getResponse());
        // With sanitize false the raw bytes come back exactly as served, brace included.
        assertEquals("raw{bytes", new String(restService.call(get("fetch_thing", false)).getResponseBytes()));
    }
}
