/*
 * Unit tests of CustomStompSessionHandler, with RestService and AuthRecoveryService as Mockito
 * mocks set by reflection before init is called. Each test fixes how refreshAuthToken answers,
 * then calls connectToWebsocket. A 401 refresh goes to sign-in recovery, and another failed status
 * is marked transient. A successful refresh followed by a refused socket connect is expected to
 * mark transient twice and schedule one retry ten seconds later.
 */
package com.ixveno.autoprint.services.handlers;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.timeout;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.ixveno.autoprint.dtos.RestResponse;
import com.ixveno.autoprint.models.UserTokens;
import com.ixveno.autoprint.services.AuthRecoveryService;
import com.ixveno.autoprint.services.RestService;
import com.ixveno.autoprint.services.UserRepositoryService;

import java.net.ServerSocket;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

class CustomStompSessionHandlerTest {

    private final CustomStompSessionHandler handler = new CustomStompSessionHandler();
    private final RestService restService = mock(RestService.class);
    private final AuthRecoveryService recovery = mock(AuthRecoveryService.class);

    @BeforeEach
    void setUp() {
        ReflectionTestUtils.setField(handler, "restService", restService);
        ReflectionTestUtils.setField(handler, "authRecoveryService", recovery);
        handler.init();
    }

    private void refreshAnswers(int status) {
        // A failed refresh carrying only a status code, with no body set.
        when(restService.refreshAuthToken()).thenReturn(RestResponse.builder().isSuccessful(false).statusCode(status).build());
    }

    @Test
    void refusedRefreshHandsOverToSignInRecovery() {
        refreshAnswers(401);
        handler.connectToWebsocket();

        verify(recovery).recoverFromRefresh401(any());
        verify(recovery, never()).markTransient();
    }

    @Test
    void otherRefreshFailureIsTransient() {
        refreshAnswers(503);
        handler.connectToWebsocket();

        verify(recovery).markTransient();
        verify(recovery, never()).recoverFromRefresh401(any());
    }

    @Test
    void aFailedConnectSchedulesOneRetry() throws Exception {
        when(restService.refreshAuthToken()).thenReturn(RestResponse.builder().isSuccessful(true).statusCode(200).build());
        UserRepositoryService users = mock(UserRepositoryService.class);
        when(users.getUserTokens()).thenReturn(UserTokens.builder().authToken("jwt").build());
        ReflectionTestUtils.setField(handler, "userRepositoryService", users);
        // A mocked executor records the retry without running it, so the test sees the schedule
        // call and no second connect attempt.
        ScheduledExecutorService retries = mock(ScheduledExecutorService.class);
        ReflectionTestUtils.setField(handler, "scheduledExecutorService", retries);
        int closedPort;
        // Port 0 takes a free port; closing the socket at once leaves a port nothing listens on,
        // so the connect is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        ReflectionTestUtils.setField(handler, "websocketUrl", "ws://localhost:" + closedPort + "/ws");

        handler.connectToWebsocket();

        // The timeout lets the check wait up to 5 s for both markTransient calls instead of
        // requiring them when connectToWebsocket returns.
        verify(recovery, timeout(5000).times(2)).markTransient();
        // The pause gives a stray extra retry time to appear, so times(1) would catch it.
        Thread.sleep(500);
        verify(retries, times(1)).schedule(any(Runnable.class), eq(10L), eq(TimeUnit.SECONDS));
    }
}
