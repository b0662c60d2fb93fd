package de.melnoto.pcon.core.integration;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Executor;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.core.serializer.Deserializer;
import org.springframework.integration.channel.DirectChannel;
import org.springframework.integration.support.MessageBuilder;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageChannel;
import org.springframework.messaging.MessageHeaders;
import org.springframework.stereotype.Component;

/**
 * Listening to UDP packages from PDM5 devices.<br>
 * UDP server accepts only PDM5 inputs.
 */
@Component
class UdpServer {
    private static final Logger log = LoggerFactory.getLogger(UdpServer.class);

    /**
     * DirectChannel runs its subscribers on the thread that calls send, so whichever thread sends
     * also does the downstream processing.
     */
    private final MessageChannel outputChannel = new DirectChannel();
    /**
     * This one socket both receives device packets and sends all replies, so replies leave from
     * the listening port.
     */
    private final DatagramSocket socket;
    private final Executor taskExecutorMain;
    private final Executor taskExecutorAsm;
    private final Deserializer<byte[]> deserializer;

    public UdpServer(
            @Qualifier("taskExecutorS95Asm") final Executor exeAsm,
            @Qualifier("taskExecutorS95Main") final Executor exeMain,
            final PdmInputProperties pdmInProps,
            final Deserializer<byte[]> deserializer) {
        this.taskExecutorMain = exeMain;
        this.taskExecutorAsm = exeAsm;
        this.deserializer = deserializer;
        try {
            // The port is bound while the bean is being built; if the port is taken, the
            // application context fails to start.
            socket = new DatagramSocket(pdmInProps.getUdpPort());
        } catch (SocketException e) {
            throw new IllegalStateException("Cannot start UDP server", e);
        }
    }

    public MessageChannel getOutputChannel() {
        return outputChannel;
    }

    @PostConstruct
    void start() {
        // Only one receive task is started here; each run schedules the next one, so packets are
        // received one at a time.
        taskExecutorAsm.execute(this::receiveUdpPacketTask);
    }

    @PreDestroy
    void stop() {
        // Closing the socket makes a blocked receive fail; that failure is logged, and the receive
        // loop stops because the socket is then closed.
        socket.close();
        log.info("UDP server has stopped.");
    }

    /**
     * UDP package receiver. Repeatedly receives UDP packages until the server is stopped.<br>
     * Each call starts a new task in resp. Executor.
     */
    private void receiveUdpPacketTask() {
        try {
            // Each task gets a fresh 1024-byte buffer. The payload array is handed to another
            // thread, so a shared buffer would be overwritten by the next packet.
            byte[] receiveData = new byte[1024];
            final DatagramPacket requestPacket = new DatagramPacket(receiveData, receiveData.length);
            // Blocks until a datagram arrives or the socket is closed. Bytes beyond the buffer
            // length are discarded.
            socket.receive(requestPacket);

            // try to deserialize the packet
            final byte[] pureData = deserializer.deserialize(new ByteArrayInputStream(receiveData));

            // Spring MessageChannels are synchronous by default. Therefore, message sending
            // cannot be done in the UDP server task.
            taskExecutorMain.execute(() -> {
                // sender is identified by ip_address and ip_port headers
                final Message<byte[]> springMessage = MessageBuilder
                        .withPayload(pureData)
                        .setHeader("ip_address", requestPacket.getAddress().getHostAddress())
                        .setHeader("ip_port", requestPacket.getPort())
                        .build();
                outputChannel.send(springMessage);
            });
        } catch (Exception e) {
            // A failing packet is only logged; the finally block still re-arms the receiver.
            log.error(
                    "Exception in UDP receiver.",
                    ExceptionUtils.getRootCause(e));
        } finally {
            // re-start the task to receive the next packet
            if (!socket.isClosed())
                taskExecutorAsm.execute(this::receiveUdpPacketTask);
        }
    }

    /**
     * Send a message to the PDM5 device. Destination address is taken from the message by ip_address and ip_port
     * headers.<br>
     * Please note: The message is sent through the listening socket.
     * @param genericMessage (non-null) Java representation of the Spring message object
     *
     */
    void sendMessageToPdm(final Message<?> genericMessage) {
        // The cast and the header lookups below throw before anything is sent if the payload type
        // or a header is wrong.
        final ServerResponse payload = (ServerResponse) genericMessage.getPayload();
        final MessageHeaders headers = genericMessage.getHeaders();
        final String netAddressStr = Objects.requireNonNull(headers.get("ip_address", String.class));
        final Integer netPort = Objects.requireNonNull(headers.get("ip_port", Integer.class));

        // The switch has no default, so it must cover every ServerResponse subtype to compile. A
        // subtype's case must stay ahead of its supertype's case.
        switch (payload) {
            case ServerResponseJson srvRsp -> sendTextMessage(srvRsp, netAddressStr, netPort);
            case ServerResponseBinaryFw5 srvRsp -> sendFirmware(srvRsp, netAddressStr, netPort);
            case ServerResponseBinary srvRsp -> throw new UnsupportedOperationException(
                    "Sending generic binary data is not supported in UDP mode");
        }
    }

