/*
 * Finds store-printer-station links by following the composite key's store and printer paths.
 */
package com.ixveno.autoprint.repositories;

import com.ixveno.autoprint.models.StorePrinterStation;
import com.ixveno.autoprint.models.StorePrinterStationKey;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface StorePrinterStationRepository
    extends JpaRepository<StorePrinterStation, StorePrinterStationKey> {
  /**
   * Matches on store id and printer name. If more than one row matches, Spring Data throws rather
   * than picking one.
   */
  Optional<StorePrinterStation>
      findByStorePrinterStationKey_Store_IdAndStorePrinterStationKey_Printer_Name(
          Long storeId, String printerName);

  /**
   * Returns every link whose store has the given alias.
   */
  List<StorePrinterStation> findByStorePrinterStationKey_Store_AliasName(String aliasName);

  List<StorePrinterStation> findByStorePrinterStationKey_Store_Id(Long storeId);
}
