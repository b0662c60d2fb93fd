/*
 * Adds a precomputed HTTP Basic Authorization header to each outgoing SOAP request and lets
 * responses and faults pass unchanged.
 */
package de.melnoto.pcon.features.partners.pagopa;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.springframework.ws.client.WebServiceClientException;
import org.springframework.ws.client.support.interceptor.ClientInterceptor;
import org.springframework.ws.context.MessageContext;
import org.springframework.ws.transport.context.TransportContext;
import org.springframework.ws.transport.context.TransportContextHolder;
import org.springframework.ws.transport.http.HttpComponentsConnection;

/**
 * Adds an HTTP Basic Authorization header to the requests sent to pagoPA's API.
 */
class BasicAuthInterceptor implements ClientInterceptor {
    private final String authHeader;

    public BasicAuthInterceptor(String username, String password) {
        // The header is built once: for username "a" and password "b", the UTF-8 bytes of "a:b"
        // encode to "YTpi", giving "Basic YTpi".
        String token = Base64.getEncoder()
                .encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8));
        this.authHeader = "Basic " + token;
    }

    @Override
    public boolean handleRequest(MessageContext messageContext)
            throws WebServiceClientException {
        TransportContext context = TransportContextHolder.getTransportContext();
        // The cast assumes the HttpComponents transport, which PagoPaConfiguration installs for
        // its gateway.
        HttpComponentsConnection conn = (HttpComponentsConnection) context.getConnection();
        try {
            conn.addRequestHeader("Authorization", authHeader);
            // Returning true lets the interceptor chain and the send continue.
            return true;
        } catch (IOException e) {
            // handleRequest may only throw WebServiceClientException, so the checked IOException
            // is rethrown unchecked.
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public boolean handleResponse(MessageContext messageContext) {
        // Returning true keeps response processing going without inspecting the message.
        return true;
    }

    @Override
    public boolean handleFault(MessageContext messageContext) {
        // Faults are likewise passed on untouched.
        return true;
    }

    @Override
    public void afterCompletion(MessageContext messageContext, Exception ex)
            throws WebServiceClientException {
    }
}
