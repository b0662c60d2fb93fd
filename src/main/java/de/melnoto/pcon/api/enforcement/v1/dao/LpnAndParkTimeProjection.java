/*
 * Declares read access to a license plate and its park end time as one pair.
 */
package de.melnoto.pcon.api.enforcement.v1.dao;

import java.time.OffsetDateTime;

public interface LpnAndParkTimeProjection {

    String getLpn();

    OffsetDateTime getParkEnd();
}
