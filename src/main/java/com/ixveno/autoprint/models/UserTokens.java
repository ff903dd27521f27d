/*
 * JPA entity for the USER_TOKENS table. Each row holds one auth token, one refresh token and the
 * username they were issued for.
 */
package com.ixveno.autoprint.models;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The signed-in user's tokens; the row with the highest id is the current one.
 */
@Entity
@Table(name = "USER_TOKENS")
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class UserTokens {

  /**
   * The identity column numbers rows in insert order, which is why the highest id marks the newest
   * row.
   */
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Integer id;

  /**
   * 4096 characters, well above the JPA default of 255, so long JWTs fit without truncation.
   */
  @Column(length = 4096)
  private String authToken;

  @Column(length = 4096)
  private String refreshToken;

  private String username;
}
