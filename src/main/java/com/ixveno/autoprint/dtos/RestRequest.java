/*
 * Describes one HTTP call: action, URI, method, body and media type. It also holds two nullable
 * Boolean flags, authRequired and sanitize.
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
public class RestRequest {
  private String action;
  private String uri;
  private String method;
  private String body;
  private String mediaType;
  private Boolean authRequired;
  private Boolean sanitize;
}
