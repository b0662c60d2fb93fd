/*
 * Serves technical reports on the selected PDMs, both as JSON and as Excel downloads: a hardware
 * inventory per area, the last power-source voltage, and energy figures over a time range. Every
 * endpoint first resolves the optional pdms selector through the filter repository and then reads
 * data inside a read-only transaction. It then either returns rows or streams a workbook built
 * with ExcelExportHelper, where the header labels and the row cells must follow the same column
 * order. The energy endpoints convert the user's local from/to into offsets and choose day, month
 * or year aggregation from the length of the span. They then set the transaction's time zone and
 * call the matching repository query.
 */
package de.melnoto.pcon.ui.controllers.reports.technical;

import de.melnoto.pcon.config.security.auth.KcUser;
import de.melnoto.pcon.config.security.auth.SecurityService;
import de.melnoto.pcon.core.runtime_monitor.PdmRuntimeService;
import de.melnoto.pcon.model.Area;
import de.melnoto.pcon.model.Pdm;
import de.melnoto.pcon.model.PdmHwDevice;
import de.melnoto.pcon.model.PdmRuntimeMonitor;
import de.melnoto.pcon.model.download.DownloadTarget;
import de.melnoto.pcon.repositories.pdm.PdmRepository;
import de.melnoto.pcon.ui.controllers.PdmFilterRepository;
import de.melnoto.pcon.ui.services.I18nService;
import de.melnoto.pcontrol.utils.DateTimeUtils;
import de.melnoto.pcontrol.utils.ExcelExportHelper;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.Collator;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.JsonNode;
import tools.jackson.databind.ObjectMapper;

/**
 * The role check on the class covers every endpoint below, and all paths are resolved under the
 * report/technical prefix.
 */
@RestController
@PreAuthorize("hasRole('ROLE_PCON_SERVICE')")
@RequestMapping(path = "/api/pcon/ui/report/technical")
public class ReportTechnicalController {

    /**
     * The container injects this field rather than the constructor; it is used only to run the
     * native time zone statement in fetchEnergyReportData.
     */
    @PersistenceContext
    private EntityManager entityManager;
    /**
     * Turns the JSON text stored in device properties into trees for the hardware report.
     */
    private final ObjectMapper objectMapper;
    private final I18nService i18n;
    private final PdmFilterRepository pdmFilterRepo;
    private final PdmRepository pdmRepo;
    private final SecurityService securityService;
    private final PdmRuntimeService pdmRuntimeService;
    /**
     * Supplies the day, month and year energy queries chosen in fetchEnergyReportData.
     */
    private final EnergyReportRepository energyRepo;

    public ReportTechnicalController(ObjectMapper objectMapper, I18nService i18n, PdmFilterRepository pdmFilterRepo, PdmRepository pdmRepo, SecurityService securityService, PdmRuntimeService pdmRuntimeService, EnergyReportRepository energyRepo) {
        this.objectMapper = objectMapper;
        this.i18n = i18n;
        this.pdmFilterRepo = pdmFilterRepo;
        this.pdmRepo = pdmRepo;
        this.securityService = securityService;
        this.pdmRuntimeService = pdmRuntimeService;
        this.energyRepo = energyRepo;
    }

