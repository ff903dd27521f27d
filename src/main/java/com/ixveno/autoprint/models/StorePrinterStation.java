/*
 * JPA entity linking a store-printer pair, its composite key, to a station, along with the print
 * modes enabled for that pair. The modes are stored by enum name in store_printer_modes, keyed by
 * store_id and printer_id, and are loaded eagerly with the entity.
 */
package com.ixveno.autoprint.models;

import jakarta.persistence.CollectionTable;
import jakarta.persistence.Column;
import jakarta.persistence.ElementCollection;
import jakarta.persistence.EmbeddedId;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.util.HashSet;
import java.util.Set;

import lombok.Data;

@Entity
@Table(name = "STORE_PRINTER_STATION")
@Data
public class StorePrinterStation {

  @EmbeddedId private StorePrinterStationKey storePrinterStationKey;

  @ElementCollection(fetch = FetchType.EAGER)
  @CollectionTable(
      name = "store_printer_modes",
      joinColumns = {
        @JoinColumn(name = "store_id", referencedColumnName = "store_id"),
        @JoinColumn(name = "printer_id", referencedColumnName = "printer_id")
      })
  @Enumerated(EnumType.STRING)
  @Column(name = "mode")
  private Set<PrintMode> printModes = new HashSet<>();

  /**
   * Many-to-one, so several store-printer pairs can point at the same station.
   */
  @ManyToOne
  @JoinColumn(name = "station_id")
  private Station station;

  /**
   * Adds SINGLE_ORDER_TICKET only when no mode is set; a set that already holds modes is left as
   * is.
   */
  public void ensureDefaultPrintMode() {
    if (printModes.isEmpty()) {
      printModes.add(PrintMode.SINGLE_ORDER_TICKET);
    }
  }
}
