/*
 * Turns a cash box clearing message into Clearing entities and saves them in one transaction.
 * persistCashBoxClearingMessage picks a parser by whether the message carries a Bza payment type.
 * With one, parsePdm7Clearing builds a single clearing by switching on that type. Without one,
 * parsePdm5Clearing builds one clearing per positive amount field. Both paths then stamp PDM time,
 * PDM, currency and a fresh server time on each clearing before saving it. Cash clearings also get
 * cash box items, built from the message's Cch composition by parseCoinBoxComposition; CashKind
 * rows that do not exist yet are created along the way.
 */
package de.melnoto.pcon.core.msg_presistence;

import de.melnoto.pcon.core.services.pdm_in.PdmMessageDto;
import de.melnoto.pcon.model.CashBoxItem;
import de.melnoto.pcon.model.CashKind;
import de.melnoto.pcon.model.PaymentType;
import de.melnoto.pcon.model.clearing.CardClearing;
import de.melnoto.pcon.model.clearing.CashClearing;
import de.melnoto.pcon.model.clearing.Clearing;
import de.melnoto.pcon.model.clearing.OcifCardClearing;
import de.melnoto.pcon.repositories.CashKindRepository;
import de.melnoto.pcon.repositories.ClearingRepository;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import java.math.BigDecimal;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;