    /**
     * Provides an Excel file report with information of the running hardware.
     *
     * @param response http servlet response - automatically injected
     * @param uiPdmSelector selector string of pdms
     * @exception IOException servlet error writing to response.
     */
    @Transactional(readOnly = true)
    @GetMapping(path = "hardware.xlsx")
    public void hwReportExcel(HttpServletResponse response, @RequestParam(value = "pdms", required = false) String uiPdmSelector) throws IOException {

        List<Pdm> pdms = pdmFilterRepo.findBySelector(uiPdmSelector);
        // With no matching PDMs the method returns before any header or body is written, so the
        // download is empty.
        if (pdms.isEmpty()) {
            return;
        }

        final Collator collator = i18n.getCollator();
        // Reloads the selected PDMs by id with a second query; collecting the ids into a set drops
        // duplicates first. The rows below read devices, zone and area from these instances.
        List<Pdm> pdmsHw = pdmRepo.findbyIdInPrefetchDevicesAndArea(pdms.stream().map(Pdm::getId).collect(Collectors.toSet()));
        // Areas are reached through each PDM's zone and deduplicated by Area.equals. They are then
        // ordered by the locale collator, which gives one sheet per area in alphabetical order.
        var areas = pdmsHw.stream().map(p -> p.getZone().getArea()).distinct().sorted((a1, a2) -> collator.compare(a1.getName(), a2.getName())).toList();
        var eeh = new ExcelExportHelper();

        try (var workbook = eeh.createWorkbook()) {
            for (var area : areas) {
                // The sheet and its header row must exist before the rows are added, because
                // addHardwareRow only appends to the row and sheet the helper is currently on.
                var sheet = addHardwareSheet(eeh, area);
                // Each PDM lands only on the sheet of its own area, sorted by name with the same
                // collator.
                pdmsHw
                    .stream()
                    .filter(p -> area.equals(p.getZone().getArea()))
                    .sorted((p1, p2) -> collator.compare(p1.getName(), p2.getName()))
                    .forEach(p -> addHardwareRow(eeh, p));
                // Column widths are fitted after all rows are written, so they account for the
                // cell contents.
                ExcelExportHelper.autoFitColums(sheet);
            }
            // Headers are set before the workbook is written to the output stream, and flushBuffer
            // then commits the response.
            ExcelExportHelper.setHttpResponseHeaders(response, i18n.getLocalizedMessage("report.technical.hardware.export.fileName"));
            workbook.write(response.getOutputStream());
            response.flushBuffer();
        }
    }

    /**
     * Adds a sheet named after the area with 24 labels. Their order must match the 24 cells
     * written in addHardwareRow, or values end up under the wrong heading.
     */
    private XSSFSheet addHardwareSheet (ExcelExportHelper eeh, Area area) {
        var sheet = eeh.addSheet(area.getName());
        eeh.addHeaderRow(
            i18n.getLocalizedMessage("comp.table.header.label.pdmNumber"),
            i18n.getLocalizedMessage("comp.table.header.label.pdmName"),
            i18n.getLocalizedMessage("comp.table.header.label.report.technical.hardware.cpuType"),
            i18n.getLocalizedMessage("comp.table.header.label.report.technical.hardware.cpuFW"),
            i18n.getLocalizedMessage("comp.table.header.label.report.technical.hardware.powersupply"),
            i18n.getLocalizedMessage("comp.table.header.label.report.technical.hardware.modemHW"),
            i18n.getLocalizedMessage("comp.table.header.label.report.technical.hardware.modemFW"),
            i18n.getLocalizedMessage("comp.table.header.label.report.technical.hardware.printerHW"),
            i18n.getLocalizedMessage("comp.table.header.label.report.technical.hardware.printerFW"),
            i18n.getLocalizedMessage("comp.table.header.label.report.technical.hardware.coinSelectorHW"),
            i18n.getLocalizedMessage("comp.table.header.label.report.technical.hardware.coinSelectorDataSet"),
            i18n.getLocalizedMessage("comp.table.header.label.report.technical.hardware.motorReject"),
            i18n.getLocalizedMessage("comp.table.header.label.report.technical.hardware.cardreader1HW"),
            i18n.getLocalizedMessage("comp.table.header.label.report.technical.hardware.cardreader1FW"),
            i18n.getLocalizedMessage("comp.table.header.label.report.technical.hardware.cardreader1SN"),
            i18n.getLocalizedMessage("comp.table.header.label.report.technical.hardware.cardreader1TID"),
            i18n.getLocalizedMessage("comp.table.header.label.report.technical.hardware.cpuName"),
            i18n.getLocalizedMessage("comp.table.header.label.report.technical.hardware.cpuRam"),
            i18n.getLocalizedMessage("comp.table.header.label.report.technical.hardware.cpuRom"),
            i18n.getLocalizedMessage("comp.table.header.label.report.technical.hardware.cpuSerial"),
            i18n.getLocalizedMessage("comp.table.header.label.report.technical.hardware.display"),
            i18n.getLocalizedMessage("comp.table.header.label.report.technical.hardware.keypadHW"),
            i18n.getLocalizedMessage("comp.table.header.label.report.technical.hardware.cardreader2HW"),
            i18n.getLocalizedMessage("comp.table.header.label.report.technical.hardware.cardreader2FW")
        );
        return sheet;
    }

