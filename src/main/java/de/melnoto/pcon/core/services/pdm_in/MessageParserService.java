/*
 * Turns each incoming PDM message, a JSON object, into a server response. processMessage wraps the
 * work in a Micrometer observation tagged with a guessed message type and the GAC/PSA/DTM values,
 * converts the JSON into a raw DTO and hands it to processMessageObserved. That method resolves
 * the PDM and its runtime monitor and answers firmware file-part requests at once. Otherwise it
 * runs one main handler (payment, status, keep-alive, clearing or firmware metadata), then the
 * side reports and real-time requests unless a payment was rejected, and ends with the standard
 * answer mnemonics. The payment, status and clearing handlers skip a TRC the TRC check service
 * reports as not new, and mark it accepted only after their work is done.
 */
package de.melnoto.pcon.core.services.pdm_in;

import de.melnoto.pcon.config.mvc.PdmObjectMapperWrapper;
import de.melnoto.pcon.core.cash_box.CashBoxMonitorService;
import de.melnoto.pcon.core.fw_download.FirmwareDownloadServiceFactory;
import de.melnoto.pcon.core.fw_download.FirmwareDownloadServiceHelper;
import de.melnoto.pcon.core.hw_components.HardwarePartsMonitorService;
import de.melnoto.pcon.core.hw_runtime.HardwareRuntimeMonitorService;
import de.melnoto.pcon.core.integration.PdmMessageDuplicated;
import de.melnoto.pcon.core.integration.PdmMessageRawDto;
import de.melnoto.pcon.core.integration.ServerResponse;
import de.melnoto.pcon.core.integration.ServerResponseJson;
import de.melnoto.pcon.core.msg_presistence.ClearingTransactionService;
import de.melnoto.pcon.core.msg_presistence.PaymentTransactionService;
import de.melnoto.pcon.core.msg_presistence.payment.cpf.CustomPaymentFieldService;
import de.melnoto.pcon.core.printer_monitor.PrinterService;
import de.melnoto.pcon.core.real_time_request.RealTimeRequestRegisterService;
import de.melnoto.pcon.core.remote_actions.RemoteActionService;
import de.melnoto.pcon.core.runtime_monitor.AliveMonitorService;
import de.melnoto.pcon.core.runtime_monitor.ModemLoggingService;
import de.melnoto.pcon.core.runtime_monitor.PowerMonitorService;
import de.melnoto.pcon.core.runtime_monitor.TariffService;
import de.melnoto.pcon.core.trc_check.TrcCheckService;
import de.melnoto.pcon.features.partners.PaymentForeignRegisterService;
import de.melnoto.pcon.model.PaymentTransaction;
import de.melnoto.pcon.model.Pdm;
import de.melnoto.pcon.model.PdmRuntimeMonitor;
import de.melnoto.pcon.repositories.PaymentTransactionRepository;
import de.melnoto.pcon.repositories.pdm.PdmRepository;
import de.melnoto.pcon.ui.services.PdmService;
import de.melnoto.pcontrol.utils.DateTimeFormats;

import io.micrometer.observation.Observation;
import io.micrometer.observation.ObservationRegistry;

import jakarta.annotation.PostConstruct;
import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatterBuilder;
import java.time.temporal.ChronoField;
import java.util.ArrayList;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.info.BuildProperties;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.node.ObjectNode;

@Service
public class MessageParserService {

    private final static Logger logger = LoggerFactory.getLogger(MessageParserService.class);

    @PersistenceContext
    private EntityManager entityManager;

    @Autowired
    private PaymentTransactionService paymentService;
    @Autowired
    private StatusMessageService statusService;
    @Autowired
    private ClearingTransactionService clearingService;
    @Autowired
    private FirmwareDownloadServiceFactory fwdsFactory;
    @Autowired
    private PdmService pdmService;
    @Autowired
    private AliveMonitorService aliveMonitorService;
    @Autowired
    private TrcCheckService trcCheckService;
    @Autowired
    private RemoteActionService remoteActionService;
    @Autowired
    private RealTimeRequestRegisterService realTimeRequestService;
    @Autowired
    private HardwarePartsMonitorService hwPartsMonitorService;
    @Autowired
    private HardwareRuntimeMonitorService hwRuntimeMonitorService;
    @Autowired
    private TariffService tariffService;
    @Autowired
    private PrinterService printerService;
    @Autowired
    private MessageParserHelper messageParserHelper;
    @Autowired
    private CashBoxMonitorService cashBoxLevelService;
    @Autowired
    private ModemLoggingService modemLoginService;
    @Autowired
    private PdmObjectMapperWrapper pdmObjectMapperW;
    @Autowired
    private PowerMonitorService powerMonitorService;
    @Autowired
    private CustomPaymentFieldService cpfService;
    @Autowired
    private PaymentForeignRegisterService paymentTransportService;
    @Autowired
    private PdmLogService logService;
    @Autowired(required = false)
    private BuildProperties buildProperties;

