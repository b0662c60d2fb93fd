/*
 * Returns the parking end time of a ticket. It finds the PDM by its number and the request's area
 * number, then converts the issue time from the area's local time to an offset time. It then looks
 * up the payment transaction with that time at that PDM. The transaction's end time is returned in
 * the area's local time under the key end.
 */
package de.melnoto.pcon.features.rtb;

import de.melnoto.pcon.core.real_time_request.RealTimeRequest;
import de.melnoto.pcon.core.real_time_request.RealTimeRequestExecutionContext;
import de.melnoto.pcon.core.real_time_request.RealTimeRequestId;
import de.melnoto.pcon.model.PaymentTransaction;
import de.melnoto.pcon.model.Pdm;
import de.melnoto.pcon.repositories.PaymentTransactionRepository;
import de.melnoto.pcon.repositories.pdm.PdmRepository;
import de.melnoto.pcontrol.utils.DateTimeUtils;

import java.time.ZoneId;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Returns information about parking ticket: the parking end time ({@code end})
 * of the matching payment transaction.
 */
@Component
class TicketInfoRtr implements RealTimeRequest {
    @Autowired
    private PaymentTransactionRepository paymentRepo;
    @Autowired
    private PdmRepository pdmRepo;
    
    
    @Override
    public RealTimeRequestId req() {
        return RealTimeRequestId.RTB_TICKET_INFO;
    }

    @Override
    public Map<String, Object> execute(RealTimeRequestExecutionContext ctx) {
        TicketInfoReq req = ctx.getLocalObject(TicketInfoReq.class);
        
        // lookup PDM
        Optional<Pdm> pdmO = pdmRepo.findByNumberAndZoneAreaId(req.pdmNr(), req.areaNr());
        // An unknown PDM yields an empty immutable map rather than an error.
        if (pdmO.isEmpty()) {
            return Map.of();
        }
        Pdm pdm = pdmO.get();
        // One zone is used both to read the issue time and to express the end time, so both are
        // local times of the PDM's area.
        ZoneId timeZone = ZoneId.of(pdm.getZone().getArea().getTimeZoneName());
        
        // lookup payment transaction
        Optional<PaymentTransaction> payment = paymentRepo.findByIdPdmTimeAndIdPdm(
            DateTimeUtils.toOffsetDateTime(req.timeIssued(), timeZone),
            pdm);
        
        // build response
        HashMap<String, Object> result = new HashMap<>();
        // With no matching transaction the result is an empty map, so a caller cannot tell a
        // missing PDM from a missing payment.
        payment.ifPresent(p -> {
            result.put("end", DateTimeUtils.toLocalDateTime(p.getParkEndTime(), timeZone));
        });
        return result;
    }

}
