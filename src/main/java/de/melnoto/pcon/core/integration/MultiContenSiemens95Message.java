/*
 * Record bundling a message's text and crc strings with a Jackson JSON object node.
 */
package de.melnoto.pcon.core.integration;

import com.fasterxml.jackson.databind.node.ObjectNode;

public record MultiContenSiemens95Message(String text, String crc, ObjectNode json) {
}
