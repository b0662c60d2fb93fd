/*
 * Maps payment messages to PaymentTransaction entities and saves them. process maps a plain
 * payment and inserts it through PaymentTransactionPersistenceService, whose separate transaction
 * turns a constraint violation into PdmMessageDuplicated; it then registers real-time parking when
 * Pti is set. persistParkingTicketExtension loads the payment named by the message's Eid and moves
 * that payment's park end. It then saves a PERMIT_EXTENSION payment starting at the old park end,
 * plus a PENALTY payment when Bep is present. The static mappers fill a fresh entity whose id is
 * built from PDM, DatTim and Trc.
 */
package de.melnoto.pcon.core.msg_presistence;

import de.melnoto.pcon.core.msg_presistence.payment.cpf.CustomPaymentFieldService;
import de.melnoto.pcon.core.real_time_parking.RealTimeParkingService;
import de.melnoto.pcon.core.runtime_monitor.TariffService;
import de.melnoto.pcon.core.services.pdm_in.ExtensiblePermitDbId;
import de.melnoto.pcon.core.services.pdm_in.PdmMessageDto;
import de.melnoto.pcon.model.PaymentReason;
import de.melnoto.pcon.model.PaymentTransaction;
import de.melnoto.pcon.model.PaymentTransactionId;
import de.melnoto.pcon.model.TariffInfo;
import de.melnoto.pcon.repositories.PaymentTransactionRepository;
import de.melnoto.pcon.repositories.pdm.PdmRepository;
import de.melnoto.pcontrol.utils.DateTimeUtils;

