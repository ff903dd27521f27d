/*
 * Identifies an order by its store alias and its uuid.
 */
package com.ixveno.autoprint.dtos;

import lombok.Data;

@Data
public class OrderResponse {
  private String storeAlias;
  private String uuid;
}
