/*
 * Pushes one payment transaction to EasyPark's parking import service, as a prototype bean made
 * per payment from its area's config. run() finds the config zone whose rtbId matches the
 * payment's zone and either registers the payment or mails that the zone is not set up.
 * Registration builds the import request, gets an auth header from EpAuthService for the payment's
 * area and posts it. Null answers, non-success statuses and exceptions are each logged and
 * reported by e-mail to the configured error address.
 */
package de.melnoto.pcon.features.partners.easy_park;

import de.melnoto.pcon.core.notification.NotificationService;
import de.melnoto.pcon.features.partners.PartnerTransportTask;
import de.melnoto.pcon.features.partners.PartnerUtils;
import de.melnoto.pcon.model.Area;
import de.melnoto.pcon.model.PaymentTransaction;
import de.melnoto.pcontrol.utils.LoggerUtils;

import java.net.URI;
import java.text.MessageFormat;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.http.MediaType;
import org.springframework.http.RequestEntity;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Tries to send the successful {@link de.melnoto.pcon.model.PaymentTransaction} to easy park using the
 * REST service "import".
 */
@Component
@Scope("prototype")
class EpImportPaymentTask implements PartnerTransportTask {

    private static final Logger log = LoggerFactory.getLogger(EpImportPaymentTask.class);

    /**
     * Set once in the constructor and only read afterwards.
     */
    private EpConfigDto config;
    private final PaymentTransaction payment;

    @Autowired
    @Qualifier("rt3rdPartyApi")
    private RestTemplate restTemplate;

    @Autowired
    private NotificationService notificationService;

    @Autowired
    private EpAuthService epAuthService;

    /**
     * Both arguments come from EpConfigDto.createPaymentRegistrationTask through getBean.
     */
    public EpImportPaymentTask(EpConfigDto config, PaymentTransaction payment) {
        this.config = config;
        this.payment = payment;
    }

    @Override
    public void run() {
        // findAny takes some zone whose rtbId equals the payment's zone id; if none matches, or
        // the match has no areaNo, the zone-error mail is sent instead.
        this.config.zones().stream()
                .filter(z -> this.payment.getId().getPdm().getZone().getId().equals(z.rtbId()))
                .findAny()
                .filter(epz -> epz.areaNo() != null)
                .ifPresentOrElse(this::regiserPayment, this::sendZoneNotAvailableErrorMail);
    }

    /**
     * Ends in one of four outcomes: success log, null-response mail, rejection mail, or exception
     * mail; the request is built before the try so every mail can include it.
     */
    void regiserPayment(EpConfigZone epZone) {
        final EpImportRequest epImportRequest = createImportRequest(epZone);
        try {
            final EpImportResponse epImportResponse = importPayment(epImportRequest);

            // postForObject returns null when the answer has no body.
            if (epImportResponse == null) {
                log.atError()
                        .setMessage("Null response from EasyPark! Request: {}")
                        .addArgument(PartnerUtils.toJsonLikeString(this.payment, false))
                        .log();

                sendEmail(
                        "Null response from EasyPark",
                        PartnerUtils.composePaymentRegistrationErrorMessageBody(
                                null,
                                this.payment,
                                epImportRequest,
                                epImportResponse,
                                "EasyPark returned null answer."
                        )
                );
                return;
            }

            // Only the exact status SUCCESS_OK counts as success; any other value, null included,
            // goes to the rejection branch.
            if ("SUCCESS_OK".equals(epImportResponse.getStatus())) {
                log.atInfo()
                        .setMessage("Payment #{}, on behalf of {} " +
                                "in areaNo'{}', registered to EasyPark ({}).")
                        .addArgument(payment.getId())
                        .addArgument(() -> LoggerUtils.log(this.payment.getId().getPdm().getZone()))
                        .addArgument(epZone.areaNo())
                        .addArgument(this.config.general().urlBase())
                        .log();
            } else {
                if (log.isErrorEnabled()) {
                    log.error("Payment #{} registration by EasyPark failed: '{}' " +
                            "UserError: {}, TechError: {}).",
                            payment.getId(),
                            epImportResponse.getStatus(),
                            epImportResponse.getUserErrorString(),
                            epImportResponse.getTechErrorString()
                    );
                }

                sendEmail(
                        "EasyPark rejected payment registration",
                        PartnerUtils.composePaymentRegistrationErrorMessageBody(
                                null,
                                this.payment,
                                epImportRequest,
                                epImportResponse,
                                null));
            }
        } catch (Exception e) {
            // Catches anything thrown while posting, including a failed token fetch or an HTTP
            // error from the RestTemplate.
            log.atError()
                    .setMessage("Fail to register payment to EasyPark: {}")
                    .addArgument(PartnerUtils.toJsonLikeString(this.payment, false))
                    .setCause(e)
                    .log();

            sendEmail("Error by submitting payment to EasyPark",
                    PartnerUtils.composePaymentRegistrationErrorMessageBody(
                            e,
                            this.payment,
                            epImportRequest,
                            null,
                            null));
        }
    }

