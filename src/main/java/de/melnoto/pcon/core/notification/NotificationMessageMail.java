package de.melnoto.pcon.core.notification;

import jakarta.mail.internet.MimeMessage;

class NotificationMessageMail extends NotificationMessage {
    private MimeMessage mimeMessage;

    private NotificationMessageMail(String receiver, RecordTarget type) {
        super(receiver, type);
    }

    /**
     * Mail is always tagged HUMAN here. Filtering and sending work on the MIME message's own
     * recipient headers.
     */
    public static NotificationMessageMail forHuman(MimeMessage mimeMessage) {
        // The receiver is not used here (the target is given by the mimeMessage only).
        NotificationMessageMail m = new NotificationMessageMail("NOT USED", RecordTarget.HUMAN);
        m.mimeMessage = mimeMessage;
        return m;
    }

    public MimeMessage getMimeMessage() {
        return mimeMessage;
    }
}
