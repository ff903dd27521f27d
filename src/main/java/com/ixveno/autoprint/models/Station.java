package com.ixveno.autoprint.models;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.hibernate.annotations.OnDelete;
import org.hibernate.annotations.OnDeleteAction;

/**
 * A kitchen station of a store; stationId is the server's id, id the local one.
 */
@Entity
@Table(name = "STATION")
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class Station {

  /**
   * Local generated id. It is independent of the server's stationId.
   */
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;

  /**
   * The server's id, stored as given. It is not unique across stores unless the server makes it
   * so.
   */
  private Long stationId;

  private String name;

  /**
   * The database removes a store's stations with the store.
   */
  @ManyToOne
  @JoinColumn(name = "store_id")
  @OnDelete(action = OnDeleteAction.CASCADE)
  private Store store;
}
