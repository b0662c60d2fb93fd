/*
 * Turns one parsed incoming PDM message into a reply message, and builds the error reply when
 * processing fails. handleRequest tags the logging context and checks the validCrc flag. It passes
 * messages with a good CRC to the parser service, answers bad-CRC ones with NOK, and wraps the
 * response with the inbound headers. handleFailure builds a JSON reply from a MessagingException,
 * taking entries from a PdmMessageProcessingException cause when there is one.
 */
package de.melnoto.pcon.core.integration;

import de.melnoto.pcon.core.logging.LogTraceMdc;
import de.melnoto.pcon.core.services.pdm_in.MessageParserService;
import de.melnoto.pcontrol.utils.JpaUtils;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.integration.support.MessageBuilder;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageHeaders;
import org.springframework.messaging.MessagingException;
import org.springframework.stereotype.Service;

import tools.jackson.databind.JsonNode;

@Service
class PconEntryService {
	private static final Logger log = LoggerFactory.getLogger(PconEntryService.class);
	private final MessageParserService messageParserService;

	PconEntryService(MessageParserService messageParserService) {
		this.messageParserService = messageParserService;
	}

	Message<? extends ServerResponse> handleRequest(MultiContentSiemens95Message message, MessageHeaders headers) {
		long execStart = System.currentTimeMillis(); // Get timing information
		
		// PSA is read with get, so the message is expected to carry it. GAC and PID use at(),
		// which gives a missing node instead of null and thus an empty Optional.
		int pdmNr = message.json().get("PSA").asInt();
		Optional<Integer> gacNr = message.json().at("/GAC").asOptional().map(JsonNode::asInt);
		Optional<String> cpuNr = message.json().at("/PID").asOptional().map(JsonNode::asString);
		String ipAddress = headers.get(IntegrationConsts.H_IP_ADDRESS, String.class);
		Integer ipPort = headers.get(IntegrationConsts.H_IP_PORT, Integer.class);
		String ipProtocol = headers.get(IntegrationConsts.H_SRC_PROTOCOL, String.class);
		// Set the MDC
		LogTraceMdc.setPdm(pdmNr, gacNr, cpuNr);
		LogTraceMdc.setNetSource(ipAddress, ipPort);
		LogTraceMdc.setProtocol(ipProtocol);
		try {
			log.atInfo().setMessage(">>> [{}, {}] {}CRC{}").addArgument(ipProtocol)
				.addArgument(() -> ipAddress+(ipPort!=null?":"+ipPort:""))
				.addArgument(message.text()).addArgument(message.crc()).log();

			// An absent validCrc flag throws, which leaves this method before any response is
			// built.
			var isCrcOk = Optional.ofNullable(message.json().get("validCrc")).map(n -> n.asBoolean())
					.orElseThrow(() -> new PdmMessageProcessingException("Flag to indicate CRC validity is not present"));

			// Process regular message
			ServerResponse serverResponse = null;
			if (isCrcOk) {
				String srcProtocol = (String) headers.get(IntegrationConsts.H_SRC_PROTOCOL);
				try {
					serverResponse = messageParserService.processMessage(message.json(), srcProtocol);
				} catch (RuntimeException e) {
					// Only read-only transaction violations are absorbed; every other runtime
					// exception propagates unchanged.
					if( ! JpaUtils.isReadOnlyTransactionViolation(e) ) {
						throw e;
					}
					// Add DB read only flag to response
					log.info("System is in maintenance mode. Data modification is not allowed.");

					// If the response is missing we return the GAC and PSA only
					if (serverResponse == null) {
						var serverResponseJson = new ServerResponseJson();
						serverResponseJson.append("PSA", pdmNr);
						gacNr.ifPresent(g -> serverResponseJson.append("GAC", g));
						serverResponse = serverResponseJson;
					}
					if (serverResponse instanceof ServerResponseJson srj) {
						srj.append("SYM", "RO");
					}
				}
			} else {
				// Process bad CRC message
				var serverResponseNok = new ServerResponseJson();
				serverResponseNok.append("PSA", pdmNr);
				gacNr.ifPresent(g -> serverResponseNok.append("GAC", g));
				serverResponseNok.append("NOK");
				serverResponse = serverResponseNok;
			}

			var execTime = System.currentTimeMillis() - execStart;
			ServerResponse finalServerResponse = serverResponse;
			log.atInfo().setMessage("<<< [{}]: {}").addArgument(() -> String.format("%3d", execTime))
				.addArgument(() -> formatServerResponseForLog(finalServerResponse, ipProtocol)).log();

			// Copying the inbound headers keeps the source address, port and protocol on the
			// reply.
			var responseMessage = MessageBuilder.withPayload(serverResponse).copyHeaders(headers).build();
			return responseMessage;
		} finally {
			LogTraceMdc.clear();
		}
	}

	private String formatServerResponseForLog(ServerResponse srvResponse, String ipProtocol) {
		return switch(srvResponse) {
			// "TCP", in any letter case, selects the PDM7 text form; any other protocol selects
			// the PDM5 form.
			case ServerResponseJson j -> "TCP".compareToIgnoreCase(ipProtocol) == 0 ? j.toTextPdm7() : j.toTextPdm5();
			default -> srvResponse.toString();
		};
	}


	Message<ServerResponseJson> handleFailure(MessagingException exception, MessageHeaders headers) {
		log.error("Error occurred in processing of PDM request: "+exception.getMessage(), exception.getCause());
		var failedMessage = exception.getFailedMessage();
		MessageHeaders responseHeaders = failedMessage != null ? failedMessage.getHeaders() : headers;
		var payload = new ServerResponseJson();

		var causeException = exception.getCause();
		if (causeException instanceof PdmMessageProcessingException ex) {
			ex.getResponseMap().entrySet().forEach(e -> payload.append(e.getKey(), e.getValue()));
		}
		// Logged before ERM is appended, so this line shows only the entries from the response
		// map.
		log.atInfo().setMessage("<<< [XXX]: {}").addArgument(payload::toString).log();

		// The cause's message is preferred; without a cause, the exception's own message is used.
		String causeMessage = Optional.ofNullable(exception.getCause()).map(Throwable::getMessage).orElseGet(exception::getMessage);
		payload.append(IntegrationConsts.MNEM_ERROR_MESSAGE, causeMessage);

		var responseMessage = MessageBuilder.withPayload(payload).copyHeaders(responseHeaders).build();
		return responseMessage;
	}
}