    /**
     * @param srvRsp Text message data to transmit.
     * @param netAddressStr IP address
     * @param netPort remote port
     */
    private void sendTextMessage(
            final ServerResponseJson srvRsp, final String netAddressStr, final int netPort) {
        final String r = srvRsp.toTextPdm5();
        final byte[] bytes = ServerResponseJson.makeBinaryMessage(r, true);
        sendPacket(bytes, netAddressStr, netPort);
    }

    /**
     * @param srvRsp Firmware data to transmit.
     * @param netAddressStr IP address
     * @param netPort remote port
     */
    private void sendFirmware(
            final ServerResponseBinaryFw5 srvRsp, final String netAddressStr, final int netPort) {
        final List<byte[]> transferBlocks = prepareTransferBlocks(srvRsp);
        // Blocks are sent in list order. An IO failure stops the remaining blocks, because
        // UncheckedIOException propagates to the caller.
        transferBlocks.forEach(b -> sendPacket(b, netAddressStr, netPort));
        if (log.isDebugEnabled()) {
            // With firstBlock 10 and 3 blocks, this logs blocks 10 - 12.
            final int lastBlockNumber = srvRsp.firstBlock() + transferBlocks.size() - 1;
            log.debug(
                    "Data blocks {} - {} ({}) has been sent to {}:{}.",
                    srvRsp.firstBlock(),
                    lastBlockNumber,
                    transferBlocks.size(),
                    netAddressStr,
                    netPort);
        }
    }

    /**
     * @param payload The bytes to transmit
     * @param netAddressStr IP address
     * @param netPort remote port
     */
    private void sendPacket(final byte[] payload, final String netAddressStr, final int netPort) {
        try {
            final InetAddress netAddress = InetAddress.getByName(netAddressStr);
            final DatagramPacket responsePacket = new DatagramPacket(payload, payload.length);
            responsePacket.setAddress(netAddress);
            responsePacket.setPort(netPort);
            socket.send(responsePacket);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Firmware transmission: split the firmware to blocks and prepare them for send.
     * @param r firmware response data
     * @return list of blocks ready to be sent
     */
    private List<byte[]> prepareTransferBlocks(final ServerResponseBinaryFw5 r) {
        try {
            final byte[] data = r.data();
            int pos = 0;
            int blockNumber = r.firstBlock();
            final int blockSize = r.blockSize();

            final List<byte[]> result = new ArrayList<>();
            // Empty data yields no blocks. blockSize must be positive; at zero, pos never
            // advances.
            while (pos < data.length) {
                final ByteArrayOutputStream blockPayload = new ByteArrayOutputStream(blockSize+20);

                // pdmNumber 42 gives "PSA00042;".
                final String prefix = String.format("PSA%05d;", r.pdmNumber());
                blockPayload.write(prefix.getBytes(IntegrationConsts.PDM_5_MESSAGE_CHARSET));
                blockPayload.write(r.firmwareType().getBytes(IntegrationConsts.PDM_5_MESSAGE_CHARSET));
                // Block 7 gives "0007". Numbers above 9999 take more than four digits.
                final String blockNumberStr = String.format("%04d", blockNumber);
                blockPayload.write(blockNumberStr.getBytes(IntegrationConsts.PDM_5_MESSAGE_CHARSET));
                // copyOfRange zero-pads past the end of data, so every block is exactly blockSize
                // bytes.
                final byte[] payload = Arrays.copyOfRange(data, pos, pos + blockSize);
                if (pos + blockSize > data.length) {
                    // With 1000 data bytes, blockSize 256 and pos 768, the fill starts at 232, so
                    // bytes 232..255 become 0xFF.
                    final int fillerStartIndex = blockSize - ((pos + blockSize) - data.length);
                    Arrays.fill(payload, fillerStartIndex, payload.length, (byte) 0xFF);
                }
                blockPayload.write(payload);
                blockPayload.write(";".getBytes(IntegrationConsts.PDM_5_MESSAGE_CHARSET));
                final byte[] payloadWithHeader = blockPayload.toByteArray();

                final ByteArrayOutputStream blockWrapper = new ByteArrayOutputStream(payloadWithHeader.length+10);
                blockWrapper.write(1); // Op-code SOH
                blockWrapper.write(payloadWithHeader); // the payload
                // The CRC covers the header, payload and trailing ';', but not SOH or ETX.
                final String crc = Crc16Calculator.calculateCrcString(payloadWithHeader);
                final String crcStr = String.format("CRC%s", crc);
                blockWrapper.write(crcStr.getBytes(IntegrationConsts.PDM_5_MESSAGE_CHARSET));
                blockWrapper.write(3); // Op-code ETX
                result.add(blockWrapper.toByteArray());

                pos += blockSize;
                ++blockNumber;
            }
            return result;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
