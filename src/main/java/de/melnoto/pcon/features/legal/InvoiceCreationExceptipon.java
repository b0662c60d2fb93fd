/*
 * Unchecked exception that carries a Reason, NOT_FOUND or TOO_OLD, for callers to read through
 * getReason.
 */
package de.melnoto.pcon.features.legal;

class InvoiceCreationExceptipon extends RuntimeException {
    private final Reason reason;

    public enum Reason {
        NOT_FOUND, TOO_OLD
    }

    InvoiceCreationExceptipon(Reason reason) {
        this.reason = reason;
    }

    public Reason getReason() {
        return reason;
    }    
}
