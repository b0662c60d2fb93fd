package de.melnoto.pcon.core.integration;

import de.melnoto.pcon.config.DevelopmentProperties;

import java.util.concurrent.Executor;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.task.AsyncTaskExecutor;
import org.springframework.core.task.VirtualThreadTaskExecutor;
import org.springframework.integration.channel.PublishSubscribeChannel;
import org.springframework.integration.context.IntegrationContextUtils;
import org.springframework.integration.core.GenericTransformer;
import org.springframework.integration.dsl.IntegrationFlow;
import org.springframework.integration.dsl.MessageChannels;
import org.springframework.integration.ip.dsl.Tcp;
import org.springframework.integration.ip.dsl.TcpNetServerConnectionFactorySpec;
import org.springframework.messaging.MessageChannel;

/**
 * Configuration for <a href="https://docs.spring.io/spring-integration/docs/current/reference/html/">Spring
 * Integration</a> message processing pipelines.
 */
@Configuration
@SuppressWarnings("SpellCheckingInspection")
class Siemens95IntegrationConfig {

    public static final String TASK_EXECUTOR_S95_ASM = "taskExecutorS95Asm";
    public static final String TASK_EXECUTOR_S95_MAIN = "taskExecutorS95Main";

    /**
     * Name of the message channel for incoming UDP messages.
     */
    private static final String CH_PROCESSING_UDP = "chProcessingUdp";
    /**
     * Name of the message channel for incoming TCP messages.
     */
    private static final String CH_PROCESSING_TCP = "chProcessingTcp";
    /**
     * Reply channel for UDP responses, which are sent back to the PDM by the UDP server.
     */
    private final MessageChannel chUdpResponse = new PublishSubscribeChannel();

    /**
     * Async task executor based on Virtual Threads.
     * <br>
     * (!) Caution: This executor OCCUPIES THREADS OF CARRIER POOL. Keep tasks as short as possible.
     *
     * @see #mainIntegrationTaskExecutor()
     */
    @Bean(TASK_EXECUTOR_S95_ASM)
    AsyncTaskExecutor asmIntegrationTaskExecutor() {
        return new VirtualThreadTaskExecutor("s95-asm-");
    }

    /**
     * Async task executor used for the TCP socket handling and the UDP message processing. It is based on Virtual
     * Threads.
     *
     * @see #asmIntegrationTaskExecutor()
     */
    @Bean(TASK_EXECUTOR_S95_MAIN)
    AsyncTaskExecutor mainIntegrationTaskExecutor() {
        // Shared by the TCP socket handlers, the TCP processing that runs on them, and the UDP
        // processing channel.
        return new VirtualThreadTaskExecutor("pdm-s95-");
    }

    /**
     * Public channel for errors within message processing.
     */
    @Bean(name = IntegrationContextUtils.ERROR_CHANNEL_BEAN_NAME)
    MessageChannel errorChannel() {
        // Registering under the framework's error channel bean name replaces its default error
        // channel. Every subscriber receives each error.
        return new PublishSubscribeChannel();
    }

    /**
     * Channel for processing UDP messages.
     *
     * @param executor Override the default one forced by Spring Integration framework.
     * @see #mainIntegrationTaskExecutor()
     */
    @Bean(name = CH_PROCESSING_UDP)
    MessageChannel chProcessingUdp(@Qualifier(TASK_EXECUTOR_S95_MAIN) Executor executor) {
        // Executor channel: each UDP message is processed on its own virtual thread, so the UDP
        // receiver is not held up by processing.
        return MessageChannels
                .executor(executor)
                .getObject();
    }

    /**
     * Channel for processing TCP messages.
     */
    @Bean(name = CH_PROCESSING_TCP)
    MessageChannel chProcessingTcp() {
        // Without an executor, subscribers run on the sending thread, so TCP processing stays on
        // the connection's thread and the gateway gets its reply there.
        return new PublishSubscribeChannel();
    }

    @Bean
    BlockingCallGuard blockingCallGuard() {
        // The processing runs on virtual threads, so blocking calls need no pool of their own.
        return new BlockingCallGuardVirtualThreadsService();
    }

    @Bean
    Siemens95TcpCodec siemens95Codec() {
        return new Siemens95TcpCodec();
    }

