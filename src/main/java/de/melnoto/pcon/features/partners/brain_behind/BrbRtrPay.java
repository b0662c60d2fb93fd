/*
 * Handles the payment real-time request in both directions. The sign of the context value chooses
 * between the "redeem" and "add" use cases, and the request always carries the value's magnitude.
 * Besides the card number it reads an optional PIN and a PTS flag, then builds an encrypted token
 * from the configured user and the amount in cents. Everything is posted to
 * CU_Consume_Voucher_Terminalgroup. A reply with status "OK" is returned under "PAY". Encryption
 * or cent-conversion failures set ERC 4; partner rejections and transport errors set ERC 3.
 */
package de.melnoto.pcon.features.partners.brain_behind;

import de.melnoto.pcon.core.real_time_request.RealTimeRequest;
import de.melnoto.pcon.core.real_time_request.RealTimeRequestExecutionContext;
import de.melnoto.pcon.core.real_time_request.RealTimeRequestId;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URI;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.NoSuchPaddingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;
import org.springframework.web.client.HttpServerErrorException;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

/**
 * Execution and response parser for {@link RealTimeRequestId#BB_PAY}. Supports charging and discharging.
 *
 */
@Component
class BrbRtrPay implements RealTimeRequest {

    private static final Logger log = LoggerFactory.getLogger(BrbRtrPay.class);

    private final RestTemplate restTemplate;
    private final BrainBehindUtilService bbUtilsService;
    private final BrbConfigurationService configService;

    public BrbRtrPay(@Qualifier("rt3rdPartyApi") RestTemplate restTemplate,
                     BrainBehindUtilService bbUtilsService,
                     BrbConfigurationService configService) {
        this.restTemplate = restTemplate;
        this.bbUtilsService = bbUtilsService;
        this.configService = configService;
    }

    @Override
    public RealTimeRequestId req() {
        return RealTimeRequestId.BB_PAY;
    }

    @Override
    public Map<String, Object> execute(RealTimeRequestExecutionContext ctx) {
        var cardNumber = ctx.getLocalString("KNN");
        var pdm = ctx.global().getPdm();
        var area = ctx.global().getPdm().getZone().getArea();

        var pin = ctx.getLocalStringO("PIN");
        // If PTS is absent or 0, the value type is "amount"; any other number selects "points".
        boolean usePoints = ctx.getLocalIntegerO("PTS").orElse(0) != 0;
        BigDecimal monValue = ctx.getValue();

        var result = new HashMap<String, Object>();

        // http client configuration
        var config = configService.fetchConfigRtr(area);
        var headers = new HttpHeaders();
        headers.set("provider", config.user());
        headers.set("password", config.passwordWeb());
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.setAccept(List.of(MediaType.APPLICATION_JSON));


        // create brain behind request
        try {
            URI uri = BrbConfigurationService.createServiceUri(config.urlPrefix(), "CU_Consume_Voucher_Terminalgroup");

            // Zero does not count as charging, so a value of 0 goes out as an "add" of 0.
            boolean carging = monValue.compareTo(BigDecimal.ZERO) > 0;

            // build encrypted string
            var crypto = configService.cryptoService(config.passwordApi(), config.salt());
            // The token input is the user followed by the signed amount in cents; for example,
            // user "u1" with value -5.00 gives "u1-500". A value with more than two decimal
            // places, such as 1.234, throws ArithmeticException here and lands in the ERC 4 catch
            // below.
            var encryption = crypto.encryptBase64(config.user() + PaymentRequestBrbDto.monetaryValueToCentString(monValue));

            // The value passed is the magnitude: 12.10 goes in as 12.10 with "redeem", and -12.10
            // as 12.10 with "add". A missing PIN becomes an empty string.
            var reqDto = new PaymentRequestBrbDto(
                    cardNumber,
                    BrbConfigurationService.makeTerminalId(pdm),
                    carging ? monValue : monValue.negate(),
                    usePoints ? "points" : "amount",
                    carging ? "redeem" : "add",
                    encryption,
                    config.terminalGroup(),
                    pin.orElse("")
            );

            HttpEntity<PaymentRequestBrbDto> postHttpEntity = new HttpEntity<>(reqDto, headers);

            // send request to BB an parse response
            PaymentResponseBrbWDto paymentResponse = restTemplate.postForObject(uri, postHttpEntity, PaymentResponseBrbWDto.class);

            if (paymentResponse != null && paymentResponse.d() != null) {
                PaymentResponseBrbDto paymentDto = paymentResponse.d();
                // Only the exact status "OK" counts as success. A rejection sets ERC 3 and adds
                // ERM only when the reply carries an error text.
                if ("OK".equals(paymentDto.status())) {
                    result.put("PAY", PaymentResponsePdmDto.of(paymentDto));
                } else {
                    result.put("ERC", 3);
                    paymentDto.error().ifPresent(s -> result.put("ERM", s));
                }
            } else {
                result.put("ERC", 2);
                result.put("ERM", "Response is empty");
            }

        } catch (HttpServerErrorException.InternalServerError e) {
            // This block must stay ahead of the RestClientException block, which catches its
            // superclass.
            log.error("Brain behind server error.", e);
            result.putAll(bbUtilsService.mapInternalServerError(e));
        } catch (RestClientException e) {
            log.error("Error occurred in communication with brain behind.", e);
            result.put("ERC", 3);
        } catch (InvalidKeyException | NoSuchAlgorithmException | UnsupportedEncodingException | NoSuchPaddingException e) {
            log.error("Error occurred encryption service failed.", e);
            result.put("ERC", 4);
            result.put("ERM", e.getMessage());
        } catch (ArithmeticException e) {
            result.put("ERC", 4);
            // The message reports the rejected value together with the context's monetary scale,
            // for example a BET of 1.234 that cannot be scaled to two decimal places.
            result.put("ERM", "Value of 'BET' (" + monValue + ") can not be expressed in cents, check 'DPA' ("+ctx.getMonetaryScale()+") from PDM. Reason: "+e.getMessage()+".");
        }
        return result;
    }
}
