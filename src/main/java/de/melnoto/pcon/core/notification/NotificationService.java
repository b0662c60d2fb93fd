package de.melnoto.pcon.core.notification;

import de.melnoto.pcon.config.security.auth.KcUser;
import de.melnoto.pcon.core.msg_fw.MessageForwardingRuleDefinition;
import de.melnoto.pcon.core.notification.sms.SmsService;
import de.melnoto.pcon.core.notification.sms.SmsUtils;
import de.melnoto.pcon.model.StatusMessage;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;
import jakarta.mail.Address;
import jakarta.mail.Message;
import jakarta.mail.internet.MimeMessage;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.health.contributor.Health;
import org.springframework.boot.health.contributor.HealthIndicator;
import org.springframework.stereotype.Service;

/**
 * Service to handle outgoing messages over different channels e.g. E-Mail or
 * SMS.<br>
 * Allowed recipient types are: e-mail, SMS. This depends on the notification
 * channel.<br>
 * Recipients can be formatted as following:<br>
 * {@code [PREFIX:]VALUE}<br>
 * The optional prefix must contain only the type name ({@code TO}, {@code CC}
 * or {@code BCC}) with possible lower case letters and be separated from the
 * {@code VALUE} with a colon ("{@code :}"). The {@code PREFIX} identifies the
 * recipient type. E.g. "{@code CC:}".
 */
@Slf4j
@Service
public class NotificationService implements HealthIndicator {

    /**
     * Maximum number of unsent messages waiting in the queue.
     */
    private static final int QUEUE_LENTGTH = 500;

    /**
     * Pattern to identify e-mail addresses in format [TYPE:]ADDRESS.
     */
    private final static Pattern EMAIL_PATTERN = Pattern
        .compile("((?<type>(\\w+)):)?(?<email>[\\w\\d\\.\\-_]+@[\\w\\d\\.\\-_]+)");
    
    /**
     * Pattern to identify phone numbers.
     */
    private final static Pattern PHONE_PATTERN = Pattern.compile("\\+?[\\d\\s\\(\\)\\-]+");

    /** Queue with e-mails waiting to be sent. */
    private BlockingQueue<NotificationMessageMail> mailQueue =
        new LinkedBlockingQueue<>(QUEUE_LENTGTH);
    /** Queue with SMS waiting to be sent. */
    private BlockingQueue<NotificationMessageSms> smsQueue = new LinkedBlockingQueue<>(QUEUE_LENTGTH);
    /**
     * Thread which is responsible to send messages from {@link #mailQueue}.
     */
    private NotificationSenderThread<NotificationMessageMail> mailSender;
    /**
     * Thread which is responsible to send messages from {@link #smsQueue}.
     */
    private NotificationSenderThread<NotificationMessageSms> smsSender;

    /** SMS service to be used. */
    @Autowired
    private SmsService smsService;
    /** E-Mail sending service. */
    @Autowired
    private MailSenderService mailSenderService;
    /** Templating engine service to compose messages. */
    @Autowired
    private TemplatingEngineService templatingEngineService;

    /**
     * Method called by Spring to initialize the service.
     */
    @PostConstruct
    void intit() {
        // init and start mail sender
        this.mailSender = new NotificationSenderThread<>("mail-sender", mailQueue,
            mailSenderService::sendMessage);
        // init and start sms sender
        this.smsSender = new NotificationSenderThread<>("sms-sender", smsQueue,
            msg -> smsService.send(msg.getReceiver(), msg.getText()));
        // Both senders are built before either starts, so the lambdas capture services that Spring
        // has already injected by the time this runs.
        this.mailSender.start();
        this.smsSender.start();

        log.info("Notification service started.");
        // remainingCapacity() on an empty queue equals QUEUE_LENTGTH, 500, so these lines show the
        // configured limit.
        log.trace(" + Mail queue capacity {}.", mailQueue.remainingCapacity());
        log.trace(" + SMS  queue capacity {}.", smsQueue.remainingCapacity());
    }

    /**
     * Stops the notification service.<br>
     * This method waits up to 10 minutes for each sender to finish.
     */
    @PreDestroy
    public void stop() {
        // The sizes are read before shutdown and are only a snapshot; producers may still add
        // messages until the senders stop.
        log.info("Waiting for {} e-mails and {} SMS to be sent (max 1 minute).",
            mailQueue.size(), smsQueue.size());
        try {
            // Shutdown is requested before join, so even if the wait is interrupted the sender has
            // already been asked to stop.
            mailSender.shutDown();
            // join(10 * 60 * 1000) waits at most 600000 ms and then returns even if the thread is
            // still running, so the next log line does not prove that every mail was sent.
            mailSender.join(10 * 60 * 1000);
            log.info("All e-mails has been sent.");
        } catch (InterruptedException e) {
            log.error("Failed to finish mail sender properly. Some messages may be lost.", e);
            // Restores the interrupt flag for the caller; the SMS join below then throws at once,
            // but its shutDown call still runs first.
            Thread.currentThread().interrupt();
        }
        try {
            smsSender.shutDown();
            // Same 600000 ms limit as the mail sender; both waits together can take up to 20
            // minutes.
            smsSender.join(10 * 60 * 1000);
            log.info("All SMS has been sent.");
        } catch (InterruptedException e) {
            log.error("Failed to finish SMS sender properly. Some messages may be lost.", e);
            Thread.currentThread().interrupt();
        }
        log.info("Notification service finished.");
    }

