/*
 * An SMS notification that adds the text to the receiver and target type. The two factories differ
 * only in the target type they set.
 */
package de.melnoto.pcon.core.notification;

/**
 * {@link NotificationMessage} that is used to send SMS.
 */
class NotificationMessageSms extends NotificationMessage {

    private String text;

    public NotificationMessageSms(String receiver, String text, RecordTarget type) {
        super(receiver, type);
        this.text = text;
    }

    /**
     * Sets the target to HUMAN; forMachine below sets MACHINE.
     */
    public static NotificationMessageSms forHuman(String receiver, String text) {
        return new NotificationMessageSms(receiver, text, RecordTarget.HUMAN);
    }

    public static NotificationMessageSms forMachine(String receiver, String text) {
        return new NotificationMessageSms(receiver, text, RecordTarget.MACHINE);
    }

    public String getText() {
        return text;
    }

    /**
     * Text stays mutable after construction, like the inherited receiver and type.
     */
    public void setText(String text) {
        this.text = text;
    }
}
