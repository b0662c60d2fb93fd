package de.melnoto.pcon.features.bonus.card_id;

import de.melnoto.pcon.features.bonus.BonusUtils;
import de.melnoto.pcon.model.Pdm;
import de.melnoto.pcon.model.zone.Zone;
import de.melnoto.pcon.ui.utils.controllers.excel.ExcelImportException;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
class BonCardIdService {
	private static final Logger logger = LoggerFactory.getLogger(BonCardIdService.class);
	@PersistenceContext
	private EntityManager entityManager;
	@Autowired
	private BonCardIdRuleRepository bonusRuleRepo;
	@Autowired
	private BonCardIdTypeReposiory bonusTypeRepo;

	/**
	 * Finds bonus tariff for request
	 *
	 * @param pdm
	 *          to find bonus for
	 * @param bonusRequest
	 *          request data
	 * @param numberOfDecimalPlaces
	 *          number of decimal places (not used)
	 * @return map with tariff id (TID) and, on failure, error code (ERC); empty
	 *         if no rule matches
	 */
	@Transactional(readOnly = true)
	public Map<String, Object>findBonusForPdm(Pdm pdm, BonCardIdRequestDto bonusRequest, int numberOfDecimalPlaces) {
		// Zone might not be set e.g. for deactivated PDM
		if (pdm.getZone() == null) {
			// Without a zone no rule can be looked up, so the answer carries error code 5 and
			// tariff -1.
			return Map.of("ERC", 5, "TID", -1);
		}

		// The card number from the request is upper-cased, as imported card numbers are
		// stored upper-case. No match gives an empty map without TID.
		return bonusRuleRepo.findByCardNrAndTypeZoneAndTypeKey(
				StringUtils.upperCase(bonusRequest.getKey()),
				pdm.getZone(),
				bonusRequest.getType())
				.map(b -> mapBonusToMenmonics(pdm, b)).orElse(Map.of());
	}

	/**
	 * Maps stored bonus to mnemonics including tariff id and error
	 *
	 * @param pdm
	 *          to map bonus for
	 * @param b
	 *          bonus entity
	 * @return Map with mnemonics
	 */
	private Map<String, Object>mapBonusToMenmonics(Pdm pdm, BonCardIdRuleEntity b) {
		// TID is always set, and every nonzero error code comes with tariff -1.
		int tariff = -1;
		int errorCode = 0;
		if (b.getType().getMode() == null) {
			logger.error("Mode {} is not supported.", b.getType().getMode());
			return Map.of("TID", -1, "ERC", 7);
		}
		switch (b.getType().getMode()) {
			case INDEX:
				try {
					// In INDEX mode the stored tariff must be integer text such as "3"; any other
					// text gives error code 2.
					tariff = Integer.parseInt(b.getTariff());
				} catch (NumberFormatException e) {
					errorCode = 2;
					tariff = -1;
				}
				break;
			case NAME:
				// In NAME mode the stored text is a tariff name, resolved against this PDM.
				tariff = BonusUtils.findTariffIndexByTariffName(b.getTariff(), pdm);
				break;
			default:
				logger.error("Mode {} is not supported.", b.getType().getMode());
				errorCode = 7;
				tariff = -1;
				break;
		}
		HashMap<String, Object> resultMap = new HashMap<>();
		resultMap.put("TID", tariff);
		// ERC is only added when there is an error.
		if (errorCode != 0) {
			resultMap.put("ERC", errorCode);
		}
		return resultMap;
	}

	/**
	 * Lists bonus card id types of zone
	 *
	 * @param zone
	 *          to load types for
	 * @return List of types
	 */
	@Transactional(readOnly = true)
	public List<BonCardIdTypeDto>listBonusTypes(Zone zone) {
		return bonusTypeRepo.findByZone(zone).stream().map(BonCardIdTypeDto::fromEntity).collect(Collectors.toList());
	}

	/**
	 * Finds bonus card id type by id
	 *
	 * @param id
	 *          of type
	 * @return found type, if available
	 */
	@Transactional
	public Optional<BonCardIdTypeEntity>findType(Integer id) {
		return bonusTypeRepo.findById(id);
	}

	/**
	 * Finds bonus card id type by zone and key
	 *
	 * @param zone
	 *          of type.
	 * @param key
	 *          of type.
	 * @return found type
	 */
	@Transactional
	public Optional<BonCardIdTypeEntity>findType(Zone zone, String key) {
		return bonusTypeRepo.findByZoneAndKey(zone, key);
	}

	@Transactional
	public void deleteType(BonCardIdTypeEntity entity) { bonusTypeRepo.delete(entity); }