    /**
     * TCP server (terminal messages).
     * <p>
     * <strong>Message flow</strong>: raw-bytes-binary → byte[] → Server core.
     *
     * This flow uses Spring Integration TCP components that offers TCP worker pooling, handling of partial reads,
     * exception recovery, etc. We configure a server that write back responses to the client who sent the requests
     * (tcp-inbound-gateway).
     */
    @Bean
    IntegrationFlow tcpServer(
            Siemens95TcpCodec codec,
            PdmInputProperties prosp,
            @Qualifier(CH_PROCESSING_TCP) MessageChannel chProcessingTcp,
            @Qualifier(TASK_EXECUTOR_S95_ASM) Executor exeAsm,
            @Qualifier(TASK_EXECUTOR_S95_MAIN) Executor exeMain,
            @Qualifier(IntegrationContextUtils.ERROR_CHANNEL_BEAN_NAME) MessageChannel errorChannel,
            DevelopmentProperties devProps) {

        // The same codec frames both incoming and outgoing bytes. The socket timeout Duration is
        // cut to whole milliseconds. lookupHost(false) skips reverse DNS lookups of client
        // addresses.
        TcpNetServerConnectionFactorySpec connectionFactory = Tcp
                .netServer(prosp.getTcpPort())
                .soTimeout((int) devProps.getSoTimeout().toMillis())
                .serializer(codec)
                .deserializer(codec)
                // Socket handlers and controller logic shares the same thread pool.
                .taskExecutor(exeMain)
                .lookupHost(false);

        // Downstream exceptions go to the error channel; a value returned by the error flow
        // becomes the gateway's reply to the client.
        var tcpGateway = Tcp
                .inboundGateway(connectionFactory)
                .errorChannel(errorChannel);

        // The src_proto header tells later processing whether the message came over TCP or UDP.
        return IntegrationFlow
                .from(tcpGateway)
                .enrichHeaders(h -> h.header("src_proto", "TCP"))
                .channel(chProcessingTcp)
                .get();
    }

    /**
     * Message processing in the case of TCP.
     */
    @Bean
    IntegrationFlow processingTcp(
            Siemens95MessageUtils pdmMessageUtils,
            PconEntryService pdmControlService,
            DevelopmentProperties devProps,
            @Qualifier(CH_PROCESSING_TCP) MessageChannel chProcessingTcp) {

        // Read once at startup; changing the property needs a restart. When disabled, messages are
        // accepted without checking their CRC.
        final boolean validateHash = !devProps.isDisableCrcValidation();

        // The payload must be the byte[] produced by the codec or the UDP server; any other type
        // fails the cast.
        return IntegrationFlow
                .from(chProcessingTcp)
                .transform((GenericTransformer<?, ?>) (message ->
                        pdmMessageUtils.transformSiemens95ToJson((byte[]) message, validateHash)
                ))
                .handle(pdmControlService::handleRequest)
                .get();
    }

    /**
     * UDP message flow.
     * <p>
     * <strong>Message flow</strong>: raw-bytes-binary → byte[] → UDP processing.
     * <p>
     * In the {@link #processingUdp(Siemens95MessageUtils, PconEntryService, DevelopmentProperties, MessageChannel)}
     * we utilize the same method of processing the binary data as we use for TCP (see {@link
     * #processingTcp(Siemens95MessageUtils, PconEntryService, DevelopmentProperties, MessageChannel)}).
     *
     */
    @Bean
    IntegrationFlow udpServerIn(
            Siemens95TcpCodec serializer,
            PdmInputProperties pdmInProps,
            @Qualifier(TASK_EXECUTOR_S95_MAIN) Executor exeMain,
            @Qualifier(CH_PROCESSING_UDP) MessageChannel chProcessingUdp,
            UdpServer udpServer) {

        // UDP has no connection to answer on, so the replyChannel header sends the result of
        // handleRequest to chUdpResponse, which udpServerOut forwards to the PDM.
        return IntegrationFlow
                .from(udpServer.getOutputChannel())
                .enrichHeaders(h -> h.header("src_proto", "UDP"))
                .enrich(h -> h.header("replyChannel", chUdpResponse))
                .channel(chProcessingUdp)
                .get();
    }

    /**
     * Message processing in the case of UDP datagrams.
     */
    @Bean
    IntegrationFlow processingUdp(
            Siemens95MessageUtils pdmMessageUtils,
            PconEntryService pdmControlService,
            DevelopmentProperties devProps,
            @Qualifier(CH_PROCESSING_UDP) MessageChannel chProcessing) {

        final boolean validateHash = !devProps.isDisableCrcValidation();

        return IntegrationFlow
                .from(chProcessing)
                .transform((GenericTransformer<?, ?>) (message ->
                        pdmMessageUtils.transformSiemens95ToJson((byte[]) message, validateHash)
                ))
                .handle(pdmControlService::handleRequest)
                .get();
    }

    @Bean
    IntegrationFlow udpServerOut(
            Siemens95TcpCodec serializer,
            UdpServer udpServer,
            PdmInputProperties pdmInProps) {

        // Sends every reply that arrives on chUdpResponse back to the PDM through the UDP server.
        return IntegrationFlow
                .from(chUdpResponse)
                .handle(udpServer::sendMessageToPdm)
                .get();
    }

    /**
     * Generic error handling flow.
     */
    @Bean
    IntegrationFlow errorFlow(
            PconEntryService pdmControlEntryService,
            @Qualifier(IntegrationContextUtils.ERROR_CHANNEL_BEAN_NAME) MessageChannel errorChannel) {

        // Handles every error published on the error channel, including failures from the TCP
        // gateway.
        return IntegrationFlow
                .from(errorChannel)
                .handle(pdmControlEntryService::handleFailure)
                .get();
    }

}
