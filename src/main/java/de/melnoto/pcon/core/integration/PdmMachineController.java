/*
 * Accepts PDM mnemonic messages as JSON over HTTP and returns the parser's response in the form
 * its type calls for. doProcess tags the logging context and picks "UDP" when the message is a
 * firmware download request or acknowledgement, "TCP" otherwise. It passes the mnemonics and that
 * protocol to the message parser. It then maps the response to a JSON body, a PDM7 binary body, or
 * a PDM5 firmware block with its metadata in headers.
 */
package de.melnoto.pcon.core.integration;

import de.melnoto.pcon.config.mvc.PdmObjectMapperWrapper;
import de.melnoto.pcon.core.logging.LogTraceMdc;
import de.melnoto.pcon.core.services.pdm_in.MessageParserService;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.Optional;

import org.apache.commons.lang3.ObjectUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.JsonNode;
import tools.jackson.databind.node.ArrayNode;
import tools.jackson.databind.node.ObjectNode;

@RestController
@RequestMapping("/pdm")
public class PdmMachineController {
	private static final Logger log = LoggerFactory.getLogger(PdmMachineController.class);
	private final MessageParserService msgParserService;
	private final PdmObjectMapperWrapper pdmObjectMapperW;

	PdmMachineController(MessageParserService msgParserService,
			PdmObjectMapperWrapper pdmObjectMapperW) {
		this.msgParserService = msgParserService;
		this.pdmObjectMapperW = pdmObjectMapperW;
	}
	
	/**
	 * POST /pdm/control/dispatch-s95/json; the request body must be a JSON object.
	 */
	@PostMapping(value = "control/dispatch-s95/json")
	ResponseEntity<Object> dispatchSiemens95Json(@RequestBody ObjectNode jsonMsg) {
		return doProcess(jsonMsg);
	}
	
	ResponseEntity<Object> doProcess(ObjectNode mnemonics) {
		var enrtyTime = LocalDateTime.now();
		// get() returns null for a missing mnemonic, so the GAC and PID Optionals are empty then.
		LogTraceMdc.setPdm(mnemonics.path("PSA").asInt(), Optional.ofNullable(mnemonics.get("GAC")).map(JsonNode::asInt), Optional.ofNullable(mnemonics.get("PID")).map(JsonNode::asString));
		// No peer address is available here, so the source is recorded as "HTTP" with no port.
		LogTraceMdc.setNetSource("HTTP", null);
		try {
			log.debug(">>> [HTTP]: {}", mnemonics);
			// Any one of these mnemonics being present is enough; each is checked for presence
			// only, not for its value.
			boolean isFw5Update = ObjectUtils.anyNotNull(
					// request for firmware
					mnemonics.get("FMD"),
						mnemonics.get("FDD"),
						mnemonics.get("FXD"),

					// success answer for firmware
					mnemonics.get("FML"),
						mnemonics.get("DLT"),
						mnemonics.get("FXL"),
						mnemonics.get("FDL")
			);
			var proto = isFw5Update ? "UDP" : "TCP";
			LogTraceMdc.setProtocol(proto);
			// The parser receives the protocol chosen above, not the real transport.
			var serverResponse = msgParserService.processMessage(mnemonics, proto);
			var execTime = Duration.between(enrtyTime, LocalDateTime.now());
			log.atInfo().setMessage("<<< [{}]: {}").addArgument(() -> formatTime(execTime.toMillis())).addArgument(serverResponse::toString).log();
			// create response
			return switch (serverResponse) {
				case ServerResponseJson json -> ResponseEntity.ok()
					.header("Content-Type", "application/json")
					.body(json.toJsonNode());
				case ServerResponseBinary data -> ResponseEntity.ok()
					.header("Content-Type", "application/vnd.rtb.pdm7+bin")
					.body(data.toBinaryMessage());
				// Block number, block size and firmware type travel in custom headers because the
				// body is binary.
				case ServerResponseBinaryFw5 data -> {
					var headers = new HttpHeaders();
					headers.add("Rtb-Pdm-number", Integer.toString(data.pdmNumber()));
					headers.add("Rtb-Pdm-First-Block", Integer.toString(data.firstBlock()));
					headers.add("Rtb-Pdm-Block-Size", Integer.toString(data.blockSize()));
					headers.add("Rtb-Pdm-Firmware-Type", data.firmwareType());
					headers.add("Content-Type", "application/vnd.rtb.pdm5+bin");
					yield ResponseEntity.ok()
							.headers(headers)
							.body(data.toBinaryMessage());
				}
			};
		} finally {
			// Cleared even when processing throws, so the thread carries no PDM tags afterwards.
			LogTraceMdc.clear();
		}
	}
	
	/**
	 * Pads to at least three characters, so 7 becomes "  7"; longer values are not cut.
	 */
	private static String formatTime(long timeInMs) {
		return String.format("%3d", timeInMs);
	}
	
	private void updateMrq(ObjectNode root) {
		if( root.get("MRQ") != null ) {
			var mrqNode = (ArrayNode) root.get("MRQ");
			if( mrqNode.size() > 0 ) {
				try {
					var mrqText = this.pdmObjectMapperW.unwrap().writeValueAsString(mrqNode);
					root.put("MRQ", mrqText);
				} catch (JacksonException e) {
					log.error("Cannot replace MRQ node");
				}
			} else {
				root.remove("MRQ");
			}
		}
	}
}
