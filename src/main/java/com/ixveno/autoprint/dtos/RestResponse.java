/*
 * Result of one HTTP call: a success flag, the status code, the reply as text or bytes, and a body
 * string.
 */
package com.ixveno.autoprint.dtos;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class RestResponse {
  private Boolean isSuccessful;
  private Integer statusCode;
  private String response;
  private byte[] responseBytes;
  private String body;
}
