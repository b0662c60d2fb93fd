/*
 * Sends SMS through an HTTP gateway that answers in XML, and is registered only when the gateway
 * type condition matches. After injection, checkConfiguration enables the service only if the
 * account, the password and both service types are set, and it stores the password's MD5 hex
 * digest. Each send call strips formatting from the receiver number, picks the machine or human
 * service type by the message pattern, posts a form-encoded request and maps the parsed result
 * code to a boolean. Codes 100 to 199 count as success, while any other code, I/O error or parsing
 * error returns false after logging.
 */
package de.melnoto.pcon.core.notification.sms.lox24;

import com.google.common.collect.Range;

import de.melnoto.pcon.core.notification.sms.SmsNotificationConfigurationProperties;
import de.melnoto.pcon.core.notification.sms.SmsService;

import jakarta.annotation.PostConstruct;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Conditional;
import org.springframework.stereotype.Service;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.ObjectMapper;
import tools.jackson.dataformat.xml.XmlMapper;

/**
 * SMS gateway service, implemented as XML interface of lox24.
 */
@Service("smsGateway")
@Conditional(Lox24SmsServiceCondition.class)
class Lox24SmsService implements SmsService {
    private final static Logger log = LoggerFactory.getLogger(Lox24SmsService.class);

    /**
     * default endpoint, used when pcon.sms-gateway.url is not set
     */
    private final static String HTTP_API_URL = "https://www.lox24.eu/API/httpsms.php";

    /**
     * configuration properties
     */
    @Autowired
    private SmsNotificationConfigurationProperties config;

    /**
     * service on/off
     */
    private boolean enabled = false;

    /**
     * MD5 of password
     */
    private String paswordMd5 = null;

    /**
     * Reused to parse every gateway reply into GwXmlResponseRoot.
     */
    private ObjectMapper xmlObjectMapper = new XmlMapper();

    /**
     * Dependencies arrive by field injection, so config is still null here and is first read in
     * checkConfiguration.
     */
    public Lox24SmsService() {

    }

    /**
     * Runs after injection, so config is set. Until this method passes the blank checks, enabled
     * stays false and send returns false without contacting the gateway. The URL is not checked,
     * because send falls back to the default endpoint when it is blank.
     */
    @PostConstruct
    public void checkConfiguration() {
        log.debug("Starting Lox24 sms service");

        if (StringUtils.isBlank(config.getUsername()) || StringUtils.isBlank(config.getPassword())
                || StringUtils.isBlank(config.getHumanType()) || StringUtils.isBlank(config.getMachineType())) {
            this.enabled = false;
            log.error("The Lox24 SMS service is not configured. Sending of SMS is disabled.");
            return;
        }

        // calculate MD5 of the password
        try {
            // Hashes the UTF-8 bytes of the password; the request carries only this 32-character
            // lowercase hex string, never the plain password.
            byte[] pMd5Bin = MessageDigest.getInstance("MD5").digest(config.getPassword().getBytes(StandardCharsets.UTF_8));
            this.paswordMd5 = Hex.encodeHexString(pMd5Bin);
        } catch (NoSuchAlgorithmException e) {
            // this should never happen
            log.error("MD5 algorithm doesn't exist, password is not set");
        }

        enabled = true;
    }