import org.apache.commons.collections4.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ClearingTransactionService {

    private static final Logger log = LoggerFactory.getLogger(ClearingTransactionService.class);
    /**
     * Used to persist CashBoxItem rows directly; CashKind and Clearing rows go through the
     * repositories instead.
     */
    @PersistenceContext
    private EntityManager entityManager;
    private final CashKindRepository cashKindRepo;
    private final ClearingRepository clearingRepo;

    public ClearingTransactionService(CashKindRepository cashKindRepo,
                                      ClearingRepository clearingRepo) {
        this.cashKindRepo = cashKindRepo;
        this.clearingRepo = clearingRepo;
    }

    /**
     * The CashKind, CashBoxItem and Clearing writes made here commit or roll back together. If
     * parsePdm5Clearing throws for an unsupported account after the coin or bank note items were
     * persisted, that runtime exception rolls those items back as well.
     */
    @Transactional
    public List<Clearing> persistCashBoxClearingMessage(PdmMessageDto msg) {

        if (msg.getBza() != null) {
            // PDM-7 clearing message
            var c = parsePdm7Clearing(msg);
            c.setPdmTime(msg.getDatTim());
            // In the PDM-5 branch below, now() is called once per clearing, so clearings from one
            // message can carry slightly different server times.
            c.setServerTime(OffsetDateTime.now());
            c.setPdm(msg.getPdm());
            c.setCurrency(msg.getWkz());
            clearingRepo.save(c);
            return List.of(c);
        } else {
            // PDM-5 clearing message
            var clearings = parsePdm5Clearing(msg);
            clearings.forEach(c -> {
                c.setPdmTime(msg.getDatTim());
                c.setServerTime(OffsetDateTime.now());
                c.setPdm(msg.getPdm());
                c.setCurrency(msg.getWkz());
                clearingRepo.save(c);
            });
            return clearings;
        }

    }

    /**
     * Chooses the sold-value field by payment type. OCIF variants use Bte plus an account name. GK
     * uses Btb. Bank card, university card and Satispay use Btd. Any other type reaches the
     * default and uses Bta. Coins and bank notes go to the cash parsers. Bza must be non-null
     * here, which the caller's branch ensures.
     */
    private Clearing parsePdm7Clearing(PdmMessageDto msg) {
        Clearing ci;
        switch (msg.getBza()) {
            case COINS -> {
                var c = parseCoinClearing(msg);
                ci = c;
            }
            case BANK_NOTES -> {
                // A PDM-7 message yields only this one clearing, so the bank note clearing gets
                // the full composition.
                var c = parseBankNoteClearing(msg, parseCoinBoxComposition(msg));
                ci = c;
            }
            case OCIF, OCIF1, OCIF2, OCIF3, OCIF4, OCIF5, OCIF6, OCIF7, OCIF8, OCIF9, OCIF10 -> {
                var c = new OcifCardClearing();
                c.setPaymentType(msg.getBza());
                c.setValueSold(msg.getBte());
                // A missing Ait is stored as an empty account name rather than null.
                c.setAccountName(msg.getAit() != null ? msg.getAit() : "");
                c.setTicketCount(msg.getAkt());
                c.setValueLifeLong(msg.getTok());
                setClearingNumbers(c, msg);
                ci = c;
            }
            case GK -> {
                var c = new CardClearing();
                c.setPaymentType(PaymentType.GK);
                c.setValueSold(msg.getBtb());
                c.setTicketCount(msg.getAkt());
                c.setValueLifeLong(msg.getTok());
                setClearingNumbers(c, msg);
                ci = c;
            }
            case BANK_CARD, UNIVERSITY_CARD, SATISPAY -> {
                var c = new CardClearing();
                c.setPaymentType(msg.getBza());
                c.setValueSold(msg.getBtd());
                c.setTicketCount(msg.getAkt());
                c.setValueLifeLong(msg.getTok());
                setClearingNumbers(c, msg);
                ci = c;
            }
            default -> {
                var c = new CardClearing();
                c.setPaymentType(msg.getBza());
                c.setValueSold(msg.getBta());
                c.setTicketCount(msg.getAkt());
                c.setValueLifeLong(msg.getTok());
                setClearingNumbers(c, msg);
                ci = c;
            }
        }

        return ci;
    }

    /**
     * Tests the amount fields in a fixed order, and each positive one adds a clearing: coin, bank
     * note, SLE, GK, bank card, OCIF. A message can therefore yield zero to six clearings. With
     * none positive, the list is empty and the caller saves nothing. A positive Btc, Btf, Btg or
     * Bth throws, but only after the earlier clearings, and any cash box items they persisted,
     * were built.
     */
    public List<Clearing> parsePdm5Clearing(PdmMessageDto msg) {
        var clearings = new ArrayList<Clearing>();

        // Add coin clearing
        if (isNumberPositive(msg.getKin())) {
            var c = parseCoinClearing(msg);
            clearings.add(c);
        }

        // Add BN clearing
        if (isNumberPositive(msg.getBin())) {
            // The message holds one cash box composition; the coin clearing above already stores it.
            var c = parseBankNoteClearing(msg, isNumberPositive(msg.getKin()) ? Map.of() : parseCoinBoxComposition(msg));
            clearings.add(c);
        }

        // SLE clearing
        if (isNumberPositive(msg.getBta())) {
            // PDM-5 card clearings set only type, sold value and the clearing numbers; ticket
            // count and lifetime value stay unset, unlike the PDM-7 path.
            var c = new CardClearing();
            c.setPaymentType(PaymentType.SLE);
            c.setValueSold(msg.getBta());
            setClearingNumbers(c, msg);
            clearings.add(c);
        }

        // GK clearing
        if (isNumberPositive(msg.getBtb())) {
            var c = new CardClearing();
            c.setPaymentType(PaymentType.GK);
            c.setValueSold(msg.getBtb());
            setClearingNumbers(c, msg);
            clearings.add(c);
        }

        // BTC not supported
        if (isNumberPositive(msg.getBtc())) {
            throw new IllegalStateException("Account BTC is not supported.");
        }

        // Card payment
        if (isNumberPositive(msg.getBtd())) {
            var c = new CardClearing();
            c.setPaymentType(PaymentType.BANK_CARD);
            c.setValueSold(msg.getBtd());
            setClearingNumbers(c, msg);
            clearings.add(c);
        }

        // OCIF payment
        if (isNumberPositive(msg.getBte())) {
            var c = new OcifCardClearing();
            c.setPaymentType(PaymentType.OCIF);
            c.setValueSold(msg.getBte());
            c.setAccountName(msg.getAit() != null ? msg.getAit() : "");
            setClearingNumbers(c, msg);
            clearings.add(c);
        }

        // BTF not supported
        if (isNumberPositive(msg.getBtf())) {
            throw new IllegalStateException("Account BTF is not supported.");
        }

        // BTG not supported
        if (isNumberPositive(msg.getBtg())) {
            throw new IllegalStateException("Account BTG is not supported.");
        }

        // BTH not supported
        if (isNumberPositive(msg.getBth())) {
            throw new IllegalStateException("Account BTH is not supported.");
        }

        return clearings;
    }

    /**
     * Copies the values shared by every clearing of one message: Asn, Abn as the clearing number,
     * and Trc as the tracer.
     */
    private void setClearingNumbers(Clearing c, PdmMessageDto msg) {
        c.setAsn(msg.getAsn());
        c.setClearingNumber(msg.getAbn());
        c.setTracer(msg.getTrc());
    }

    /**
     * Coin clearings always attach the message's whole composition, persisting its items
     * immediately.
     */
    private CashClearing parseCoinClearing(PdmMessageDto msg) {
        var c = new CashClearing();
        c.setPaymentType(PaymentType.COINS);
        c.setValueSold(msg.getKin());
        c.setValueLifeLong(msg.getTob());
        c.setTicketCount(msg.getAbt());
        c.setValueRecharged(msg.getAuf());
        c.setCashBox(persistCahsBox(parseCoinBoxComposition(msg)));
        setClearingNumbers(c, msg);
        return c;
    }

    /**
     * The caller supplies the composition, so the PDM-5 path can pass an empty map when the coin
     * clearing already holds it.
     */
    private CashClearing parseBankNoteClearing(PdmMessageDto msg, Map<String, Map<BigDecimal, Integer>> composition) {
        var c = new CashClearing();
        c.setPaymentType(PaymentType.BANK_NOTES);
        c.setValueSold(msg.getBin());
        c.setValueLifeLong(msg.getTon());
        c.setTicketCount(msg.getAnt());
        c.setValueRecharged(msg.getAub());
        c.setCashBox(persistCahsBox(composition));
        setClearingNumbers(c, msg);
        return c;
    }

    /**
     * Creates one CashBoxItem per currency and denomination. Each item references the CashKind
     * found by currency and value, or a newly saved one. Example: {EUR: {0.50: 3, 2.00: 1}} gives
     * two items with counts 3 and 1. A null or empty map returns an immutable empty list without
     * touching the database.
     */
    private List<CashBoxItem> persistCahsBox(final Map<String, Map<BigDecimal, Integer>> cch) {
        if (MapUtils.isEmpty(cch)) {
            return List.of();
        }

        final List<CashBoxItem> result = new ArrayList<>();

        for (Entry<String, Map<BigDecimal, Integer>> currencyAndCompositionEntry : cch.entrySet()) {
            final String currency = currencyAndCompositionEntry.getKey();
            final Map<BigDecimal, Integer> composition = currencyAndCompositionEntry.getValue();
            for (Entry<BigDecimal, Integer> valueAndCountEntry : composition.entrySet()) {
                final BigDecimal cashValue = valueAndCountEntry.getKey();
                final Integer cashCount = valueAndCountEntry.getValue();

                final CashKind cashKind = cashKindRepo.findByCurrencyAndValue(currency, cashValue)
                        .orElseGet(() -> mkPersistentCacheKind(cashValue, currency));

                final CashBoxItem cb = new CashBoxItem();
                cb.setCashKind(cashKind);
                cb.setCount(cashCount);
                entityManager.persist(cb);

                result.add(cb);
            }
        }

        return result;
    }

    /**
     * Returns the instance from save, so the new item references the entity the repository handed
     * back.
     */
    private CashKind mkPersistentCacheKind(final BigDecimal value,
                                           final String currency) {
        log.debug("Creating new CashKind {} {}.", value, currency);
        final CashKind result = CashKind.of(value, currency);
        return cashKindRepo.save(result);
    }

    /**
     * Null counts as not positive. Because the value goes through doubleValue, 0.01 passes, while
     * 0 and negatives do not.
     */
    private static boolean isNumberPositive(BigDecimal n) {
        return n != null && n.doubleValue() > 0;
    }

    /**
     * Converts Cch, keyed by currency and then by integer denomination, into decimal denominations
     * by shifting the point left by Dpa places. Example: key 50 with Dpa 2 becomes 0.50, and 200
     * becomes 2.00. TreeMaps keep currencies and denominations in ascending order. A null Cch
     * returns an immutable empty map. When Cch is present, Dpa and every count must be non-null,
     * or unboxing fails.
     */
    public Map<String, Map<BigDecimal, Integer>> parseCoinBoxComposition(final PdmMessageDto m) {
        if (m.getCch() == null) {
            return Map.of();
        }

        final Map<String, Map<Integer, Integer>> cch = m.getCch();
        final Integer numberOfDecimalPlaces = m.getDpa();

        final Map<String, Map<BigDecimal, Integer>> currencies = new TreeMap<>();

        for (Entry<String, Map<Integer, Integer>> currencyMap : cch.entrySet()) {
            final Map<BigDecimal, Integer> coinsPcontrol = new TreeMap<>();
            final Map<Integer, Integer> coinsPdm = currencyMap.getValue();
            for (Entry<Integer, Integer> coinInfo : coinsPdm.entrySet()) {
                final BigDecimal valuePcontrol = new BigDecimal(coinInfo.getKey()).scaleByPowerOfTen(-numberOfDecimalPlaces);
                final int count = coinInfo.getValue();
                coinsPcontrol.put(valuePcontrol, count);
            }
            currencies.put(currencyMap.getKey(), coinsPcontrol);
        }

        return currencies;
    }

}