    /**
     * Selects a device by its device name, not by its target. If several devices match, findAny
     * may return any of them. A device with null properties or JSON that cannot be parsed yields
     * an empty Optional.
     */
    Optional<JsonNode> devicePropertiesByDeviceName(Stream<PdmHwDevice> deviceStream, String deviceName) {
        return deviceStream
            .filter(d -> Objects.equals(deviceName, d.getDeviceName()))
            .findAny()
            .map(PdmHwDevice::getProperties)
            .flatMap(this::parseJsonToNode)
        ;
    }

    /**
     * Writes one row per PDM. Every column gets a cell even when its device is missing, usually an
     * empty string, so later columns never shift left.
     */
    private void addHardwareRow(ExcelExportHelper eeh, Pdm pdm) {

        var ds = pdm.getDevices();
        // Devices are matched by download target; if two share a target, findAny returns either
        // one.
        var dPdm = ds.stream().filter(d -> Objects.equals(DownloadTarget.PDM, d.getTarget())).findAny();
        var dModem = ds.stream().filter(d -> Objects.equals(DownloadTarget.MODEM, d.getTarget())).findAny();
        var dPrinter1 = ds.stream().filter(d -> Objects.equals(DownloadTarget.PRINTER_1, d.getTarget())).findAny();
        // The coin selector columns take the version of the COIN_SELECTOR_FW and
        // COIN_SELECTOR_DATA devices, not their model.
        var dCoinSelectroHw = ds.stream().filter(d -> Objects.equals(DownloadTarget.COIN_SELECTOR_FW, d.getTarget())).findAny();
        var dCoinSelectroData = ds.stream().filter(d -> Objects.equals(DownloadTarget.COIN_SELECTOR_DATA, d.getTarget())).findAny();
        var dCard1 = ds.stream().filter(d -> Objects.equals(DownloadTarget.CARD_READER_1, d.getTarget())).findAny();
        var dCard2 = ds.stream().filter(d -> Objects.equals(DownloadTarget.CARD_READER_2, d.getTarget())).findAny();

        // Each lookup is given a fresh stream, because a stream can only be consumed once.
        Optional<JsonNode> dCpuProperties = devicePropertiesByDeviceName(ds.stream(), "cpu");
        Optional<JsonNode> dDisplayProperties = devicePropertiesByDeviceName(ds.stream(), "display");

        // Works like devicePropertiesByDeviceName but keys on the CARD_READER_1 target, and it
        // supplies the serial number and terminal id columns.
        Optional<JsonNode> Card1Properties = dCard1.flatMap(c1 -> Optional.ofNullable(c1.getProperties())).flatMap(this::parseJsonToNode);

        // Opens a new row; each following addCell appends the next column in header order.
        eeh.addRow();
        eeh.addCell().setCellValue(pdm.getNumber().intValue());
        eeh.addCell().setCellValue(pdm.getName());
        // The CPU type and firmware come from the device whose target is PDM.
        eeh.addCell().setCellValue(dPdm.map(PdmHwDevice::getModel).orElse(""));
        eeh.addCell().setCellValue(dPdm.map(PdmHwDevice::getVersion).orElse(""));
        eeh.addCell().setCellValue(findDeviceModelByName(ds, "power_supply"));
        eeh.addCell().setCellValue(dModem.map(PdmHwDevice::getModel).orElse(""));
        eeh.addCell().setCellValue(dModem.map(PdmHwDevice::getVersion).orElse(""));
        eeh.addCell().setCellValue(dPrinter1.map(PdmHwDevice::getModel).orElse(""));
        eeh.addCell().setCellValue(dPrinter1.map(PdmHwDevice::getVersion).orElse(""));
        eeh.addCell().setCellValue(dCoinSelectroHw.map(PdmHwDevice::getVersion).orElse(""));
        eeh.addCell().setCellValue(dCoinSelectroData.map(PdmHwDevice::getVersion).orElse(""));
        eeh.addCell().setCellValue(findDeviceModelByName(ds, "motor_reject"));

        eeh.addCell().setCellValue(dCard1.map(PdmHwDevice::getModel).orElse(""));
        eeh.addCell().setCellValue(dCard1.map(PdmHwDevice::getVersion).orElse(""));
        eeh.addCell().setCellValue(Card1Properties.map(c1p -> c1p.path("sn").stringValue()).orElse(""));
        eeh.addCell().setCellValue(Card1Properties.map(c1p -> c1p.path("tid").stringValue()).orElse(""));
        eeh.addCell().setCellValue(dCpuProperties.map(n -> n.path("name").stringValue()).orElse(""));

        var cellRam = eeh.addCell();
        // RAM and ROM are written as numbers; without CPU properties the cell is set blank instead
        // of getting an empty string.
        dCpuProperties.map(n -> n.path("ram").intValue()).ifPresentOrElse(cellRam::setCellValue, cellRam::setBlank);
        var cellRom = eeh.addCell();
        dCpuProperties.map(n -> n.path("rom").intValue()).ifPresentOrElse(cellRom::setCellValue, cellRom::setBlank);

        eeh.addCell().setCellValue(dCpuProperties.map(n -> n.path("sn").stringValue()).orElse(""));

        eeh.addCell().setCellValue(dDisplayProperties.map(n -> n.path("name").stringValue()).orElse(""));

        eeh.addCell().setCellValue(findDeviceModelByName(ds, "keyboard"));

        eeh.addCell().setCellValue(dCard2.map(PdmHwDevice::getModel).orElse(""));
        eeh.addCell().setCellValue(dCard2.map(PdmHwDevice::getVersion).orElse(""));
    }

