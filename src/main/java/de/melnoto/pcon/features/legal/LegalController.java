/*
 * Renders a Croatian invoice for one parking payment as an inline PDF. The request names the
 * payment by machine number, area, ticket number and local sale time. The machine is found first,
 * and its area's time zone turns the sale time into an instant. That instant, the machine and the
 * ticket number then locate the payment. Company details, the VAT split, card and fiscal data go
 * into a Thymeleaf context, and the rendered HTML is normalized to XHTML with Jsoup and laid out
 * to PDF by ITextRenderer. When both fiscal codes zki and jir are present, a QR code pointing at
 * the porezna.gov.hr check page is embedded as a PNG data URI.
 */
package de.melnoto.pcon.features.legal;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.client.j2se.MatrixToImageConfig;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import de.melnoto.pcon.features.bonus.utils.JsonUtils;
import de.melnoto.pcon.model.Area;
import de.melnoto.pcon.model.AreaCompany;
import de.melnoto.pcon.model.PaymentTransaction;
import de.melnoto.pcon.model.Pdm;
import de.melnoto.pcon.repositories.AreaCompanyRepository;
import de.melnoto.pcon.repositories.PaymentTransactionRepository;
import de.melnoto.pcon.repositories.pdm.PdmRepository;
import de.melnoto.pcon.ui.services.I18nService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URI;
import java.text.NumberFormat;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Currency;
import java.util.HashMap;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.springframework.context.MessageSource;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.server.ResponseStatusException;
import org.springframework.web.util.UriComponentsBuilder;
import org.thymeleaf.context.Context;
import org.thymeleaf.spring6.SpringTemplateEngine;
import org.xhtmlrenderer.pdf.ITextRenderer;

import tools.jackson.core.type.TypeReference;
import tools.jackson.databind.node.ObjectNode;

@Controller
@RequestMapping("/legal")
public class LegalController {

    /**
     * Width and height of the QR bitmap; with MARGIN set to 0 the code fills the whole square.
     */
    private static final int QR_CODE_IMAGE_SIZE_PX = 90;
    /**
     * ARGB colors: opaque black modules on an opaque white background.
     */
    private static final MatrixToImageConfig QR_CODE_MONOCHROME_CONFIG = new MatrixToImageConfig(0xFF000000, 0xFFFFFFFF);
    /**
     * Format of the datv parameter in the QR URL: eight date digits, an underscore and four time
     * digits.
     */
    private static final DateTimeFormatter HR_QR_DATE_FORMATTER = DateTimeFormatter.ofPattern("yyyyMMdd_HHmm");
    /**
     * The QR date is always given in this zone, whatever the area's own time zone is.
     */
    private static final ZoneId HR_TIME_ZONE_ID = ZoneId.of("Europe/Zagreb");

    private final MessageSource messageSource;
    private final SpringTemplateEngine templateEngine;

    private final PaymentTransactionRepository payRepo;
    private final PdmRepository pdmRepo;
    private final AreaCompanyRepository areaCompanyRepo;

    private final I18nService i18nService;
    
    public LegalController(
        MessageSource messageSource,
        SpringTemplateEngine templateEngine,
        PaymentTransactionRepository payRepo,
        PdmRepository pdmRepo,
        AreaCompanyRepository areaCompanyRepo,
        I18nService i18nService) 
    {
        this.messageSource = messageSource;
        this.templateEngine = templateEngine;
        this.payRepo = payRepo;
        this.pdmRepo = pdmRepo;
        this.areaCompanyRepo = areaCompanyRepo;
        this.i18nService = i18nService;    
    }

