/*
 * A JWT together with its refresh token, as nested in LoginResponse.
 */
package com.ixveno.autoprint.dtos;

import lombok.Data;

@Data
public class TokenPair {
  private String jwt;
  private String refreshToken;
}