    @Autowired
    private PaymentTransactionRepository paymentRepo;
    @Autowired
    private PdmRepository pdmRepo;

    @Autowired
    private ObservationRegistry observationRegistry;

    /**
     * Set once at startup by setBackendVersion and sent as PVR in every standard answer.
     */
    private String pconVersionString;

    @PostConstruct
    void setBackendVersion() {
        // Without build information the fixed fallback version is used.
        if (buildProperties == null || buildProperties.getVersion() == null) {
            this.pconVersionString = "1.99.99";
        } else {
            // Everything from the first "-" on is dropped before conversion, e.g. "3.4.1-SNAPSHOT"
            // becomes "3.4.1" and then "1.3.4"; a version without "-" is kept whole.
            var realVersion = StringUtils.substringBefore(buildProperties.getVersion(), "-");
            pconVersionString = createPconVersionForPdm(realVersion);
        }
    }

    /**
     * Builds "1.<first>.<second>" from the first two dot-separated parts, filling a missing part
     * with 0: "3.4.1" gives "1.3.4", "5" gives "1.5.0"; parts after the second are ignored.
     */
    static String createPconVersionForPdm(String realVersion) {
        var vc = StringUtils.split(realVersion, '.');
        var pconVersionBuilder = new StringBuilder("1");
        for (int i = 0; i <= 1; i++) {
            pconVersionBuilder.append(".");
            if (vc.length >= i + 1) pconVersionBuilder.append(vc[i]);
            else pconVersionBuilder.append("0");
        }
        return pconVersionBuilder.toString();
    }

    /**
     * This method share a public message function for tcp, rest and udp connections.
     *
     * @param srcProtocol    "TCP", "REST" or "UDP"
     */
    @Transactional
    public ServerResponse processMessage(ObjectNode pdmMessageJson, String srcProtocol) {
        // The high-cardinality tag joins the raw JSON nodes, so an absent field appears as "null".
        // The JSON-to-DTO conversion runs inside the observed lambda, so its time and any
        // exception it throws are recorded by the observation.
        return Observation.createNotStarted("pdm.control.message", observationRegistry)
                .contextualName("process-message")
                .lowCardinalityKeyValue("type", guessMessageType(pdmMessageJson))
                .highCardinalityKeyValue("pdm",
                        pdmMessageJson.get("GAC") + "/" + pdmMessageJson.get("PSA") + "/" + pdmMessageJson.get("DTM"))
                .observe(() -> processMessageObserved(
                        pdmObjectMapperW.unwrap().convertValue(
                                pdmMessageJson, PdmMessageRawDto.class),
                        srcProtocol));
    }

    /**
     * Based on content of the incoming message we are able to guess it's general purpose. These message types are used
     * for metrics.
     */
    private String guessMessageType(ObjectNode m) {
        // The first match wins, in the same order as the branches of processMessageObserved, so a
        // message with BET, MNR and TRC is counted as a payment.
        if (ObjectUtils.allNotNull(m.get("BET"), m.get("TRC"))) return "payment";
        if (ObjectUtils.allNotNull(m.get("MNR"), m.get("TRC"))) return "status";
        if (m.get("KAI") != null) return "keep-alive";
        if (ObjectUtils.allNotNull(m.get("ABN"), m.get("TRC"))) return "clearing";
        if (ObjectUtils.allNotNull(m.get("SNR"), m.get("TRC"))) return "system";
        if (ObjectUtils.anyNotNull(m.get("MRQ"), m.get("REQ"))) return "request";
        // Covers both firmware file-part requests and firmware metadata requests.
        if (m.get("UTY") != null || ObjectUtils.anyNotNull(m.get("FMD"), m.get("FDD"), m.get("FXD")) ||
                ObjectUtils.anyNotNull(m.get("FML"), m.get("DLT"), m.get("FXL"), m.get("FDL")))
            return "fw-update";
        return "other";
    }