    @ResponseBody
    @GetMapping("/invoice.pdf")
    @Transactional(readOnly = true)
    ResponseEntity<byte[]> generateInvoicePdfNew(
            Locale locale, 
            @RequestParam(name = "pdm") int pdmNr,
            @RequestParam(name = "gac") int areaNr,
            @RequestParam int tin, 
            @RequestParam(name = "tim") LocalDateTime sellTimeLocal) {

        // The request locale is replaced, so every invoice is rendered in Croatian; Locale.of
        // lowercases the language and uppercases the country, giving hr_HR.
        locale = Objects.requireNonNull(Locale.of("HR", "hr"));

        String timeFormat = messageSource.getMessage(
            "page.legal.invoice.format.fullDateAndTime",
            null,
            locale
        );
        
        // The pattern comes from the message bundle, so a missing key makes getMessage throw
        // NoSuchMessageException before any lookup runs.
        DateTimeFormatter dtf = DateTimeFormatter.ofPattern(timeFormat);
        
        // Looked up by machine number together with area; no match ends the request with 404.
        Pdm pdm = pdmRepo.findByNumberAndZoneAreaId(pdmNr, areaNr)
            .orElseThrow(() -> new ResponseStatusException(HttpStatus.NOT_FOUND, "Paring machine not found"));

        ZoneId zoneId = ZoneId.of(pdm.getZone().getArea().getTimeZoneName());

        // tim has no offset, so it is read as wall-clock time in the area's zone; atZone moves a
        // time in a DST gap forward and takes the earlier offset in an overlap.
        OffsetDateTime sellTime = sellTimeLocal.atZone(zoneId).toOffsetDateTime();

        // find parking ticket (pay)
        PaymentTransaction pay = payRepo.findByPdmAndTicket(pdm, sellTime, tin)
            .orElseThrow(() -> new ResponseStatusException(HttpStatus.NOT_FOUND, "Parking ticket not found"));

        Area area = pdm.getZone().getArea();

        // An area without its own company record gets defaults built from the area itself; the
        // repository is keyed by area id.
        AreaCompany ac = areaCompanyRepo.findById(area.getId()).orElseGet(() -> AreaCompany.createDefault(area));

        // Stored as a whole percentage; scaling by ten to the minus two gives a fraction, e.g. 25
        // becomes 0.25.
        BigDecimal vat = ac.getVatPercent().scaleByPowerOfTen(-2);

        NumberFormat currencyFormatter = NumberFormat.getCurrencyInstance(locale);
        // The payment currency must be a valid ISO 4217 code, or Currency.getInstance throws
        // IllegalArgumentException.
        currencyFormatter.setCurrency(Currency.getInstance(pay.getCurrency()));

        // The percent format multiplies by 100 and keeps up to two fraction digits, e.g. 0.25
        // prints as 25 %.
        NumberFormat percentFormatter = NumberFormat.getPercentInstance(locale);
        percentFormatter.setMaximumFractionDigits(0);
        percentFormatter.setMaximumFractionDigits(2);

        Context context = new Context(locale);

        context.setVariable("companyName", ac.getName());
        // Contact text is split into lines so the template can print them one per line.
        context.setVariable("companyContact", ac.getContact().lines().toList());
        context.setVariable("companyLegalId", ac.getCompanyNumber());
        context.setVariable("companyTaxId", ac.getVatNumber());

        context.setVariable("town", pdm.getZone().getArea().getName());
        context.setVariable("zone", pdm.getZone().getName());
        context.setVariable("place", pdm.getName());

        // Stored times carry offsets; they are shown as wall-clock time in the area's zone.
        context.setVariable("startDt", pay.getId().getPdmTime().atZoneSameInstant(zoneId).toLocalDateTime().format(dtf));
        context.setVariable("endDt", pay.getParkEndTime().atZoneSameInstant(zoneId).toLocalDateTime().format(dtf));

        context.setVariable("pdmNr", pdm.getNumber());
        context.setVariable("areaNr", pdm.getZone().getArea().getId());
        context.setVariable("lpn", pay.getLpn());
        context.setVariable("ticketNr", pay.getTicketNumber()); 

        String paymentTypeLocalName = i18nService.getEnumLocalText(pay.getPaymentType(), locale);
        context.setVariable("paymentMethodLocalName", paymentTypeLocalName);

        // authode holds a payment id and an app separated by '*'; without '*' the whole value is
        // the id and the app is empty.
        String paymentId = StringUtils.substringBefore(pay.getAuthode(), "*");
        context.setVariable("paymentId", paymentId);

        String paymentApp = StringUtils.substringAfter(pay.getAuthode(), "*");
        context.setVariable("paymentApp", paymentApp);

        // A null or blank payment code leaves cardNumber unset; otherwise the text after '#'
        // becomes the last group, e.g. 'x#1234' gives '**** **** **** 1234', and without '#' that
        // group is empty.
        String cardNumber = StringUtils.trimToNull(pay.getPaymentCode());
        if (cardNumber != null) {
            cardNumber = StringUtils.substringAfter(cardNumber, "#");
            
            cardNumber = "**** **** **** " + cardNumber;
            context.setVariable("cardNumber", cardNumber);
        }

        // A null data column yields an empty Optional; otherwise the JSON object is parsed once
        // and shared by both field reads below.
        Optional<ObjectNode> payData = Optional.ofNullable(pay.getData()).map(v -> JsonUtils.readValue(v, ObjectNode.class));

        Optional<String> zki = payData.flatMap(d -> Optional.ofNullable(d.get("zki")).map(v -> v.asString()));
        // Set as an Optional rather than a String, so the template receives Optional values for
        // zki and jir.
        context.setVariable("zki", zki);

        Optional<String> jir = payData.flatMap(d -> Optional.ofNullable(d.get("jir")).map(v -> v.asString()));
        context.setVariable("jir", jir);

        BigDecimal priceGross = pay.getAmount();
        // The gross amount includes VAT, so net is gross divided by one plus the rate to four
        // decimals and VAT is the remainder, e.g. 10.00 at 0.25 gives net 8.0000 and VAT 2.0000.
        BigDecimal priceNet = priceGross.divide(vat.add(BigDecimal.ONE), 4, RoundingMode.HALF_UP);
        BigDecimal priceVat = priceGross.subtract(priceNet);

        context.setVariable("vatPercent", percentFormatter.format(vat.doubleValue()));

        context.setVariable("priceGross", currencyFormatter.format(priceGross));
        context.setVariable("priceVat", currencyFormatter.format(priceVat));
        context.setVariable("priceNet", currencyFormatter.format(priceNet));

        // Reads the JSON properties of the machine's device named cpu; a missing device, null
        // properties or a missing key all end up as an empty Optional.
        Optional<HashMap<String, Object>> pdmCpuDevice = pay.getId().getPdm().getDevices().stream()
                .filter(d -> "cpu".equals(d.getDeviceName())).findAny()
                .map(d -> JsonUtils.readValue(d.getProperties(), JSON_PROPERTIES_MAP_TYPE_REF));

        // Values are cast to String, so a non-text JSON value under ISU or SP throws
        // ClassCastException.
        Optional<String> edid = pdmCpuDevice.map(d -> (String) d.get("ISU"));
        Optional<String> bpdn = pdmCpuDevice.map(d -> (String) d.get("SP"));

        edid.ifPresent(e -> context.setVariable("edid", e));
        bpdn.ifPresent(b -> context.setVariable("bpdn", b));
    
        // Missing parts become empty strings, e.g. ticket 17 with neither value gives '17/ / '.
        String transId = String.format(
            "%d/ %s/ %s", 
            pay.getTicketNumber(),
            bpdn.orElse(""),  // Add the actual BPDN value
            edid.orElse("")   // Add the actual EDID value
        );
        context.setVariable("transId", transId);


        // Both fiscal codes are required for the QR code; without them qrFina is never set.
        if (jir.isPresent() && zki.isPresent()) {

            var payZagrebTime = pay.getId().getPdmTime().atZoneSameInstant(HR_TIME_ZONE_ID).toLocalDateTime();
            // build().encode() percent-encodes the query values before toUri; izn gets the amount
            // as a double, e.g. 10.50 appears as 10.5.
            URI qrFinaUri = UriComponentsBuilder.fromPath("https://porezna.gov.hr")
                .pathSegment("rn")
                .queryParam("zki", zki.orElseThrow())
                .queryParam("datv", HR_QR_DATE_FORMATTER.format(payZagrebTime))
                .queryParam("izn", pay.getAmount().doubleValue())
                .build().encode()
                .toUri();

            String qrFinaText = qrFinaUri.toASCIIString();
            String qrFina = generateQrCodeDataUri(qrFinaText);

            context.setVariable("qrFina", qrFina);
        }

        String processedHtml = templateEngine.process("invoices/croatia", context);

        // Jsoup repairs loose HTML, and with XML syntax html() emits well-formed XHTML, which
        // ITextRenderer needs to parse the document.
        Document document = Jsoup.parse(processedHtml, "UTF-8");
        document.outputSettings().syntax(Document.OutputSettings.Syntax.xml);

        try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream();) {
            ITextRenderer renderer = new ITextRenderer();
            // Verdana is registered with Identity-H encoding so characters outside Latin-1, such
            // as č and š, can be drawn; a missing fonts/verdana.ttf makes getResource return null
            // and this line throw.
            renderer.getFontResolver().addFont(this.getClass().getClassLoader().getResource("fonts/verdana.ttf").toString(), "Identity-H", false, "Verdana");   
            renderer.setDocumentFromString(document.html());
            // layout must run before createPDF, which writes the laid-out pages into the buffer.
            renderer.layout();
            renderer.createPDF(outputStream);
            // The inline disposition lets a browser show the PDF instead of downloading it.
            return ResponseEntity.ok()
                .header("Content-Type", "application/pdf")
                .header("Content-Disposition", "inline; filename=invoice.pdf")
                .body(outputStream.toByteArray());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Encodes the text as a square QR code with medium error correction and no quiet zone, then
     * returns the PNG as a data URI that the template can use directly as an image source.
     */
    private String generateQrCodeDataUri(String qrText) {
        HashMap<EncodeHintType, Object> hints = new HashMap<>();
        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M);
        hints.put(EncodeHintType.MARGIN, 0);
        try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream();) {
            BitMatrix bitMatrix = new QRCodeWriter().encode(
                    qrText,
                    BarcodeFormat.QR_CODE,
                    QR_CODE_IMAGE_SIZE_PX,
                    QR_CODE_IMAGE_SIZE_PX,
                    hints);

            MatrixToImageWriter.writeToStream(bitMatrix,
                    "PNG",
                    outputStream,
                    QR_CODE_MONOCHROME_CONFIG);

            return "data:image/png;base64," + Base64.getEncoder().encodeToString(outputStream.toByteArray());
        } catch (WriterException e) {
            // A WriterException, e.g. text too long for a QR code, is rethrown unchecked so the
            // request fails.
            throw new IllegalStateException("Failed to generate QR code", e);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Keeps the generic HashMap<String, Object> type past erasure for the device properties read;
     * static fields are initialized when the class loads, before any request uses this one.
     */
    private static final TypeReference<HashMap<String, Object>> JSON_PROPERTIES_MAP_TYPE_REF = new TypeReference<>() {};
}
