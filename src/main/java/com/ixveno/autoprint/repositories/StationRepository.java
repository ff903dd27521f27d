/*
 * Station queries that Spring Data derives from method names: all stations for a store alias, or
 * one station by store id and name, or by stationId.
 */
package com.ixveno.autoprint.repositories;

import com.ixveno.autoprint.models.Station;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface StationRepository extends JpaRepository<Station, Long> {
  List<Station> findByStore_AliasName(String aliasName);

  Optional<Station> findByStore_IdAndName(Long storeId, String stationName);

  Optional<Station> findByStationId(Long stationId);
}
