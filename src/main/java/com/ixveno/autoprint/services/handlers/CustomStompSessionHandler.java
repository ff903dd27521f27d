/*
 * Keeps one STOMP websocket session to the server, plus the per-store order subscriptions on it.
 * connectToWebsocket refreshes the auth token and opens the session with a Bearer header;
 * afterConnected then stores the session and replays every tracked subscription. subscribe and
 * unsubscribe add and drop entries keyed by store alias. Frames on every subscription go to
 * WebsocketDataHandler.
 */
package com.ixveno.autoprint.services.handlers;

import com.ixveno.autoprint.dtos.RestResponse;
import com.ixveno.autoprint.models.Store;
import com.ixveno.autoprint.services.AuthRecoveryService;
import com.ixveno.autoprint.services.RestService;
import com.ixveno.autoprint.services.UserRepositoryService;

import jakarta.annotation.PostConstruct;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.messaging.converter.StringMessageConverter;
import org.springframework.messaging.simp.stomp.StompCommand;
import org.springframework.messaging.simp.stomp.StompHeaders;
import org.springframework.messaging.simp.stomp.StompSession;
import org.springframework.messaging.simp.stomp.StompSessionHandlerAdapter;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.stereotype.Component;
import org.springframework.util.concurrent.ListenableFutureCallback;
import org.springframework.web.socket.WebSocketHttpHeaders;
import org.springframework.web.socket.client.standard.StandardWebSocketClient;
import org.springframework.web.socket.messaging.WebSocketStompClient;

/**
 * STOMP session handler that manages store subscriptions and reconnects to the
 * websocket server after failures.
 *
 * <p>Authentication failures during reconnect are handed to {@link AuthRecoveryService};
 * other failures are retried on a single-thread scheduler after a fixed delay.</p>
 */
@Component
public class CustomStompSessionHandler extends StompSessionHandlerAdapter {

    private static final Logger log = LoggerFactory.getLogger(CustomStompSessionHandler.class);

    /**
     * Maps each store alias to its live subscription; it is kept across reconnects and
     * closeSession so that resubscribe can restore each one, and it is concurrent because
     * callbacks and service calls may reach it from different threads.
     */
    private Map<String, StompSession.Subscription> currentSubscribers = new ConcurrentHashMap<>();

    /**
     * Assigned only in afterConnected and read from other threads, hence volatile; it stays null
     * until the first connection succeeds.
     */
    private volatile StompSession stompSession;

    @Value("${app.ws.url}")
    private String websocketUrl;

    @Autowired
    WebsocketDataHandler websocketDataHandler;

    @Autowired
    private UserRepositoryService userRepositoryService;

    @Autowired
    private RestService restService;

    @Autowired
    private AuthRecoveryService authRecoveryService;

    private ScheduledExecutorService scheduledExecutorService;

    private ThreadPoolTaskScheduler taskScheduler;

    @PostConstruct
    public void init() {
        // A single thread, so connect attempts from connectAsync and from retries run one after
        // another, never in parallel.
        scheduledExecutorService = new ScheduledThreadPoolExecutor(1);
        // One heartbeat scheduler serves each new session in turn.
        taskScheduler = new ThreadPoolTaskScheduler();
        // Initializes the scheduler's pool, which must be ready before a STOMP client uses it for
        // heartbeats.
        taskScheduler.afterPropertiesSet();
    }


    // ── Subscription management ───────────────────────────────────────────────

    public void subscribe(Store store) {
        String storeAlias = store.getAliasName();
        Long storeId = store.getId();

        // Allows one subscription per alias, so a second call for the same alias does nothing;
        // stompSession must already be set, so this needs a completed connection.
        if (!currentSubscribers.containsKey(storeAlias)) {
            log.info("Subscribing to events from {}", storeAlias);
            StompHeaders headers = new StompHeaders();
            // For store id 42 the destination is /topic/events.orders.42; the random id header
            // keeps subscription ids distinct.
            headers.add("destination", StringUtils.join("/topic/events.orders.", storeId));
            headers.add("id", UUID.randomUUID().toString());
            headers.add("ack", "auto");
            StompSession.Subscription subscription = stompSession.subscribe(headers, websocketDataHandler);

            log.info("Subscription ID is {} for {}", subscription.getSubscriptionId(), storeAlias);
            currentSubscribers.put(storeAlias, subscription);
        }
    }

    public void unsubscribe(String storeAlias) {
        // An alias that was never subscribed is ignored.
        if (currentSubscribers.containsKey(storeAlias)) {
            StompSession.Subscription subscription = currentSubscribers.get(storeAlias);
            subscription.unsubscribe();
            currentSubscribers.remove(storeAlias);
        }
    }

