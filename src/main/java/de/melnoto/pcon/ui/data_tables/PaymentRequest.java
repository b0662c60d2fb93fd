package de.melnoto.pcon.ui.data_tables;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * A data table request for payments.
 */
public class PaymentRequest extends LogbookDataTableRequest {
    /**
     * Filter payment reasons (UI values).
     */
    private Collection<Integer> paymentReasons = List.of();

    /**
     * Filter payment types (UI values).
     */
    private Collection<Integer> paymentTypes = List.of();

    /**
     * Filter tariff ids; a null entry stands for payments without tariff.
     */
    private Collection<Integer> tariffs = List.of();

    @Override
    @JsonIgnore
    public String cacheKeyCount() {
        // PDM selection, time range, sorted reasons, types and tariffs
        String keySource = StringUtils.join(new Serializable[]{this.getPdmSelector(), this.getTimeFrom(), this.getTimeTo(),
                this.getPaymentReasons().stream().map(String::valueOf).sorted().collect(Collectors.joining(",", "[", "]")),
                this.getPaymentTypes().stream().map(String::valueOf).sorted().collect(Collectors.joining(",", "[", "]")),
                this.getTariffs().stream().map(String::valueOf).sorted().collect(Collectors.joining(",", "[", "]"))});

        // Same form as PdmLogRequest, with prefix "p".
        return "p" + Integer.toUnsignedString(keySource.hashCode(), 16).toUpperCase();
    }

    // GETTER & SETTER

    public Collection<Integer> getPaymentReasons() {
        return paymentReasons;
    }

    public void setPaymentReasons(Collection<Integer> paymentReasons) {
        this.paymentReasons = Objects.requireNonNullElse(paymentReasons, List.of());
    }

    public Collection<Integer> getPaymentTypes() {
        return paymentTypes;
    }

    public void setPaymentTypes(Collection<Integer> paymentTypes) {
        this.paymentTypes = Objects.requireNonNullElse(paymentTypes, List.of());
    }

    public Collection<Integer> getTariffs() {
        return tariffs;
    }

    public void setTariffs(Collection<Integer> tariffs) {
        this.tariffs = Objects.requireNonNullElse(tariffs, List.of());
    }
}
