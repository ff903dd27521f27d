/*
 * Tests AuthRecoveryService with a mocked scheduler, UserService and preferences. Scheduled tasks
 * are caught in a list and run by hand, so retries happen only when a test calls runPending. Cases
 * cover success, 401, transient failures with backoff, missing credentials and a repeated start.
 */
package com.ixveno.autoprint.services;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.ixveno.autoprint.common.IxveNoPreference;
import com.ixveno.autoprint.dtos.RestResponse;
import com.ixveno.autoprint.services.handlers.ConnectionState;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

class AuthRecoveryServiceTest {

    private final AuthRecoveryService service = new AuthRecoveryService();
    private final UserService userService = mock(UserService.class);
    private final IxveNoPreference preference = mock(IxveNoPreference.class);
    /**
     * Mocked, so no real timer runs and every delay can be read from the list.
     */
    private final ScheduledExecutorService scheduler = mock(ScheduledExecutorService.class);
    private final List<Long> delays = new ArrayList<>();
    private final List<Runnable> pending = new ArrayList<>();
    private final List<ConnectionState> retries = new ArrayList<>();
    private int successes;

    @BeforeEach
    void setUp() {
        ReflectionTestUtils.setField(service, "userService", userService);
        ReflectionTestUtils.setField(service, "ixveNoPreference", preference);
        service.setSchedulerForTesting(scheduler);
        // Every schedule call records its delay and its task, and returns null instead of a
        // future.
        when(scheduler.schedule(any(Runnable.class), anyLong(), any(TimeUnit.class))).thenAnswer(call -> {
            delays.add(call.getArgument(1));
            pending.add(call.getArgument(0));
            return null;
        });
        when(preference.getRememberMe()).thenReturn(true);
        when(preference.getUserName()).thenReturn("kitchen");
        when(preference.getPassword()).thenReturn("secret");
    }

    private void loginAnswers(Integer status) {
        // A null status gives an unsuccessful response with no status code, the case treated as
        // transient.
        when(userService.login(any())).thenReturn(RestResponse.builder()
                .isSuccessful(status != null && status == 200).statusCode(status).build());
    }

    private void start() {
        // The first callback counts successes; the second records each state passed to it.
        service.recoverAtAppStart(() -> successes++, retries::add);
    }

    private void runPending() {
        // Runs the oldest scheduled task, which may schedule the next one.
        pending.remove(0).run();
    }

    @Test
    void successAtStartConnects() {
        loginAnswers(200);
        start();
        runPending();

        // One attempt that returns 200 connects, calls success once and schedules nothing more.
        assertEquals(ConnectionState.CONNECTED, service.getConnectionState());
        assertEquals(1, successes);
        assertThat(pending).isEmpty();
    }

    @Test
    void unauthorizedAtStartAsksForSignInAndStops() {
        loginAnswers(401);
        start();
        runPending();

        assertEquals(ConnectionState.RECONNECTING_AUTH_REQUIRED, service.getConnectionState());
        // A 401 reports that sign-in is needed once and schedules no retry.
        assertThat(retries).containsExactly(ConnectionState.RECONNECTING_AUTH_REQUIRED);
        assertThat(pending).isEmpty();
    }

    @Test
    void transientFailuresRetryWithDoublingBackoffCappedAtFiveMinutes() {
        loginAnswers(null);
        start();
        for (int i = 0; i < 7; i++) {
            runPending();
        }

        // The first try runs at once; each failure doubles the delay from 10 and caps it at 300,
        // since 160 doubled is 320. Seven runs leave an eighth task queued.
        assertThat(delays).containsExactly(0L, 10L, 20L, 40L, 80L, 160L, 300L, 300L);
        assertThat(retries).hasSize(7).containsOnly(ConnectionState.RECONNECTING_TRANSIENT);
        assertEquals(0, successes);
    }

    @Test
    void rememberMeOffOrBlankCredentialsNeedSignInWithoutCallingTheServer() {
        // With remember-me off, recovery needs sign-in at once.
        when(preference.getRememberMe()).thenReturn(false);
        start();
        runPending();
        assertEquals(ConnectionState.RECONNECTING_AUTH_REQUIRED, service.getConnectionState());

        when(preference.getRememberMe()).thenReturn(true);
        // A password that is only a space counts as blank.
        when(preference.getPassword()).thenReturn(" ");
        start();
        runPending();
        assertEquals(ConnectionState.RECONNECTING_AUTH_REQUIRED, service.getConnectionState());
        // Neither case reaches the server.
        verify(userService, never()).login(any());
    }

    @Test
    void secondStartWhileOneRunsIsIgnored() {
        loginAnswers(500);
        start();
        // The second start comes while the first attempt is still queued, so it schedules nothing.
        start();

        assertThat(delays).containsExactly(0L);
    }
}
