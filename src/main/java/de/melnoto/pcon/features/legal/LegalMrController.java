/*
 * Serves parking payments as PDF invoices. Two GET handlers on /legal_mr/invoice.pdf are told
 * apart by whether the request carries pdmId or pdm. One finds the payment by its composite id,
 * using the logged-in user's time zone, then checks access. The other finds it by machine and area
 * number, using the area's time zone. Both hand the payment to createInvoiceResponseEntity. That
 * method enforces the company's download cutoff, fills a Thymeleaf context, renders the invoice_mr
 * template, turns it into XML with jsoup and then into PDF bytes with ITextRenderer.
 * InvoiceCreationExceptipon thrown on the way becomes the invoice_error view.
 */
package de.melnoto.pcon.features.legal;

import de.melnoto.pcon.config.security.auth.KcUser;
import de.melnoto.pcon.config.security.auth.SecurityService;
import de.melnoto.pcon.features.bonus.utils.JsonUtils;
import de.melnoto.pcon.model.AreaCompany;
import de.melnoto.pcon.model.PaymentTransaction;
import de.melnoto.pcon.model.PaymentTransactionId;
import de.melnoto.pcon.model.Pdm;
import de.melnoto.pcon.repositories.AreaCompanyRepository;
import de.melnoto.pcon.repositories.PaymentTransactionRepository;
import de.melnoto.pcon.repositories.pdm.PdmRepository;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Currency;
import java.util.HashMap;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.MessageSource;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Controller;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.server.ResponseStatusException;
import org.springframework.web.servlet.ModelAndView;
import org.thymeleaf.context.Context;
import org.thymeleaf.spring6.SpringTemplateEngine;
import org.xhtmlrenderer.pdf.ITextRenderer;

import tools.jackson.core.type.TypeReference;
import tools.jackson.databind.node.ObjectNode;

@Controller
@RequestMapping("/legal_mr")
public class LegalMrController {

    private static final Logger log = LoggerFactory.getLogger(
            LegalMrController.class);
    /**
     * Supplies the locale-specific date-time pattern used for the start and end times on the
     * invoice.
     */
    private final MessageSource messageSource;
    private final SpringTemplateEngine templateEngine;
    private final PaymentTransactionRepository payRepo;
    private final PdmRepository pdmRepo;
    private final AreaCompanyRepository areaCompanyRepo;
    private final SecurityService securityService;

    LegalMrController(
            MessageSource messageSource,
            SpringTemplateEngine templateEngine, PaymentTransactionRepository payRepo,
            PdmRepository pdmRepo,
            AreaCompanyRepository areaCompanyRepo,
            SecurityService securityService
    ) {
        this.messageSource = messageSource;
        this.templateEngine = templateEngine;
        this.payRepo = payRepo;
        this.pdmRepo = pdmRepo;
        this.areaCompanyRepo = areaCompanyRepo;
        this.securityService = securityService;
    }

    /**
     * Catches the exception thrown by this controller's handlers and hands the reason's enum name
     * to the error page, for example NOT_FOUND or TOO_OLD.
     */
    @ExceptionHandler({InvoiceCreationExceptipon.class})
    public ModelAndView handleInvoiceNotFound(InvoiceCreationExceptipon ex) {
        log.warn("Invoice not found: {}", ex.getMessage());
        var mav = new ModelAndView("invoice_error");
        mav.addObject("reason", ex.getReason().name());
        return mav;
    }

    /**
     * Matched only when the request has a pdmId parameter. Errors here are
     * ResponseStatusExceptions, so the caller gets HTTP 404 or 403 rather than the invoice error
     * page.
     */
    @PreAuthorize("isAuthenticated()")
    @ResponseBody
    @GetMapping(value = "/invoice.pdf", params = "pdmId" )
    @Transactional(readOnly = true)
    ResponseEntity<byte[]> generateInvoicePdfFromId(
            @RequestParam int pdmId,
            @RequestParam int tracer,
            @RequestParam(name = "time") LocalDateTime sellTimeLocal,
            Locale locale,
            KcUser user
    ) {

        // Gives a reference that serves only as part of the composite payment key.
        final Pdm pdm = pdmRepo.getReferenceById(pdmId);
        // The time parameter has no zone, so it is read in the user's time zone. For example,
        // 10:00 in a zone at UTC+2 becomes 10:00+02:00.
        var sellTime = ZonedDateTime.of(sellTimeLocal, user.timeZone())
                .toOffsetDateTime();
        var ptId = new PaymentTransactionId(pdm, sellTime, tracer);
        final var pay = payRepo.findById(ptId)
                .orElseThrow(() -> {
                    return new ResponseStatusException(HttpStatus.NOT_FOUND, "Parking ticket not found");
                });
        // The check runs after the lookup, so an unknown ticket gives 404 before any 403 is
        // considered.
        if (securityService.deniedFor(pay.getId().getPdm())) {
            throw new ResponseStatusException(
                    HttpStatus.FORBIDDEN,
                    "You do not have right to access this PDM"
            );
        }

        return createInvoiceResponseEntity(pay, locale);

    }

