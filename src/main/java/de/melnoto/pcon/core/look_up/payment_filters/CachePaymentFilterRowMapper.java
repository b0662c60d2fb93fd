/*
 * Turns the single payment-filter cache row into a CachePaymentFiltersDto, reading the columns by
 * position in the order SQL_SELECT_CACHED_VALUES selects them (id, value as text, last_id) and
 * parsing the JSON text into a list of PaymentFilterLookupDto.
 */
package de.melnoto.pcon.core.look_up.payment_filters;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.RowMapper;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.ObjectMapper;

class CachePaymentFilterRowMapper 
    implements RowMapper<CachePaymentFiltersDto> {

    private static final Logger log = LoggerFactory
            .getLogger(CachePaymentFilterRowMapper.class);
    
    private ObjectMapper objectMapper;
    
    
    public CachePaymentFilterRowMapper(final ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    
    
    @Override
    public CachePaymentFiltersDto mapRow(final ResultSet rs,
            final int rowNum) throws SQLException {
        
        // JDBC getInt and getLong return 0 for SQL NULL, so a NULL id or last_id arrives as 0
        // rather than null.
        Integer id = rs.getInt(1);
        String json = rs.getString(2);
        Long lastUsedId = rs.getLong(3);
        
        CachePaymentFiltersDto result = new CachePaymentFiltersDto();
        result.setId(id);
        result.setLastUsedId(lastUsedId);
        
        try {
            // The list element type must be built through the type factory, because List.class
            // alone would deserialize into maps instead of PaymentFilterLookupDto objects.
            List<PaymentFilterLookupDto> cache = objectMapper.readValue(json, 
                    objectMapper.getTypeFactory()
                        .constructCollectionType(List.class, 
                                PaymentFilterLookupDto.class));
            
            result.setAreas(cache);
            
        } catch (JacksonException e) {
            log.error("Cannot parse cached value '" + json + "'", e);
            // Start from an empty cache at position 0 so the row is built again.
            result.setAreas(new ArrayList<>());
            // The id is kept, so the rebuilt list later overwrites this same row through an
            // update.
            result.setLastUsedId(0L);
        }

        
        return result;
    }

}
