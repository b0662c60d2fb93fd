/*
 * Turns one raw PDM message into a fixed snapshot for the inbound pipeline, with nearly every
 * value set once in the constructor. The constructor first resolves the time zone from the PDM's
 * zone area and then parses the message's date and time fields in that zone. It scales the decimal
 * values by the message's dpa, trims text fields and defaults some counters to zero. Only two
 * values change after construction: payment, which stays null until setPayment is called, and cpf,
 * which clearCpf drops.
 */
package de.melnoto.pcon.core.services.pdm_in;

import de.melnoto.pcon.core.integration.PdmMessageRawDto;
import de.melnoto.pcon.core.pdm.msg.json.ModemLoginDeviceReport;
import de.melnoto.pcon.core.pdm.msg.json.SmTariffInfo;
import de.melnoto.pcon.core.pdm.msg.json.device_report.DeviceReport;
import de.melnoto.pcon.core.printer_monitor.PaperRoleChangeDto;
import de.melnoto.pcon.core.real_time_parking.RealTimeParkingService;
import de.melnoto.pcon.model.PaymentCardType;
import de.melnoto.pcon.model.PaymentReason;
import de.melnoto.pcon.model.PaymentTransaction;
import de.melnoto.pcon.model.PaymentType;
import de.melnoto.pcon.model.PaymentUserType;
import de.melnoto.pcon.model.Pdm;

import java.math.BigDecimal;
import java.time.Duration;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.node.ObjectNode;

public final class PdmMessageDto {
	/**
	 * The constructor reads this PDM's zone and that zone's area, so a PDM without them fails with
	 * a NullPointerException before any field is parsed.
	 */
	private final Pdm pdm;
	/**
	 * admin area time zone
	 */
	private final ZoneId timeZone;

	/**
	 * Built by MessageParserHelper.parsePdmDateTime from the raw dtm, dat and tim values, read in
	 * the area time zone.
	 */
	private final OffsetDateTime datTim;
	/**
	 * Reception time from the system clock with the JVM default offset, not the area time zone, so
	 * it can differ in offset from datTim.
	 */
	private final OffsetDateTime createdAt;

	// raw
	private final List<DebugContent> dbg;
	private final Integer trc;
	private final Integer csq;

	// raw IIE
	private final DeviceReport rdh;
	private final ModemLoginDeviceReport rdm;
	private final ObjectNode sdl;
	/**
	 * Not final, so that clearCpf can release it after the value has been consumed.
	 */
	private ObjectNode cpf;

	private final Short mnr;
	private final JsonNode iie;
	private final Integer uty;
	private final List<SmTariffInfo> tsi;

	// raw
	private final PaperRoleChangeDto ppr;
	private final Integer cmd;

	// raw PDC
	private final Integer dpa;
	private final PaymentReason stp;
	private final PaymentType bza;
	private final PaymentUserType ust;
	/**
	 * Can be negative, for the reason given in the constructor comment, so code reading it must
	 * not assume a positive sign.
	 */
	private final BigDecimal bet;
	private final Integer tin;
	private final String zid;
	private final String wkz;
	private final OffsetDateTime parkEnd;
	private final PaymentCardType typ;
	private final Integer pan;
	private final String ath;
	private final String trf;
	private final Integer ske;
	private final String lcn;
	private final Integer tid;
	/**
	 * Wraps a possibly absent raw eid, so the field itself is never null.
	 */
	private final Optional<ExtensiblePermitDbId> eid;
	private final BigDecimal bep;
	private final String pti;
	private final Integer abn;
	private final Integer abt;
	private final String ait;
	private final Map<String, Map<Integer, Integer>> cch;
	private final Integer akt;
	private final Integer ant;
	private final Integer asn;
	private final BigDecimal aub;
	private final BigDecimal auf;
	private final BigDecimal bin;
	private final BigDecimal bta;
	private final BigDecimal btb;
	private final BigDecimal btc;
	private final BigDecimal btd;
	private final BigDecimal bte;
	private final BigDecimal btf;
	private final BigDecimal btg;
	private final BigDecimal bth;
	/**
	 * Holds only whether raw est was present; its value is ignored.
	 */
	private final boolean est;
	private final BigDecimal tob;
	private final BigDecimal ton;
	private final BigDecimal tok;
	private final BigDecimal kin;
	private final BigDecimal kvk;

	// raw
	private final Float acu;
	private final Duration kai;
	private final Integer fsa;
	private final Integer fsi;
	private final String fml;
	private final String fdl;
	private final Integer dlt;
	private final String fxl;
	private final String app;
	private final String fmd;
	private final String fdd;
	private final String fxd;

	// raw further
	private ObjectNode mdl;

