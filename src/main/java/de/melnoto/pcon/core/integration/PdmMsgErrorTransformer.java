package de.melnoto.pcon.core.integration;

import com.google.common.base.Joiner;

import de.melnoto.pcon.config.CompatibilityProperties;
import de.melnoto.pcon.core.services.pdm_in.ServerResponse;
import de.melnoto.pcon.core.services.pdm_in.ServerResponseBuilder;

import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.spi.LoggingEventBuilder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.NestedExceptionUtils;
import org.springframework.integration.transformer.Transformer;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessagingException;
import org.springframework.messaging.support.ErrorMessage;
import org.springframework.messaging.support.MessageBuilder;

/**
 * Transforms all incoming Errors/RuntimeExceptions from the message processing Flow into PDM-Response.
 */
public class PdmMsgErrorTransformer implements Transformer {

    private static final Logger log = LoggerFactory.getLogger(PdmMsgErrorTransformer.class);

    private static final org.slf4j.Logger logRejected = LoggerFactory.getLogger("de.melnoto.pcontrol.audit.rejected");

    private static final Pattern PSA_PATTERN = Pattern.compile("PSA(\\d+);");

    private static final Pattern GAC_PATTERN = Pattern.compile("GAC(\\d+);");

    public static final Pattern PDM_5 = Pattern.compile("VER *5\\."); // not persnickety about whitespace, accept missing (also for 5 with 2-digit)

    @Autowired
    private CompatibilityProperties compatibilityProperties;

    @Override
    public Message<?> transform(Message<?> inMsg) {
        // retrieve request message
        ErrorMessage errorMessage = (ErrorMessage) inMsg;
        // The error-channel payload is the throwable; any input that is not an ErrorMessage fails
        // this cast.
        Throwable ex = (Throwable) errorMessage.getPayload();
        var srb = new ServerResponseBuilder(IntegrationConsts.PDM_MESSAGE_ENCODING);
        // retrieve reqest text
        Optional<String> pdmRequest = Optional.empty();
        // Only a MessagingException carries the failed message. So request text, PSA/GAC echo and
        // the rejected-request audit log exist only in this branch.
        if (ex instanceof MessagingException messagingEx) {
            pdmRequest = Optional.ofNullable(messagingEx.getFailedMessage())
                    .map(m -> m.getHeaders().get("reqText", String.class));
            // process cause
            if (messagingEx.getCause() instanceof PdmMessageProcessionException e) {
                // exception knows exactly what to do
                srb.append(e.getResponseMap());
            } else {
                // regular errors, returning end of the cause chain
                var mse = NestedExceptionUtils.getMostSpecificCause(ex);
                // A blank cause message shows as "(empty)", so ERM never ends in a bare "Type: ".
                String exMsg = "";
                if (StringUtils.isBlank(mse.getMessage())) {
                    exMsg = "(empty)";
                } else {
                    // not blank
                    exMsg = mse.getMessage();
                }
                String errorMsg = mse.getClass().getSimpleName() + ": " + exMsg;
                String pdmErrorMsg = MessageFunctions.formatErrorMessageForPdmMnemonic(errorMsg);
                srb.append("ERM", pdmErrorMsg);
            }
            // extract system information
            findRegexMnemonicInt(PSA_PATTERN, pdmRequest).ifPresent(p -> srb.append("PSA", p.intValue()));
            // PSA and GAC come from the raw request text by regex, so they work even when the map
            // was never built; "PSA42;" yields 42.
            findRegexMnemonicInt(GAC_PATTERN, pdmRequest).ifPresent(g -> srb.append("GAC", g.intValue()));
        } else {
            // only the most specific cause
            String errorMsg = NestedExceptionUtils.getMostSpecificCause(ex).getMessage();
            // errorMsg may be null here; formatting turns it into an empty string.
            String pdmErrorMsg = MessageFunctions.formatErrorMessageForPdmMnemonic(errorMsg);
            srb.append("ERM", pdmErrorMsg);
        }
        // logging
        pdmRequest.ifPresent(r -> logRejectedMessage(r, ex));
        // PDM response
        ServerResponse serverResponse = srb.build();
        log.error("<<< : {}", serverResponse);
        return MessageBuilder
                .withPayload(serverResponse)
                .copyHeaders(errorMessage.getHeaders())
                .build();
    }

    private void logRejectedMessage(String pdmRequest, Throwable th) {
        LoggingEventBuilder logMain = log.atError();
        // With mutePdm5Error, requests matching VER 5 log at debug on the main logger; the audit
        // logger below still records them.
        if (compatibilityProperties.isMutePdm5Error() && PDM_5.matcher(pdmRequest).find()) {
            // no error for old PDMs
            logMain = log.atDebug();
        }
        logMain
                .setMessage("Failed to process message '{}'.\n{}")
                .addArgument(pdmRequest)
                .addArgument(filterRtbFrames(th))
                .log();
        // The audit logger writes the request at error, the cause at info and the filtered trace
        // at debug, so its level decides the detail.
        logRejected.error(pdmRequest);
        logRejected.atInfo().setMessage("Cause: {}")
                .addArgument(NestedExceptionUtils.getMostSpecificCause(th).getMessage())
                .log();
        logRejected.atDebug().setMessage("StackTrace:\n{}")
                .addArgument(filterRtbFrames(th))
                .log();
    }

    /**
     * Removes all stack trace entries, which not came from the domain eg. every start with de.melnoto.
     */
    public static String filterRtbFrames(Throwable ex) {
        // Keeps header lines, "Caused by" lines and de.melnoto frames. Each run of other tab-indented
        // frames collapses into one marker, so 3 library frames followed by a de.melnoto frame give
        // "skipped 3 frames" and then that frame.
        final String[] frames = ExceptionUtils.getStackFrames(ex);
        int nrOfSkippedFrames = 0;
        List<String> result = new LinkedList<>();
        for (int i = 0; i < frames.length; i++) {
            var frame = frames[i];
            if (frame.startsWith("\t") && !frame.trim().startsWith("at de.melnoto")) {
                nrOfSkippedFrames++;
            } else {
                if (nrOfSkippedFrames > 0) {
                    result.add("\t ... skipped " + nrOfSkippedFrames + " frames ... ");
                }
                result.add(frame);
                nrOfSkippedFrames = 0;
            }
        }
        // Adds the marker for a run of skipped frames at the very end.
        if (nrOfSkippedFrames > 0) {
            result.add("\t ... skipped " + nrOfSkippedFrames + " frames ... ");
        }
        return Joiner.on("\n").join(result);
    }

    /**
     * Finds a regex with a numeric group from the given text.
     */
    static Optional<Integer> findRegexMnemonicInt(Pattern pat, Optional<String> text) {
        // Only the first match counts; a digit run too large for int yields an empty result.
        if (text.isEmpty()) {
            return Optional.empty();
        }
        var m = pat.matcher(text.orElseThrow());
        if (m.find()) {
            try {
                return Optional.of(Integer.parseInt(m.group(1)));
            } catch (NumberFormatException e) {
                return Optional.empty();
            }
        }
        return Optional.empty();
    }
}
