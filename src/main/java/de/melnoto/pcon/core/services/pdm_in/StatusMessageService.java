package de.melnoto.pcon.core.services.pdm_in;

import de.melnoto.pcon.core.msg_fw.MessageForwardingService;
import de.melnoto.pcon.features.bonus.utils.JsonUtils;
import de.melnoto.pcon.model.AlertType;
import de.melnoto.pcon.model.ImpactType;
import de.melnoto.pcon.model.MessageConfigDefault;
import de.melnoto.pcon.model.Pdm;
import de.melnoto.pcon.model.StatusMessage;
import de.melnoto.pcon.repositories.MessageConfigDefaultRepository;
import de.melnoto.pcon.repositories.PdmStatusRepository;
import de.melnoto.pcon.repositories.StatusMessageRepository;

import java.time.OffsetDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import tools.jackson.databind.node.ObjectNode;

/**
 * Persists {@link StatusMessage} and updates the {@link MessageConfigDefault} repository with new
 * message types.
 *
 */
@Service
public class StatusMessageService {

    private static final Logger log = LoggerFactory.getLogger(StatusMessageService.class);

    private final MessageConfigDefaultRepository mcdRepo;
    private final StatusMessageRepository statusMessageRepo;
    private final PdmStatusRepository pdmStatusRepo;
    private final MessageForwardingService msgForwarderSrv;

    public StatusMessageService(MessageConfigDefaultRepository mcdRepo, StatusMessageRepository statusMessageRepo,
            PdmStatusRepository pdmStatusRepo, MessageForwardingService msgForwarderSrv) {
        this.mcdRepo = mcdRepo;
        this.statusMessageRepo = statusMessageRepo;
        this.pdmStatusRepo = pdmStatusRepo;
        this.msgForwarderSrv = msgForwarderSrv;
    }

    /**
     * Adds a new status message to the PDM log. If a message configuration for the message number
     * does not exist a new one will be created with default values.
     *
     * @param msg
     *            the message to store
     * @return the message with updated message configuration
     */
    @Transactional
    public StatusMessage insertPmdMessage(PdmMessageDto msg) {
        var serverTime = OffsetDateTime.now();
        // When the PDM time is missing, the PDM time and the server time are the same instant.
        var pdmTime = Optional.ofNullable(msg.getDatTim()).orElseGet(() -> {
            log.warn("Time from PDM is not present in status message. Using now instead.");
            return serverTime;
        });

        var st = new StatusMessage();
        // An unknown message number gets a default configuration, saved on its first arrival.
        st.setMessageConfig(mcdRepo.findById(msg.getMnr())
                .orElseGet(() -> mcdRepo
                        .save(createDefaultMessageConfig(msg.getMnr().shortValue()))));
        st.setTracer(msg.getTrc());
        st.setPdmTime(pdmTime);
        st.setServerTime(serverTime);
        st.setPdm(msg.getPdm());
        st.setReason(JsonUtils.writeValueAsString(msg.getIie()));

        // The message is saved first so the returned entity carries the id that setStatus records.
        st = statusMessageRepo.save(st);

        updatePdmStarus(st);
        msgForwarderSrv.forwardIfNeeded(st);
        return st;
    }

    /**
     * Creates a "manually" inserted (e.g. by service engineers) status message in the logs without
     * optional payload in IIE.
     *
     * @param pdm
     *            the PDM that shall receive the status message
     * @param number
     *            the number of the message
     */
    @Transactional
    public void insertArtificialMessage(Pdm pdm, int number) {
        insertArtificialMessage(pdm, number, null);
    }

    /**
     * Creates a "manually" inserted (e.g. by service engineers) status message in the logs. The
     * status message will get an executed "now" time stamp.
     *
     * @param pdm
     *            the PDM that shall receive the status message
     * @param number
     *            the number of the message
     * @param reason
     *            the IIE element of the PDM-5 status message
     */
    @Transactional
    public void insertArtificialMessage(Pdm pdm, int number, ObjectNode reason) {
        OffsetDateTime now = OffsetDateTime.now();

        var st = new StatusMessage();
        st.setPdm(pdm);
        // The PDM time is truncated to whole minutes, while the server time keeps full precision.
        // For example, 10:15:42.3 becomes 10:15.
        st.setPdmTime(now.truncatedTo(ChronoUnit.MINUTES));
        st.setServerTime(now);

        // Artificial messages carry no tracer.
        st.setTracer(null);
        // Numbers above 32767 wrap in the short cast.
        st.setMessageConfig(mcdRepo.findById((short) number)
                .orElseGet(() -> mcdRepo.save(createDefaultMessageConfig(number))));
        st.setReason(JsonUtils.writeValueAsString(reason));

        st = statusMessageRepo.save(st);

        updatePdmStarus(st);
        msgForwarderSrv.forwardIfNeeded(st);

        log.info("Manual message for {}@{} NMR{};IIE{}; inserted.", pdm.getNumber(), pdm.getZone().getArea().getId(),
                number, reason);
    }

    /**
     * Creates a default message configuration for a message '<code>number</code>'. This
     * configuration is transient and not manual.
     *
     * @param number
     *            the number of the message type
     * @return a default message configuration for the message
     */
    public static MessageConfigDefault createDefaultMessageConfig(int number) {
        // The configuration is not persisted here; callers save it.
        var mc = new MessageConfigDefault();
        mc.setNumber((short) number);
        mc.setSolveNumber(null);
        mc.setAlertType(AlertType.NEW);
        mc.setType(ImpactType.TRANSIENT);
        mc.setManual(false);
        mc.setImportant(false);
        log.info("Configuration of message {} has been created.", number);
        return mc;
    }

    /**
     * Changes PDM status as represented by the given message.
     * 
     * @param msg the message to take PDM id and operation semantic from
     */
    private void updatePdmStarus(StatusMessage msg) {
        var mc = msg.getMessageConfig();
        // NEGATIVE records the message number with this message's id as PDM status, POSITIVE
        // clears that number, and TRANSIENT leaves the status untouched.
        switch (mc.getType()) {
            case NEGATIVE:
                pdmStatusRepo.setStatus(msg.getPdm().getId(), msg.getMessageConfig().getNumber(),
                        msg.getId());
                break;

            case POSITIVE:
                pdmStatusRepo.removeStatus(msg.getPdm().getId(), msg.getMessageConfig().getNumber());
                break;

            case TRANSIENT:
            default:
                // no need to handle repository state for non aggregated messages
                break;

        }

    }
}
