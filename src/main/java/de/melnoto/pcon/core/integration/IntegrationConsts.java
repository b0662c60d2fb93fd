package de.melnoto.pcon.core.integration;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Class with constants for the integration flow.
 * 
 *
 */
public class IntegrationConsts {
	private IntegrationConsts() {}

	/**
	 * ISO-8859-1 maps every byte to one char, so PDM5 bytes survive a String round trip.
	 */
	public static final Charset PDM_MESSAGE_CHARSET = StandardCharsets.UTF_8;
	public static final Charset PDM_5_MESSAGE_CHARSET = StandardCharsets.ISO_8859_1;

	//-- NOTE: This is unknown PDM mnemonic that we reserved.
	public static final String MNEM_ERROR_CODE = "ERC";
	public static final String MNEM_ERROR_CODE_VENDOR = "ERV";
	public static final String MNEM_ERROR_MESSAGE = "ERM";

	/**
	 * Header names that PconEntryService reads for the source address, port and protocol.
	 */
	public static final String H_IP_ADDRESS = "ip_address";
	public static final String H_IP_PORT = "ip_port";
	public static final String H_SRC_PROTOCOL = "src_proto";
}
