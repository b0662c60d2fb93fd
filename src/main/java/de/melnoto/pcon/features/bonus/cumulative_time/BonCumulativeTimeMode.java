/*
 * Serialized to JSON as its ordinal, so reordering the constants changes the wire values. For
 * example, 1 reads back as START_OF_DAY.
 */
package de.melnoto.pcon.features.bonus.cumulative_time;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

enum BonCumulativeTimeMode {
	
	DISABLED, 
	START_OF_DAY;
	
	@JsonValue
	public int toValue() {
		return ordinal();
	}
	
	@JsonCreator
	public static BonCumulativeTimeMode fromValue(Integer value) {
		// A null input maps to null; an index outside the constants throws
		// ArrayIndexOutOfBoundsException.
		if (value==null)
			return null;
		else
			return values()[value];
	}
	
}
