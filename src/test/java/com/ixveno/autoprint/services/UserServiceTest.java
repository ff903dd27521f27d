/*
 * Spring tests of UserService. A login refused with 401 must leave the tokens table empty, even
 * though a user was signed in before. The scheduled refresh must send no request when no tokens
 * are stored, which the unchanged server request count shows.
 */
package com.ixveno.autoprint.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.ixveno.autoprint.MockServerTest;
import com.ixveno.autoprint.dtos.Credential;

import okhttp3.mockwebserver.MockResponse;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class UserServiceTest extends MockServerTest {

    @Autowired
    private UserService userService;

    @Test
    void failedLoginLeavesNoTokens() {
        signedInAs("kitchen", "jwt", "refresh");
        server.enqueue(new MockResponse().setResponseCode(401));

        assertFalse(userService.login(Credential.builder().username("kitchen").password("bad").build()).getIsSuccessful());
        assertEquals(0, userTokensRepository.count());
    }

    @Test
    void scheduledRefreshDoesNothingWithoutTokens() {
        userTokensRepository.deleteAll();
        int before = server.getRequestCount();

        userService.autoRefreshTokens();

        assertEquals(before, server.getRequestCount());
    }
}
