/*
 * Pairs the log-on and log-off payments of one real-time parking stay into a single session
 * record. registerRtp keys the session by licence plate plus ":" plus the given session name, and
 * creates and saves the session the first time that key is seen. The first payment is only
 * attached to the session. A second payment of the opposite kind is merged into it: the log-on
 * payment takes over the amount and park end time and becomes an RTP payment, and the log-off
 * payment is zeroed. A second payment of the same kind, or any payment to a session that already
 * holds two, is logged and ignored.
 */
package de.melnoto.pcon.core.real_time_parking;

import de.melnoto.pcon.model.PaymentReason;
import de.melnoto.pcon.model.PaymentTransaction;
import de.melnoto.pcon.model.RtpSession;
import de.melnoto.pcon.repositories.RtpSessionRepository;

import java.math.BigDecimal;
import java.util.EnumSet;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class RealTimeParkingService {

	public static final Logger log = LoggerFactory.getLogger(RealTimeParkingService.class);

	/**
	 * Classifies a payment as the opening half of a session; only RTP_LOGON counts.
	 */
	public static final Set<PaymentReason> RTP_START_REASNOS = EnumSet.of(PaymentReason.RTP_LOGON);
	/**
	 * Any of these three log-off variants closes a session.
	 */
	public static final Set<PaymentReason> RTP_END_REASNOS = EnumSet.of(PaymentReason.RTP_LOGOFF,
			PaymentReason.RTP_FORCED_LOGOFF, PaymentReason.RTP_EXTRINSIC_LOGOFF);

	@Autowired
	private RtpSessionRepository rtpSessionRepo;

	/**
	 * A NoSuchElementException from the pairing below still commits, so a session created here and
	 * a link set at the attach step are kept.
	 */
	@Transactional(noRollbackFor = NoSuchElementException.class)
	public void registerRtp(PaymentTransaction payment, String sessionName) {

		if (StringUtils.isBlank(sessionName)) {
			log.error("RTP session name has to be provided !");
			return;
		}
		// Example: plate AB123 and session name 77 give the key "AB123:77", so equal names on
		// different plates never share a session.
		String fullSessionName = payment.getLpn() + ":" + sessionName;

		RtpSession rtpSession = rtpSessionRepo //
				.findByName(fullSessionName) //
				.orElseGet(() -> {
					var s = new RtpSession(fullSessionName);
					rtpSessionRepo.save(s);
					return s;
				});

		List<PaymentTransaction> sessionPayments = rtpSession.getPayments();
		if (sessionPayments.isEmpty()) {
			payment.setRtpSession(rtpSession);
		} else if (sessionPayments.size() == 1) {
			PaymentTransaction payment2 = sessionPayments.get(0);
			if (RTP_START_REASNOS.contains(payment.getPaymentReason())
					&& RTP_START_REASNOS.contains(payment2.getPaymentReason())) {
				log.error(
						"Payment of type 'RTP_START' has been already received for this session '{}'. Ignoring RTP. ({}).",
						fullSessionName, payment2);
				return;
			} else if (RTP_END_REASNOS.contains(payment.getPaymentReason())
					&& RTP_END_REASNOS.contains(payment2.getPaymentReason())) {
				log.error("Payment of type 'RTP_END' has been already received for this session '{}'. Ignoring RTP. ({}).",
						fullSessionName, payment2);
				return;
			}
			// The new payment joins the session of the payment already stored there.
			payment.setRtpSession(payment2.getRtpSession());

			// Order of two payments is irrelevant, eventually this is just to enforce
			// correctness.
			Set<PaymentTransaction> rtpPaymets = Set.of(payment, payment2);
			// If the new payment is neither a start nor an end reason, no log-off is found and the
			// lookup below throws.
			PaymentTransaction logOn = rtpPaymets.stream() //
					.filter(p -> RTP_START_REASNOS.contains(p.getPaymentReason())) //
					.findAny() //
					.orElseThrow(() -> new NoSuchElementException("RTP log on payment not found"));
			PaymentTransaction logOff = rtpPaymets.stream() //
					.filter(p -> RTP_END_REASNOS.contains(p.getPaymentReason())) //
					.findAny() //
					.orElseThrow(() -> new NoSuchElementException("RTP log off payment not found"));

			// Example: log-on 0 and log-off 2.50 end as log-on 2.50 and log-off 0, so the stay is
			// counted once.
			logOn.setAmount(logOff.getAmount());
			logOff.setAmount(BigDecimal.ZERO);

			logOn.setParkEndTime(logOff.getParkEndTime());

			logOn.setPaymentReason(PaymentReason.RTP);

			// Clearing the name means a later findByName with the same key no longer returns this
			// closed session, so a new stay with that plate and name starts a fresh session.
			rtpSession.setName(null);

		} else { // sessionPayments.size() >= 2
			String paymentStr = sessionPayments //
					.stream() //
					.map(PaymentTransaction::toString) //
					.collect(Collectors.joining(", "));
			log.error(//
					"There are {} payments connected with RTP session #{} already ({}). "
							+ "It is not possible to assign this RTP.", //
					sessionPayments.size(), //
					sessionName, //
					paymentStr//
			);
		}
	}

}
