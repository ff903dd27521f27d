/*
 * Spring Data repository for Printer, keyed by Long id, with an Optional lookup by printer name.
 */
package com.ixveno.autoprint.repositories;

import com.ixveno.autoprint.models.Printer;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface PrinterRepository extends JpaRepository<Printer, Long> {
  Optional<Printer> findByName(String printerName);
}
