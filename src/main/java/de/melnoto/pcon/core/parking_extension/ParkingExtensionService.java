/*
 * Gives callers one lookup by license plate and one by psn, both delegating to the repository and
 * returning permits with the newest start first.
 */
package de.melnoto.pcon.core.parking_extension;

import java.util.Collection;

import org.springframework.stereotype.Service;

@Service
class ParkingExtensionService {
	
	private final ParkingExtensionRepo repo;

	public ParkingExtensionService(ParkingExtensionRepo repo) {
		this.repo = repo;
	}

	public Collection<ExtendiblePermit> findExtendablePermitsByLpn(String lpn, int areaNr) {
		var extendiblePayments = repo.findExtendiblePayments(areaNr, lpn, null);
		// Comparing p2 to p1 sorts in descending order, e.g. starts at 10:00 and 12:00 come out as
		// 12:00 then 10:00. This needs the mutable list the repository returns.
		extendiblePayments.sort((p1, p2) -> p2.getStart().compareTo(p1.getStart()));
		return extendiblePayments;
	}
	
	public Collection<ExtendiblePermit> findExtendablePermitsByPsn(int psn, int areaNr) {
		var extendiblePayments = repo.findExtendiblePayments(areaNr, null, psn);
		extendiblePayments.sort((p1, p2) -> p2.getStart().compareTo(p1.getStart()));
		return extendiblePayments;
	}

}