	// version info
	private final String ver;
	private final String pid;
	private final String vem;
	private final String vep;
	private final String arv;
	private final String veh;

	// JSON field "spc"
	private final String spc;

	// RTP
	private final Integer req;
	private final Integer snr;

	// real-time requests
	private final List<Map<String, Object>> mrq;

	// payment

	/**
	 * Resolved payment transaction.
	 *
	 * @see #getPayment()
	 */
	private PaymentTransaction payment = null;

	/**
	 * Constructor.
	 *
	 * @param pdm    corresponding PDM
	 * @param raw    JSON object holding PDM's message
	 * @param helper pdm-agnostic/ format-dependent stuff
	 */
	public PdmMessageDto(Pdm pdm, PdmMessageRawDto raw, MessageParserHelper helper) {
		// Stamped before parsing, so it marks when construction began.
		this.createdAt = OffsetDateTime.now();
		this.pdm = pdm;
		// Must come before the datTim and parkEnd parsing, which read timeZone. ZoneId.of throws a
		// DateTimeException for an unknown zone name, which aborts the whole message.
		this.timeZone = ZoneId.of(pdm.getZone().getArea().getTimeZoneName());
		this.datTim = MessageParserHelper.parsePdmDateTime(raw.dtm(), raw.dat(), raw.tim(), timeZone);
		this.acu = MessageParserHelper.parseScaledFloat(raw.acu(), 1);

		this.dbg = raw.dbg();
		this.csq = raw.csq();
		this.trc = raw.trc();

		this.ppr = raw.ppr();
		this.dpa = raw.dpa();

		this.rdh = raw.rdh();
		this.rdm = raw.rdm();
		this.sdl = raw.sdl();
		this.cpf = raw.cpf();

		// Uses the helper instance, unlike the static MessageParserHelper calls around it, so the
		// outcome can depend on the helper's format settings.
		this.mnr = helper.parseStatusNumber(raw.mnr());
		this.iie = raw.iie();
		this.uty = raw.uty();
		this.tsi = raw.tsi();

		this.cmd = raw.cmd();

		// Each enum is resolved through its own fromValue, so how unknown raw codes are handled
		// depends on that enum.
		this.stp = PaymentReason.fromValue(raw.stp());
		this.bza = PaymentType.fromValue(raw.bza());
		this.ust = PaymentUserType.fromValue(raw.ust());

		// Every decimal below is scaled with the same raw dpa, so a wrong dpa skews bet, bep and
		// all the totals in the same way.
		BigDecimal betTmp = MessageParserHelper.toBigDecimal(raw.bet(), raw.dpa());
		// isBlank treats null, empty and whitespace-only pti alike. It checks raw pti before
		// trimming, which gives the same result because whitespace counts as blank. Example: bet
		// 2.50, pti "  " and an stp in RTP_END_REASNOS give -2.50.
		if (StringUtils.isBlank(raw.pti()) && RealTimeParkingService.RTP_END_REASNOS.contains(this.stp)) {
			// payment ID missing for an RTP end reason → use amount as negative value to handle it as
			// missed cancellation request
			betTmp = betTmp.negate();
		}
		// Assigned through a temporary so that the final field is written only once, after the
		// optional negation.
		this.bet = betTmp;

		this.tin = raw.tin();
		this.zid = MessageParserHelper.parseCardNumber(raw.zid());
		this.wkz = raw.wkz();
		// Passes null for the combined value, so parkEnd is built only from the separate ped and
		// pet parts, in the same zone as datTim.
		this.parkEnd = MessageParserHelper.parsePdmDateTime(null, raw.ped(), raw.pet(), timeZone);
		this.typ = PaymentCardType.fromValue(raw.typ());
		// Normalised by the helper, so a parking-space number can differ from the raw one.
		this.pan = helper.unifyParkingSpaceNumber(raw.pan());
		this.ath = MessageParserHelper.trimText(raw.ath());
		this.trf = MessageParserHelper.trimText(raw.trf());
		this.ske = raw.ske();
		this.lcn = MessageParserHelper.parseLcn(raw.lcn());
		this.tid = raw.tid();
		// Optional.ofNullable maps a missing raw eid to Optional.empty().
		this.eid = Optional.ofNullable(raw.eid());

		this.bep = MessageParserHelper.toBigDecimal(raw.bep(), raw.dpa());
		this.pti = MessageParserHelper.trimText(raw.pti());
		this.abn = raw.abn();

		this.ton = MessageParserHelper.toBigDecimal(raw.ton(), raw.dpa());
		this.tob = MessageParserHelper.toBigDecimal(raw.tob(), raw.dpa());
		this.tok = MessageParserHelper.toBigDecimal(raw.tok(), raw.dpa());

		this.bta = MessageParserHelper.toBigDecimal(raw.bta(), raw.dpa());
		this.btb = MessageParserHelper.toBigDecimal(raw.btb(), raw.dpa());
		this.btc = MessageParserHelper.toBigDecimal(raw.btc(), raw.dpa());
		this.btd = MessageParserHelper.toBigDecimal(raw.btd(), raw.dpa());
		this.bte = MessageParserHelper.toBigDecimal(raw.bte(), raw.dpa());
		this.btf = MessageParserHelper.toBigDecimal(raw.btf(), raw.dpa());
		this.btg = MessageParserHelper.toBigDecimal(raw.btg(), raw.dpa());
		this.bth = MessageParserHelper.toBigDecimal(raw.bth(), raw.dpa());

		this.auf = MessageParserHelper.toBigDecimal(raw.auf(), raw.dpa());
		this.bin = MessageParserHelper.toBigDecimal(raw.bin(), raw.dpa());
		this.kin = MessageParserHelper.toBigDecimal(raw.kin(), raw.dpa());
		this.aub = MessageParserHelper.toBigDecimal(raw.aub(), raw.dpa());
		this.kvk = MessageParserHelper.toBigDecimal(raw.kvk(), raw.dpa());

		// abt, ant and akt fall back to Integer 0 when absent, so their getters never return null.
		// asn keeps null.
		this.abt = Objects.requireNonNullElse(raw.abt(), NumberUtils.INTEGER_ZERO);
		this.ant = Objects.requireNonNullElse(raw.ant(), NumberUtils.INTEGER_ZERO);
		this.akt = Objects.requireNonNullElse(raw.akt(), NumberUtils.INTEGER_ZERO);
		this.asn = raw.asn();
		// A present est of any value, even false, gives true.
		this.est = raw.est() != null;

		this.ait = raw.ait();
		this.cch = raw.cch();

		// Raw kai is a count of minutes, converted to a Duration.
		this.kai = MessageParserHelper.durationFromMinutes(raw.kai());

		this.fsa = raw.fsa();
		this.fsi = raw.fsi();
		this.fml = raw.fml();
		this.fdl = raw.fdl();
		this.dlt = raw.dlt();
		this.fxl = raw.fxl();

		this.app = raw.app();
		this.fmd = raw.fmd();
		this.fdd = raw.fdd();
		this.fxd = raw.fxd();
		this.mdl = raw.mdl();

		// StringUtils.trim is null-safe: a missing ver stays null, and surrounding whitespace is
		// removed.
		this.ver = StringUtils.trim(raw.ver());
		this.pid = raw.pid();
		this.vem = raw.vem();
		this.vep = raw.vep();
		this.arv = raw.arv();
		this.veh = raw.veh();

		this.spc = raw.spc();

		this.snr = raw.snr();
		this.req = raw.req();

		// A missing mrq becomes an immutable empty list, so readers can iterate without a null
		// check. Adding to that default list throws UnsupportedOperationException.
		this.mrq = raw.mrq() != null ? raw.mrq() : List.of();
	}

