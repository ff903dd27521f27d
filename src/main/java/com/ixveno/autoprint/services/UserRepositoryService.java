/*
 * Reads the current login tokens for other services, treating the row with the highest id as the
 * current one.
 */
package com.ixveno.autoprint.services;

import com.ixveno.autoprint.exceptions.GeneralException;
import com.ixveno.autoprint.models.UserTokens;
import com.ixveno.autoprint.repositories.UserTokensRepository;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class UserRepositoryService {
    private static final Logger log = LoggerFactory.getLogger(UserRepositoryService.class);

    @Autowired
    private UserTokensRepository userTokensRepository;

    @Transactional(readOnly = true)
    public UserTokens getUserTokens(){
        Optional<UserTokens> userToken = userTokensRepository.findTopByOrderByIdDesc();

        // An empty token table, as after logout, raises GeneralException instead of returning
        // null.
        if(!userToken.isPresent())
            throw new GeneralException("No user tokens found.", "");

        return userToken.get();
    }
}