    /**
     * Sends an e-mail with simple text message.
     *
     * @param recipients
     *            a list of receivers of the message. They can either be comma
     *            separated, semicolon separated or separated with a white space.
     * @param subject
     *            subject of the message
     * @param body
     *            body of the message
     * @see #splitRecievers(String)
     */
    public void sendEmail(String recipients, String subject, String body) {
        // we are doing it to remove commas and other special chars
        String receiversReal =
            splitRecievers(recipients).stream().collect(Collectors.joining(" "));

        if (log.isTraceEnabled() && !Strings.CS.equals(recipients, receiversReal)) {
            log.trace("Real receiver is '{}'.", receiversReal);
        }

        MimeMessage mimeMessage = templatingEngineService
            .composePlainTextMessage(receiversReal, subject, body);
        // Queueing happens only in the MimeMessage overload, so both entry points share the queue
        // limit and the error handling.
        sendEmail(mimeMessage);
    }

    /**
     * Sends an e-mail from a given message.
     *
     * @param mimeMessage
     *            the message to add to the queue.
     */
    public void sendEmail(MimeMessage mimeMessage) {
        try {
            // add() throws IllegalStateException once 500 mails are waiting; the catch below logs
            // it and the mail is dropped, so callers never see the failure.
            mailQueue.add(NotificationMessageMail.forHuman(mimeMessage));
            if (log.isDebugEnabled()) {
                String recepients = Arrays.stream(mimeMessage.getAllRecipients())
                    .map(Address::toString).collect(Collectors.joining(","));
                log.debug("E-mail for '{}' added to a queue. There are {} e-mails waiting.",
                    recepients, mailQueue.size());
            }
        } catch (Exception e) {
            // Any exception stops here and is not rethrown, which keeps notification problems from
            // aborting the caller.
            log.error("Failed to add an e-mail to queue.", e);
        }
    }

    /**
     * Sends an e-mail to notify a service user or administrator about some
     * processes.<br>
     * The difference between {@link #sendEmail(String, String, String)} and this
     * method is that it automatically adds the system host name and IP, so that,
     * administrator can separate, which service this message came from.
     *
     * @param recievers
     *            a list of receivers of the message. They can either be comma
     *            separated, semicolon separated or separated with a white space.
     * @param subject
     *            subject of the message
     * @param text
     *            body of the message
     * @see #sendEmail(String, String, String)
     */
    public void sendServiceEmail(String recievers, String subject, String text) {
        // These defaults stay in the subject when the local host cannot be resolved.
        String hostName = "<unknown>";
        String inetAddressStr = "<unknown>";

        try {
            InetAddress inetAdress = InetAddress.getLocalHost();
            inetAddressStr = inetAdress.toString();
            hostName = inetAdress.getHostName();
        } catch (UnknownHostException e) { /* do nothing */ }
        String subjectNew = String.format("[PControl %s (%s)] %s", hostName, inetAddressStr, subject);
        sendEmail(recievers, subjectNew, text);
    }

    /**
     * Sends a SMS to a mobile number.
     *
     * @param reciever
     *            SMS recipient
     * @param text
     *            text of SMS (plain text)
     */
    public void sendSms(String reciever, String text) {
        // A null or empty number is rejected before queueing; other malformed numbers reach the
        // SMS service unchanged.
        if (reciever == null || reciever.isEmpty()) {
            log.error("SMS cannot be sent because the phone number is empty.");
            return;
        }

        var m = NotificationMessageSms.forHuman(reciever, text);
        try {
            // Like the mail queue, this holds at most 500 entries; when it is full, add() throws
            // and the SMS is logged and lost.
            smsQueue.add(m);
            log.debug("SMS for '{}' added to a queue. There are {} SMSs waiting.",
                m.getReceiver(), smsQueue.size());
        } catch (Exception e) {
            log.error("Failed to add a SMS to queue.", e);
        }
    }