    /**
     * Matched when the request has a pdm parameter. Failures throw InvoiceCreationExceptipon, so
     * the caller sees the invoice_error page instead of a bare status code.
     */
    @ResponseBody
    @GetMapping(value = "/invoice.pdf", params = "pdm")
    @Transactional(readOnly = true)
    ResponseEntity<byte[]> generateInvoicePdfNew(
            Locale locale,
            @RequestParam(name = "pdm") int pdmNr,
            @RequestParam(name = "gac") int areaNr,
            @RequestParam int tin,
            @RequestParam(name = "tim") LocalDateTime sellTimeLocal
    ) {

        final var pdm = pdmRepo.findByNumberAndZoneAreaId(pdmNr, areaNr)
                .orElseThrow(() -> {
                    log.info("Parking machine {}@{} was not found", pdmNr, areaNr);
                    return new InvoiceCreationExceptipon(InvoiceCreationExceptipon.Reason.NOT_FOUND);
                });
        // This variant reads the local sell time in the time zone of the machine's area, not the
        // user's.
        var zoneId = ZoneId.of(pdm.getZone().getArea().getTimeZoneName());
        var sellTime = sellTimeLocal.atZone(zoneId).toOffsetDateTime();

        final var pay = payRepo.findByPdmAndTicket(pdm, sellTime, tin)
                .orElseThrow(() -> {
                    log.info("Parking ticket {} at '{}' on PDM {}@{} was not found", tin, sellTime, pdmNr, areaNr);
                    return new InvoiceCreationExceptipon(InvoiceCreationExceptipon.Reason.NOT_FOUND);
                });

        return createInvoiceResponseEntity(pay, locale);

    }

