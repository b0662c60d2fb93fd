/*
 * Keeps one JSON status document per PDM up to date from the runtime reports carried in incoming
 * messages. processRuntimeReport loads the PDM's status row, creating it on first use, and reads
 * the stored JSON through parseDbReport. It then merges into, deletes from or replaces that
 * document, depending on the operation named in the report's @meta/op field, and writes the result
 * back as text. The whole update runs in one transaction.
 */
package de.melnoto.pcon.core.hw_runtime;

import de.melnoto.pcon.core.services.pdm_in.PdmMessageDto;
import de.melnoto.pcon.model.PdmHwStatus;
import de.melnoto.pcon.repositories.PdmHwStatusRepository;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.node.ObjectNode;

@Service
public class HardwareRuntimeMonitorService {
	private final ObjectMapper stdObjectMapper;
	private final PdmHwStatusRepository pdmHardwareRepo;

	public HardwareRuntimeMonitorService(ObjectMapper stdObjectMapper, PdmHwStatusRepository pdmHardwareRepo) {
		this.stdObjectMapper = stdObjectMapper;
		this.pdmHardwareRepo = pdmHardwareRepo;
	}
	
	/**
	 * Processes the incoming hardware runtime report and stores it for the PDM.
	 * @param m message received from PDM
	 */
	@Transactional
	public void processRuntimeReport(PdmMessageDto m) {
		// Messages without a runtime section leave the stored status untouched and create no row.
		if (m.getSdl() == null) {
			return;
		}
		var report = m.getSdl();
		var dbReportEntity = pdmHardwareRepo.findByPdm(m.getPdm())
				.orElseGet(() -> pdmHardwareRepo.save(PdmHwStatus.fromPdm(m.getPdm())));
		var dbRootNode = parseDbReport(dbReportEntity.getStatus());
		
		// A missing op defaults to "put"; lowercasing lets "ADD" or "Del" match too.
		var operation = report.at("/@meta/op").asString("put").toLowerCase();
		// Done before the switch so that @meta is never merged into or stored as status.
		report.remove("@meta"); // Remove meta since we have the op
		
		try {
			switch (operation) {
			case "add":
				// Shallow merge of top-level keys: stored {"a":1,"b":2} with an add of {"b":3}
				// becomes {"a":1,"b":3}.
				report.properties().forEach(entry -> dbRootNode.set(entry.getKey(), entry.getValue()));
				dbReportEntity.setStatus(stdObjectMapper.writeValueAsString(dbRootNode));
				break;
			case "del":
				// Only the key names matter; values sent with a del are ignored.
				List<String> keysToRemove = report.properties().stream().map(Map.Entry::getKey).toList();
				dbRootNode.remove(keysToRemove);
				dbReportEntity.setStatus(stdObjectMapper.writeValueAsString(dbRootNode));
				break;
			case "put":
			default:
				// Unknown operations fall through to put, which replaces the whole stored
				// document.
				dbReportEntity.setStatus(stdObjectMapper.writeValueAsString(report));
				
			}
		} catch (JacksonException e) {
			throw new IllegalStateException("Can't store hardware runtime", e);
		}
	}
	
	/**
	 * Blank or absent stored text starts from an empty object; anything else must parse to a JSON
	 * object for the cast to succeed.
	 */
	private ObjectNode parseDbReport(String report) {
		try {
			if (StringUtils.isBlank(report)) {
				return stdObjectMapper.createObjectNode();
			}
			return (ObjectNode) stdObjectMapper.readTree(report);
		} catch (JacksonException e) {
			throw new IllegalStateException("DB hardware report could not be parsed", e);
		}
	}

}
