/*
 * JPA entity mapped to the PRINTER table. The database assigns the id from an identity column when
 * the row is first saved.
 */
package com.ixveno.autoprint.models;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A printer of this machine, known by its print service name.
 */
@Entity
@Table(name = "PRINTER")
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class Printer {

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;

  /**
   * No uniqueness constraint is declared here, so the same name can be saved twice.
   */
  private String name;
}
