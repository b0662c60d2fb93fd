/*
 * Collects one period's amounts per payment reason for a pdm and payment type, then derives report
 * totals from them. setPaymentReasonValue stores amounts in an EnumMap. getRevenue and getRtpValue
 * sum fixed subsets of reasons, and isEmpty checks the sum of all of them.
 * RevenueByPeriodUi.fromDm reads these figures to build the view model.
 */
package de.melnoto.pcon.ui.controllers.reports.revenue;

import de.melnoto.pcon.model.PaymentReason;
import de.melnoto.pcon.model.PaymentType;
import de.melnoto.pcon.model.Pdm;

import java.math.BigDecimal;
import java.util.EnumMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

class RevenueByPeriodDto {
    private String periodLabel;
    private int periodOrder;
    private Pdm pdm;
    private PaymentType paymentType;

    /**
     * An EnumMap keeps its keys in PaymentReason declaration order, which is the order toString
     * lists them in.
     */
    private Map<PaymentReason, BigDecimal> values;
    private String currency;

    public RevenueByPeriodDto(int periodOrder) {
        this.periodOrder = periodOrder;
        // Starts empty; a reason with no stored amount counts as zero in every sum.
        this.values = new EnumMap<>(PaymentReason.class);
    }

    /**
     * Returns whether all values of this model sum up to zero.
     * @return
     *      Flag
     */
    public boolean isEmpty() {
        // Amounts of opposite sign cancel out: 5 and -5 sum to 0, so the method returns true
        // although values exist.
        BigDecimal valueSum = values.values().stream().reduce(BigDecimal.ZERO, BigDecimal::add);
        return BigDecimal.ZERO.compareTo(valueSum) == 0;
    }

    public void setPaymentReasonValue(PaymentReason pr, BigDecimal amount) {
        this.values.put(pr, amount);
    }

    public BigDecimal getPaymentReasonValue(PaymentReason pr) {
        // A missing reason is stored as zero, not just returned, so reads grow the map and
        // toString afterwards lists that reason.
        return this.values.computeIfAbsent(pr, r -> BigDecimal.ZERO);
    }

    public BigDecimal getRevenue() {
        // Only PURCHASE and PERMIT_EXTENSION count here; for example PURCHASE 10, PERMIT_EXTENSION
        // 2.5 and CANCEL 3 give 12.5.
        return values.entrySet().stream()
            .filter(e -> Set.of(PaymentReason.PURCHASE, PaymentReason.PERMIT_EXTENSION).contains(e.getKey()))
            .map(e -> e.getValue())
            .reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    public BigDecimal getRtpValue() {
        // Adds up the five RTP reasons only; every other reason is ignored.
        return values.entrySet().stream()
            .filter(e -> Set.of(
                PaymentReason.RTP, PaymentReason.RTP_LOGON, PaymentReason.RTP_LOGOFF,
                PaymentReason.RTP_FORCED_LOGOFF, PaymentReason.RTP_EXTRINSIC_LOGOFF).contains(e.getKey()))
            .map(e -> e.getValue())
            .reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    public String getPeriodLabel() {
        return periodLabel;
    }

    public void setPeriodLabel(String periodLabel) {
        this.periodLabel = periodLabel;
    }

    public int getPeriodOrder() {
        return periodOrder;
    }

    public void setPeriodOrder(int periodOrder) {
        this.periodOrder = periodOrder;
    }

    public Pdm getPdm() {
        return pdm;
    }

    public void setPdm(Pdm pdm) {
        this.pdm = pdm;
    }

    public PaymentType getPaymentType() {
        return paymentType;
    }

    public void setPaymentType(PaymentType paymentType) {
        this.paymentType = paymentType;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    @Override
    public String toString() {
        var tsb = new ToStringBuilder(this, ToStringStyle.DEFAULT_STYLE);
        tsb.append("label", periodLabel);
        tsb.append("order", periodOrder);
        tsb.append("type=", paymentType);
        tsb.append("currency", currency);
        // Appends each stored reason as its own field, including zeros inserted by
        // getPaymentReasonValue.
        values.entrySet().stream().forEach(e -> tsb.append(e.getKey().toString(), e.getValue()));
        return tsb.build();
    }
}