    /**
     * Returns the model of a device with the given name, or an empty string when none exists, so
     * the caller can write the result straight into a cell.
     */
    private String findDeviceModelByName(List<PdmHwDevice> ds, String deviceName) {
        return ds.stream().filter(d -> Objects.equals(deviceName, d.getDeviceName())).findAny().map(PdmHwDevice::getModel).orElse("");
    }

    /**
     * Any JacksonException from readTree leads to the empty Optional below, so a single bad
     * properties text only blanks its own cells.
     */
    private Optional<JsonNode> parseJsonToNode(String json) {
        try {
            return Optional.of(objectMapper.readTree(json));
        } catch (JacksonException e) {
            // Unparsable properties are treated as absent.
        }
        return Optional.empty();
    }

    /**
     * Read list of voltage levels of the powersource of the selected PDMs.
     *
     * @param uiPdmSelector selector string of pdms
     * @param user currently logged in user - injected
     * @return list of {@link UiVoltageReportRow}
     */
    @Transactional(readOnly = true)
    @GetMapping(path = "voltage.json")
    public List<UiVoltageReportRow> accuVolatageJson(@RequestParam(value = "pdms", required = false) String uiPdmSelector, KcUser user) {

        List<Pdm> pdms = pdmFilterRepo.findBySelector(uiPdmSelector);
        // The user's zone is handed to each UiVoltageReportRow.
        var timeZone = user.timeZone();
        // Monitors without a power voltage are dropped, so a PDM whose last monitor reports none
        // does not appear.
        return pdmRuntimeService.getLastMonitors(pdms).stream()
            .filter(mon -> mon.getPowerVoltage() != null)
            .map(row -> new UiVoltageReportRow(row, timeZone))
            .toList();
    }