    /**
     * Monitored variant of PDM message processing.
     *
     * @param frameworkMessage Automatically generated from incoming JSON message.
     * @param srcProtocol      "TCP", "REST" or "UDP"
     * @return response message
     */
    public ServerResponse processMessageObserved(PdmMessageRawDto frameworkMessage, String srcProtocol) {
        // For a GAC message a missing PDM is created on the fly; without GAC an unknown PSA/PID
        // pair makes loadPdm throw and the message is not processed.
        var mm = new PdmMessageDto(loadPdm(frameworkMessage), frameworkMessage, messageParserHelper);

        // SERVICE CHECKS
        var pdmRtm = aliveMonitorService.provideRuntimeMonitor(mm.getPdm());

        // File-part requests return straight away: TCP when UTY, FSA and FSI are all set, UDP when
        // any of FMD, FDD or FXD is set; they get no side reports and no standard mnemonics.
        if (ObjectUtils.allNotNull(mm.getUty(), mm.getFsa(), mm.getFsi())) {
            return fwdsFactory.getService("TCP").getFilePart(mm);
        }
        if (ObjectUtils.anyNotNull(mm.getFmd(), mm.getFdd(), mm.getFxd())) {
            return fwdsFactory.getService("UDP").getFilePart(mm);
        }

        var serverResponse = new ServerResponseJson();
        // Only the payment branch sets this flag; every other message type, including a status
        // message with a repeated TRC, still runs the side reports below.
        boolean messageRejected = false;
        // HANDLE MESSAGE
        if (mm.getBet() != null && mm.getTrc() != null) {
            // payment
            Optional<PaymentTransaction> payment;
            // A present EID marks a parking extension instead of a new payment.
            if (mm.getEid().isPresent()) payment = processParkingExtension(mm, pdmRtm);
            else payment = processPayment(mm, pdmRtm);
            // custom payment field
            if (payment.isPresent() && mm.getCpf() != null) {
                // The field is stored against this payment and then cleared on the DTO, which is
                // later passed to processCustomPaymentField.
                cpfService.createCpf(payment.get(), mm.getCpf());
                mm.clearCpf();
            }
            // An empty result means the TRC was not new or the payment service reported a
            // duplicate; such a message skips all side reports.
            messageRejected = payment.isEmpty();
            // The payment is saved before it is handed to the foreign register service.
            payment.ifPresent(paymentRepo::save);
            payment.ifPresent(paymentTransportService::registerPayment);
        } else if (mm.getMnr() != null && mm.getTrc() != null) {
            // status
            processStatusMessage(mm, srcProtocol, pdmRtm);
        } else if (mm.getKai() != null) {
            // keep alive
            processKeepAlive7(mm, "TCP", serverResponse, pdmRtm);
        } else if (mm.getAbn() != null && mm.getTrc() != null) {
            // cash clearing
            processClearing(mm, pdmRtm);
        } else if (mm.getUty() != null && mm.getFsa() == null && mm.getFsi() == null) {
            logger.debug("~ File metadata request (TCP)");
            fwdsFactory.getService("TCP").addMetaData(mm, serverResponse);
        } else if (ObjectUtils.anyNotNull(
                mm.getFml(), mm.getDlt(), mm.getFxl(), mm.getFdl())) {
            logger.debug("~ File metadata request (UDP)");
            fwdsFactory.getService("UDP").addMetaData(mm, serverResponse);
        }

        // apply other instructions not covered by the main operation above
        if (!messageRejected) {
            // These side reports run in this fixed order for each accepted message, whichever main
            // branch (if any) handled it.
            modemLoginService.processModemSignalAndLogin(mm, pdmRtm);
            powerMonitorService.processPowerReprot(mm, pdmRtm);
            hwPartsMonitorService.processHardwareComponents(mm);
            hwRuntimeMonitorService.processRuntimeReport(mm);
            tariffService.processTariffReport(mm);
            printerService.processPapereRoleChanged(mm);
            printerService.processPaperUsageReport(mm);
            paymentService.processCustomPaymentField(mm);
            logService.processActionLog(mm);
            processRealTimeRequests(mm, serverResponse);
        }

        // PDM4 REST only (may happen on some edge cases)
        if (frameworkMessage.gac() != null) serverResponse.append("ROK", "");

        // Appended last, so time, TRC, PSA, GAC and PVR follow any fields added by the handlers.
        appendStandardAnswerMnemonics(serverResponse, mm.getPdm(), mm.getTimeZone(), mm.getTrc(), mm.getVer());

        return serverResponse;
    }

