/*
 * UserTokens repository; findTopByOrderByIdDesc returns the row with the highest id, or empty when
 * the table has no rows.
 */
package com.ixveno.autoprint.repositories;

import com.ixveno.autoprint.models.UserTokens;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface UserTokensRepository extends JpaRepository<UserTokens, Integer> {
  Optional<UserTokens> findTopByOrderByIdDesc();
}
