/*
 * Handles login, logout and periodic token refresh against the remote auth API, keeping the result
 * in the user tokens table. A successful login replaces whatever tokens were stored, logout clears
 * them, and the scheduled refresh runs only while a token row exists.
 */
package com.ixveno.autoprint.services;

import com.ixveno.autoprint.common.IxveNoPreference;
import com.ixveno.autoprint.dtos.Credential;
import com.ixveno.autoprint.dtos.LoginResponse;
import com.ixveno.autoprint.dtos.RestRequest;
import com.ixveno.autoprint.dtos.RestResponse;
import com.ixveno.autoprint.models.UserTokens;
import com.ixveno.autoprint.repositories.UserTokensRepository;
import com.google.gson.Gson;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class UserService extends AbstractService {

    private static final Logger log = LoggerFactory.getLogger(UserService.class);

    @Autowired
    UserTokensRepository userTokensRepository;
    @Autowired
    RestService restService;
    @Autowired
    IxveNoPreference ixveNoPreference;

    @Transactional
    public void logout(){
        userTokensRepository.deleteAll();
    }

    @Transactional
    public RestResponse login(Credential credential) {
        RestResponse restResponse;
        // Clearing first means a failed login leaves no tokens stored, so the refresh job goes
        // idle and UserRepositoryService.getUserTokens fails until the next successful login.
        userTokensRepository.deleteAll();
        restResponse = restService.call(
                RestRequest.builder()
                .action("login")
                        .uri("/api/v1/auth/login")
                        .method("POST")
                        .body(new Gson().toJson(credential))
                        .mediaType("application/json")
                        .authRequired(false)
                        .sanitize(true)
                        .build());

        if(restResponse.getIsSuccessful()){
            LoginResponse loginResponse = new Gson().fromJson(restResponse.getResponse(), LoginResponse.class);
            // Stores the JWT as authToken, next to the refresh token and username; the returned
            // response lets the caller see success or failure either way.
            userTokensRepository.save(UserTokens.builder()
                    .authToken(loginResponse.getTokens().getJwt())
                    .refreshToken(loginResponse.getTokens().getRefreshToken())
                    .username(loginResponse.getUsername())
                    .build());
        }
        return restResponse;

    }

    /**
     * refresh.token.rate is used both as the first delay and as the gap measured from the end of
     * one run to the start of the next.
     */
    @Scheduled(initialDelayString = "${refresh.token.rate}",
            fixedDelayString = "${refresh.token.rate}")
    @Transactional
    public void autoRefreshTokens() {
        // Skips the refresh when the token table is empty, as it is after logout or a failed
        // login.
        if (userTokensRepository.count() != 0) {
            log.info("Automatically refreshing tokens");
            restService.refreshAuthToken();
        }
    }


}
