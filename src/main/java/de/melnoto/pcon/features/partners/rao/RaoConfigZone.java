/*
 * Maps one internal zone id (rtbId) to its RAO zone identifier (raoId).
 */
package de.melnoto.pcon.features.partners.rao;

import de.melnoto.pcon.features.partners.ForeignRegisterZoneConfig;

record RaoConfigZone(Integer rtbId, String raoId)
		implements ForeignRegisterZoneConfig {

}
