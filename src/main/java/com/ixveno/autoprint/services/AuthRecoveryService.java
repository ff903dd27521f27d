package com.ixveno.autoprint.services;

import com.ixveno.autoprint.common.IxveNoPreference;
import com.ixveno.autoprint.dtos.Credential;
import com.ixveno.autoprint.dtos.RestResponse;
import com.ixveno.autoprint.services.handlers.ConnectionState;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;

/**
 * State machine + exponential-backoff retry for silent auto-login.
 * Two entry points: refresh-401 during runtime and app-startup cold boot.
 */
@Service
public class AuthRecoveryService {

	private static final Logger log = LoggerFactory.getLogger(AuthRecoveryService.class);

	/**
	 * Backoff starts at 10s and doubles after each failed attempt, capped at 300: delays run 10,
	 * 20, 40, 80, 160, 300, 300.
	 */
	static final int INITIAL_BACKOFF_SECONDS = 10;
	static final int MAX_BACKOFF_SECONDS = 300;

	@Autowired
	private UserService userService;

	@Autowired
	private IxveNoPreference ixveNoPreference;

	/**
	 * One thread runs every attempt in order, so two attempts never overlap, though runtime and
	 * app-start loops can interleave on it.
	 */
	private ScheduledExecutorService scheduler;
	private final AtomicInteger backoffSeconds = new AtomicInteger(INITIAL_BACKOFF_SECONDS);
	private final AtomicBoolean appStartRetryInFlight = new AtomicBoolean(false);
	private volatile ConnectionState connectionState = ConnectionState.RECONNECTING_TRANSIENT;

	@PostConstruct
	void init() {
		// Created here rather than in a field initializer so the test hook can replace it after
		// construction.
		this.scheduler = new ScheduledThreadPoolExecutor(1);
	}

	@PreDestroy
	void shutdown() {
		if (this.scheduler != null) {
			this.scheduler.shutdownNow();
		}
	}

	/** Current connection state. */
	public ConnectionState getConnectionState() {
		return connectionState;
	}

	/** Mark connected: resets backoff and clears the app-start in-flight flag. */
	public void markConnected() {
		this.connectionState = ConnectionState.CONNECTED;
		this.backoffSeconds.set(INITIAL_BACKOFF_SECONDS);
		this.appStartRetryInFlight.set(false);
	}

	/** Mark transient reconnecting state. */
	public void markTransient() {
		this.connectionState = ConnectionState.RECONNECTING_TRANSIENT;
	}

	/** Current backoff delay (seconds). */
	public int getCurrentBackoffSeconds() {
		return backoffSeconds.get();
	}

	/**
	 * Runtime recovery entry point: triggered when a refresh hits 401.
	 *
	 * @param onSuccess invoked after successful silent re-login
	 */
	public void recoverFromRefresh401(Runnable onSuccess) {
		// The first attempt runs at delay 0 on the scheduler thread so the calling refresh path is
		// never blocked by login I/O.
		scheduler.schedule(() -> runReconnectAttempt(onSuccess), 0L, TimeUnit.SECONDS);
	}

	/**
	 * Single reconnect attempt that reschedules itself with exponential backoff on failure.
	 */
	private void runReconnectAttempt(Runnable onSuccess) {
		// Unlike the app-start loop, this loop keeps retrying even when the state is
		// auth-required, so it runs until a login succeeds or the scheduler is shut down.
		if (attemptSilentLogin()) {
			try {
				onSuccess.run();
				return;
			} catch (Exception e) {
				log.warn("Reconnect onSuccess callback threw — scheduling retry", e);
				// A throwing callback means recovery isn't complete, so the state is pulled back
				// from CONNECTED before the retry.
				this.connectionState = ConnectionState.RECONNECTING_TRANSIENT;
			}
		}
		scheduleNextRetry(() -> runReconnectAttempt(onSuccess));
	}

	/**
	 * App-startup cold-boot recovery: retries silent login until it succeeds or
	 * an auth-required failure stops the loop. The first attempt fires
	 * immediately (delay 0), subsequent attempts use the exponential backoff after
	 * transient failures.
	 *
	 * <ul>
	 *   <li>{@code onSuccess} runs after a successful silent login.</li>
	 *   <li>{@code onRetry} runs after each failed silent login, before the next
	 *       attempt is scheduled; receives the current {@link ConnectionState}
	 *       ({@code RECONNECTING_TRANSIENT} for transient failures or
	 *       {@code RECONNECTING_AUTH_REQUIRED} for auth-required).</li>
	 * </ul>
	 */
	public void recoverAtAppStart(Runnable onSuccess, Consumer<ConnectionState> onRetry) {
		// Only one app-start loop may run at a time; the flag is cleared on success, on an
		// auth-required stop, or by markConnected.
		if (!this.appStartRetryInFlight.compareAndSet(false, true)) {
			log.debug("App-start retry already in flight — ignoring duplicate recoverAtAppStart call");
			return;
		}
		scheduler.schedule(() -> runAppStartAttempt(onSuccess, onRetry), 0L, TimeUnit.SECONDS);
	}