    /**
     * MessageFormat puts the payment JSON into {0} and the capitalized zone text into {1}.
     */
    void sendZoneNotAvailableErrorMail() {
        sendEmail("Zone is not eligible for Easy Park",
                MessageFormat.format("""
                        # Failed to register payment!

                         **Payment**
                        {0}

                        **Reason**
                        .{1} is not configured properly.""",
                        PartnerUtils.toJsonLikeString(this.payment, true),
                        StringUtils.capitalize(LoggerUtils.log(this.payment.getId().getPdm().getZone()))
                ));
    }

    /** Setup the EP request. */
    public EpImportRequest createImportRequest(EpConfigZone epZone) {
        final EpImportRequest importRequets = new EpImportRequest();
        // The id is the payment id's string form behind a fixed prefix, e.g. an id printing as 42
        // gives RTB-42.
        importRequets.setExternalParkingId("RTB-" + this.payment.getId());
        importRequets.setAreaNo(epZone.areaNo());
        importRequets.setAreaCountryCode(this.config.general().countryCode());
        // The period runs from the payment id's pdm time to the payment's park end time.
        importRequets.setStartDate(this.payment.getId().getPdmTime());
        importRequets.setEndDate(this.payment.getParkEndTime());
        importRequets.setLicenseNumber(this.payment.getLpn());
        importRequets.setSubType("NORMAL_TIME");
        importRequets.setParkingFeeInclusiveVAT(this.payment.getAmount());
        // VAT is the configured value, not computed from the amount; the optional fields stay
        // null.
        importRequets.setParkingFeeVAT(this.config.general().vat());
        importRequets.setCurrency(this.payment.getCurrency());

        return importRequets;
    }

    /** Does a REST call to the easy park API to import the payment. */
    public @Nullable EpImportResponse importPayment(final EpImportRequest body) {
        // Path: rest/resources/external-api/parkings/import
        final URI reqUri = UriComponentsBuilder.fromUriString(this.config.general().urlBase())
                .pathSegment("rest", "resources", "external-api", "parkings", "import")
                .build()
                .encode()
                .toUri();

        // The token is chosen per area, so the area comes from the payment's zone.
        final Area area = this.payment.getId().getPdm().getZone().getArea();

        final RequestEntity<EpImportRequest> reqEntity = RequestEntity.post(reqUri)
                .accept(MediaType.APPLICATION_JSON)
                .header(EpAuthService.AUTH_HEADER_NAME, epAuthService.provideAuthHeaderContent(area))
                .body(body);


        // RestTemplate takes the headers and body from the passed entity, so the auth header is
        // sent, while the target URI is the reqUri argument.
        return this.restTemplate.postForObject(reqUri, reqEntity, EpImportResponse.class);
    }

    void sendEmail(final String subject, final String body) {
        // Send notification only, if the e-mail address was set.
        if (StringUtils.isNotBlank(this.config.errorEmail())) {
            this.notificationService.sendEmail(
                    this.config.errorEmail(),
                    subject,
                    body + signature());
        } else {
            log.warn("EasyPark registration failure e-mail was not sent, "
                    + "because notification e-mail is not defined in configuration.");
        }
    }

    @Override
    public void sendTaksRejectedEmail() {
        // Sent when the executor refuses the task, so the payment can be registered by hand.
        sendEmail("Task rejected from executor.", """
                #Task for payment registration was rejected from executor!

                Payment
                %s""".formatted(PartnerUtils.toJsonLikeString(this.payment, true)));
    }
}
