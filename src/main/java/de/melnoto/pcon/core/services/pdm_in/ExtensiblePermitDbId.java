package de.melnoto.pcon.core.services.pdm_in;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.melnoto.pcon.model.PaymentTransactionId;

import java.time.Instant;

/**
 * Compound value object for primary key of a permit possibly extended.
 *
 */
public record ExtensiblePermitDbId(@JsonProperty("pdm") Integer pdmId, @JsonIgnore Instant payTs,
        @JsonProperty("trc") Integer tracer) {

    /**
     * Constructor of the compound ID.
     * 
     * @param payId the compound ID of an permit that has been extended
     */
    public ExtensiblePermitDbId(PaymentTransactionId payId) {
        // Only whole epoch seconds of the PDM time survive a JSON round trip, because payJson
        // drops the fraction of a second.
        this(payId.getPdm().getId(), payId.getPdmTime().toInstant(), payId.getTrc());
    }

    /**
     * Factory for JSON deserialization of the compound key.
     * 
     * @param pdmId pdm id
     * @param pay   payment timestamp
     * @param trc   tracer
     */
    @JsonCreator
    public static ExtensiblePermitDbId fromJson(@JsonProperty("pdm") Integer pdmId,
            @JsonProperty("pay") Long pay, @JsonProperty("trc") Integer trc) {
        // A missing "pay" arrives as a null Long, and unboxing it for ofEpochSecond throws
        // NullPointerException.
        Instant payInstant = Instant.ofEpochSecond(pay);
        return new ExtensiblePermitDbId(pdmId, payInstant, trc);
    }

    /**
     * Provides the payment timestamp for JSON serialization.
     * 
     * @return payment timestamp
     */
    @JsonGetter("pay")
    public Long payJson() {
        // The fraction of a second is dropped. For example, 12.750 s after the epoch is written as
        // 12, so an id read back from JSON may not equal the one written.
        return payTs.getEpochSecond();
    }

    @Override
    @JsonProperty("pdm")
    public Integer pdmId() {
        return pdmId;
    }

    /**
     * This attribute is serialized with second precision.
     * 
     * @return payment time
     */
    @Override
    @JsonIgnore
    public Instant payTs() {
        return payTs;
    }

    @Override
    @JsonProperty("trc")
    public Integer tracer() {
        return tracer;
    }

}
