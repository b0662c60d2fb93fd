/*
 * Manages ID-bonus types and their rules within a zone: creating, editing and deleting types,
 * bulk-importing rules from a spreadsheet sheet, and resetting rule usage counts on a cron
 * schedule. Type edits go through the type repository after zone and name checks, while imports
 * and resets write rules through the rule repository. The import reads each non-empty row as key,
 * tariff and optional expiry, and wraps any failure with the row and column it had reached. A
 * type's cron pattern and next-reset time are shared state: editing the pattern clears the next
 * reset, and the reset check fills it in again on its next call.
 */
package de.melnoto.pcon.features.bonus.card_id;

import de.melnoto.pcon.config.security.auth.SecurityService;
import de.melnoto.pcon.features.bonus.BonusUtils;
import de.melnoto.pcon.features.bonus.utils.CronUtils;
import de.melnoto.pcon.model.Pdm;
import de.melnoto.pcon.model.zone.Zone;
import de.melnoto.pcon.ui.utils.controllers.excel.ExcelImportException;
import de.melnoto.pcontrol.utils.LoggerUtils;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.server.ResponseStatusException;

@Service
class BonIdService {

    private static final Logger logger = LoggerFactory.getLogger(BonIdService.class);

    @PersistenceContext
    private EntityManager entityManager;

    private final BonIdRuleRepository bonusRuleRepo;
    private final BonIdTypeReposiory bonusTypeRepo;
    private final SecurityService securityService;

    public BonIdService(BonIdRuleRepository bonusRuleRepo, BonIdTypeReposiory bonusTypeRepo,
            SecurityService securityService) {
        this.bonusRuleRepo = bonusRuleRepo;
        this.bonusTypeRepo = bonusTypeRepo;
        this.securityService = securityService;
    }

    /**
     * Synchronized so concurrent calls on this service check and move a reset date one at a time.
     * A type without a pattern is left untouched and gives false.
     */
    @Transactional
    public synchronized boolean doBonusResetIfNeeded(BonIdTypeEntity bon) {
        if (StringUtils.isBlank(bon.getCronResetPattern())) {
            return false;
        }
        // Next execution the pattern yields after the current time, as an offset time; orElseThrow
        // fails when the pattern yields none.
        Function<String, OffsetDateTime> calculateNextBonusReset = cronPattern -> CronUtils
                .nextExecutoinAfterNow(cronPattern)
                .map(ZonedDateTime::toOffsetDateTime)
                .orElseThrow();

        // A type without a stored date only gets its first date here, computed after now, so the
        // same call does not reset it.
        if (bon.getNextReset() == null) {
            bon.setNextReset(calculateNextBonusReset.apply(bon.getCronResetPattern()));
        }

        // The new date is computed from now, not from the old date, so missed periods collapse
        // into one reset: with a daily midnight pattern and an old date three days back, counts
        // are reset once and the next date becomes the coming midnight.
        if (OffsetDateTime.now().isAfter(bon.getNextReset())) {
            var nextReset = calculateNextBonusReset.apply(bon.getCronResetPattern());
            if (logger.isInfoEnabled()) {
                logger.info("ID bonus #{} in {} was reset. Last reset {}, next reset {}, pattern '{}'",
                        bon.getName(), LoggerUtils.log(bon.getZone()), bon.getNextReset(),
                        nextReset, bon.getCronResetPattern());
            }
            bon.setNextReset(nextReset);
            bonusRuleRepo.resetUsedCount(bon);

            return true;
        }

        return false;
    }

    /**
     * Resolves a rule's tariff text according to its type's mode: INDEX parses the text, so "3"
     * gives 3 and "A" fails with IllegalStateException, while NAME looks the name up in the given
     * pdm.
     */
    public static Integer getTariffIndex(BonIdRuleEntity rule, Pdm pdm) {
        return switch (rule.getType().getMode()) {
            case INDEX -> {
                try {
                    yield Integer.parseInt(rule.getTariff());
                } catch (NumberFormatException e) {
                    throw new IllegalStateException("Cannot use text '%s' as tariff index.".formatted(rule.getTariff()));
                }
            }
            case NAME -> BonusUtils.findTariffIndexByTariffName(rule.getTariff(), pdm);
        };
    }

