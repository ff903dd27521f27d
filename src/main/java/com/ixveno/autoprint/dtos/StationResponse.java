/*
 * A station as the server sends it: its id and its name.
 */
package com.ixveno.autoprint.dtos;

import lombok.Data;

@Data
public class StationResponse {
  private Long stationId;
  private String name;
}