    private void processStatusMessage(PdmMessageDto m, String srcProtocol, PdmRuntimeMonitor pdmRtm) {
        // A status TRC that is not new is skipped without storing anything or touching the alive
        // monitor.
        if (!trcCheckService.isStatusTrcNew(m.getPdm(), m.getTrc())) return;
        // keep-alive messages
        if (m.getMnr() == 6000) { // PDM5 keep allive
            logger.debug("~ PDM5 Keep alive, {} min", m.getKai().toMinutes());
            aliveMonitorService.recievedAliveMessage(pdmRtm, m.getKai());
            trcCheckService.acceptedStatusTrc(m.getPdm(), m.getTrc());
            return;
        }
        logger.debug("~ Status {}.", m.getMnr());
        var fwDownloadService = fwdsFactory.getService(srcProtocol);
        var statusMessage = statusService.insertPmdMessage(m);
        aliveMonitorService.recievedStatusMessage(pdmRtm, m.getDatTim(), m.getTrc(), m.getMnr());
        // For download-related message numbers the transfer status is updated for the target
        // derived from MNR and UTY.
        if (FirmwareDownloadServiceHelper.DOWNLOAD_MESSAGE_NUMBERS.contains(m.getMnr())) {
            var downloadTarget = FirmwareDownloadServiceHelper.extractDownloadTarget(m.getMnr(), m.getUty());
            fwDownloadService.updateTransferStatus(m, downloadTarget);
        }
        // A CMD in a status message resolves the pending remote action and links it to the status
        // record just stored.
        if (m.getCmd() != null) {
            logger.debug("~ Resolved remote action {}.", m.getCmd());
            remoteActionService.resolve(m.getPdm(), m.getCmd(), statusMessage);
        }
        // Reached only after every step above, so if one of them throws the TRC stays unaccepted.
        trcCheckService.acceptedStatusTrc(m.getPdm(), m.getTrc());
    }

    /**
     * Keep-alives have no TRC check. Each one updates the alive monitor, lets the download service
     * add any pending download, and adds at most one pending remote command.
     */
    private void processKeepAlive7(PdmMessageDto m, String srcProtocol, ServerResponseJson response, PdmRuntimeMonitor pdmRtm) {
        logger.debug("~ Keep alive, {} min", m.getKai().toMinutes());
        aliveMonitorService.recievedAliveMessage(pdmRtm, m.getKai());
        // seek for pending downloads
        var fwDownloadService = fwdsFactory.getService(srcProtocol);
        fwDownloadService.checkDownload(m.getPdm(), response);
        // seek for pending remote command
        if (remoteActionService.check(m.getPdm())) {
            // next is called only after check reported a pending action; the command is sent with
            // its code, optional CAR parameters, submit time in epoch milliseconds and the WAN IP
            // and port in hex.
            var nextAct = remoteActionService.next(m.getPdm());
            response.append("CMD", nextAct.getCode());
            if (nextAct.getParameters() != null) response.append("CAR", nextAct.getParameters());
            response.append("WTS", nextAct.getSubmitEpochMilis());
            response.append("IPN", fwDownloadService.getWanIpHex());
            response.append("PRT", fwDownloadService.getWanPortHex());
        }
    }

    private Optional<PaymentTransaction> processParkingExtension(PdmMessageDto m, PdmRuntimeMonitor pdmRtm) {
        if (!trcCheckService.isPaymentTrcNew(m.getPdm(), m.getTrc())) return Optional.empty();
        logger.debug("~ Parking extension");
        // The cash box is updated from the raw BZA, STP, WKZ and BET fields of the message, while
        // processPayment uses the fields of the processed transaction.
        cashBoxLevelService.addPayment(m.getPdm(), m.getBza(), m.getStp(), m.getWkz(), m.getBet());
        PaymentTransaction pt = paymentService.persistParkingTicketExtension(m);
        aliveMonitorService.recievedPaymentMessage(pdmRtm, m.getTrc());
        trcCheckService.acceptedPaymentTrc(m.getPdm(), m.getTrc());
        return Optional.of(pt);
    }

