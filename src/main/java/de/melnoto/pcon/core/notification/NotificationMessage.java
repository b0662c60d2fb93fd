/*
 * Base type for messages placed on a sender queue. It carries a receiver and a target type.
 * NotificationSenderThread stops when it takes a message whose type is SHUTDOWN_MARKER.
 */
package de.melnoto.pcon.core.notification;

/**
 * Put in a queue to be sent out.
 */
class NotificationMessage {
    private String receiver;
    private RecordTarget type;

    public enum RecordTarget {HUMAN, MACHINE, SHUTDOWN_MARKER}

    /**
     * Used only by shutDown, so the marker's receiver stays null.
     */
    private NotificationMessage() {
        // Bypass constructor for creating NotificationMessage.shutDown().
    }

    protected NotificationMessage(String receiver, RecordTarget type) {
        this.receiver = receiver;
        this.type = type;
    }

    public static NotificationMessage shutDown() {
        NotificationMessage nm = new NotificationMessage();
        // The type alone marks it; the sender thread checks the type before it passes a message to
        // a consumer.
        nm.setType(RecordTarget.SHUTDOWN_MARKER);
        return nm;
    }

    public String getReceiver() {
        return receiver;
    }

    public void setReceiver(String reciever) {
        this.receiver = reciever;
    }

    public RecordTarget getType() {
        return type;
    }

    public void setType(RecordTarget type) {
        this.type = type;
    }
}
