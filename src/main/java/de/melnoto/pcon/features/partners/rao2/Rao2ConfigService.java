/*
 * Supplies the default configuration for the RAO2 area partner type, and holds static helpers that
 * other classes in the package use. These helpers build JSON filter rows, convert offset
 * timestamps to device-local times and form a device id. Storage and lookup of configurations come
 * from the base class, which is bound to AreaPartnerType.RAO2 in the constructor.
 */
package de.melnoto.pcon.features.partners.rao2;

import de.melnoto.pcon.features.partners.PartnersConfigurationServiceBase;
import de.melnoto.pcon.model.AreaPartnerType;
import de.melnoto.pcon.model.Pdm;

import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.util.List;
import java.util.Optional;

import org.jspecify.annotations.Nullable;
import org.springframework.stereotype.Service;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.node.ArrayNode;
import tools.jackson.databind.node.ObjectNode;
import tools.jackson.databind.node.StringNode;

@Service
class Rao2ConfigService extends PartnersConfigurationServiceBase<Rao2ConfigDto> {

	public Rao2ConfigService() {
		super(AreaPartnerType.RAO2);
	}

	@Override
	public Rao2ConfigDto newDefaultConfig() {
		// New configurations start disabled, with a preset API base, empty credentials and ids,
		// and no zone mappings.
		return new Rao2ConfigDto(false, "https://gateway.rao.hr", "", "", "", List.of());
	}

	/**
	 * Writes the property only when source is a JSON string node; a null or missing source writes
	 * nothing. The text is parsed as an offset date-time, moved to the same instant in pdmTimeZone
	 * and stored as local date-time text without an offset, so a malformed string makes
	 * OffsetDateTime.parse throw.
	 */
	public static void addPdmDate(ObjectNode target, JsonNode source, String property, ZoneId pdmTimeZone) {
		if (source != null && source instanceof StringNode n) {
			String pdmLocalDateTime = OffsetDateTime.parse(n.asString())
					.atZoneSameInstant(pdmTimeZone)
					.toLocalDateTime().toString();
			target.put(property, pdmLocalDateTime);
		}
	}

	/**
	 * Adds an EQUAL row only for a non-null value, so criteria that are absent leave the filter
	 * unchanged.
	 */
	public static void addFilterRowValue(ArrayNode filterNode, String key, @Nullable String value) {
		if (value != null) {
			ObjectNode row = filterNode.addObject();
			row.put("filterKey", key);
			row.put("value", value);
			row.put("operation", "EQUAL");
		}
	}

	/**
	 * Delegates to the nullable overload only when the Optional holds a value.
	 */
	public static void addFilterRowValue(ArrayNode filterNode, String key, Optional<String> value) {
		value.ifPresent(v -> addFilterRowValue(filterNode, key, v));
	}

	/**
	 * Unlike the single-value helpers, this always adds a row, even when values is empty, and the
	 * caller chooses the operation.
	 */
	public static void addFilterRowValues(ArrayNode filterNode, String key, List<String> values, String operation) {
		ObjectNode row = filterNode.addObject();
		row.put("filterKey", key);
		ArrayNode valuesNode = row.putArray("values");
		values.forEach(valuesNode::add);
		row.put("operation", operation);
	}

	/**
	 * Joins the area id and the pdm number with a slash; this requires the pdm to have a zone with
	 * an area.
	 */
	public static String makeDeviceId(Pdm pdm) {
		return pdm.getZone().getArea().getId() + "/" + pdm.getNumber();
	}

}