    @Transactional(readOnly = true)
    public List<BonIdTypeDtoUi> listBonusTypes(Zone zone) {
        return bonusTypeRepo.findByZone(zone).stream()
                .map(BonIdTypeDtoUi::fromEntity)
                .toList();
    }

    @Transactional
    public Optional<BonIdTypeEntity> findType(Integer id) {
        return bonusTypeRepo.findById(id);
    }

    @Transactional
    public void deleteType(BonIdTypeEntity entity) {
        bonusTypeRepo.delete(entity);
    }

    /**
     * Edits the type with the DTO's id, or creates one in the zone when the id is null. An unknown
     * id or one from another zone gives FORBIDDEN, so types cannot be edited across zones; the
     * mode is taken from the DTO only on creation.
     */
    @Transactional
    public BonIdTypeEntity createOrUpdateBonusType(BonIdTypeDtoUi bonusTypeUi, Zone zone) {
        BonIdTypeEntity bonusTypeEntity = null;
        if (bonusTypeUi.getId() != null) {
            var cardTypeEntO = bonusTypeRepo.findById(bonusTypeUi.getId());
            if (cardTypeEntO.isEmpty() || !zone.equals(cardTypeEntO.get().getZone())) {
                throw new ResponseStatusException(HttpStatus.FORBIDDEN);
            }
            bonusTypeEntity = cardTypeEntO.orElseThrow();
        } else {
            bonusTypeEntity = new BonIdTypeEntity();
            bonusTypeEntity.setZone(zone);
            bonusTypeEntity.setMode(bonusTypeUi.getMode());
        }
        // Names are unique per zone: another type with this name gives CONFLICT, while finding the
        // edited type itself passes, so saving a type with its own name succeeds.
        var bonusTypeWithSameName = bonusTypeRepo.findByZoneAndName(zone, bonusTypeUi.getName());
        if (bonusTypeWithSameName.isPresent()
                && !Objects.equals(bonusTypeWithSameName.orElseThrow(), bonusTypeEntity)) {
            throw new ResponseStatusException(HttpStatus.CONFLICT);
        }

        bonusTypeEntity.setName(bonusTypeUi.getName());

        // A blank or whitespace-only pattern clears the schedule, which makes doBonusResetIfNeeded
        // return false for this type.
        final String cronPattern = StringUtils.trim(bonusTypeUi.getResetPattern());
        if (StringUtils.isBlank(cronPattern)) {
            bonusTypeEntity.setCronResetPattern(null);
        } else {
            // validate cron pattern
            try {
                // Parse and validation failures arrive as IllegalArgumentException and become
                // NOT_ACCEPTABLE; being a runtime exception, it rolls the transaction back.
                CronUtils.CRON_PARSER.parse(cronPattern).validate();
                bonusTypeEntity.setCronResetPattern(cronPattern);
                bonusTypeEntity.setNextReset(null); // reset next update date so it will be updated
            } catch (IllegalArgumentException e) {
                throw new ResponseStatusException(HttpStatus.NOT_ACCEPTABLE);
            }
        }

        bonusTypeEntity.setDescription(bonusTypeUi.getDescription());
        bonusTypeEntity.setMaxIssues(bonusTypeUi.getMaxIssues());

        return bonusTypeRepo.save(bonusTypeEntity);
    }

    @Transactional
    public int cleanBonusType(BonIdTypeEntity cardType) {
        return bonusRuleRepo.deleteByType(cardType);
    }