    /**
     * Returns the processed transaction, or empty when the TRC is not new or the payment service
     * throws PdmMessageDuplicated; in both empty cases the TRC is not accepted.
     */
    private Optional<PaymentTransaction> processPayment(PdmMessageDto mm, PdmRuntimeMonitor pdmRtm) {
        if (!trcCheckService.isPaymentTrcNew(mm.getPdm(), mm.getTrc())) return Optional.empty();
        try {
            var tr = paymentService.process(mm);
            // The transaction is stored on the DTO before the side reports run on the same DTO.
            mm.setPayment(tr);
            cashBoxLevelService.addPayment(mm.getPdm(), tr.getPaymentType(), tr.getPaymentReason(),
                    tr.getCurrency(), tr.getAmount());
            aliveMonitorService.recievedPaymentMessage(pdmRtm, mm.getTrc());
            trcCheckService.acceptedPaymentTrc(mm.getPdm(), mm.getTrc());
            return Optional.of(tr);
        } catch (PdmMessageDuplicated e) {
            return Optional.empty();
        }
    }

    private void processClearing(PdmMessageDto m, PdmRuntimeMonitor pdmRtm) {
        // Logged before the TRC check, so repeated clearings are logged too.
        logger.debug("~ Cash clearing");
        if (!trcCheckService.isClearingTrcNew(m.getPdm(), m.getTrc())) return;
        // A clearing flagged EST is only logged; nothing is stored and its TRC is not accepted.
        if (m.isEst()) logger.debug("PDM5 revenue statistic is ignored.");
        else {
            aliveMonitorService.recievedClearingMessage(pdmRtm, m.getTrc());
            var clearings = clearingService.persistCashBoxClearingMessage(m);
            // With BZA present, one payment type is reset. Without it, each payment type of the
            // stored PDM5 clearings is reset.
            if (m.getBza() != null) { // reset for PDM4
                cashBoxLevelService.resetPayments(m.getPdm(),
                        m.getBza(), m.getWkz(), m.getDatTim());
            } else { // reset for PDM5
                clearings.forEach(clr -> cashBoxLevelService.resetPayments(m.getPdm(),
                                clr.getPaymentType(), m.getWkz(), m.getDatTim()));
            }
            // Accepted only after the clearing is stored and the cash box levels are reset.
            trcCheckService.acceptedClearingTrc(m.getPdm(), m.getTrc());
        }
    }

