package com.ixveno.autoprint.services.handlers;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.ixveno.autoprint.dtos.RestResponse;
import com.ixveno.autoprint.services.AuthRecoveryService;
import com.ixveno.autoprint.services.RestService;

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
}
