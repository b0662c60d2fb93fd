package de.melnoto.pcon.core.look_up.status_filters;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.RowMapper;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.ObjectMapper;

/**
 * The row mapper for the cache for the status filter.
 *
 */
class CacheStatusFilterRowMapper implements RowMapper<CacheStatusFiltersDto> {
	private static final Logger log = LoggerFactory.getLogger(CacheStatusFilterRowMapper.class);
	private ObjectMapper objectMapper;

	public CacheStatusFilterRowMapper(ObjectMapper objectMapper) {
		this.objectMapper = objectMapper;
	}

	@Override
	public CacheStatusFiltersDto mapRow(ResultSet rs, int rowNum) throws SQLException {
		// Columns are read by position, so they must stay in the order of the cache select: id,
		// value as text, last_id.
		Integer id = rs.getInt(1);
		String json = rs.getString(2);
		Long lastUsedId = rs.getLong(3);

		CacheStatusFiltersDto result = new CacheStatusFiltersDto();
		result.setId(id);
		result.setLastUsedId(lastUsedId);

		// If the JSON cannot be parsed, the error is logged and the row is still returned with id
		// set, an empty areas list and last_id 0, so the cache is built again from the start.
		try {
			List<StatusFilterLookupDto> cache =
					objectMapper.readValue(json, objectMapper.getTypeFactory()
							.constructCollectionType(List.class, StatusFilterLookupDto.class));
			result.setAreas(cache);
		} catch (JacksonException e) {
			log.error("Cannot parse cached value '" + json + "'", e);
			result.setAreas(new ArrayList<>());
			result.setLastUsedId(0L);
		}

		return result;
	}

}
