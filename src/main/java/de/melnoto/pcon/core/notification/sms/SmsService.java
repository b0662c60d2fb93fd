package de.melnoto.pcon.core.notification.sms;

import java.util.regex.Pattern;

/**
 * A message counts as machine-sent when ';WIW', one or more digits and ';' appear anywhere in it,
 * e.g. 'Ping;WIW42;ok'.
 */
public interface SmsService {
    // identifies messages which are sent automatically (machine messages)
    public final Pattern MACHINE_SMS_PATTERN = Pattern.compile(";WIW\\d+;");

    /**
     * sender id for the SMS
     */
    public final static String SENDER_ID = "P-Control";

    /**
     * Sends the given text message to the given receiver.
     * 
     * @param receiver receiver phone number
     * @param message message text
     * @return success or failure
     */
    public boolean send(String receiver, String message);
}