	/**
	 * Get corresponding resolved payment.
	 *
	 * @return resolved payment, <code>null</code> when there is no such record or resolution not yet done.
	 * @see RealTimeParkingService
	 */
	public PaymentTransaction getPayment() {
		// Null covers both cases named in the Javadoc, not resolved yet and no record, so callers
		// cannot tell them apart from this value alone.
		return payment;
	}

	/**
	 * Set corresponding resolved payment.
	 *
	 * @param payment resolved payment. Set to <code>null</code> to define unresolvable state (no such record).
	 */
	public void setPayment(PaymentTransaction payment) {
		// This field is not final and not synchronized, so the resolved payment is stored without
		// any guard.
		this.payment = payment;
	}

	/**
	 * Drops card info to save some memory.
	 */
	public void clearCpf() {
		// After this call getCpf returns null. No other field is touched.
		this.cpf = null;
	}

	/**
	 * Time of object construction, not the message's own datTim.
	 */
	public OffsetDateTime getCreatedAt() {
		return createdAt;
	}

	public Pdm getPdm() {
		return pdm;
	}

	public ZoneId getTimeZone() {
		return timeZone;
	}

	public OffsetDateTime getDatTim() {
		return datTim;
	}

	public List<DebugContent> getDbg() {
		return dbg;
	}

	public Integer getTrc() {
		return trc;
	}

	public Integer getCsq() {
		return csq;
	}

	public DeviceReport getRdh() {
		return rdh;
	}

	public ModemLoginDeviceReport getRdm() {
		return rdm;
	}

	public ObjectNode getMdl() {
		return mdl;
	}

	public ObjectNode getSdl() {
		return sdl;
	}

