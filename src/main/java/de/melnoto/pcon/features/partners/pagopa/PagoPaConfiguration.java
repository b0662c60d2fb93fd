/*
 * Defines the PagoPaWsGateway bean that the confirm and payment-status requests inject, wired to a
 * fixed endpoint with Basic authentication.
 */
package de.melnoto.pcon.features.partners.pagopa;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.oxm.jaxb.Jaxb2Marshaller;
import org.springframework.ws.client.support.interceptor.ClientInterceptor;
import org.springframework.ws.transport.http.HttpComponentsMessageSender;

@Configuration
class PagoPaConfiguration {

    @Bean
    PagoPaWsGateway ppagoPaWsGateay() {
        // One JAXB marshaller over the generated classes does both jobs: it marshals requests and
        // unmarshals responses.
        Jaxb2Marshaller marshaller = new Jaxb2Marshaller();
        marshaller.setContextPath("it.brirador.preprod");
        // An HttpComponents sender is required, since BasicAuthInterceptor casts the connection to
        // HttpComponentsConnection.
        HttpComponentsMessageSender sender = new HttpComponentsMessageSender();
        PagoPaWsGateway client = new PagoPaWsGateway();
        client.setDefaultUri("https://preprod.brirador.it:50061/WEBS_ProntoPagoTOTEM/WEBS_ProntoPagoTOTEM.asmx");
        client.setMarshaller(marshaller);
        client.setUnmarshaller(marshaller);
        client.setMessageSender(sender);
        client.setInterceptors(
                new ClientInterceptor[] { new BasicAuthInterceptor("<API_USERNAME>", "<API_PASSWORD>") });

        return client;
    }
}
