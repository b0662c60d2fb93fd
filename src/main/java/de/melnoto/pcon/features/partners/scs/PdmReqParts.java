package de.melnoto.pcon.features.partners.scs;

import java.util.Optional;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.node.ObjectNode;

/**
 * Parts of a PDM request forwarded to SCS: the optional "language" and the "body" object.
 */
record PdmReqParts(Optional<String> language, Object body) {

	static PdmReqParts fromReq(ObjectNode req) {
		return new PdmReqParts(
				Optional.ofNullable(req.get("language")).map(JsonNode::asString),
				req.get("body"));
	}
}
