package de.melnoto.pcon.core.real_time_request;

import com.fasterxml.jackson.core.type.TypeReference;

import de.melnoto.pcon.config.mvc.PdmObjectMapperWrapper;
import de.melnoto.pcon.core.services.pdm_in.PdmMessageDto;
import de.melnoto.pcon.features.partners.PartnerDisabledException;

import java.text.MessageFormat;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Service;
import org.springframework.web.client.HttpStatusCodeException;

import tools.jackson.core.JacksonException;

@Service
public class RealTimeRequestRegisterService {

	private static final Logger log = LoggerFactory.getLogger(RealTimeRequestRegisterService.class);

	/**
	 * Public type tokens, so callers can read PDM payloads as a list of maps or as a single map.
	 */
	public static final TypeReference<List<Map<String, Object>>> REQUEST_LIST_TYPE_REFERENCE = new TypeReference<>() {
	};
	public static final TypeReference<Map<String, Object>> REQUEST_MAP_TYPE_REFERENCE = new TypeReference<>() {
	};

	private final List<RealTimeRequest> requests;
	private final PdmObjectMapperWrapper pdmObjectMapperW;

	/**
	 * Constructs this service and registers all requests provided.
	 * 
	 * @param requestsImplementations List of all implementations of
	 *                                {@link RealTimeRequest} found by Spring.
	 */
	public RealTimeRequestRegisterService(
			List<RealTimeRequest> requestsImplementations,
			PdmObjectMapperWrapper pdmObjectMapperW) {
		this.requests = requestsImplementations;
		this.pdmObjectMapperW = pdmObjectMapperW;
		log.trace("Found {} real time requests", requestsImplementations.size());
		// Runs after the fields are set. If it throws, the constructor fails and the service is
		// never created.
		this.checkDuplicatedRegistrations(requestsImplementations);
	}

	/**
	 * Executes a request for the given {@code REQ} with the data from the
	 * {@code globalContext} and {@code localContext}.
	 * <p>
	 * If no request with the given id is registered, an empty Optional is returned
	 * and a warning is logged
	 * @param requestId     Id of the request to execute.
	 * @param globalContext The incoming message.
	 * @param localContext  Additional values for the request, may be
	 *                      {@code null}.
	 * @return A map ready to encode PDM-Text format pairs of name and value or
	 *         empty Optional iff no execution occurred.
	 */
	public Optional<Map<String, Object>> execute(int requestId, PdmMessageDto globalContext,
			Map<String, Object> localContext) {
		// A null local context becomes an immutable empty map, so implementations may read it but
		// must not write to it.
		Map<String, Object> localContextNonNull = Objects.requireNonNullElseGet(localContext, Map::of);
		final RealTimeRequestExecutionContext context = new RealTimeRequestExecutionContext(
				globalContext,
				localContextNonNull, pdmObjectMapperW.unwrap());
		// Linear search over all implementations. findAny is unambiguous only because duplicate
		// ids are rejected at construction.
		Optional<RealTimeRequest> reqImplOpt = requests.stream()
				.filter(r -> r.req().id() == requestId)
				.findAny();

		if (reqImplOpt.isPresent()) {
			HashMap<String, Object> mm = new HashMap<>();
			// REQ is put first and the encoded response is merged over it, so a response key "REQ"
			// would replace it.
			mm.put("REQ", requestId);
			final RealTimeRequest reqImpl = reqImplOpt.get();
			log.atInfo()
					.setMessage("Executing REQ '{}' ({})")
					.addArgument(() -> reqImpl.req().description())
					.addArgument(reqImpl.req().id())
					.log();
			Map<String, Object> response;
			try {
				// Copies the result into a mutable map. A null result throws NullPointerException
				// here, which the generic catch turns into an ERM entry.
				response = new HashMap<>(reqImpl.execute(context));
			} catch (RealTimeRequestExecutionException e) {
				// The result carried by the exception is used as it is, with no copy made.
				response = e.getOperationResult();
			} catch (HttpStatusCodeException e) {
				response = new HashMap<>();
				response.put("httpStatus", e.getStatusCode().value());
				// When headers or the content type are missing, text/plain is assumed, so the body
				// is kept as a raw string.
				MediaType contentType = Optional.ofNullable(e.getResponseHeaders())
						.map(HttpHeaders::getContentType)
						.orElse(MediaType.TEXT_PLAIN);
				Object errBody;
				if (MediaType.APPLICATION_JSON.isCompatibleWith(contentType)) {
					// A JSON error body is parsed into generic maps and lists, so it nests inside
					// the response instead of staying escaped text.
					errBody = e.getResponseBodyAs(Object.class);
				} else {
					errBody = e.getResponseBodyAsString();
				}
				response.put("response", errBody);
			} catch (PartnerDisabledException e) {
				// A disabled partner yields only ERC 1, and nothing is logged.
				response = Map.of("ERC", 1);
			} catch (Exception e) {
				// A null message gives text such as "IllegalStateException:null".
				response = Map.of("ERM", e.getClass().getSimpleName() + ":" + e.getMessage());
				log.error("Exception in real time request", e);
			}
			// The response is escaped once, when the reply is written.
			mm.putAll(response);
			if (log.isErrorEnabled()) {
				try {
					log.info(" -> {}: {}", reqImpl.req().description(), pdmObjectMapperW.unwrap().writeValueAsString(response));
				} catch (JacksonException e) {
					// Fall back to the map's own string form
					log.info(" -> {}: {}", reqImpl.req().description(), response);
				}
			}
			return Optional.of(mm);
		} else {
			// Request has no implementation. Skip it
			log.warn("Real time request {} has no implementation. Execution was skipped.", requestId);
			return Optional.empty();
		}
	}

	/**
	 * Checks if some requests are registered more than once. If so,
	 * {@link IllegalStateException} is thrown.
	 *
	 * @param discoveredRequestsImplementations All discovered implementations of
	 *                                          {@link RealTimeRequest}.
	 */
	public void checkDuplicatedRegistrations(List<RealTimeRequest> discoveredRequestsImplementations) {
		HashSet<Integer> usedIds = new HashSet<>();
		// Sorts by id and then by description, so the same set of implementations always produces
		// the same error message.
		Comparator<RealTimeRequest> reqComparator = Comparator.comparingInt((RealTimeRequest r) -> r.req().id())
				.thenComparing(Comparator.comparing(r -> r.req().description()));
		List<RealTimeRequest> sortedImpls = discoveredRequestsImplementations.stream()
				.sorted(reqComparator)
				.toList();
		for (RealTimeRequest impl : sortedImpls) {
			if (usedIds.contains(impl.req().id())) {
				// The first entry with this id in sorted order is the one already in usedIds, so
				// its description is named as the earlier registration.
				String prevRegDesc = sortedImpls.stream()
						.filter(im -> im.req().id() == impl.req().id())
						.findFirst()
						.map(r -> r.req().description())
						.orElse("(Unknown)");
				String errorMsg = MessageFormat.format("Failed to register real time request {0} ({1})."
						+ " Id {0} is already used by {2},",
						impl.req().id(),
						impl.req().description(),
						prevRegDesc);
				throw new IllegalStateException(errorMsg);
			} else {
				usedIds.add(impl.req().id());
				if (log.isTraceEnabled()) {
					// The trace check keeps String.format from running when trace logging is off.
					log.trace(String.format(" +  %3d: '%s'.", impl.req().id(), impl.req().description()));
				}
			}
		}
	}

}
