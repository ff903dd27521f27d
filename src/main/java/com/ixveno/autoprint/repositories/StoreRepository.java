package com.ixveno.autoprint.repositories;

import com.ixveno.autoprint.models.Store;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface StoreRepository extends JpaRepository<Store, Long> {
  /**
   * Returns one store even when several share the alias name.
   */
  Optional<Store> findLastByAliasName(String aliasName);
}