	/**
	 * Returns null once clearCpf has run, even if the message contained a value.
	 */
	public ObjectNode getCpf() {
		return cpf;
	}

	public Short getMnr() {
		return mnr;
	}

	public Integer getUty() {
		return uty;
	}

	public List<SmTariffInfo> getTsi() {
		return tsi;
	}

	public JsonNode getIie() {
		return iie;
	}

	public PaperRoleChangeDto getPpr() {
		return ppr;
	}

	public Integer getCmd() {
		return cmd;
	}

	public Integer getDpa() {
		return dpa;
	}

	public PaymentReason getStp() {
		return stp;
	}

	public PaymentType getBza() {
		return bza;
	}

	public PaymentUserType getUst() {
		return ust;
	}

	/**
	 * Negative when the RTP end-reason rule in the constructor applied.
	 */
	public BigDecimal getBet() {
		return bet;
	}

	public Integer getTin() {
		return tin;
	}

	public String getZid() {
		return zid;
	}

	public String getWkz() {
		return wkz;
	}

	public OffsetDateTime getParkEnd() {
		return parkEnd;
	}

	public PaymentCardType getTyp() {
		return typ;
	}

	public Integer getPan() {
		return pan;
	}

	public String getAth() {
		return ath;
	}

	public String getTrf() {
		return trf;
	}

	public Integer getSke() {
		return ske;
	}

	public String getLcn() {
		return lcn;
	}

	public Integer getTid() {
		return tid;
	}

	/**
	 * Never null; Optional.empty() when the message had no eid.
	 */
	public Optional<ExtensiblePermitDbId> getEid() {
		return eid;
	}

	public BigDecimal getBep() {
		return bep;
	}

	public String getPti() {
		return pti;
	}

	public Integer getAbn() {
		return abn;
	}

	/**
	 * Never null; 0 when the raw value was absent.
	 */
	public Integer getAbt() {
		return abt;
	}

	public String getAit() {
		return ait;
	}

	public Map<String, Map<Integer, Integer>> getCch() {
		return cch;
	}

	public Integer getAkt() {
		return akt;
	}

	public Integer getAnt() {
		return ant;
	}

	public Integer getAsn() {
		return asn;
	}

	public BigDecimal getAub() {
		return aub;
	}

	public BigDecimal getAuf() {
		return auf;
	}

	public BigDecimal getBin() {
		return bin;
	}

	public BigDecimal getBta() {
		return bta;
	}

	public BigDecimal getBtb() {
		return btb;
	}

	public BigDecimal getBtc() {
		return btc;
	}

	public BigDecimal getBtd() {
		return btd;
	}

	public BigDecimal getBte() {
		return bte;
	}

	public BigDecimal getBtf() {
		return btf;
	}

	public BigDecimal getBtg() {
		return btg;
	}

	public BigDecimal getBth() {
		return bth;
	}

	/**
	 * True only when the raw message carried est.
	 */
	public boolean isEst() {
		return est;
	}

	public BigDecimal getTob() {
		return tob;
	}

	public BigDecimal getTon() {
		return ton;
	}

	public BigDecimal getTok() {
		return tok;
	}

	public BigDecimal getKin() {
		return kin;
	}

	public BigDecimal getKvk() {
		return kvk;
	}

	public Float getAcu() {
		return acu;
	}

	/**
	 * Built from raw minutes; its behaviour for a missing value is decided by durationFromMinutes.
	 */
	public Duration getKai() {
		return kai;
	}

	public Integer getFsa() {
		return fsa;
	}

	public Integer getFsi() {
		return fsi;
	}

	public String getFml() {
		return fml;
	}

	public String getFdl() {
		return fdl;
	}

	public Integer getDlt() {
		return dlt;
	}

	public String getFxl() {
		return fxl;
	}

	public String getApp() {
		return app;
	}

	public String getFmd() {
		return fmd;
	}

	public String getFdd() {
		return fdd;
	}

	public String getFxd() {
		return fxd;
	}

	/**
	 * Never null; it returns either the raw list or an immutable empty list.
	 */
	public List<Map<String, Object>> getRealTimeRequests() {
		return mrq;
	}

	/**
	 * Trimmed copy of raw ver, or null.
	 */
	public String getVer() {
		return ver;
	}

	public String getPid() {
		return pid;
	}

	public String getVem() {
		return vem;
	}

	public String getVep() {
		return vep;
	}

	public String getArv() {
		return arv;
	}

	public String getVeh() {
		return veh;
	}

	public String getSpc() {
		return spc;
	}

	public Integer getReq() {
		return req;
	}

	/**
	 * Passed through unchanged from the raw message, null when absent.
	 */
	public Integer getSnr() {
		return snr;
	}
}
