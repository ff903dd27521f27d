/*
 * Composite id for StorePrinterStation, built from a store and a printer reference, so each
 * store-printer pair has at most one row.
 */
package com.ixveno.autoprint.models;

import jakarta.persistence.Embeddable;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;

import java.io.Serializable;

import lombok.Data;

@Embeddable
@Data
public class StorePrinterStationKey implements Serializable {

  @ManyToOne
  @JoinColumn(name = "store_id")
  private Store store;

  @ManyToOne
  @JoinColumn(name = "printer_id")
  private Printer printer;
}
