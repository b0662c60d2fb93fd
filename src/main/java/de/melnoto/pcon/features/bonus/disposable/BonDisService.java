package de.melnoto.pcon.features.bonus.disposable;

import de.melnoto.pcon.model.PaymentTransaction;
import de.melnoto.pcon.model.TariffInfo;
import de.melnoto.pcon.model.zone.Zone;
import de.melnoto.pcon.ui.services.I18nService;
import de.melnoto.pcon.ui.utils.controllers.excel.ExcelImportException;
import de.melnoto.pcontrol.utils.LoggerUtils;

import jakarta.persistence.EntityManager;
import jakarta.persistence.Query;

import java.math.BigDecimal;
import java.time.Duration;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.TimeZone;
import java.util.regex.Pattern;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Business logic for disposable bonus rules.
 */
@Service
class BonDisService {

	private static final Logger logger = LoggerFactory.getLogger(BonDisService.class);

	/**
	 * Codes are upper-cased before matching, so lower-case input is accepted. A valid code has at
	 * least four characters, all A–Z or 0–9.
	 */
	private static final Pattern VALID_CODE = Pattern.compile("[A-Z0-9]{4,}");

	@Autowired
	private BonDisRuleRepository repo;

	@Autowired
	private I18nService i18n;

	@Autowired
	private EntityManager entityManager;

	/**
	 * Get a valid bonus rule in a zone by entered bonus code.
	 *
	 * @param code the bonus code
	 * @param zone the zone to search the bonus for
	 * @return the rule or empty if no valid bonus rule was found
	 */
	@Transactional
	public Optional<BonDisRuleEntity> offer(final String code, Zone zone) {
		return repo.findValidBonusByCode(code, zone);
	}

	/**
	 * Apply the bonus to a payment transaction in a zone by bonus code.
	 *
	 * @param code      the bonus code
	 * @param payment   the payment transaction
	 *
	 */
	@Transactional
	public void consume(String code, PaymentTransaction payment) {
		// A device without a zone only logs a warning and returns without throwing, so the payment
		// still goes through without a consumed bonus.
		if (payment.getId().getPdm().getZone() == null) {
			logger.atWarn()
					.setMessage("Cannot consume bonus '{}' for {} because it is not in any zone")
					.addArgument(code)
					.addArgument(() -> LoggerUtils.log(payment.getId().getPdm()))
					.log();
			return;
		}
		Optional<BonDisRuleEntity> bonus
				= repo.findBonusByCode(code, payment.getId().getPdm().getZone());
		if (!bonus.isPresent()) {
			logger.atWarn()
					.setMessage("Consumed bonus '{}' in {} doesn't exist")
					.addArgument(code)
					.addArgument(() -> LoggerUtils.log(payment.getId().getPdm().getZone()))
					.log();
			return;
		}
		// The rule was loaded in this transaction, so the consumer is written on commit without an
		// explicit save.
		bonus.get().setConsumer(payment);
	}

	/**
	 * Rules for disposable code import via Excel (plain data record).
	 *
	 * @param code the code
	 * @param duration the duration
	 * @param discount the discount
	 * @param tariff the tariff
	 * @param validFrom valid from (inclusive)
	 * @param validTo valid to (inclusive)
	 * @param creatorId user ID
	 * @param created creation time
	 */
	record ImportRule(String code, Duration duration, BigDecimal discount, String tariff,
			OffsetDateTime validFrom, OffsetDateTime validTo, Integer creatorId, OffsetDateTime created) {}

	/**
	 * Insert all rows of values via a single SQL insert statement.
	 *
	 * @param zoneId the zone ID stored with every rule
	 * @param rules the rules to insert
	 */
	@Transactional
	public void persistWithMultiValuesSql(Integer zoneId, List<ImportRule> rules) {
		// Without this return, an empty list would leave "VALUES " with no tuples, which is not
		// valid SQL.
		if (rules.isEmpty()) {
			return;
		}

		StringBuilder sql = new StringBuilder(
				"INSERT INTO control.bonus_disposable (code, duration, discount, tariff_name, valid_from, valid_to, creator_id, created, zone_id) VALUES ");
		// One placeholder tuple per rule, with nine columns in the order of the column list. The
		// binding loop below must follow the same order.
		for (int i = 0; i < rules.size(); ++i) {
			if (i > 0) {
				sql.append(',');
			}
			sql.append("(?, ?, ?, ?, ?, ?, ?, ?, ?)");
		}

		Query query = entityManager.createNativeQuery(sql.toString());

		// Positional parameters are 1-based, and rule i takes positions 9*i+1 to 9*i+9. For
		// example, the second rule starts at 10.
		int param = 1;
		for (ImportRule rule : rules) {
			query.setParameter(param++, rule.code());
			// The duration is stored as whole minutes. toMinutes drops any leftover seconds.
			query.setParameter(param++, rule.duration() == null ? null
					: (int) rule.duration().toMinutes());
			query.setParameter(param++, rule.discount());
			query.setParameter(param++, rule.tariff());
			query.setParameter(param++, rule.validFrom());
			query.setParameter(param++, rule.validTo());
			query.setParameter(param++, rule.creatorId());
			query.setParameter(param++, rule.created());
			query.setParameter(param++, zoneId);
		}

		// This native insert does not go through the persistence context, so entities already
		// loaded do not see the new rows.
		query.executeUpdate();
	}

