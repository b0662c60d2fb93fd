/*
 * Binds one area's EasyPark settings (switch, general data, gateway credentials, zone mapping,
 * stored token info) and turns them into payment-registration tasks and an error e-mail target for
 * the shared partner code.
 */
package de.melnoto.pcon.features.partners.easy_park;

import de.melnoto.pcon.features.partners.ForeignRegisterConfig;
import de.melnoto.pcon.features.partners.PartnerConfiguration;
import de.melnoto.pcon.model.PaymentTransaction;

import java.util.List;

import org.springframework.context.ApplicationContext;

public record EpConfigDto (
        boolean enabled,

        EpConfigGeneral general,

        EpConfigAuth auth,

        List<EpConfigZone> zones,

        /** Save JWT info. */
        EpConfigJwt jwt
) implements PartnerConfiguration, ForeignRegisterConfig  {

    @Override
    public Runnable createPaymentRegistrationTask(PaymentTransaction pt, ApplicationContext applicationContext) {
        // Asks the context for a new EpImportPaymentTask bean, handing this config and the payment
        // over as constructor arguments, so every payment gets its own task instance.
        return applicationContext.getBean(EpImportPaymentTask.class, this, pt);
    }

    @Override
    public String errorEmail() {
        return this.general.errorEmail();
    }
}
