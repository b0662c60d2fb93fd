/*
 * Helpers for fitting payments into one minute and spotting repeats: the second finders look for a
 * second in 0–59 missing from usedSeconds, and isDuplicate compares payment ids.
 */
package de.melnoto.pcon.core.msg_presistence;

import de.melnoto.pcon.model.PaymentTransaction;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

class PaymentTransactionUtils {

    private PaymentTransactionUtils() {
    }

    /**
     * Scans upward from currentSecond + 1; empty when currentSecond is 59 or more or all later
     * seconds are used. Example: 57 with [58] gives 59.
     */
    public static Optional<Integer> findFirstSecondAfter(final Integer currentSecond,
                                                         final List<Integer> usedSeconds) {
        if (currentSecond >= 59) {
            return Optional.empty();
        }

        for (int freeSecondCandidate = currentSecond + 1; freeSecondCandidate <= 59; ++freeSecondCandidate) {
            if (!usedSeconds.contains(freeSecondCandidate)) {
                return Optional.of(freeSecondCandidate);
            }
        }

        return Optional.empty();
    }

    /**
     * Scans downward from currentSecond − 1; empty for 0 or when all earlier seconds are used.
     * Example: 2 with [1] gives 0.
     */
    public static Optional<Integer> findFirstSecondBefore(final Integer currentSecond,
                                                          final List<Integer> usedSeconds) {
        if (currentSecond == 0) {
            return Optional.empty();
        }

        for (int freeSecondCandidate = currentSecond - 1; freeSecondCandidate >= 0; --freeSecondCandidate) {
            if (!usedSeconds.contains(freeSecondCandidate)) {
                return Optional.of(freeSecondCandidate);
            }
        }

        return Optional.empty();
    }

    /**
     * Prefers a later second over an earlier one. Example: 30 with [31, 32] gives 33; 59 with [58]
     * gives 57. It throws only when every other second is used.
     */
    public static int findAvailableSecond(final Integer currentSecond,
                                          final List<Integer> usedSeconds) {
        return findFirstSecondAfter(currentSecond, usedSeconds)
                .or(() -> findFirstSecondBefore(currentSecond, usedSeconds))
                .orElseThrow(() -> new IllegalStateException("Cannot insert payment. There is no free second within the minute."));
    }

    /**
     * Needs an equal id and an equal Trc on one existing payment; every id involved must be
     * non-null.
     */
    static boolean isDuplicate(PaymentTransaction pt, List<PaymentTransaction> existingPayments) {
        return existingPayments.stream()
                .anyMatch(p -> {
                    boolean eqId = Objects.equals(pt.getId(), p.getId());
                    boolean eqTracer = Objects.equals(pt.getId().getTrc(), p.getId().getTrc());
                    return eqId && eqTracer;
                });
    }

}