    /**
     * rollbackFor is needed because ExcelImportException is checked and Spring would otherwise
     * commit the rules saved before the failing row; with it the import is all or nothing.
     */
    @Transactional(rollbackFor = ExcelImportException.class)
    public int importExcelData(final Sheet sheet, Zone zone, BonIdTypeEntity bonusType) throws ExcelImportException {
        logger.debug("Importing data for '{}'.", bonusType.getName());

        int rowNumber = 0;
        int colNumber = 0;
        int ruleCount = 0;
        // Expiry cells carry no zone, so they are read in the current user's time zone.
        ZoneId userTimeZone = securityService.currentUser().timeZone();
        try {
            for (Iterator<Row> rowIterator = sheet.iterator(); rowIterator.hasNext();) {
                Row row = rowIterator.next();
                rowNumber = row.getRowNum();

                // Rows with fewer than two cell slots or only blank cells are skipped and not
                // counted.
                if (!rowHasData(row)) {
                    continue;
                }

                ++ruleCount;

                BonIdRuleEntity sbd = new BonIdRuleEntity();

                // colNumber is incremented before each cell is read, so on failure it holds the
                // one-based column: a bad tariff at index 1 is reported as 2.
                colNumber = 0;
                // Column 0 is the bonus key, stored upper-case; column 1 is the tariff as text. A
                // missing cell here fails and is reported like any bad value.
                sbd.setKey(StringUtils.upperCase(extractCellValueAsString(row.getCell(colNumber++), () -> "Invalid bonus ID")));
                sbd.setTariff(extractCellValueAsString(row.getCell(colNumber++), () -> "Invalid tariff index"));

                // Column 2 is an optional expiry; a missing cell leaves it unset, otherwise a
                // local midnight read in a UTC+2 zone becomes midnight with offset +02:00.
                Optional.ofNullable(row.getCell(colNumber++))
                        .map(Cell::getLocalDateTimeCellValue)
                        .ifPresent(ldt -> {
                            var dtm = ldt.atZone(userTimeZone).toOffsetDateTime();
                            sbd.setExpiration(dtm);
                        });

                sbd.setType(bonusType);
                sbd.setUsedTimes(0);

                bonusRuleRepo.save(sbd);
                // Detached right after saving so the entity manager does not keep every imported
                // rule managed through the loop.
                entityManager.detach(sbd);
            }

            logger.debug("Import complete.");

            return ruleCount;
        } catch (Exception e) {
            throw new ExcelImportException(rowNumber, colNumber, e);
        }
    }

    /**
     * Numbers must be whole: 12.0 gives "12", 12.5 fails with IllegalStateException using the
     * supplied text, and 3.0E9 fails too because the int cast caps it at 2147483647. Blank,
     * boolean and formula cells fail with IllegalArgumentException.
     */
    String extractCellValueAsString(Cell cell, Supplier<String> exceptionText) {
        return switch (cell.getCellType()) {
            case STRING -> cell.getStringCellValue();
            case NUMERIC -> {
                double num = cell.getNumericCellValue();
                if (num == (int) num) {
                    yield Integer.toString((int) num);
                } else {
                    throw new IllegalStateException(
                            "%s: '%s'. It must be either text or whole number.".formatted(exceptionText.get(), num));
                }
            }
            default -> throw new IllegalArgumentException("Unexpected cell type: " + cell.getCellType()
                    + ". It must be either STRING or NUMERIC.");
        };
    }

    /**
     * getLastCellNum is one past the last cell index, and -1 for a row without cells, so at least
     * two columns must exist; then any one non-blank cell, even the expiry, makes the row count.
     * Logged row numbers are one-based.
     */
    boolean rowHasData(Row row) {
        final int requiredNumberOfCells = 2;
        if (row.getLastCellNum() < requiredNumberOfCells) {
            logger.info("The row {} is skipped because it contains only {} cells from {} required.",
                    row.getRowNum() + 1, row.getLastCellNum(), requiredNumberOfCells);
            return false;
        }
        for (Iterator<Cell> rowIt = row.cellIterator(); rowIt.hasNext();) {
            Cell cell = rowIt.next();

            if (cell != null && !cell.getCellType().equals(CellType.BLANK)) {
                return true;
            }
        }
        logger.info("The row {} is skipped because all cells are blank.", row.getRowNum() + 1);

        return false;
    }
}