    @Override
    public boolean send(String receiver, String message) {

        // Set when checkConfiguration found a blank setting; no request is made in this case.
        if (!enabled) {
            log.info("Lox24: SMS was not send because the service is disabled.");
            return false;
        }

        boolean sendSuccessfully = false;

        // Kept only so the debug log can show the number as given next to the cleaned one. For
        // example, "+49 (171) 123-45 67" becomes "+491711234567", and the plus sign stays.
        String originalReciever = receiver;

        // remove whitespaces, parentheses and dashes
        receiver = receiver.replaceAll("[\\s\\(\\)\\-]", "");

        log.debug("Lox24: Sending SMS: {} -> {} [{}].", originalReciever, receiver, message);

        // find() searches the whole text, so a marker such as ";WIW42;" anywhere makes a machine
        // message with the machine service type; every other message uses the human type.
        Matcher updateSmsMatcher = SmsService.MACHINE_SMS_PATTERN.matcher(message);
        String smsType;
        if (updateSmsMatcher.find()) {
            smsType = config.getMachineType();
        } else {
            smsType = config.getHumanType();
        }

        // A new client for each call, closed by try-with-resources when the send ends.
        try (CloseableHttpClient httpClient = HttpClients.createDefault()) {

            // A null or blank configured URL falls back to the default endpoint.
            HttpPost request = new HttpPost(StringUtils.defaultIfBlank(config.getUrl(), HTTP_API_URL));

            List<NameValuePair> requestParameters = new ArrayList<>();
            requestParameters.add(new BasicNameValuePair("konto", config.getUsername()));
            // The MD5 hex digest from checkConfiguration, not the plain password.
            requestParameters.add(new BasicNameValuePair("password", paswordMd5));
            requestParameters.add(new BasicNameValuePair("service", smsType));
            requestParameters.add(new BasicNameValuePair("text", message));
            requestParameters.add(new BasicNameValuePair("from", SENDER_ID));
            requestParameters.add(new BasicNameValuePair("to", receiver));
            // Requests an XML reply, which the mapper below parses.
            requestParameters.add(new BasicNameValuePair("return", "xml"));
            requestParameters.add(new BasicNameValuePair("httphead", "0"));
            requestParameters.add(new BasicNameValuePair("action", "send"));

            // Form-encodes the parameters as UTF-8 so that non-ASCII message text is encoded
            // consistently.
            HttpEntity urlEncodedParameters = new UrlEncodedFormEntity(requestParameters, StandardCharsets.UTF_8);
            request.setEntity(urlEncodedParameters);

            CloseableHttpResponse response = httpClient.execute(request);
            HttpEntity entity = response.getEntity();

            try (
                InputStreamReader responseInputStreamReader = new InputStreamReader(response.getEntity().getContent(), StandardCharsets.UTF_8)
            ) {
                // A malformed reply throws JacksonException, which is caught below and leaves the
                // result false.
                GwXmlResponseRoot gwResponse = xmlObjectMapper.readValue(responseInputStreamReader, GwXmlResponseRoot.class);

                // Closed range, so 100 through 199 inclusive succeed, for example 100 or 102; 200
                // and above, such as 204, is a failure.
                if (Range.closed(100, 199).contains(gwResponse.getCode())) {
                    if (log.isDebugEnabled()) {
                        log.debug("Lox24: SMS sent. Result {}: ('{}' / '{}'), MessageID: {}, Cost: {}.",
                                gwResponse.getCode(), responseCodeToText(gwResponse.getCode()),
                                gwResponse.getDescription(), gwResponse.getInfo().getMsgId(),
                                gwResponse.getInfo().getCost());
                    }
                    sendSuccessfully = true;
                    log.debug("Message has been sent to {}.", receiver);
                } else {
                    // A failure reply may lack the info block, so its fields are logged only when
                    // it is present.
                    if (gwResponse.getInfo() != null) {
                        if (log.isErrorEnabled()) {
                            log.error(
                                    "Lox24: SMS failed. Result {}: ('{}' / '{}') [msgId {}, cost: {}, text: {}].",
                                    gwResponse.getCode(),
                                    responseCodeToText(gwResponse.getCode()),
                                    gwResponse.getDescription(),
                                    gwResponse.getInfo().getMsgId(),
                                    gwResponse.getInfo().getCost(),
                                    gwResponse.getInfo().getText());
                        }
                    } else {
                        if (log.isErrorEnabled()) {
                            log.error("Lox24: SMS failed. Result {}: ('{}' / '{}').",
                                    gwResponse.getCode(),
                                    responseCodeToText(gwResponse.getCode()),
                                    gwResponse.getDescription());
                        }
                    }
                    sendSuccessfully = false;
                }
            } finally {
                // Consumes the rest of the response entity even when parsing throws, so the
                // connection can be released.
                EntityUtils.consume(entity);
            }

        } catch (IOException | JacksonException e) {
            // Network and XML errors are logged with their stack trace, and sendSuccessfully keeps
            // its initial false.
            log.error("Lox24: Failed to process sms send", e);
        }

        return sendSuccessfully;
    }

    /**
     * Turns a gateway result code into readable text, used only in log messages; an unlisted code
     * such as 999 becomes "Unknown code 999.".
     */
    private String responseCodeToText(int responseCode) {

        return switch (responseCode) {
            case 100 -> "SMS transmitted successfully";
            case 101 -> "Successful query";
            case 102 -> "Command executed";
            case 200 -> "User-ID, Password or Service-ID wrong";
            case 201 -> "No Text";
            case 202 -> "No Recipient";
            case 203 -> "Text too long (>1520 characters)";
            case 204 -> "Not enough credit line / account balance";
            case 205 -> "No MMS data";
            case 206 -> "MMS file size too big";
            case 207 -> "Invalid IP";
            case 208 -> "Destination country or network is blocked";
            case 209 -> "Invalid XML-Schema";
            case 210 -> "Invalid Sender-ID";
            case 211 -> "Invalid Parameter for Encoding";
            case 300 -> "System error. Please contact support berlin@lox24.eu";
            case 301 -> "SMS could not be transmitted";
            case 302 -> "Connection error";
            case 400 -> "Maintenance! The service is not available at this time. Please try again later.";
            default -> "Unknown code " + responseCode + ".";
        };
    }
}
