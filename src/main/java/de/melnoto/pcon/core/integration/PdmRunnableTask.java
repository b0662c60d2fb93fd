/*
 * Processes one raw PDM message as a Runnable. It asks MessageParserService for a ServerResponse,
 * wraps the response in a message that carries the request's headers, and sends it to the
 * request's reply channel. Debug logging shows how long the message waited since its received
 * header; info logging shows the processing time.
 */
package de.melnoto.pcon.core.integration;

import de.melnoto.pcon.core.services.pdm_in.MessageParserService;
import de.melnoto.pcon.core.services.pdm_in.ServerResponse;

import java.time.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.integration.support.MessageBuilder;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageChannel;

public class PdmRunnableTask implements Runnable {
	
    private static final Logger log = LoggerFactory.getLogger(PdmRunnableTask.class);
    
    private Message<PdmMessageRawDto> message;
    private MessageParserService messageParserService;

    public PdmRunnableTask(Message<PdmMessageRawDto> pdmMessage
    		, MessageParserService messageParserService
    		) {
        this.message=pdmMessage;
        this.messageParserService=messageParserService;
    }

	@Override
	public void run() {
        long execStartTime = System.currentTimeMillis();

        //
        // TRACE M IN
        //
		if (log.isDebugEnabled()) {
			
            Duration waitTime = getOldness();
            
            String msgText = (String) message.getHeaders().get("reqText");
            
        	log.debug("@@@ [{}]: {}", formatTime(waitTime.toMillis()), msgText);
        }

		//
		// Process the message
        //
        ServerResponse srvResponse = messageParserService.processMessage(message);
        // Copying the headers keeps the reply channel, error channel and received stamp on the
        // response message.
        Message<ServerResponse> msg = MessageBuilder.withPayload(srvResponse).copyHeaders(this.message.getHeaders()).build();
        
		//
		// TRACE M OUT
		//
        long execTime = System.currentTimeMillis() - execStartTime;
		if (log.isInfoEnabled())
			log.info("<<< [{}]: {}", formatTime(execTime), srvResponse);

		//
		// FINALLY: Send the message out
		//
        MessageChannel replyChannel = (MessageChannel) this.message.getHeaders().getReplyChannel();
        // The reply channel header must hold a MessageChannel object; without one, the response is
        // dropped after an error is logged.
        if (replyChannel != null) {
            replyChannel.send(msg);
        } else {
            log.error("Cannot send response. Reply channel is not defined!");
        }
	}

    public Duration getOldness() {
        // A missing received header counts as 0, so the age becomes the whole current epoch time
        // in milliseconds.
        Long created = (Long) this.message.getHeaders().getOrDefault("received", 0L);
        long now = System.currentTimeMillis();
        return Duration.ofMillis(now - created);
	}

    /**
     * Right-aligns to at least three characters: 5 becomes "  5", and 1234 stays "1234".
     */
    private static String formatTime(long timeInMs) {
	    return String.format("%3d", timeInMs);
	}
}
