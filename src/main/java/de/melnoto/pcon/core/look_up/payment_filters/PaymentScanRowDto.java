/*
 * Holds one aggregated row from the payment table scan: the area and the distinct payment types,
 * reasons and tariff ids seen there in the scanned id range.
 */
package de.melnoto.pcon.core.look_up.payment_filters;

import de.melnoto.pcon.model.PaymentReason;
import de.melnoto.pcon.model.PaymentType;

import java.util.Set;

class PaymentScanRowDto {

    /** Area */
    private int area;
    
    /**
     * Filled from enum constant names by PaymentScanRowMapper.
     */
    private Set<PaymentType> paymentTypes;
    
    /** Set of reasons */
    private Set<PaymentReason> paymentReasons;
    
    /**
     * When the area is new to the cache, mergeData hands these sets over as they are.
     */
    private Set<Integer> tariffIds;

    
    public int getArea() {
        return area;
    }

    public void setArea(int area) {
        this.area = area;
    }

    public Set<PaymentType> getPaymentTypes() {
        return paymentTypes;
    }

    public void setPaymentTypes(Set<PaymentType> paymentTypes) {
        this.paymentTypes = paymentTypes;
    }

    public Set<PaymentReason> getPaymentReasons() {
        return paymentReasons;
    }

    public void setPaymentReasons(Set<PaymentReason> paymentReasons) {
        this.paymentReasons = paymentReasons;
    }

    public Set<Integer> getTariffIds() {
        return tariffIds;
    }

    public void setTariffIds(Set<Integer> tariffIds) {
        this.tariffIds = tariffIds;
    }

}
