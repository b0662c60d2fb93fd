package de.melnoto.pcon.features.partners.brain_behind;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.client.HttpServerErrorException;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.ObjectMapper;

@Service
class BrainBehindUtilService {

    @Autowired
    private ObjectMapper objectMapper;

    /**
     * Maps a 500 reply to ERC 3. ERM is the message from the JSON body, or the raw body if it
     * cannot be parsed or carries no message.
     */
    public Map<String, Object> mapInternalServerError(HttpServerErrorException.InternalServerError exception) {
        final String responseBody = exception.getResponseBodyAsString();
        String errorDescription = "";
        try {
            final ServerErrorBrbDto serverError = objectMapper.readValue(responseBody, ServerErrorBrbDto.class);
            errorDescription = serverError.message() != null ? serverError.message() : responseBody;
        } catch (JacksonException e) {
            errorDescription = responseBody;
        }
        return Map.of(
                "ERC", 3,
                "ERM", errorDescription);
    }
}
