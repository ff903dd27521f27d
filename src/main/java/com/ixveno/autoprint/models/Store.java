package com.ixveno.autoprint.models;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.Id;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * A store as the server lists it; the id is the server's. Its printer links are loaded with it
 * and deleted with it.
 */
@Entity
@Table(name = "STORE")
@Data
@Builder(toBuilder = true)
@NoArgsConstructor
@AllArgsConstructor
public class Store {

  /**
   * No generated value. The server's id must be set before saving, and saving a known id updates
   * that row.
   */
  @Id private Long id;

  private String name;

  private String aliasName;

  private String description;

  /**
   * Left out of equals, hashCode and toString because each link's key points back at this store.
   * Builder.Default keeps the list non-null when the builder is used.
   */
  @OneToMany(
      mappedBy = "storePrinterStationKey.store",
      fetch = FetchType.EAGER,
      cascade = CascadeType.REMOVE)
  @EqualsAndHashCode.Exclude
  @ToString.Exclude
  @Builder.Default
  private List<StorePrinterStation> storePrinterStationList = new ArrayList<>();
}
