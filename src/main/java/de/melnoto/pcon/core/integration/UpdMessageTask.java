/*
 * Handles one UDP datagram as a Runnable. It trims the bytes to the first STX to ETX frame, strips
 * both markers, and hands the inner bytes to UdpInGateway, tagged with the sender's address and
 * port and the reply and error channels. The channels behind the gateway are direct, so all
 * inbound processing runs on the thread that runs this task. Unframed data is only logged.
 */
package de.melnoto.pcon.core.integration;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.integration.support.MessageBuilder;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageChannel;

class UpdMessageTask implements Runnable {
	
	private static final Logger log = LoggerFactory.getLogger(UpdMessageTask.class);

	private byte[] dataFromPdm;
	private InetAddress srcAddress;
	private int srcPort;
	private IntegrationConfig.UdpInGateway gateway;

	private MessageChannel replyChannel;
	private MessageChannel errorChannel;
	
	public UpdMessageTask(byte[] data,InetAddress srcAddress, int srcPort,
			IntegrationConfig.UdpInGateway gateway,
			MessageChannel replyChannel,
			MessageChannel errorChannel) {
		this.dataFromPdm=data;
		this.srcAddress=srcAddress;
		this.srcPort=srcPort;
		this.gateway=gateway;
		this.replyChannel=replyChannel;
		this.errorChannel=errorChannel;
	}

	@Override
	public void run() {
		
		
		//
		// A. Cut off anything outside the STX ... ETX frame
		//
		int payloadStart = ArrayUtils.indexOf(dataFromPdm, (byte) 0x01); // STX
		// The ETX search starts at the STX, so an earlier ETX is skipped. With no STX the start is
		// -1, which ArrayUtils treats as 0, but the frame check below then fails. For bytes
		// x,01,'A',03,y the slice is 01,'A',03, and only the first frame is kept.
		int payloadEnd = ArrayUtils.indexOf(dataFromPdm, (byte) 0x03, payloadStart); // ETX
		if (payloadStart != -1 && payloadEnd != -1) {
			dataFromPdm = ArrayUtils.subarray(dataFromPdm, payloadStart, payloadEnd + 1);
		}

		
		//
		// B. Standard processing
		//
		if (dataFromPdm.length > 1 && dataFromPdm[0] == 0x01 && dataFromPdm[dataFromPdm.length - 1] == 0x03) {
			// Drops the STX and ETX bytes. A bare 01,03 frame yields an empty payload, and a
			// one-byte input fails the length check.
			byte[] deserializedData = Arrays.copyOfRange(dataFromPdm, 1, dataFromPdm.length - 1);

			// ip_address and ip_port are the headers MessageFunctions reads for the inbound log
			// line and the thread marker.
			Message<byte[]> springMessage = MessageBuilder
					.withPayload(deserializedData)
					.setHeader("ip_address", srcAddress.getHostAddress())
					.setHeader("ip_port", srcPort)
					.setErrorChannel(errorChannel)
					.setReplyChannel(replyChannel)
					.build();
			gateway.send(springMessage);
		}
		else
		{
			if (log.isWarnEnabled())
			{
				// ISO-8859-1 maps every byte to one character, so any bytes can be logged without
				// decoding errors.
				String msg = new String(dataFromPdm, StandardCharsets.ISO_8859_1);
				log.warn("Ignoring incorrect message '{}' from {}:{}.", msg, srcAddress, srcPort);
			}
		}		
	}
}
