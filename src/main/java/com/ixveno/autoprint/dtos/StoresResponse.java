/*
 * The store list reply, wrapped in a data field. Each entry holds the server id, name, alias and
 * description.
 */
package com.ixveno.autoprint.dtos;

import java.util.List;

import lombok.Data;

@Data
public class StoresResponse {
  private List<StoreResponse> data;

  @Data
  public static class StoreResponse {
    private Long id;
    private String name;
    private String aliasName;
    private String description;
  }
}