    /**
     * Provides an Excel file report with voltage levels of the powersource of the selected PDMs.
     *
     * @param response http servlet response - automatically injected
     * @param uiPdmSelector selector string of pdms
     * @param user currently logged in user - injected
     * @exception IOException servlet error writing to response.
     */
    @Transactional(readOnly = true)
    @GetMapping(path = "voltage.xlsx")
    public void accuVolatageExcel(HttpServletResponse response, @RequestParam(value = "pdms", required = false) String uiPdmSelector, KcUser user) throws IOException {

        List<Pdm> pdms = pdmFilterRepo.findBySelector(uiPdmSelector);
        var timeZone = user.timeZone();

        // Applies the same null-voltage filter as voltage.json, so the JSON view and the workbook
        // list the same PDMs.
        List<PdmRuntimeMonitor> pdmVolatges = pdmRuntimeService.getLastMonitors(pdms).stream()
            .filter(mon -> mon.getPowerVoltage() != null)
            .toList();

        // When the user has more than one area, a leading area column is added. The header list
        // and every row below check the same flag, so the columns stay aligned.
        boolean showAreas = securityService.hasMoreAreas();
        var eeh = new ExcelExportHelper();

        try (var workbook = eeh.createWorkbook()) {
            var sheet = eeh.addSheet(i18n.getLocalizedMessage("stat.service.batteryVoltage.menu"));
            // The date-time cell style uses a localized format pattern.
            var csDateTime = eeh.createDateTimeStyle(i18n.getLocalizedMessage("excel.format.datetime.short.seconds"));
            List<String> xlsHeares = new ArrayList<>();
            if (showAreas) {
                xlsHeares.add(i18n.getLocalizedMessage("comp.table.header.label.gac"));
            }
            xlsHeares.add(i18n.getLocalizedMessage("comp.table.header.label.number"));
            xlsHeares.add(i18n.getLocalizedMessage("comp.table.header.label.name"));
            xlsHeares.add(i18n.getLocalizedMessage("comp.table.header.label.voltage"));
            xlsHeares.add(i18n.getLocalizedMessage("comp.table.header.label.datePdm"));
            eeh.addHeaderRow(xlsHeares);

            for (var mon : pdmVolatges) {
                eeh.addRow();
                if (showAreas) {
                    eeh.addCell().setCellValue(mon.getPdm().getZone().getArea().getName());
                }
                // powerVoltage is a Float. Need to convert to Double to write to Excel as numeric value.
                eeh.addCell().setCellValue(mon.getPdm().getNumber().intValue());
                eeh.addCell().setCellValue(mon.getPdm().getName());
                // Rounding works on the float's decimal text rather than on its binary expansion.
                // For example, 12.25f becomes "12.25", and HALF_UP at scale 1 then gives 12.3 as a
                // double.
                eeh.addCell().setCellValue(new BigDecimal(Float.toString(mon.getPowerVoltage().floatValue())).setScale(1, RoundingMode.HALF_UP).doubleValue());
                // The power timestamp is converted into the user's zone before it is written with
                // the date-time style.
                eeh.addCell(csDateTime, DateTimeUtils.toLocalDateTime(mon.getPowerTime(), timeZone));
            }
            ExcelExportHelper.autoFitColums(sheet);
            ExcelExportHelper.setHttpResponseHeaders(response, i18n.getLocalizedMessage("report.technical.powerSourceVoltage.export.fileName"));
            workbook.write(response.getOutputStream());
            response.flushBuffer();
        }
    }

