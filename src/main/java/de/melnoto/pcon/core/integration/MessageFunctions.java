/*
 * Static helpers for the preprocessing flow: a CRC check of a raw frame, parsing of the
 * semicolon-separated mnemonic text into a map, the inbound log line, per-thread PDM and network
 * markers, and shortening of error text for replies. byteArrayToMap parses the reqText header set
 * upstream rather than the byte payload. It clears the thread marker first and then sets it from
 * the new message, so later log output on that thread carries the sender's identifiers.
 */
package de.melnoto.pcon.core.integration;

import de.melnoto.pcon.core.logging.PdmThreadLocalMarker;
import de.melnoto.pcontrol.utils.PdmTextEncoder;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.integration.annotation.Transformer;
import org.springframework.integration.support.MessageBuilder;
import org.springframework.messaging.Message;

final class MessageFunctions {

	private static final Logger log = LoggerFactory.getLogger(MessageFunctions.class);

	private MessageFunctions() {
		// Hide
	}

	@SuppressWarnings("squid:S2142")
	public static final boolean verifyCrc(byte[] input) {
		// The trailer is the last 7 bytes: "CRC" followed by a 4-character checksum. For
		// "STD3No;CRCAB12" the name is "CRC", the value is "AB12", and the checksum covers
		// "STD3No;". Input must not be null, and an input shorter than 7 bytes is read whole.
		int crcMnemonicLength = Math.min(7, input.length);
		String crcMnemonic = new String(input, input.length - crcMnemonicLength, crcMnemonicLength, StandardCharsets.ISO_8859_1);
		String crcMnemonicName = StringUtils.substring(crcMnemonic, 0, 3);
		String crcMnemonicValue = StringUtils.substring(crcMnemonic, 3);

		if (!"CRC".equals(crcMnemonicName)) {
			log.error("Message does not contain CRC");
			return false;
		}

		// If a shorter input still starts with "CRC", the end index is negative and ArrayUtils
		// returns an empty array.
		byte[] msgBytes = ArrayUtils.subarray(input, 0, input.length - 7);

		String expectedCrc = Crc16.calculateCrcString(msgBytes).toUpperCase();
		// Both sides are upper-cased, so the letter case of the hex digits in the trailer does not
		// matter.
		String gotCrc = StringUtils.upperCase(crcMnemonicValue, Locale.ENGLISH);
		if (!StringUtils.equals(expectedCrc, gotCrc)) {
			log.error("Message has invalid CRC. Expected was {} but {} received.", expectedCrc, gotCrc);
			return false;
		}

		return true;
	}

	@Transformer
	public static final Message<Map<String, String>> byteArrayToMap(Message<byte[]> message) {
    	clearThreadMetaData();
		String msgText = message.getHeaders().get("reqText", String.class);
        
        //Mnemon;Mnemon;Mnemon;...;Checksum
        //Mnemon: 3 characters
        //<Mnemon>Value in url encoded format
        //Example: STD3No;OPS1Open Kj393%c2%b8Klasse 1%c2%b9;STO5Closed;CRCX-O7>

        Map<String, String> mnemonicMap = mapMnemonics(msgText);

        Message<Map<String, String>> outMsg = MessageBuilder.withPayload(mnemonicMap)
                .copyHeaders(message.getHeaders())
                .build();

    	setThreadMetaData(outMsg);
        
        return outMsg;
	}

	/**
	 * StringUtils.split drops empty tokens, so ";;" adds nothing. Each key is the first 3
	 * characters upper-cased, and a repeated key keeps the last value. "STD3No;sto5Closed" gives
	 * {STD=3No, STO=5Closed}, and the trailer is stored under key "CRC".
	 */
	static Map<String, String> mapMnemonics(String payload) {
		Map<String, String> mnemonicMap = new HashMap<>();
		String[] msgData = StringUtils.split(payload, ";");

		for (String s : msgData) {
		    String key = StringUtils.substring(s, 0, 3).toUpperCase();
		    // The value is everything after the key. Decoding it turns "+" into a space and throws
		    // IllegalArgumentException on a broken percent escape.
		    String val = StringUtils.substring(s, 3);

            //Decode URL encoded value
		    val = URLDecoder.decode(val, StandardCharsets.UTF_8);
		    
		    mnemonicMap.put(key, val);
		}
		return mnemonicMap;
	}
	
	/**
	 * A message with src_protocol "tcp" and no ip_address header logs as ">>> [TCP, N/A]: "
	 * followed by the reqText header.
	 */
	public static String makeIncommingPacketLog(Message<?> msg) {
		String proto = Optional.ofNullable(msg.getHeaders().get("src_protocol", String.class)).map(String::toUpperCase).orElse("N/A");
		String addr = Optional.ofNullable(msg.getHeaders().get("ip_address", String.class)).orElse("N/A");
		String msgText = (String) msg.getHeaders().get("reqText", String.class);
		return ">>> [" + proto + ", " + addr + "]: " + msgText;	
	}


	/**
	 * PSA, GAC and PID come from the mnemonic map and are null when absent; a missing ip_port
	 * header is recorded as -1.
	 */
	public static void setThreadMetaData(Message<Map<String, String>> msg) {
        Map<String, String> mm = msg.getPayload();
        PdmThreadLocalMarker threadMarker = PdmThreadLocalMarker.instance();
        threadMarker
	        .setPdm(mm.get("PSA"), mm.get("GAC"), mm.get("PID"));
		String addr =msg.getHeaders().get("ip_address", String.class);
		Integer port = Optional.ofNullable(msg.getHeaders().get("ip_port", Integer.class)).orElse(-1);
        threadMarker.setNetSource(addr, port);
    }

	public static void clearThreadMetaData() {
    	PdmThreadLocalMarker.instance().clear();		
	}

	/**
	 * Null becomes empty, each run of line breaks with the whitespace before it becomes ". " ("a
	 * \nb" gives "a. b"), and the result is cut to at most 250 characters, ellipsis included.
	 */
	public static String formatErrorMessageForPdmMnemonic(String msg) {
		msg = StringUtils.defaultString(msg);
		msg = PdmTextEncoder.encode(msg);
		msg = msg.replaceAll("\\s*\\R+", ". ");
		msg = StringUtils.abbreviate(msg, 250);
		return msg;
	}
}