	@Transactional
	public BonCardIdTypeEntity createBonusType(BonCardIdTypeDto cardType, Zone zone) {
		BonCardIdTypeEntity cardTypeEnt;
		cardTypeEnt = new BonCardIdTypeEntity();
		cardTypeEnt.setZone(zone);
		cardTypeEnt.setKey(cardType.getKey());
		cardTypeEnt.setDescription(cardType.getDescription());
		// The DTO's type becomes the tariff id mode. It is null if the request did not include
		// tariffIdType.
		cardTypeEnt.setMode(cardType.getType());

		return bonusTypeRepo.save(cardTypeEnt);
	}

	@Transactional
	public int cleanBonusType(BonCardIdTypeEntity cardType) {
		// Returns the number of rules removed by the bulk delete.
		return bonusRuleRepo.deleteByType(cardType);
	}

	/**
	 * Importing Id Type Bonus Excel data
	 *
	 * @param sheet
	 *          the sheet of the workbook contains bonus amount to import
	 * @param zone
	 *          the zone contains the bonus type to import
	 * @param bonusType
	 *          the bonus type
	 * @return number of inserted rules
	 * @throws ExcelImportException
	 *           if an error occurs
	 */
	@Transactional(rollbackFor = ExcelImportException.class)
	public int importExcelData(Sheet sheet, Zone zone, BonCardIdTypeEntity bonusType) throws ExcelImportException {
		logger.debug("Importing data for '{}'.", bonusType.getKey());
		// Row and column are kept outside the loop so that a failure is reported at the cell being
		// read.
		int rowNumber = 0;
		int colNumber = 0;
		int ruleCount = 0;
		try {
			Iterator<Row> rowIterator = sheet.iterator();
			while (rowIterator.hasNext()) {
				Row row = rowIterator.next();
				rowNumber = row.getRowNum();
				if (rowHasData(row)) {
					ruleCount++;
					String key;
					String tariffId;
					colNumber = 0;

					// Column A holds the card number and column B the tariff. A missing cell in
					// either column raises an exception that aborts the whole import.
					Cell cell = row.getCell(colNumber);
					switch (cell.getCellType()) {
						case STRING:
							key = cell.getStringCellValue();
							break;
						case NUMERIC:
							double num = cell.getNumericCellValue();
							// Whole numbers lose the ".0", so 12345.0 becomes "12345". 12.5 is
							// rejected, and so is 3e9, because the int cast saturates at
							// 2147483647.
							if (num == (int)num) {
								key = Integer.toString((int)num);
							} else {
								throw new IllegalStateException("Invalid card number: '" + num + "'");
							}
							break;
						default:
							throw new IllegalStateException("Unsupported cell type " + cell.getCellType() + " for card number.");
					}

					colNumber++;
					cell = row.getCell(colNumber);
					switch (cell.getCellType()) {
						case STRING:
							tariffId = cell.getStringCellValue();
							break;
						case NUMERIC:
							double num = cell.getNumericCellValue();
							if (num == (int)num) {
								tariffId = Integer.toString((int)num);
							} else {
								throw new IllegalStateException("Invalid tariff index: '" + num + "'. It must be whole number");
							}
							break;
						default:
							throw new IllegalStateException("Unsupported cell type " + cell.getCellType() + " for tariff id.");
					}

					// Insert data
					BonCardIdRuleEntity sbd = new BonCardIdRuleEntity();
					// Card numbers are stored upper-case; keys read from numeric cells have no
					// letters and stay as they are.
					sbd.setKey(StringUtils.upperCase(key));
					sbd.setTariff(tariffId);
					sbd.setType(bonusType);
					bonusRuleRepo.save(sbd);
					// Detaching each saved rule keeps the persistence context from growing with
					// the size of the sheet.
					entityManager.detach(sbd);
				}
			}
			logger.debug("Import complete.");
			return ruleCount;
		} catch (Exception e) {
			// Every failure is rethrown with its row and column. Because of rollbackFor, this also
			// rolls back all rules saved so far.
			throw new ExcelImportException(rowNumber, colNumber, e);
		}
	}

	/**
	 * Test if row has data
	 *
	 * @param row
	 *          the row to check
	 * @return true if row has data
	 */
	boolean rowHasData(Row row) {
		final int requiredNumberOfCells = 2;
		// getLastCellNum is the last cell index plus one, and -1 for a row without cells. A row is
		// therefore skipped unless it has cells up to column B.
		if (row.getLastCellNum() < requiredNumberOfCells) {
			// Row numbers are logged one-based, as spreadsheet programs show them.
			logger.info("The row {} is skipped because it contains only {} cells from {} required.",
					row.getRowNum() + 1,
					row.getLastCellNum(),
					requiredNumberOfCells);
			return false;
		}

		// Search for at least one cell with data.
		Iterator<Cell> rowIt = row.cellIterator();
		while (rowIt.hasNext()) {
			Cell cell = rowIt.next();
			// A row counts as data if any of its cells is non-blank, not only A or B.
			if (cell != null && cell.getCellType() != CellType.BLANK) {
				return true;
			}
		}
		logger.info("The row {} is skipped because all cells are blank.", row.getRowNum() + 1);
		return false;
	}
}
