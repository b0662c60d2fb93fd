/*
 * Builds a PaymentScanRowDto from one grouped scan row, converting the aggregated SQL arrays into
 * Java sets. Reasons and types arrive as enum constant names, unlike the numeric codes used in the
 * cached JSON.
 */
package de.melnoto.pcon.core.look_up.payment_filters;

import de.melnoto.pcon.model.PaymentReason;
import de.melnoto.pcon.model.PaymentType;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.stream.Collectors;

import org.springframework.jdbc.core.RowMapper;

class PaymentScanRowMapper implements RowMapper<PaymentScanRowDto> {

    @Override
    public PaymentScanRowDto mapRow(final ResultSet rs, final int rowNum) throws SQLException {
        PaymentScanRowDto result = new PaymentScanRowDto();
        
        // A NULL area comes back from getInt as 0.
        result.setArea(rs.getInt(1));

        
        // The query casts these arrays to varchar[], which is what makes the driver return
        // String[] and lets this cast succeed.
        String[] paymentReasonStrArray = (String[]) rs.getArray(2).getArray();
        
        // valueOf needs the exact constant name and throws IllegalArgumentException for any other
        // string, which aborts the whole scan.
        result.setPaymentReasons(Arrays.stream(paymentReasonStrArray)
                .map(PaymentReason::valueOf)
                .collect(Collectors.toSet()));
        
        
        String[] paymentTypeStrArray = (String[]) rs.getArray(3).getArray();
        
        result.setPaymentTypes(Arrays.stream(paymentTypeStrArray)
                .map(PaymentType::valueOf)
                .collect(Collectors.toSet()));

        
        // This cast relies on the driver returning the tariff id array as Integer[].
        Integer[] tariffIds = (Integer[]) rs.getArray(4).getArray();
                
        result.setTariffIds(Arrays.stream(tariffIds).collect(Collectors.toSet()));
        
        return result;
    }
}