    /**
     * Shared by both endpoints, given a payment that was already found.
     */
    ResponseEntity<byte[]> createInvoiceResponseEntity(
            PaymentTransaction pay, Locale locale
    ) {
        String timeFormat = messageSource.getMessage(
                "page.legal.invoice.format.fullDateAndTime", null, locale);
        DateTimeFormatter dtf = DateTimeFormatter.ofPattern(timeFormat);
        Pdm pdm = pay.getId().getPdm();
        var zoneId = ZoneId.of(pdm.getZone().getArea().getTimeZoneName());
        var area = pdm.getZone().getArea();
        // An area with no stored company record falls back to a default built from the area, so
        // the invoice can still be rendered.
        AreaCompany ac = areaCompanyRepo.findById(area.getId())
                .orElseGet(() -> AreaCompany.createDefault(area));

        // Payments recorded before the company's cutoff are refused with reason TOO_OLD.
        if (pay.getId().getPdmTime().isBefore(ac.getDownloadInvoiceAfter())) {
            throw new InvoiceCreationExceptipon(InvoiceCreationExceptipon.Reason.TOO_OLD);
        }

        // The stored VAT is a percentage, so shifting by two decimal places turns 20 into 0.20.
        BigDecimal vat = ac.getVatPercent().scaleByPowerOfTen(-2);
        NumberFormat currencyFormatter = NumberFormat.getCurrencyInstance(locale);
        // The symbol comes from the payment's own currency code, while the locale decides
        // separators and placement.
        currencyFormatter.setCurrency(Currency.getInstance(pay.getCurrency()));
        NumberFormat percentFormatter = NumberFormat.getPercentInstance(locale);
        percentFormatter.setMaximumFractionDigits(0);
        percentFormatter.setMaximumFractionDigits(2);

        // create context
        Context context = new Context(locale);
        context.setVariable("companyName", ac.getName());
        context.setVariable("companyContact", ac.getContact().lines().toList());
        context.setVariable("companyLegalId", ac.getCompanyNumber());
        context.setVariable("companyTaxId", ac.getVatNumber());
        context.setVariable("town", pdm.getZone().getArea().getName());
        context.setVariable("zone", pdm.getZone().getName());
        context.setVariable("place", pdm.getName());
        // Stored offset times are first moved to the area's zone, so both times show local
        // wall-clock time.
        context.setVariable("startDt", pay.getId().getPdmTime()
                .atZoneSameInstant(zoneId).toLocalDateTime().format(dtf));
        context.setVariable("endDt", pay.getParkEndTime()
                .atZoneSameInstant(zoneId).toLocalDateTime().format(dtf));
        context.setVariable("pdmNr", pdm.getNumber());
        context.setVariable("areaNr", pdm.getZone().getArea().getId());
        context.setVariable("lpn", pay.getLpn());
        context.setVariable("ticketNr", pay.getTicketNumber());
        // Joins machine number, area id, payment time and trace with commas. Objects.toString
        // writes a null part as "null".
        String transId = Stream.<Serializable>of(
                        pdm.getNumber(), pdm.getZone().getArea().getId(),
                        pay.getId().getPdmTime(), pay.getId().getTrc())
                .map(value -> Objects.toString(value)).collect(Collectors.joining(","));
        context.setVariable("transId", transId);

        // Optional tax codes stored in the payment data
        Optional.ofNullable(pay.getData())
                .map(v -> JsonUtils.readValue(v, ObjectNode.class))
                .ifPresent(d -> {
                    // jir and eor both fill tax1, and zki and zoi both fill tax2. If both keys of
                    // a pair are present, the later call overwrites the earlier one.
                    addTaxData(context, d, "jir",  "tax1");
                    addTaxData(context, d, "zki",  "tax2");
                    addTaxData(context, d, "eor",  "tax1");
                    addTaxData(context, d, "zoi",  "tax2");
                });

        BigDecimal priceBrutto = pay.getAmount();
        // Net = gross / (1 + vat), kept to 4 decimals with HALF_UP, and VAT is the remainder. For
        // example, 12.00 at 0.20 gives net 10.0000 and VAT 2.0000, which the currency formatter
        // then rounds for display.
        BigDecimal priceNetto = priceBrutto.divide(vat.add(BigDecimal.ONE), 4, RoundingMode.HALF_UP);
        BigDecimal priceVat = priceBrutto.subtract(priceNetto);
        // The percent formatter multiplies by 100, so 0.20 prints as 20% in most locales.
        context.setVariable("vatPercent", percentFormatter.format(vat.doubleValue()));
        context.setVariable("priceBrutto", currencyFormatter.format(priceBrutto));
        context.setVariable("priceVat", currencyFormatter.format(priceVat));
        context.setVariable("priceNetto", currencyFormatter.format(priceNetto));

        // Tax device ids from the CPU device properties, falling back to the PDM's own values
        Optional<HashMap<String, Object>> pdmCpuDevice = pay.getId().getPdm().getDevices().stream()
                .filter(d -> "cpu".equals(d.getDeviceName()))
                .findAny()
                .map(d -> JsonUtils.readValue(d.getProperties(), JSON_PROPERTIES_MAP_TYPE_REF));
        // The cpu device's ISU property wins over the machine's own tax value. If neither exists,
        // no edid variable is set.
        pdmCpuDevice.map(d -> d.get("ISU"))
                .or( () -> Optional.ofNullable(pdm.getTaxEdid()))
                .ifPresent(edid -> context.setVariable("edid", edid));
        // Same fallback for bpdn: the cpu device's SP property first, then the machine's tax
        // value.
        pdmCpuDevice.map(d -> d.get("SP"))
                .or( () -> Optional.ofNullable(pdm.getTaxBpdn()))
                .ifPresent(edid -> context.setVariable("bpdn", edid));

        // generate PDF
        String processedHtml = templateEngine.process("invoice_mr", context);

        // The PDF renderer needs well-formed XML, so the template output is parsed and written
        // back with XML syntax.
        Document document = Jsoup.parse(processedHtml, "UTF-8");
        document.outputSettings().syntax(Document.OutputSettings.Syntax.xml);

        try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
            ITextRenderer renderer = new ITextRenderer();
            // A new renderer is built per request, so the bundled Verdana is registered each time.
            // Identity-H embeds it for Unicode glyphs.
            renderer.getFontResolver().addFont(
                    getClass().getClassLoader().getResource("fonts/verdana.ttf")
                            .toString(),
                    "Identity-H", false, "Verdana"
            );
            renderer.setDocumentFromString(document.html());
            renderer.layout();
            renderer.createPDF(outputStream);

            // The inline disposition lets a browser show the PDF instead of downloading it.
            return ResponseEntity.ok()
                    .header("Content-Type", "application/pdf")
                    .header("Content-Disposition", "inline; filename=invoice.pdf")
                    .body(outputStream.toByteArray());
        } catch (IOException e) {
            // Rethrown unchecked because the handler signature declares no checked exceptions.
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Sets the two variables only when the key exists. The name becomes the upper-cased key, so
     * "jir" is shown as JIR.
     */
    private void addTaxData(Context c, ObjectNode d, String name, String prefix) {
        Optional.ofNullable(d.get(name))
                .ifPresent(v -> {
                    c.setVariable(prefix + "Name",  name.toUpperCase());
                    c.setVariable(prefix + "Value",  v.asString());
                });
    }

    /**
     * Keeps the generic map type for Jackson when it reads a device's JSON properties.
     */
    private static final TypeReference<HashMap<String, Object>> JSON_PROPERTIES_MAP_TYPE_REF = new TypeReference<HashMap<String, Object>>() {};
}
