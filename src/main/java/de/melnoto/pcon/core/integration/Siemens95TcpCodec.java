/*
 * Frames PDM messages on a TCP stream: deserialize reads one byte at a time until a 0x03 that
 * follows a 0x01, rejects over-long frames and frames missing either marker, and returns only the
 * bytes between the first 0x01 and the closing 0x03. serialize picks the bytes by the response's
 * concrete type and writes them unchanged. createStringWithVisibleCharacters renders bytes for
 * logs and error texts, and rethrowUnchecked lets a checked exception leave deserialize.
 */
package de.melnoto.pcon.core.integration;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ArrayUtils;
import org.jspecify.annotations.NonNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.serializer.Deserializer;
import org.springframework.core.serializer.Serializer;
import org.springframework.integration.ip.tcp.serializer.SoftEndOfStreamException;

/**
 * A de-/encoder for PDM format V95 messages.
 */
@NonNull
class Siemens95TcpCodec implements Deserializer<byte[]>, Serializer<ServerResponse> {

    private static final Logger log = LoggerFactory.getLogger(Siemens95TcpCodec.class);

    /**
     * Counts every byte read for one frame, including junk before the 0x01 and the terminator, so
     * the 4097th byte aborts the read.
     */
    private static final int MAX_MESSAGE_SIZE = 4096;

    /**
     * Handle closure of socket by raising an exception, so closure can be
     * logged.
     *
     * @param bite integer that should represent a byte or a -1 if the
     *             end of the stream is reached.
     */
    protected void checkClosure(int bite) throws IOException {
        // InputStream.read returns -1 at end of stream; any byte value from 0 to 255 passes.
        if (bite < 0) {
            log.debug("Socket closed during message assembly");
            throw new IOException("Socket closed during message assembly");
        }
    }

    @Override
    public byte[] deserialize(InputStream inputStream) {
        var buffer = new ByteArrayOutputStream(500);
        try {

            int b;
            int totalBytes = 0;
            boolean frameStarted = false;
            // A -1 ends the loop without a terminator; the checks after the loop then separate an
            // empty stream from a truncated frame.
            while ((b = inputStream.read()) != -1) {
                totalBytes++;

                // Break out if we didn't find the terminator within the max allowed message size
                if (totalBytes > MAX_MESSAGE_SIZE) {
                    throw new PdmMessageProcessingException(
                            "Ignoring message because its end was not not found within first "
                                    + MAX_MESSAGE_SIZE + " bytes. Message: '" + createStringWithVisibleCharacters(buffer.toByteArray()));
                }
                // A 0x03 before the first 0x01 is junk, not the terminator.
                frameStarted |= (b == 1);
                // Example: input 03 41 01 42 03 buffers the first 03 as data because no 01 has
                // been seen yet; the second 03 ends the frame.
                if (b == 3 && frameStarted) {
                    buffer.write(b);
                    break;
                }

                buffer.write(b);

            }

            byte[] netData = buffer.toByteArray();
            // Nothing was read before the stream ended, so this is reported as a soft end of
            // stream, not as an error.
            if (netData.length == 0) {
                log.trace("Reading from socket is aborted because there are no data");
                throw new SoftEndOfStreamException("No data available in the stream");
            }
            if (netData[netData.length - 1] != 0x03) {
                throw new PdmMessageProcessingException(
                        "End of frame was not found in the message '"
                                + createStringWithVisibleCharacters(netData) + "'");
            }
            // Also catches a stream that ended on a 0x03 with no 0x01 before it, which passes the
            // end check above.
            int startOfData = ArrayUtils.indexOf(netData, (byte) 0x01);
            if (startOfData == -1) {
                throw new PdmMessageProcessingException("Start of frame was not found in the message '"
                        + createStringWithVisibleCharacters(netData) + "'");
            }
            if (startOfData > 0) {
                log.atInfo()
                        .setMessage("Removed characters '{}' before start of message '{}'")
                        .addArgument(() -> createStringWithVisibleCharacters(netData, 0, startOfData))
                        .addArgument(() -> createStringWithVisibleCharacters(netData))
                        .log();
            }
            // Example: 58 01 41 42 03 gives startOfData 1 and returns 41 42, dropping the leading
            // junk and both markers.
            return Arrays.copyOfRange(netData, startOfData + 1, netData.length - 1);

        } catch (SoftEndOfStreamException e) {
            // Caught first because SoftEndOfStreamException is an IOException and would otherwise
            // be wrapped by the next catch.
            throw rethrowUnchecked(e);
        } catch (IOException e) {
            throw new UncheckedIOException("Message from PDM could not been read", e);
        }
    }

    @Override
    public void serialize(ServerResponse serverResponse, OutputStream outputStream) throws IOException {
        // JSON responses are rendered as text and framed by makeBinaryMessage, binary ones supply
        // their own bytes, and Fw5 responses are refused in TCP mode.
        byte[] binMsg = switch (serverResponse) {
            case ServerResponseJson j -> ServerResponseJson.makeBinaryMessage(j.toTextPdm7(), true);
            case ServerResponseBinary b -> b.toBinaryMessage();
            case ServerResponseBinaryFw5 f5 -> throw new UnsupportedOperationException(
                    "Server response of type "
                            + f5.getClass()
                            + " is not supported in TCP mode."
            );
        };
        outputStream.write(binMsg);
    }

    static String createStringWithVisibleCharacters(byte[] bytes, int offset, int lenght) {
        var str = new String(bytes, offset, lenght, StandardCharsets.UTF_8);
        // Code points 0 through 0x20, space included, become [0xNN], so 0x01 shows as [0x01].
        return str.chars()
                .mapToObj(c -> c >= 0 && c <= 0x20 ? String.format("[0x%02X]", c ) : String.valueOf((char)c))
                .collect(Collectors.joining());
    }

    static String createStringWithVisibleCharacters(byte[] bytes) {
        return createStringWithVisibleCharacters(bytes, 0, bytes.length);
    }

    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException rethrowUnchecked(Throwable t) throws E {
        // The cast is unchecked and erased, so the checked exception is thrown unchanged while the
        // compiler sees no checked throw.
        throw (E) t;
    }
}
