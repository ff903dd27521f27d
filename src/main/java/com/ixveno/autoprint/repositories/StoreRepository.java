package com.ixveno.autoprint.repositories;

import com.ixveno.autoprint.models.Store;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;

@Repository
public interface StoreRepository extends JpaRepository<Store, Long> {
  /**
   * Returns one store even when several share the alias name: the one with the highest id.
   */
  @Query("select s from Store s where s.aliasName = ?1 order by s.id desc limit 1")
  Optional<Store> findLastByAliasName(String aliasName);
}
