/*
 * Read-only Spring Data access to payment transactions for the cumulative-time bonus.
 */
package de.melnoto.pcon.features.bonus.cumulative_time;

import de.melnoto.pcon.model.PaymentTransaction;
import de.melnoto.pcon.model.PaymentTransactionId;
import de.melnoto.pcon.model.zone.Zone;

import java.time.OffsetDateTime;
import java.util.List;

import org.springframework.data.repository.Repository;

interface BonCumulativeTimePaymentRepository extends Repository<PaymentTransaction, PaymentTransactionId> {
  /**
   * Derived query: the zone reached through the payment id, an equal plate, and a PDM time
   * strictly after the given instant.
   */
  List<PaymentTransaction> findByIdPdmZoneAndLpnAndIdPdmTimeAfter(
      Zone zone,
      String lpn,
      OffsetDateTime time);
}