    /**
     * Handles a single REQ and a list of grouped requests; both run when a message carries both.
     */
    private void processRealTimeRequests(PdmMessageDto m, ServerResponseJson response) {
        // A supplier so that every executed request gets its own fresh observation.
        Supplier<Observation> observation = () -> Observation.createNotStarted("pdm.control.req", observationRegistry)
                .contextualName("real-time-request");
        if (m.getReq() != null) {
            logger.debug("~ Real time request");
            Consumer<Map.Entry<String, Object>> appendMnemonic = entry -> {
                String key = entry.getKey();
                Object val = entry.getValue();
                // String, Integer and Long values are appended as they are; any other value is
                // appended as its JSON text, and a value that fails to serialize is skipped while
                // the other entries are still appended.
                if (val instanceof String strVal) response.append(key, strVal);
                else if (val instanceof Integer intVal) response.append(key, intVal);
                else if (val instanceof Long longVal) response.append(key, longVal);
                else {
                    try {
                        response.append(key, pdmObjectMapperW.unwrap().writeValueAsString(val));
                    } catch (JacksonException parseEx) {
                        logger.warn("Real time request cannot be parsed, therefore it will be ignored." +
                                " Rest of message will be processed normally.", parseEx);
                    }
                }
            };
            observation.get().lowCardinalityKeyValue("request", m.getReq().toString())
                    .lowCardinalityKeyValue("source", "single")
                    .observe(() -> {
                        // An empty result from the request service appends nothing.
                        realTimeRequestService.execute(m.getReq(), m, Map.of())
                                .map(resp -> resp.entrySet().stream())
                                .ifPresent(entryStream -> entryStream.forEach(appendMnemonic));
                    });
        }
        if (!m.getRealTimeRequests().isEmpty()) {
            logger.debug("~ Real time multi-request");
            try {
                int groupSize = m.getRealTimeRequests().size();
                // Only requests that return a result are added, so the list can be shorter than
                // the group size.
                var responseList = new ArrayList<Map<String, Object>>(groupSize);
                for (var reqMap : m.getRealTimeRequests()) {
                    // Each group entry carries its request id under REQ; the whole entry map is
                    // passed on to the request service as parameters.
                    Integer reqId = (Integer) reqMap.get("REQ");
                    observation.get().lowCardinalityKeyValue("request", reqId.toString())
                            .lowCardinalityKeyValue("source", "group")
                            .lowCardinalityKeyValue("group-size", Integer.toString(groupSize))
                            .observe(() ->
                                    realTimeRequestService.execute(reqId, m, reqMap).ifPresent(responseList::add));
                }
                // All group results go out together as one JSON array under MRQ; if serializing
                // fails, no MRQ is appended at all.
                response.append("MRQ", pdmObjectMapperW.unwrap().writeValueAsString(responseList));
            } catch (JacksonException e) {
                logger.warn("Real time multi request cannot be parsed, therefore it will be ignored." +
                        " Rest of message will be processed normally.", e);
            }
        }
    }

    /**
     * With a GAC the PDM is looked up by PSA within that area and created if absent, returning a
     * reference by the new id; without a GAC it is found by PSA and PID, and orElseThrow throws
     * NoSuchElementException when none matches.
     */
    @Transactional(readOnly = true)
    public Pdm loadPdm(PdmMessageRawDto req) {
        Pdm pdm = null;
        if (req.gac() != null) {
            pdm = pdmRepo.findByNumberAndZoneAreaId(req.psa(), req.gac()).orElseGet(() -> {
                var newPdm = pdmService.createPdm(req.psa(), req.gac());
                return pdmRepo.getReferenceById(newPdm.getId());
            });
        } else {
            pdm = pdmService.findPdmByNumberAndCpuId(req.psa(), req.pid()).orElseThrow();
        }
        return pdm;
    }

    public void appendStandardAnswerMnemonics(ServerResponseJson response, Pdm pdm, ZoneId timeZone, Integer trc, String pdmVersion) {
        // Time fields are added only when the PDM's time zone is known, using the current time in
        // that zone.
        if (timeZone != null) {
            var fwVersion = MessageParserHelper.parseFwVersion(pdmVersion);
            var pdmNow = ZonedDateTime.now(timeZone).toLocalDateTime();
            var tilValue = pdmNow.format(new DateTimeFormatterBuilder().appendPattern("HHmmss").toFormatter());
            // TIL is HHmmss plus a two-digit weekday. Firmware major 7 counts Sunday as 00 to
            // Saturday as 06, others Monday as 00 to Sunday as 06; Wednesday 14:05:09 gives
            // "14050903" for 7 and "14050902" otherwise.
            if (fwVersion != null && fwVersion.length >= 1 && fwVersion[0] == 7) {
                tilValue += String.format("%02d", pdmNow.get(ChronoField.DAY_OF_WEEK) % 7);
            } else {
                tilValue += String.format("%02d", (pdmNow.get(ChronoField.DAY_OF_WEEK) - 1) % 7);
            }
            response.append("TIL", tilValue);
            response.append("DAT", pdmNow.toLocalDate().format(DateTimeFormats.PDM_DATE_FORMATTER));
            response.append("TIM", pdmNow.toLocalTime().format(DateTimeFormats.PDM_TIME_FORMATTER));
        }
        // TRC is zero-padded to six digits and PSA to five, e.g. 42 becomes "000042" and "00042".
        if (trc != null) response.append("TRC", String.format("%06d", trc));
        if (pdm != null) {
            response.append("PSA", String.format("%05d", pdm.getNumber()));
            response.append("GAC", pdm.getZone().getArea().getId());
        }
        // PVR is always appended, even when time zone, TRC and PDM are all missing.
        response.append("PVR", pconVersionString);
    }
}