	/**
	 * Map an Excel row to a disposable bonus rule.
	 *
	 * @param row the Excel row
	 * @param zoneTariffs available tariffs in the zone
	 * @param defaultValidFrom the valid from value if none was given in the Excel file
	 * @return the bonus rule read from the row
	 * @throws ExcelImportException import errors
	 */
	public BonDisRuleEntity fromExelRow(Row row, Collection<TariffInfo> zoneTariffs,
			ZonedDateTime defaultValidFrom) throws ExcelImportException {
		BonDisRuleEntity bonus = new BonDisRuleEntity();
		// Every date in the sheet is read in the time zone of the default start.
		final ZoneId userTimeZoneId = defaultValidFrom.getZone();

		// code
		Cell c = row.getCell(0);
		if (c == null) {
			throw new ExcelImportException(row.getRowNum(), 0,
					i18n.getLocalizedMessage("document.import.excel.error.cell.notEmpty"));
		} else if (CellType.STRING != c.getCellType()) {
			throw new ExcelImportException(row.getRowNum(), 0,
					i18n.getLocalizedMessage("document.import.excel.error.cell.text"));
		}

		// Upper-casing uses Locale.ROOT so the user's locale cannot change letters. The length
		// check runs first so a short code gets its own message.
		String bonusCode = c.getStringCellValue().toUpperCase(Locale.ROOT);
		if (bonusCode.length() < 4) {
			throw new ExcelImportException(row.getRowNum(), 0,
					i18n.getLocalizedMessage("document.import.excel.disposable.codeTooShort"));
		} else if (!VALID_CODE.matcher(bonusCode).matches()) {
			throw new ExcelImportException(row.getRowNum(), 0,
					i18n.getLocalizedMessage("document.import.excel.disposable.badCharacter"));
		}
		bonus.setCode(bonusCode);

		// duration
		c = row.getCell(1);
		if (c == null || c.getCellType() == CellType.BLANK) {
			// default
			bonus.setDuration(Duration.ZERO);
		} else if (c.getCellType() == CellType.NUMERIC) {
			double durationInDays = c.getNumericCellValue();
			// Excel stores durations as fractions of a day, so 0.5 becomes 720 minutes. The value
			// is rounded to the nearest minute.
			bonus.setDuration(Duration.ofMinutes(Math.round(durationInDays * 24 * 60)));
		} else {
			throw new ExcelImportException(row.getRowNum(), 1,
					i18n.getLocalizedMessage("document.import.excel.error.cell.time"));
		}

		// discount
		c = row.getCell(2);
		if (c == null || c.getCellType() == CellType.BLANK) {
			// default
			bonus.setDiscount(BigDecimal.ZERO);
		} else if (c.getCellType() == CellType.NUMERIC) {
			// BigDecimal.valueOf uses the double's shortest string form, so 1.5 stays 1.5 and does
			// not become a long binary expansion.
			bonus.setDiscount(BigDecimal.valueOf(c.getNumericCellValue()));
		} else {
			throw new ExcelImportException(row.getRowNum(), 2,
					i18n.getLocalizedMessage("document.import.excel.error.cell.numeric"));
		}

		// tariff
		c = row.getCell(3);
		if (c == null || c.getCellType() == CellType.BLANK) {
			// default
			bonus.setTariff(null);
		} else if (CellType.STRING == c.getCellType()) {
			bonus.setTariff(c.getStringCellValue());
		} else {
			throw new ExcelImportException(row.getRowNum(), 3,
					i18n.getLocalizedMessage("document.import.excel.error.cell.text"));
		}

		// validity start
		c = row.getCell(4);
		if (c == null || c.getCellType() == CellType.BLANK) {
			// default
			bonus.setValidFrom(defaultValidFrom.toOffsetDateTime());
		} else if (DateUtil.isCellDateFormatted(c)) {
			// The Excel date serial is turned into an instant and then given the offset of the
			// user's time zone.
			Date date = DateUtil.getJavaDate(c.getNumericCellValue(), TimeZone.getTimeZone(userTimeZoneId));
			OffsetDateTime oValidFrom = date.toInstant().atZone(userTimeZoneId).toOffsetDateTime();
			bonus.setValidFrom(oValidFrom);
		} else {
			throw new ExcelImportException(row.getRowNum(), 4,
					i18n.getLocalizedMessage("document.import.excel.error.cell.date"));
		}

		// validity end
		c = row.getCell(5);
		if (c == null || c.getCellType() == CellType.BLANK) {
			// default
			bonus.setValidTo(defaultValidFrom.plusYears(50).toOffsetDateTime());
		} else if (DateUtil.isCellDateFormatted(c)) {
			Date date = DateUtil.getJavaDate(c.getNumericCellValue(), TimeZone.getTimeZone(userTimeZoneId));
			OffsetDateTime oValidTo = date.toInstant().atZone(userTimeZoneId).toOffsetDateTime();
			bonus.setValidTo(oValidTo);
		} else {
			throw new ExcelImportException(row.getRowNum(), 5,
					i18n.getLocalizedMessage("document.import.excel.error.cell.date"));
		}

		return bonus;
	}

}
