/*
 * Holds one cache row in memory: its database id, the per-area filter list, and the highest
 * payment id already folded into that list.
 */
package de.melnoto.pcon.core.look_up.payment_filters;

import java.util.LinkedList;
import java.util.List;

class CachePaymentFiltersDto {
    private Integer id;
    private List<PaymentFilterLookupDto> areas;
    private Long lastUsedId;
    
    
    
    /**
     * A null id tells DbLookupPaymentFilterService that no row exists yet and must be inserted.
     * Last id 0 makes the next scan start at the beginning, and the growable list lets mergeData
     * append areas.
     */
    static final CachePaymentFiltersDto makeDefault() {
        CachePaymentFiltersDto obj = new CachePaymentFiltersDto();
        
        obj.setLastUsedId(0L);
        obj.setAreas(new LinkedList<PaymentFilterLookupDto>());
        
        return obj;
    }



    
    public Integer getId() {
        return id;
    }



    public void setId(Integer id) {
        this.id = id;
    }



    public List<PaymentFilterLookupDto> getAreas() {
        return areas;
    }



    public void setAreas(List<PaymentFilterLookupDto> areas) {
        this.areas = areas;
    }



    public Long getLastUsedId() {
        return lastUsedId;
    }



    public void setLastUsedId(Long lastUsedId) {
        this.lastUsedId = lastUsedId;
    }
}
