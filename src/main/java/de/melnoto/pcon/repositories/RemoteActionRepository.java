/*
 * Queries remote actions per PDM: all of them in id order with their result loaded, those in given
 * states in ascending id order, or the distinct ids of PDMs that have actions in given states.
 */
package de.melnoto.pcon.repositories;

import de.melnoto.pcon.model.Pdm;
import de.melnoto.pcon.model.RemoteAction;
import de.melnoto.pcon.model.RemoteActionState;

import java.util.Collection;
import java.util.List;

import org.springframework.data.jpa.repository.EntityGraph;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;

/**
 * Crud access to PDMs remote action.
 */
public interface RemoteActionRepository extends CrudRepository<RemoteAction, Integer> {

    @EntityGraph(attributePaths = "result")
    List<RemoteAction> findByPdmOrderById(Pdm pdm);

    List<RemoteAction> findByPdmAndStateInOrderByIdAsc(Pdm pdm, Collection<RemoteActionState> inProgress);

    /**
     * DISTINCT yields each PDM id once, even when that PDM has several matching actions.
     */
    @Query("SELECT DISTINCT pdm.id FROM RemoteAction WHERE state IN (?1)")
    List<Integer> listPdmIdsWithActionState(Collection<RemoteActionState> state);

}
