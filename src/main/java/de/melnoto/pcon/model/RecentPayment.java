/*
 * Maps control.payment_recent, pairing a server receipt timestamp with a PaymentTransaction that
 * it finds through a three-column key rather than by id.
 */
package de.melnoto.pcon.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.JoinColumns;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;

@Entity
@Table(name = "payment_recent", schema = "control")
public class RecentPayment {

    /**
     * IDENTITY key: the database assigns it on insert, and it is null until then.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id")
    private Long id;
    @Column(name = "server_ts")
    private OffsetDateTime received;

    /**
     * A payment matches only when pdm_id, pay_ts and trc here all equal pdm_id, pay_ts and tracer
     * in the payment row. It is loaded lazily, on first access.
     */
    @OneToOne(fetch = FetchType.LAZY)
    @JoinColumns({
            @JoinColumn(name = "pdm_id", referencedColumnName = "pdm_id"),
            @JoinColumn(name = "pay_ts", referencedColumnName = "pay_ts"),
            @JoinColumn(name = "trc", referencedColumnName = "tracer")
    })
    private PaymentTransaction payment;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public OffsetDateTime getReceived() {
        return received;
    }

    public void setReceived(OffsetDateTime received) {
        this.received = received;
    }

    public PaymentTransaction getPayment() {
        return payment;
    }

    public void setPayment(PaymentTransaction payment) {
        this.payment = payment;
    }
}
