package de.melnoto.pcon.core.look_up;

import de.melnoto.pcon.core.look_up.payment_filters.DbLookupPaymentFilterService;
import de.melnoto.pcon.core.look_up.payment_filters.PaymentFilterLookupDto;
import de.melnoto.pcon.core.look_up.status_filters.DbLookupStatusFilterService;
import de.melnoto.pcon.core.look_up.status_filters.StatusFilterLookupDto;
import de.melnoto.pcon.model.Area;

import java.util.Collection;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Provide lookups that are backed by the database.
 */
@Service
public class LookupDbService {

    @Autowired
    private DbLookupPaymentFilterService paymentFilterService;
    
    @Autowired
    private DbLookupStatusFilterService statusFilterService;

    
    /**
     * Find the payment filters for the given areas. This method uses a
     * permanent cache in the database.
     * 
     * @param areas areas user is authorized/interested in
     * @return payment filters of the given areas
     */
    public List<PaymentFilterLookupDto> findPaymentFilters(
            final Collection<Area> areas) {
        
        // Passes the areas through. The result only holds entries whose area is among the given
        // areas.
        return paymentFilterService.getPaymentFilters(areas);
    }
    
    
    /**
     * Both arguments are handed on unchanged, so their meaning is defined by the status filter
     * service.
     */
    public List<StatusFilterLookupDto> findStatusFilters(
            final Collection<Area> areas,
            final boolean includeAll) {
        
        return statusFilterService.getStatusFilters(areas, includeAll);
    }
    
}
