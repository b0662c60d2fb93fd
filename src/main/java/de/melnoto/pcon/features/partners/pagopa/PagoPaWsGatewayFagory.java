/*
 * Builds a new SOAP client for the given URL and credentials on each call, using one JAXB
 * marshaller for both directions, an HTTP Components sender and a single credential interceptor.
 */
package de.melnoto.pcon.features.partners.pagopa;

import org.springframework.oxm.jaxb.Jaxb2Marshaller;
import org.springframework.stereotype.Service;
import org.springframework.ws.client.support.interceptor.ClientInterceptor;
import org.springframework.ws.transport.http.HttpComponentsMessageSender;

@Service
class PagoPaWsGatewayFagory {

	public PagoPaWsGateway createPagoPaGateway(String url, String user, String password) {

		Jaxb2Marshaller marshaller = new Jaxb2Marshaller();
		marshaller.setContextPath("it.brirador.preprod");

		HttpComponentsMessageSender sender = new HttpComponentsMessageSender();

		PagoPaWsGateway client = new PagoPaWsGateway();
		client.setDefaultUri(url);
		client.setMarshaller(marshaller);
		client.setUnmarshaller(marshaller);
		client.setMessageSender(sender);

		ClientInterceptor basicAuth = new BasicAuthInterceptor(user, password);
		// Replaces the client's interceptor list, so this interceptor is the only one configured.
		client.setInterceptors(new ClientInterceptor[] { basicAuth });

		return client;
	}
}
