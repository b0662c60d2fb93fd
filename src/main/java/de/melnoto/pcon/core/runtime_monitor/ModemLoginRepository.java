/*
 * Spring Data CRUD access to ModemLogin rows keyed by Integer ids.
 */
package de.melnoto.pcon.core.runtime_monitor;

import de.melnoto.pcon.model.ModemLogin;

import org.springframework.data.repository.CrudRepository;

interface ModemLoginRepository extends CrudRepository<ModemLogin, Integer> {}
