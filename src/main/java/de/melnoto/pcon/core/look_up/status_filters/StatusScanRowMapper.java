/*
 * Turns one grouped scan row, an area id and an aggregated array of message numbers, into a
 * StatusScanRowDto holding those numbers as a set.
 */
package de.melnoto.pcon.core.look_up.status_filters;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.stream.Collectors;

import org.springframework.jdbc.core.RowMapper;

/**
 * A custom row mapper to map records from the statuses scan.
 *
 */
class StatusScanRowMapper implements RowMapper<StatusScanRowDto> {

	@Override
	public StatusScanRowDto mapRow(ResultSet rs, int rowNum) throws SQLException {
		StatusScanRowDto result = new StatusScanRowDto();
		result.setArea(rs.getInt(1));
		// The cast holds only when the driver yields a Short[]; any other element type throws
		// ClassCastException here.
		Short[] statusMessageArray = (Short[]) rs.getArray(2).getArray();
		result.setStatuses(Arrays.stream(statusMessageArray).collect(Collectors.toSet()));
		
		return result;
	}

}
