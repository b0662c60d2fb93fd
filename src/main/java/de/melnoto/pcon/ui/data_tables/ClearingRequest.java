package de.melnoto.pcon.ui.data_tables;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * A data table request for clearings.
 */
public class ClearingRequest extends LogbookDataTableRequest {
    /**
     * Filter payment types (UI values).
     */
    private Collection<Integer> paymentTypes = List.of();

    @Override
    @JsonIgnore
    public String cacheKeyCount() {
        // PDM selection, time range and sorted payment types
        String keySource = StringUtils.join(new Serializable[]{this.getPdmSelector(), this.getTimeFrom(), this.getTimeTo(),
                this.getPaymentTypes().stream().map(String::valueOf).sorted().collect(Collectors.joining(",", "[", "]"))});

        // Same form as PdmLogRequest, with prefix "c".
        return "c" + Integer.toUnsignedString(keySource.hashCode(), 16).toUpperCase();
    }

    // GETTER & SETTER

    public Collection<Integer> getPaymentTypes() {
        return paymentTypes;
    }

    public void setPaymentTypes(Collection<Integer> paymentTypes) {
        this.paymentTypes = Objects.requireNonNullElse(paymentTypes, List.of());
    }
}
