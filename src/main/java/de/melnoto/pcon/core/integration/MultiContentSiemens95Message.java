package de.melnoto.pcon.core.integration;

import tools.jackson.databind.node.ObjectNode;

/**
 * DTO representing the Siemens S95 message. The dedicated object is created
 * here. Object is instantiated in multi-content incoming messages. The
 * objects are transformed later to server outgoing messages.
 * 
 *
 */
public record MultiContentSiemens95Message(
		String text,
		String crc,
		ObjectNode json) {
	
}