    /**
     * Sends a status message to the recipients of a forwarding rule.
     *
     * @param rule
     *            the message forwarding rule.
     * @param status
     *            the status message to be sent.
     */
    public void sendStatusForwarding(
        final MessageForwardingRuleDefinition rule,
        final StatusMessage status
    ) {
        log.info("Status forwarding rule '{}' triggered.", rule.name());

        // Splitting on ",; " yields single tokens, which must match a whole pattern below or they
        // are dropped with a warning.
        List<String> recepients = splitRecievers(rule.receivers());
        HashMap<Message.RecipientType, List<String>> emails = new HashMap<>();
        LinkedList<String> sms = new LinkedList<>();
        // sort recipients into the right lists
        for (String recipient : recepients) {
            // Email is tried first; a token containing "@" never matches PHONE_PATTERN, so this
            // order only decides which check runs first.
            Matcher matcher = EMAIL_PATTERN.matcher(recipient);
            if (matcher.matches()) {
                emails
                    .computeIfAbsent(stringToRecipientType(matcher.group("type")), type -> new LinkedList<>())
                    .add(matcher.group("email"));
                continue;
            }
            matcher = PHONE_PATTERN.matcher(recipient);
            if (matcher.matches()) {
                // The whole token is kept, including "+", spaces or brackets allowed by
                // PHONE_PATTERN.
                sms.add(recipient);
                continue;
            }
            log.warn(
                "Unsupported recipient '{}'. Message was not sent.",
                recipient
            );
        }

        // send emails
        if (emails.size() > 0) {
            // All email recipients receive a single MimeMessage with per-type lists; no message is
            // built when no address matched.
            sendEmail(
                templatingEngineService.composeStatusForwardingMimeMessage(emails, rule, status)
            );
        }
        // send SMS
        sms.forEach(phoneNr -> {
            // The text is composed again for every number, so each SMS is built from the same rule
            // and status.
            String smsText = templatingEngineService.composeStatusForwardingSMS(rule, status);
            // The text is converted to the GSM character set before queueing, and sendSms sends it
            // unchanged.
            smsText = SmsUtils.toGsm(smsText);
            sendSms(phoneNr, smsText);
        });
    }

    /**
     * Splits a string containing addresses of recipient into N strings containing 1 address each.
     *
     * @param recipients
     *            string with recipient addresses
     * @return recipient addresses as parts of a list
     */
    public static List<String> splitRecievers(String recipients) {
        // split using comma, semicolon and space as separators
        String[] recipientArray = StringUtils.split(recipients, ",; ");
        // clean up
        return Arrays.stream(recipientArray)
            // remove surrounding white spaces
            .map(String::trim)
            // filter empty recipients
            .filter(s -> !s.isEmpty())
            .toList();
    }

    /**
     * Converts a string to {@link Message.RecipientType}.
     *
     * @param str
     *            string identifying mail recipient type ({@code TO}, {@code CC}, {@code BCC})
     * @return a recipient type
     */
    public static Message.RecipientType stringToRecipientType(String str) {
        // A missing prefix (group "type" is null) means TO.
        if (str == null) {
            str = "TO";
        }
        // The prefix is compared case-insensitively, so "cc", "Cc" and "CC" all give CC.
        var type = switch (str.toUpperCase()) {
            case "TO" -> Message.RecipientType.TO;
            case "CC" -> Message.RecipientType.CC;
            case "BCC" -> Message.RecipientType.BCC;
            default -> {
                // if an unknown recipient type is provided, then TO will be used
                log.warn("Unknown recipient type '{}'. Using 'TO' instead.", str);
                // An unknown prefix such as "XX:" still delivers the mail, as TO, and only logs a
                // warning.
                yield Message.RecipientType.TO;
            }
        };

        return type;
    }

    /**
     * Sends an e-mail with notification about an export job finished.
     *
     * @param resultFile
     *            the result file to be attached
     * @param owner
     *            the user to be addressed
     * @param locale
     *            used localization (language / country code)
     */
    public void sendExportJobDone(File resultFile, KcUser owner, Locale locale) {
        // send e-mail
        try {
            // compose message
            MimeMessage msg = templatingEngineService
                .composeLogbookExportMail(resultFile, owner, locale);
            // send message
            sendEmail(msg);
        } catch (Exception e) {
            // catch any exception not to disturb the job
            log.error("Cannot create or send e-mail message to send.", e);
        }
    }

    /**
     * Up only when every sender reports isOk(); the health details list only the failing senders.
     */
    @Override
    public Health health() {
        // Collecting sender threads in a list
        List<NotificationSenderThread<? extends NotificationMessage>> threads =
            List.of(mailSender, smsSender);
        // Check for all threads if them can send without a problem
        boolean sendersAlive = threads.stream()
            .map(NotificationSenderThread::isOk)
            .reduce(true, Boolean::logicalAnd);
        
        // return good
        if (sendersAlive) {
            return Health.up().build();
        }

        // return problematic
        Health.Builder healthBuilder = Health.down();
        // isOk() is read again here, so a sender that recovers between the two checks is left out
        // of the details.
        threads.forEach(sender -> {
            if (!sender.isOk()) {
                LinkedHashMap<String, Object> report = new LinkedHashMap<>();
                report.put("alive", sender.isAlive());
                // When no exception was recorded, "unknown" is shown instead of a null message.
                if (sender.getLastEcException() != null) {
                    report.put("error", sender.getLastEcException().getMessage());
                }
                else {
                    report.put("error", "unknown");
                }
                report.put("waiting messages", sender.numberOfMessagesInQueue());
                report.put("recovery in (s)", sender.resumedIn().getSeconds());
                // Details are keyed by thread name, i.e. "mail-sender" or "sms-sender".
                healthBuilder.withDetail(sender.getName(), report);
            }
        });
        return healthBuilder.build();
    }
}
