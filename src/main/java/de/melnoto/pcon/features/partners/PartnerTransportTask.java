package de.melnoto.pcon.features.partners;

/**
 * Task that transports (registers) payments to a foreign register.
 * <p>
 * Implementors SHOULD call {@link #sendTaksRejectedEmail()} if any of the
 * prerequisites, usually configuration, is not met to execute the task.
 * <p>
 * Implementors SHOULD append {@link #signature()} to their email text. They
 * SHOULD use {@link PartnerUtils#composePaymentRegistrationErrorMessageBody(Exception, de.melnoto.pcon.model.PaymentTransaction, Object, Object, String)}
 * to compose an email error message body.
 * <p>
 * Tasks are created by
 * {@link ForeignRegisterConfig#createPaymentRegistrationTask(de.melnoto.pcon.model.PaymentTransaction, org.springframework.context.ApplicationContext)}.
 *
 * @see PaymentForeignRegisterService
 * @see ForeignRegisterConfig
 *
 */
public interface PartnerTransportTask extends Runnable {

    /**
     * Sends an email about a rejected task execution to the
     * configured recipient.
     */
    void sendTaksRejectedEmail();

    /**
     * @return a themed email signature string
     */
    default String signature() {
        // The text begins with two line breaks, so it can be appended straight after a message
        // body. It ends without a trailing line break. Implementations may override this method to
        // supply a different signature, and the text is in German.
        return  "\n\nMit den besten Grüßen aus Musterstadt\n"
                + "\nParking Helpdesk"
                + "\nParkscheinautomaten | Technischer Support"
                + "\n\nBeispiel GmbH & Co. KG"
                + "\nMusterweg 1"
                + "\n12345 Musterstadt"
                + "\nDeutschland"
                + "\n\nTel. +49 0000 0000-000"
                + "\nFax +49 0000 0000-00"
                + "\nhelpdesk@company.example"
                + "\nwww.company.example"
                + "\n"
                + "\nKommanditgesellschaft"
                + "\nAmtsgericht Musterstadt HRA 0000"
                + "\nPers. haftende Gesellschafterin:"
                + "\nBeispiel Beteiligungs GmbH"
                + "\nAmtsgericht Musterstadt HRB 0000"
                + "\nGeschäftsführer:"
                + "\nMax Mustermann, Erika Musterfrau";
    }
}
