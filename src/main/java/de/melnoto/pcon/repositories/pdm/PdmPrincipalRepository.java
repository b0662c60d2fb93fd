/*
 * Declares the Pdm repository contract for permission-filtered lookups by Integer id.
 */
package de.melnoto.pcon.repositories.pdm;

import de.melnoto.pcon.model.Pdm;
import de.melnoto.pcon.repositories.PrincipalRepository;

public interface PdmPrincipalRepository extends PrincipalRepository<Pdm, Integer> {

}
