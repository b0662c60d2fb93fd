package de.melnoto.pcon.core.notification;

import de.melnoto.pcon.config.DevelopmentProperties;

import jakarta.mail.Address;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.internet.MimeMessage;

import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.stereotype.Service;

@Service
class MailSenderService {
    private static final Logger log = LoggerFactory.getLogger(MailSenderService.class);
    /**
     * Used only when e-mail filtering is on. A recipient is kept only if its raw string ends with
     * this domain.
     */
    private static final Predicate<String> rtbAddress = address -> StringUtils.endsWith(address, "@company.example");

    @Autowired
    private DevelopmentProperties devProps;

    @Autowired
    private JavaMailSender emailSender;

    public void sendMessage(NotificationMessageMail msg) {
        long sendStart = System.currentTimeMillis();
        MimeMessage mm = msg.getMimeMessage();
        try {
            // With filtering on, each recipient header is cut down to allowed addresses before the
            // message is sent.
            if (devProps.isFilterEmails()) {
                filterRecipients(mm, Message.RecipientType.TO);
                filterRecipients(mm, Message.RecipientType.CC);
                filterRecipients(mm, Message.RecipientType.BCC);
            }
            emailSender.send(msg.getMimeMessage());
            // The recipient string and subject are built only when debug logging is on.
            if (log.isDebugEnabled()) {
                String recipientsStr = Arrays.stream(msg.getMimeMessage().getAllRecipients())
                        .map(Address::toString).collect(Collectors.joining(","));
                String subject = msg.getMimeMessage().getSubject();
                long duration = System.currentTimeMillis() - sendStart;
                log.debug("Message was sent to {} (Subject: {}), {} ms).", recipientsStr, subject, duration);
            }
        } catch (Exception e) { // NOSONAR Intentional, method must not throw any Exception.
            // Don't re-throw the Exception here, there is no one to catch it anyway.
            if (log.isErrorEnabled()) {
                long procDuration = System.currentTimeMillis() - sendStart;
                String emsg = "E-mail sub-system failed to process the request (took " + procDuration + " ms).";
                log.error(emsg, e);
            }
        }
    }

    /**
     * Filters recipients according to {@link #devProps}. Eliminates all recipients that not match given address
     * pattern. See {@link #rtbAddress}.
     * @param msg      the message to filter recipients in (gets modified in place).
     * @param recvType relevant recipients.
     */
    void filterRecipients(MimeMessage msg, Message.RecipientType recvType) {
        try {
            // getHeader joins multiple header lines with ",", so one split covers all recipients
            // of this type.
            String headerContent = msg.getHeader(recvType.toString(), ",");
            if (StringUtils.isEmpty(headerContent)) {
                // The message does not have a header for given recipient type.
                return;
            }

            // Split given content at "," trim content, filter content items and check for removed content
            List<String> headerValue = Arrays.stream(StringUtils.split(headerContent, ",")).map(String::trim).toList();
            // Matching is on the trimmed raw entry, so an entry written as "Name <user@...>" ends
            // with ">" and is removed.
            List<String> accepted = headerValue.stream().filter(rtbAddress).toList();
            // The header is rewritten only when something was removed; otherwise it is left as is.
            if (headerValue.size() > accepted.size()) {
                // At least one recipient was filtered out.
                msg.setRecipients(recvType, accepted.stream().collect(Collectors.joining(",")));
                if (log.isWarnEnabled()) {
                    List<String> removed = headerValue.stream().filter(address -> !accepted.contains(address)).toList();
                    log.warn("Unsafe addresses were remove from '{}' header ({}).", recvType, removed);
                }
            }
        } catch (MessagingException e) {
            // Unchecked, so it reaches the catch in sendMessage; the message is then not sent and
            // the failure is only logged.
            throw new IllegalArgumentException("Cannot update recipients of type " + recvType + ".", e);
        }
    }
}