import java.math.BigDecimal;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class PaymentTransactionService {

    private static final Logger log = LoggerFactory.getLogger(PaymentTransactionService.class);

    @Autowired
    private PdmRepository pdmRepository;
    @Autowired
    private CustomPaymentFieldService cpfService;
    @Autowired
    private RealTimeParkingService rtpService;
    @Autowired
    private PaymentTransactionRepository paymentTransactionRepo;
    @Autowired
    private PaymentTransactionPersistenceService paymentPersistenceService;

    /**
     * insertToDb runs in its own new transaction, so the payment is committed before registerRtp
     * runs; a failure there does not remove it.
     */
    public PaymentTransaction process(PdmMessageDto msg) {
        PaymentTransaction payment = mapPdmTransactionMessage(msg);
        savePayment(payment);
        if (StringUtils.isNotBlank(msg.getPti())) {
            rtpService.registerRtp(payment, msg.getPti());
        }
        return payment;
    }

    /**
     * Returns the same instance it was given, after insertToDb has persisted it.
     */
    public PaymentTransaction savePayment(PaymentTransaction payment) {
        paymentPersistenceService.insertToDb(payment);
        return payment;
    }

    /**
     * Does nothing when the message carries no Cpf.
     */
    @Transactional
    public void processCustomPaymentField(final PdmMessageDto m) {
        Optional.ofNullable(m.getCpf())
                .ifPresent(v -> cpfService.modifyCpf(m.getPdm(), v));
    }

    /**
     * Eid is required; orElseThrow fails when it is absent. The original id uses a PDM reference
     * from getReferenceById, pay time read as UTC, and the tracer. A missing original is only
     * logged, and the extension is still saved with a null base permit and unaligned start time.
     */
    @Transactional
    public PaymentTransaction persistParkingTicketExtension(final PdmMessageDto m) {
        final ExtensiblePermitDbId eid = m.getEid().orElseThrow();
        final PaymentTransactionId originalPaymentId = new PaymentTransactionId(pdmRepository.getReferenceById(eid.pdmId()),
                eid.payTs().atOffset(ZoneOffset.UTC), eid.tracer());
        final PaymentTransaction originalPayment = paymentTransactionRepo.findById(originalPaymentId).orElse(null);

        TariffInfo tariffInfo = null;
        OffsetDateTime originalParkingEnd = null;

        if (originalPayment != null) {
            // Take the tariff info from the base permit first; fall back to the message's tariff ID later.
            originalParkingEnd = originalPayment.getParkEndTime();
            // The original was loaded in this transaction, so the new park end and base permit are
            // written at commit without an explicit save.
            originalPayment.setParkEndTime(m.getParkEnd());
            tariffInfo = originalPayment.getTariffInfo();
            // An original with no base permit becomes its own base permit; the extension below
            // then points to this original.
            if (originalPayment.getBasePermit() == null) {
                originalPayment.setBasePermit(originalPayment);
            }
        } else {
            log.error("Required payment #{} to extend was not found.", m.getEid());
        }

        if (tariffInfo == null) {
            // Use the message's tariff ID as the source of Tariff Info
            tariffInfo = TariffService.findTariffInfo(m.getPdm(), m.getTid());
        }

        PaymentTransaction extendingPayment = mapPdmTransactionMessage(m);
        // Example: original parked until 10:30, extension message dated 10:25; the extension's id
        // time becomes 10:30. The penalty payment below keeps the message's DatTim.
        if(originalParkingEnd != null) {
            // Align this extending payment start time with the end time of the original permit
            extendingPayment.getId().setPdmTime(originalParkingEnd);
        } else {
            log.warn("Base permit to extend was not found. Start time of this parking permit is not aligned "
                    + "with parking end of base permit.");
        }
        extendingPayment.setTariffInfo(tariffInfo);

        BigDecimal parkingAmount;

        // Example: Bet 5.00 and Bep 1.50 give an extension amount of 3.50 and a separate 1.50
        // penalty payment.
        if (m.getBep() == null) {
            // In-advance parking extension
            parkingAmount = m.getBet();
        } else {
            // This is a late parking extension. We get the total parking amount and the amount of a penalty and we have
            // to subtract it.
            parkingAmount = m.getBet().subtract(m.getBep());
        }

        extendingPayment.setAmount(parkingAmount);
        extendingPayment.setPaymentReason(PaymentReason.PERMIT_EXTENSION);
        extendingPayment.setBasePermit(originalPayment);

        // Each savePayment commits in its own new transaction, so this row stays even if the
        // penalty insert fails. The original's changes commit only with this method's transaction.
        savePayment(extendingPayment);

        if (m.getBep() != null) {
            // Save the penalty part
            PaymentTransaction penaltyPayment = mapPdmPaymentPenalty(m);
            savePayment(penaltyPayment);
        }

        return extendingPayment;
    }

    /**
     * Payment reason starts from Stp, and Ust overrides it only for ZERO_TICKET and JETON. Payment
     * code is dropped for RECONCILIATION. The auth code comes from exactly one of Ath or Trf:
     * neither leaves it null, and both throw. Tariff info is looked up from PDM and Tid.
     */
    final static PaymentTransaction mapPdmTransactionMessage(PdmMessageDto msg) {
        PaymentTransaction pay = new PaymentTransaction();
        pay.setId(new PaymentTransactionId(msg.getPdm(), msg.getDatTim(), msg.getTrc()));
        pay.setServerTime(DateTimeUtils.serverNowO());
        pay.setPaymentReason(msg.getStp());
        pay.setPaymentType(msg.getBza());

        if (msg.getUst() != null) {
            switch (msg.getUst()) {
                case ZERO_TICKET -> pay.setPaymentReason(PaymentReason.ZERO_TICKET);
                case JETON -> pay.setPaymentReason(PaymentReason.JETON);
                default -> {
                }
            }
        }

        pay.setAmount(msg.getBet());
        if (msg.getParkEnd() != null) {
            pay.setParkEndTime(msg.getParkEnd());
        } else {
            pay.setParkEndTime(null); // It could be zero ticket
        }
        pay.setTicketNumber(msg.getTin());
        if (msg.getStp() == PaymentReason.RECONCILIATION) {
            pay.setPaymentCode(null);
        } else {
            pay.setPaymentCode(msg.getZid());
        }

        pay.setCurrency(msg.getWkz());
        pay.setCardType(msg.getTyp());
        pay.setLpn(msg.getLcn());
        pay.setSpecialCode(msg.getSke());
        pay.setPsn(msg.getPan());

        // Example: Ath "A1" with empty Trf stores "A1"; empty Ath with Trf "T9" stores "T9".
        if (StringUtils.isNoneEmpty(msg.getAth()) && StringUtils.isEmpty((msg.getTrf()))) {
            pay.setAuthCode(msg.getAth());
        } else if (StringUtils.isEmpty(msg.getAth()) && StringUtils.isNoneEmpty(msg.getTrf())) {
            pay.setAuthCode(msg.getTrf());
        } else if (StringUtils.isNoneEmpty(msg.getAth()) && StringUtils.isNoneEmpty(msg.getTrf())) {
            throw new IllegalStateException("Only one of ATH or TRF codes can be present.");
        }

        pay.setTariffInfo(TariffService.findTariffInfo(msg.getPdm(), msg.getTid()));

        return pay;
    }

    /**
     * Builds the penalty part of a late extension. It has the message's id, reason PENALTY and
     * amount Bep. It gets no park end, card type, special code, PSN or tariff info.
     */
    final static PaymentTransaction mapPdmPaymentPenalty(PdmMessageDto msg) {
        PaymentTransaction pay = new PaymentTransaction();
        pay.setId(new PaymentTransactionId(msg.getPdm(), msg.getDatTim(), msg.getTrc()));
        pay.setServerTime(DateTimeUtils.serverNowO());
        pay.setPaymentReason(PaymentReason.PENALTY);
        pay.setPaymentType(msg.getBza());
        pay.setAmount(msg.getBep());
        pay.setTicketNumber(msg.getTin());

        pay.setCurrency(msg.getWkz());

        if (msg.getStp() == PaymentReason.RECONCILIATION) {
            pay.setPaymentCode(null);
        } else {
            pay.setPaymentCode(msg.getZid());
        }
        pay.setLpn(msg.getLcn());

        if (StringUtils.isNoneEmpty(msg.getAth()) && StringUtils.isEmpty((msg.getTrf()))) {
            pay.setAuthCode(msg.getAth());
        } else if (StringUtils.isEmpty(msg.getAth()) && StringUtils.isNoneEmpty(msg.getTrf())) {
            pay.setAuthCode(msg.getTrf());
        } else if (StringUtils.isNoneEmpty(msg.getAth()) && StringUtils.isNoneEmpty(msg.getTrf())) {
            throw new IllegalStateException("Only one of ATH or TRF codes can be present.");
        }

        return pay;
    }

}