	private void runAppStartAttempt(Runnable onSuccess, Consumer<ConnectionState> onRetry) {
		if (attemptSilentLogin()) {
			try {
				onSuccess.run();
				this.appStartRetryInFlight.set(false);
				return;
			} catch (Exception e) {
				log.warn("App-start onSuccess callback threw — scheduling retry", e);
				this.connectionState = ConnectionState.RECONNECTING_TRANSIENT;
			}
		}
		// onRetry sees the state set by the failed attempt, before any decision to stop or
		// reschedule.
		notifyRetry(onRetry);
		// An auth-required failure (remember-me off, blank creds, or 401) won't
		// heal on its own, so stop the retry loop.
		if (connectionState == ConnectionState.RECONNECTING_AUTH_REQUIRED) {
			log.warn("Auto-login returned 401 at app start — stopping retry loop, operator must sign in manually");
			this.appStartRetryInFlight.set(false);
			return;
		}
		scheduleNextRetry(() -> runAppStartAttempt(onSuccess, onRetry));
	}

	/**
	 * A null onRetry is allowed, and its exceptions are swallowed so a faulty listener cannot end
	 * the loop.
	 */
	private void notifyRetry(Consumer<ConnectionState> onRetry) {
		if (onRetry == null) {
			return;
		}
		try {
			onRetry.accept(this.connectionState);
		} catch (Exception e) {
			log.warn("App-start onRetry callback threw — continuing recovery loop regardless", e);
		}
	}

	/**
	 * Attempt silent re-login with persisted credentials.
	 *
	 * @return true on success (state moves to CONNECTED, backoff reset)
	 */
	boolean attemptSilentLogin() {
		if (!ixveNoPreference.getRememberMe()) {
			log.warn("Remember-me is off — cannot silently re-login; entering RECONNECTING_AUTH_REQUIRED");
			this.connectionState = ConnectionState.RECONNECTING_AUTH_REQUIRED;
			return false;
		}
		String username = ixveNoPreference.getUserName();
		String password = ixveNoPreference.getPassword();
		// Blank username or password cannot succeed, so it is treated as auth-required rather than
		// retried.
		if (StringUtils.isBlank(username) || StringUtils.isBlank(password)) {
			log.warn("Persisted credentials are blank — cannot silently re-login; entering RECONNECTING_AUTH_REQUIRED");
			this.connectionState = ConnectionState.RECONNECTING_AUTH_REQUIRED;
			return false;
		}

		RestResponse loginResponse;
		try {
			loginResponse = userService.login(Credential.builder()
					.username(username)
					.password(password)
					.build());
		} catch (Exception e) {
			log.warn("Silent re-login threw — treating as transient", e);
			this.connectionState = ConnectionState.RECONNECTING_TRANSIENT;
			return false;
		}

		// A null response or a null success flag counts as failure, not success.
		if (loginResponse != null && Boolean.TRUE.equals(loginResponse.getIsSuccessful())) {
			this.connectionState = ConnectionState.CONNECTED;
			this.backoffSeconds.set(INITIAL_BACKOFF_SECONDS);
			log.info("Silent re-login succeeded");
			return true;
		}

		Integer status = loginResponse != null ? loginResponse.getStatusCode() : null;
		// Only 401 stops the app-start loop; any other status, including null, is retried.
		if (status != null && status == HttpStatus.UNAUTHORIZED.value()) {
			log.warn("Silent re-login returned 401 — entering RECONNECTING_AUTH_REQUIRED; saved session preserved");
			this.connectionState = ConnectionState.RECONNECTING_AUTH_REQUIRED;
			return false;
		}
		// Any other failure is treated as transient — schedule retry.
		log.warn("Silent re-login transient failure (status={}) — will retry with backoff", status);
		this.connectionState = ConnectionState.RECONNECTING_TRANSIENT;
		return false;
	}

	/**
	 * Schedule the next retry using the current backoff, then double it (capped at max).
	 */
	private void scheduleNextRetry(Runnable attempt) {
		// The delay used now is the value before doubling, so the first retry waits 10s and the
		// stored value becomes 20.
		int delay = backoffSeconds.get();
		int next = Math.min(delay * 2, MAX_BACKOFF_SECONDS);
		backoffSeconds.set(next);
		scheduler.schedule(attempt, delay, TimeUnit.SECONDS);
	}

	/** Test-only hook to swap the scheduler. */
	void setSchedulerForTesting(ScheduledExecutorService scheduler) {
		// The replaced scheduler is shut down so its thread and pending attempts do not linger.
		if (this.scheduler != null) {
			this.scheduler.shutdownNow();
		}
		this.scheduler = scheduler;
	}
}