    public void resubscribe() {
        // Copies the map and then clears it, so the loop can refill it with the new subscriptions;
        // each one reuses its old headers, keeping the same destination and id. With no tracked
        // stores, nothing is sent.
        Map<String, StompSession.Subscription> clonedMap = new HashMap<>(currentSubscribers);
        currentSubscribers.clear();
        clonedMap.forEach((storeAlias, oldSubscription) -> {
            log.info("Re-subscribing to events from {}", storeAlias);
            StompSession.Subscription subscription = stompSession.subscribe(oldSubscription.getSubscriptionHeaders(), websocketDataHandler);
            log.info("Re-subscription ID is {} for {}", subscription.getSubscriptionId(), storeAlias);
            currentSubscribers.put(storeAlias, subscription);
        });
    }


    // ── Session lifecycle ─────────────────────────────────────────────────────

    @Override
    public void afterConnected(StompSession session, StompHeaders connectedHeaders) {
        // Set before resubscribe, which subscribes through this field.
        stompSession = session;
        // Signal the successful connection, then restore the previous subscriptions
        authRecoveryService.markConnected();
        resubscribe();
    }

    @Override
    public void handleException(
            StompSession session,
            StompCommand command,
            StompHeaders headers, byte[] payload, Throwable exception) {
        // Only logs; an error frame does not start a reconnect here.
        exception.printStackTrace();
        log.error("CustomStompSessionHandler.handleException: {}", exception.getMessage());
    }

    public boolean isActive() {
        // False before any session exists, or once the session has dropped.
        return stompSession != null && stompSession.isConnected();
    }

    @Override
    public void handleTransportError(StompSession session, Throwable exception) {
        log.error("Transport error for session {}", session.getSessionId(), exception);
        // Schedules a new attempt 10 seconds later instead of reconnecting on the transport
        // thread.
        authRecoveryService.markTransient();
        retryConnectToWebsocket();
    }

    /** Schedules a connect attempt on the executor — safe to call from any callback thread. */
    public void connectAsync() {
        scheduledExecutorService.execute(this::connectToWebsocket);
    }

    public void connectToWebsocket() {
        try {
            // Does nothing while a session is connected, so repeated retry requests do not open a
            // second session.
            if (!isActive()) {
                log.info("Connecting to websocket server: {}", websocketUrl);

                WebSocketStompClient stompClient =
                        new WebSocketStompClient(new StandardWebSocketClient());
                WebSocketHttpHeaders webSocketHttpHeaders = new WebSocketHttpHeaders();

                // The token is refreshed on every attempt, and the header is built from the newest
                // stored token only if that refresh succeeded.
                RestResponse restResponse = restService.refreshAuthToken();

                if (restResponse.getIsSuccessful()) {
                    webSocketHttpHeaders.add("Authorization",
                            StringUtils.join("Bearer ", userRepositoryService.getUserTokens().getAuthToken()));

                    // The client sends no heartbeats and asks the server for one every 5000 ms.
                    stompClient.setDefaultHeartbeat(new long[]{0, 5000});
                    stompClient.setTaskScheduler(taskScheduler);
                    stompClient.setMessageConverter(new StringMessageConverter());

                    // Success continues in afterConnected; this callback only logs it. A failed
                    // connect also reaches handleTransportError, which schedules the retry.
                    stompClient.connect(websocketUrl, webSocketHttpHeaders, this)
                            .addCallback(
                                    new ListenableFutureCallback<StompSession>() {
                                        @Override
                                        public void onSuccess(StompSession result) {
                                            log.info("Connection to websocket success");
                                        }

                                        @Override
                                        public void onFailure(Throwable ex) {
                                            log.error("Connection to websocket error", ex);
                                            authRecoveryService.markTransient();
                                        }
                                    });

                } else if (restResponse.getStatusCode() != null
                        && restResponse.getStatusCode() == HttpStatus.UNAUTHORIZED.value()) {
                    // Token expired/invalid — delegate to AuthRecoveryService
                    log.warn("Refresh returned 401 during reconnect — handing off to AuthRecoveryService");
                    // No retry is scheduled on this path; any further attempt depends on the
                    // callback passed here.
                    authRecoveryService.recoverFromRefresh401(this::connectToWebsocket);

                } else {
                    // Any other refresh failure is treated as transient
                    authRecoveryService.markTransient();
                    retryConnectToWebsocket();
                }
            }
        } catch (Exception exception) {
            // Any exception during an attempt marks the state transient and schedules the next
            // try, so an exception does not end the retry cycle.
            log.error("exception while trying to connect to websocket :", exception);
            authRecoveryService.markTransient();
            retryConnectToWebsocket();
        }
    }

    public void closeSession() {
        // Disconnects without clearing stompSession or currentSubscribers, so a later connect
        // restores the same subscriptions.
        if (stompSession != null) {
            stompSession.disconnect();
        }
    }

    // ── Private helpers ───────────────────────────────────────────────────────

    /**
     * Schedules another connect attempt after a fixed 10-second delay.
     */
    private void retryConnectToWebsocket() {
        // Runs on the single executor thread, so a retry waits behind any connect attempt that is
        // already running.
        scheduledExecutorService.schedule(() -> this.connectToWebsocket(), 10L, TimeUnit.SECONDS);
    } 
}
