package de.melnoto.pcon.core.integration;

/**
 * A server-side response message to be sent to the controller/terminal.
 */
public sealed interface ServerResponse permits ServerResponseJson, ServerResponseBinary, ServerResponseBinaryFw5 {

}