    /**
     * Read list of power parameters of the selected PDMs.
     * <p>
     * The from and to parameters are interpreted according to the user timezone.
     * </p>
     * @param uiPdmSelector selected pdms as uiSelector string.
     * @param uiFrom from timestamp in user timezone
     * @param uiTo to timestamp in user timezone
     * @param user current user principle - automatically injected
     * @return {@link UiEnergyReport} witch all individual data rows as described by {@link UiEnergyReportRow}
     */
    @Transactional(readOnly = true)
    @GetMapping(path = "energy.json")
    public UiEnergyReport energyJson(@RequestParam(value = "pdms", required = false) String uiPdmSelector, @RequestParam("from") @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) LocalDateTime uiFrom, @RequestParam("to") @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) LocalDateTime uiTo, KcUser user) {
        List<Pdm> pdms = pdmFilterRepo.findBySelector(uiPdmSelector);

        var userTimeZone = user.timeZone();
        // The user's local wall-clock time gets the offset that applies at that instant. A time
        // inside a spring-forward gap moves later by the length of the gap, and in an overlap the
        // earlier offset is used.
        OffsetDateTime from = ZonedDateTime.of(uiFrom, userTimeZone).toOffsetDateTime();
        OffsetDateTime to = ZonedDateTime.of(uiTo, userTimeZone).toOffsetDateTime();

        // The choice of aggregation depends only on the span between from and to.
        var aggregation = calulateReportAggregation(from, to);
        // The time zone statement and the query run in this read-only transaction.
        List<EnergyEntryProjection> dbData = fetchEnergyReportData(pdms, from, to, userTimeZone, aggregation);
        var reportTable = dbData.stream().map(UiEnergyReportRow::new).toList();

        // The client receives the aggregation unit as lower-case text, for example "day" when
        // toString returns the constant name DAY.
        return new UiEnergyReport(reportTable, aggregation.toString().toLowerCase());
    }

    /**
     * Provides an Excel file report with power parameters of the selected PDMs.
     *
     * @param response http servlet response - automatically injected
     * @param uiPdmSelector selector string of pdms
     * @param uiFrom from timestamp in user timezone
     * @param uiTo to timestamp in user timezone
     * @param user currently logged in user - injected
     * @exception IOException servlet error writing to response.
     */
    @Transactional(readOnly = true)
    @GetMapping(path = "energy.xlsx")
    public void energyExcel(HttpServletResponse response, @RequestParam(value = "pdms", required = false) String uiPdmSelector, @RequestParam("from") @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) LocalDateTime uiFrom, @RequestParam("to") @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) LocalDateTime uiTo, KcUser user) throws IOException {
        List<Pdm> pdms = pdmFilterRepo.findBySelector(uiPdmSelector);

        var userTimeZone = user.timeZone();
        OffsetDateTime from = ZonedDateTime.of(uiFrom, userTimeZone).toOffsetDateTime();
        OffsetDateTime to = ZonedDateTime.of(uiTo, userTimeZone).toOffsetDateTime();

        var aggregation = calulateReportAggregation(from, to);
        List<EnergyEntryProjection> reportData = fetchEnergyReportData(pdms, from, to, userTimeZone, aggregation);

        boolean showAreas = securityService.hasMoreAreas();
        var eeh = new ExcelExportHelper();
        // Rounds to two decimals through Float.toString. For example, 3.125f becomes "3.125",
        // which HALF_UP turns into 3.13.
        Function<Float, Double> roundFloat = (Float raw) -> new BigDecimal(Float.toString(raw.floatValue())).setScale(2, RoundingMode.HALF_UP).doubleValue();
        // Appends a numeric cell holding the already rounded value.
        Consumer<Double> writFloatCell = (Double v) -> eeh.addCell().setCellValue(v.doubleValue());

        try (var workbook = eeh.createWorkbook()) {
            // Unlike the voltage export, the sheet name comes from a message key and not from the
            // menu label.
            var sheet = eeh.addSheet(i18n.getLocalizedMessage("report.technical.energy.export.sheetNameTemplate"));
            var csDateTime = eeh.createDateTimeStyle(i18n.getLocalizedMessage("excel.format.datetime.short.seconds"));
            List<String> xlsHeares = new ArrayList<>();
            if (showAreas) {
                xlsHeares.add(i18n.getLocalizedMessage("comp.table.header.label.gac"));
            }
            xlsHeares.add(i18n.getLocalizedMessage("comp.table.header.label.number"));
            xlsHeares.add(i18n.getLocalizedMessage("comp.table.header.label.name"));
            xlsHeares.add(i18n.getLocalizedMessage("comp.table.header.label.datePdm"));
            xlsHeares.add(i18n.getLocalizedMessage("comp.table.header.label.mcsSolar"));
            xlsHeares.add(i18n.getLocalizedMessage("comp.table.header.label.svenIn"));
            xlsHeares.add(i18n.getLocalizedMessage("comp.table.header.label.svenBat"));
            xlsHeares.add(i18n.getLocalizedMessage("comp.table.header.label.voltage"));
            eeh.addHeaderRow(xlsHeares);

            for (var reportRow : reportData) {
                eeh.addRow();
                if (showAreas) {
                    eeh.addCell().setCellValue(reportRow.getPdm().getZone().getArea().getName());
                }
                eeh.addCell().setCellValue(reportRow.getPdm().getNumber().intValue());
                eeh.addCell().setCellValue(reportRow.getPdm().getName());
                // Each row's year, month and day become midnight of that day, so month and year
                // aggregates are shown as a date inside that period.
                eeh.addCell(csDateTime, LocalDateTime.of(reportRow.getYear().intValue(), reportRow.getMonth().intValue(), reportRow.getDay().intValue(), 0, 0));
                // Values are Floats. But we need to convert them to double for writing to Excel as numeric value.
                Optional.ofNullable(reportRow.getPowMcsSol()).map(roundFloat).ifPresentOrElse(writFloatCell, eeh::addCell);
                Optional.ofNullable(reportRow.getPowSvenIn()).map(roundFloat).ifPresentOrElse(writFloatCell, eeh::addCell);
                Optional.ofNullable(reportRow.getPowSvenBat()).map(roundFloat).ifPresentOrElse(writFloatCell, eeh::addCell);
                Optional.ofNullable(reportRow.getVolAvg()).map(roundFloat).ifPresentOrElse(writFloatCell, eeh::addCell);
            }
            ExcelExportHelper.autoFitColums(sheet);
            ExcelExportHelper.setHttpResponseHeaders(response, i18n.getLocalizedMessage("report.technical.energy.export.fileName"));
            workbook.write(response.getOutputStream());
            response.flushBuffer();
        }
    }

    /**
     * Uses whole days from Duration.toDays, which truncates. For example, 89 days and 23 hours
     * gives 89, which is under 90, so DAY. Exactly 90 days gives MONTH, 1067 days still gives
     * MONTH, and from 1068 days on the result is YEAR. If to lies before from, the day count is
     * negative, which gives DAY.
     */
    private ReportAggregation calulateReportAggregation(OffsetDateTime from, OffsetDateTime to) {
        var reportDuration = Duration.between(from, to);
        if (reportDuration.toDays() < 90) {
            return ReportAggregation.DAY;
        }
        if (reportDuration.toDays() < 1068) {
            return ReportAggregation.MONTH;
        }
        return ReportAggregation.YEAR;
    }

    private List<EnergyEntryProjection> fetchEnergyReportData(Collection<Pdm> pdms, OffsetDateTime from, OffsetDateTime to, ZoneId timeZone, ReportAggregation aggregation) {
        // SET LOCAL lasts only until the current transaction ends. Because the callers are
        // transactional, the zone applies to the repository query below and then reverts. The zone
        // id text, for example "Europe/Berlin", is inserted into the statement as is.
        entityManager.createNativeQuery("SET LOCAL TIME ZONE '" + timeZone.toString() + "'").executeUpdate();
        
        // A switch expression over the enum without a default must cover every constant, so adding
        // a fourth aggregation will not compile until a case is added here.
        return switch (aggregation) {
            case ReportAggregation.DAY -> energyRepo.energyReportByDay(pdms, from, to);
            case ReportAggregation.MONTH -> energyRepo.energyReportByMonth(pdms, from, to);
            case ReportAggregation.YEAR -> energyRepo.energyReportByYear(pdms, from, to);
        };
    }

}
