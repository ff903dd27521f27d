/*
 * The sign-in reply: a token pair and the username it belongs to.
 */
package com.ixveno.autoprint.dtos;

import lombok.Data;

@Data
public class LoginResponse {
  private TokenPair tokens;
  private String username;
}
