package de.melnoto.pcon.core.printer_monitor;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Paper role change data from the device: length "len", used length "use" and ticket count "tic".
 */
public record PaperRoleChangeDto(//
		@JsonProperty("len") float length, //
		@JsonProperty("use") float used, //
		@JsonProperty("tic") int tickets) {}
