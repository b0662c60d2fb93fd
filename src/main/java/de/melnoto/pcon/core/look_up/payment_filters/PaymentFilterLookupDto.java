/*
 * Carries the filter values seen for one area, as enum sets for Java code and as numeric codes in
 * its JSON form. Jackson writes "area", "tarifs", and "pt" and "pr" (payment type and reason
 * values from getValue). The typed fields are ignored by Jackson and reached only through the
 * package-private annotated accessors, which convert with getValue and fromValue.
 * DbLookupPaymentFilterService stores lists of these in its cache row and adds scan results into
 * the sets in place.
 */
package de.melnoto.pcon.core.look_up.payment_filters;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSetter;

import de.melnoto.pcon.model.PaymentReason;
import de.melnoto.pcon.model.PaymentType;

import java.util.Collection;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Represent information which fields can be used for filtering the payment
 * overview for a given area.
 */
public class PaymentFilterLookupDto {
    
    @JsonProperty("area")
    private Integer area;
    
    /**
     * Used types for filter mask in relation to this area.
     */
    @JsonIgnore
    private Set<PaymentType> paymentTypes;

    /**
     * Used reason for filter mask in relation to this area.
     */
    @JsonIgnore
    private Set<PaymentReason> paymentReasons;
    
    /**
     * Used tariffs for filter mask in relation to this area.
     */
    @JsonProperty("tarifs")
    private Set<Integer> tariffIds;
    
    
    /**
     * Used by Jackson and the merge code; unlike the area constructor it leaves all three sets
     * null.
     */
    public PaymentFilterLookupDto() {
    }
    
    /**
     * Constructor that fills the collections.
     * 
     * @param area area this object belongs to
     */
    public PaymentFilterLookupDto(final int area) {
        this.area = area;
        paymentTypes = new HashSet<>();
        paymentReasons = new HashSet<>();
        tariffIds = new HashSet<>();
    }
    
    
    /**
     * A null set is written as an empty array, so "pt" always appears in the JSON.
     */
    @JsonGetter("pt")
    Set<Integer> getPaymentTypesJson() {
        if (paymentTypes == null) {
            return Set.of();
        }
        
        return paymentTypes.stream()
                .map(PaymentType::getValue)
                .collect(Collectors.toSet());
    }
    
    @JsonSetter("pt")
    void setPaymentTypesJson(final Collection<Integer> paymentTypeValues) {
        // A null or empty array leaves the field as it was, so an object built by the no-arg
        // constructor keeps null here after reading "pt": [].
        if (CollectionUtils.isNotEmpty(paymentTypeValues)) {
            paymentTypes = paymentTypeValues.stream()
                    .map(PaymentType::fromValue)
                    .collect(Collectors.toSet());
        }
    }
    
    /**
     * Same conversion as for payment types, using each reason's value.
     */
    @JsonGetter("pr")
    Set<Integer> getPaymentReasonsJson() {
        if (paymentReasons == null) {
            return Set.of();
        }
        
        return paymentReasons.stream()
                .map(PaymentReason::getValue)
                .collect(Collectors.toSet());
    }
    
    @JsonSetter("pr")
    void setPaymentReasonsJson(final Collection<Integer> paymentReasonsValues) {
        // As with "pt", an absent or empty "pr" leaves the field unchanged.
        if (CollectionUtils.isNotEmpty(paymentReasonsValues)) {
            paymentReasons = paymentReasonsValues.stream()
                    .map(PaymentReason::fromValue)
                    .collect(Collectors.toSet());
        }
    }
    
    /**
     * Returns the live set, so callers that add to it change this object.
     */
    public Set<PaymentType> getPaymentTypes() {
        return paymentTypes;
    }

    public Integer getArea() {
        return area;
    }

    public void setArea(Integer area) {
        this.area = area;
    }

    public void setPaymentTypes(final Set<PaymentType> paymentTypes) {
        this.paymentTypes = paymentTypes;
    }

    public Set<PaymentReason> getPaymentReasons() {
        return paymentReasons;
    }

    public void setPaymentReasons(final Set<PaymentReason> paymentReasons) {
        this.paymentReasons = paymentReasons;
    }

    public Set<Integer> getTariffIds() {
        return tariffIds;
    }

    public void setTariffIds(final Set<Integer> tariffIds) {
        this.tariffIds = tariffIds;
    }
    

    /**
     * Enums are sorted in their declaration order for a stable output; tariff ids keep the set's
     * iteration order.
     */
    @Override
    public String toString() {
        String sPaymentType = "null";
        if (paymentTypes != null) {
            sPaymentType = paymentTypes.stream()
                    .sorted()
                    .map(Enum::toString)
                    .collect(Collectors.joining(", "));
        }
        
        String sPaymentReasons = "null";
        if (paymentReasons != null) {
            sPaymentReasons = paymentReasons.stream()
                    .sorted()
                    .map(Enum::toString)
                    .collect(Collectors.joining(", "));
        }
        
        // A null tariff set still prints as "null", because string concatenation renders a null
        // reference that way.
        String sTariffs = null;
        if (tariffIds != null) {
            sTariffs = tariffIds.stream()
                    .map(Objects::toString)
                    .collect(Collectors.joining(", "));
        }
        
        return "PaymentFilterLookupDto [area=" + area
                + ", paymentTypes=[" + sPaymentType
                + "], paymentReasons=[" + sPaymentReasons
                + "], tariffIds=[" + sTariffs + "]]";
    }
}
