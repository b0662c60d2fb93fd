package de.melnoto.pcon.core.integration;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.melnoto.pcon.core.pdm.msg.json.ModemLoginDeviceReport;
import de.melnoto.pcon.core.pdm.msg.json.SmTariffInfo;
import de.melnoto.pcon.core.pdm.msg.json.device_report.DeviceReport;
import de.melnoto.pcon.core.printer_monitor.PaperRoleChangeDto;
import de.melnoto.pcon.core.services.pdm_in.DebugContent;
import de.melnoto.pcon.core.services.pdm_in.ExtensiblePermitDbId;

import java.util.List;
import java.util.Map;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.node.ObjectNode;

/**
 * Raw message DTO for parsing RHL Connect (Siemens95) messages.
 * <p>
 * All properties are optional ({@link JsonIgnoreProperties#ignoreUnknown()} is
 * set to {@literal true}). On the other hand the property values can be undefined since we support only
 * few message types.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@SuppressWarnings("SpellCheckingInspection")
public record PdmMessageRawDto(

        // parking card?
        @JsonProperty("PSA") Integer psa,

        // device activity code
        @JsonProperty("GAC") Integer gac,

        // part area identifier
        @JsonProperty("PID") String pid,

        @JsonProperty("DTM") String dtm,
        @JsonProperty("DAT") String dat,
        @JsonProperty("TIM") String tim,

        @JsonProperty("DBG") List<DebugContent> dbg,

        // response code
        @JsonProperty("TRC") Integer trc,

        // signal quality
        @JsonProperty("CSQ") Integer csq,

        @JsonProperty("RDH") DeviceReport rdh,
        @JsonProperty("RDM") ModemLoginDeviceReport rdm,

        // module detail list
        @JsonProperty("MDL") ObjectNode mdl,

        // sensor detail list
        @JsonProperty("SDL") ObjectNode sdl,

        // config phones
        @JsonProperty("CPF") ObjectNode cpf,

        // sync number
        @JsonProperty("MNR") Integer mnr,

        // Outside temperature
        @JsonProperty("IIE") JsonNode iie,

        // armed relay
        @JsonProperty("ARV") String arv,

        @JsonProperty("VEM") String vem,
        @JsonProperty("VEP") String vep,
        @JsonProperty("VEH") String veh,

        // usage type (PAY/FREE)
        @JsonProperty("UTY") Integer uty,

        // tariff informations
        @JsonProperty("TSI") List<SmTariffInfo> tsi,

        // paper roll change
        @JsonProperty("PPR") PaperRoleChangeDto ppr,

        // PDM command
        @JsonProperty("CMD") Integer cmd,

        // disabled person allocation
        @JsonProperty("DPA") Integer dpa,

        // price table
        @JsonProperty("STP") Integer stp,

        @JsonProperty("BZA") Integer bza,
        @JsonProperty("UST") Integer ust,
        @JsonProperty("BET") Integer bet,
        @JsonProperty("TIN") Integer tin,
        @JsonProperty("ZID") String zid,
        @JsonProperty("WKZ") String wkz,
        @JsonProperty("PED") String ped,
        @JsonProperty("PET") String pet,

        // message type
        @JsonProperty("TYP") Integer typ,

        @JsonProperty("PAN") Integer pan,
        @JsonProperty("ATH") String ath,
        @JsonProperty("TRF") String trf,
        @JsonProperty("SKE") Integer ske,
        @JsonProperty("LCN") String lcn,

        @JsonProperty("TID") Integer tid,
        @JsonProperty("EID") ExtensiblePermitDbId eid,

        @JsonProperty("BEP") Integer bep,
        @JsonProperty("PTI") String pti,

        // alarm bin active
        @JsonProperty("ABN") Integer abn,

        // Alarm bin active test
        @JsonProperty("ABT") Integer abt,

        @JsonProperty("AIT") String ait,

        // coin values
        @JsonProperty("CCH") Map<String, Map<Integer, Integer>> cch,

        @JsonProperty("AKT") Integer akt,

        // alarm next error message time
        @JsonProperty("ANT") Integer ant,

        @JsonProperty("ASN") Integer asn,

        // automatic reset status of all alarms
        @JsonProperty("AUB") Integer aub,

        // device reset counter and previous period
        @JsonProperty("AUF") Integer auf,

        @JsonProperty("BIN") Integer bin,

        // battery test status
        @JsonProperty("BTA") Integer bta,
        @JsonProperty("BTB") Integer btb,
        @JsonProperty("BTC") Integer btc,
        @JsonProperty("BTD") Integer btd,

        // external battery state
        @JsonProperty("BTE") Integer bte,

        @JsonProperty("BTF") Integer btf,
        @JsonProperty("BTG") Integer btg,
        @JsonProperty("BTH") Integer bth,

        @JsonProperty("EST") String est,
        @JsonProperty("TOB") Integer tob,
        @JsonProperty("TON") Integer ton,
        @JsonProperty("TOK") Integer tok,
        @JsonProperty("KIN") Integer kin,
        @JsonProperty("KVK") Integer kvk,
        @JsonProperty("ACU") Integer acu,
        @JsonProperty("KAI") Integer kai,
        @JsonProperty("FSA") Integer fsa,
        @JsonProperty("FSI") Integer fsi,

        // last number called by long key press
        @JsonProperty("FML") String fml,

        // call duration of last outgoing call of long key
        @JsonProperty("FDL") String fdl,

        // outgoing call rotary dial line of last active call
        @JsonProperty("DLT") Integer dlt,

        // call number of last connected short key
        @JsonProperty("FXL") String fxl,

        @JsonProperty("APP") String app,

        @JsonProperty("FMD") String fmd,
        @JsonProperty("FDD") String fdd,
        @JsonProperty("FXD") String fxd,

        @JsonProperty("MRQ") List<Map<String, Object>> mrq,

        @JsonProperty("REQ") Integer req,

        @JsonProperty("VER") String ver,

        // random binary number
        @JsonProperty("SPC") String spc,

        // RHL serial number
        @JsonProperty("SNR") Integer snr

) {
}
