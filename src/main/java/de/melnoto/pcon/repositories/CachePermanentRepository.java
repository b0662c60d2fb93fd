package de.melnoto.pcon.repositories;

import de.melnoto.pcon.model.cache.CachePermanent;

import java.util.Optional;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;

/**
 * The GDPR eviction position is kept in the jsonb value of the row with type GDPR_EVICTION.
 * Neither query inserts that row. The update needs an open transaction and changes nothing if the
 * row is missing.
 */
public interface CachePermanentRepository extends CrudRepository<CachePermanent, Integer> {

  /**
   * Retrieve the <code>lpn</code> of the last deleted customer by GDPR feature.
   * @return <code>lpn</code> of last deleted customer.
   */
  @Query(value = "SELECT value->>'lpn' as last_lpn_eviction FROM control.cache_permanent "
      + "WHERE type = 'GDPR_EVICTION'", nativeQuery = true)
  Optional<String> gdprFindLastLpnEviction();

  /**
   * Update the <code>lpn</code> of the last deleted customer by GDPR feature.
   * @param lpn <code>lpn</code> of last deleted customer.
   */
  @Query(value = "UPDATE control.cache_permanent SET value = jsonb_set(value, '{lpn}', "
      + "to_jsonb(CAST(?1 AS text)), true) WHERE type = 'GDPR_EVICTION'", nativeQuery = true)
  @Modifying
  void gdprSetLastLpnEviction(String lpn); 
}
