/*
 * Wires the inbound message paths with Spring Integration. A TCP NIO server and a UDP gateway each
 * tag messages with a src_protocol header and publish them to toProcessing, where one flow adds
 * headers, turns the bytes into a mnemonic map, logs it and passes it to PconEntryService. With
 * virtual threads enabled, the two executors and the blocking-call guard use virtual-thread
 * variants; otherwise they are fixed-size pools registered with a shared log monitor. UDP replies
 * travel through udpReplayChannel to UdpServer, and errors pass through errorChannel into
 * PdmMsgErrorTransformer.
 */
package de.melnoto.pcon.core.integration;

import de.melnoto.pcon.config.DevelopmentProperties;
import de.melnoto.pcon.core.services.pdm_in.ScalableResourcesConfigurationService;

import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.task.VirtualThreadTaskExecutor;
import org.springframework.integration.annotation.MessagingGateway;
import org.springframework.integration.channel.DirectChannel;
import org.springframework.integration.channel.PublishSubscribeChannel;
import org.springframework.integration.dsl.IntegrationFlow;
import org.springframework.integration.handler.LoggingHandler;
import org.springframework.integration.ip.dsl.Tcp;
import org.springframework.integration.ip.dsl.TcpInboundGatewaySpec;
import org.springframework.integration.ip.dsl.TcpNioServerConnectionFactorySpec;
import org.springframework.integration.util.CompositeExecutor;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageChannel;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

@Configuration
class IntegrationConfig {

	public static final String TASK_EXECUTOR_TCP_ASSEMBLER = "tcpAsmTaskExecutor";
	public static final String TASK_EXECUTOR_MAIN = "mainTaskExecutor";

	private LanProps lanProps;
	
	public IntegrationConfig(LanProps lanProps) {
		super();
		this.lanProps = lanProps;
	}

	@Bean
	RejectedExecutionHandler abortPolicy() {
		return new ThreadPoolExecutor.AbortPolicy();
	}

	/**
	 * Core and max size are both tpAssemblerThreads, so the pool never grows and extra tasks wait
	 * in a queue of tpAssemblerQueue entries.
	 */
	@Bean(name = TASK_EXECUTOR_TCP_ASSEMBLER)
	Executor tcpAssemblerTaskExecutor(
			ScalableResourcesConfigurationService resCfg,
			DevelopmentProperties devProps) {

		if (devProps.isVirtualThreads())
			return new VirtualThreadTaskExecutor("asm-");

		ThreadPoolTaskExecutor tasm = new ThreadPoolTaskExecutor();
		tasm.setThreadNamePrefix("asm-");
		tasm.setCorePoolSize(resCfg.tpAssemblerThreads);
		tasm.setMaxPoolSize(resCfg.tpAssemblerThreads);
		tasm.setQueueCapacity(resCfg.tpAssemblerQueue);
		// AbortPolicy throws once all threads are busy and the queue is full; the
		// CompositeExecutor in tcpServer then gives the task to the main executor.
		tasm.setRejectedExecutionHandler(new ThreadPoolExecutor.AbortPolicy());
		// Calls through the configuration proxy return the single monitor bean, so both pools
		// register with the same instance.
		taskExecutorMonitor().setAsm(tasm);
		tasm.initialize();
		return tasm;
	}

	@Bean(name = TASK_EXECUTOR_MAIN)
	Executor mainTaskExecutor(
			ScalableResourcesConfigurationService resCfg,
			DevelopmentProperties devProps) {

		if (devProps.isVirtualThreads())
			return new VirtualThreadTaskExecutor("exe-");

		ThreadPoolTaskExecutor exe = new ThreadPoolTaskExecutor();
		exe.setThreadNamePrefix("exe-");
		exe.setCorePoolSize(resCfg.tpMainThreads);
		exe.setMaxPoolSize(resCfg.tpMainThreads);
		exe.setQueueCapacity(resCfg.tpMainQueue);
		// Unlike the assembler pool, a full main pool does not throw; SlowDownRejectionPolicy
		// handles the rejection.
		exe.setRejectedExecutionHandler(new SlowDownRejectionPolicy());
		taskExecutorMonitor().setExe(exe);
		exe.initialize();
		return exe;
	}

	@Bean
	ThreadPoolTaskExecutorLogMonitor taskExecutorMonitor() {
		return new ThreadPoolTaskExecutorLogMonitor();
	}

	@Bean
	BlockingCallGuard blockingCallGuard(
			ScalableResourcesConfigurationService resCfg,
			DevelopmentProperties devProps) {

		if (devProps.isVirtualThreads())
			return new BlockingCallGuardVirtualThreadsService();

		return new BlockingCallGuardPlatformThreadsService(resCfg);
	}

	/**
	 * Both the TCP and UDP flows publish here, and intFlowPreProcessing subscribes. No executor is
	 * set, so delivery runs on the sender's thread.
	 */
	@Bean
	MessageChannel toProcessing() {
		return new PublishSubscribeChannel();
	}

	@Bean
	IntegrationFlow tcpServer(
			@Qualifier(value = TASK_EXECUTOR_TCP_ASSEMBLER) Executor execAssembler,
			@Qualifier(value = TASK_EXECUTOR_MAIN) Executor execMain) {

		DataStreamSerializerTcp tcpSerializer = new DataStreamSerializerTcp();

		TcpNioServerConnectionFactorySpec connectionFactory = 
		Tcp.nioServer(lanProps.getTcpPort())
				.serializer(tcpSerializer)
				.deserializer(tcpSerializer)
				.taskExecutor(new CompositeExecutor(execAssembler, execMain))
				.lookupHost(false);
		
		// Both timeouts are 10 seconds: one for waiting on the reply, one for handing the request
		// downstream.
		TcpInboundGatewaySpec tcpGateway = 
		Tcp.inboundGateway(connectionFactory)
				.replyTimeout(10_000)
				.requestTimeout(10_000)
				.errorChannel(errorChannel());
		
		return IntegrationFlow.from(tcpGateway)
				.enrichHeaders(Map.of("src_protocol","tcp"))
				.channel(toProcessing())
				.get();
	}

	@Bean
	IntegrationFlow udpInlow() {
		return IntegrationFlow.from(UdpInGateway.class).channel(udpInChannel()).get();
	}

    /**
     * A DirectChannel runs its subscriber on the caller's thread, so UdpInGateway.send returns
     * only after udpInFlow and the preprocessing flow have finished.
     */
    @Bean("udpInChannel")
    MessageChannel udpInChannel() {
        return new DirectChannel();
    }

	@Bean
	UdpServer udpServer() {
		return new UdpServer(udpReplayChannel(), errorChannel(), lanProps);
	}

    @MessagingGateway(defaultRequestChannel = "udpInChannel")
    public interface UdpInGateway {
        void send(Message<?> message);
    }

    @Bean
    IntegrationFlow udpInFlow() {
        return IntegrationFlow.from(udpInChannel())
        		.enrichHeaders(h->h.header("src_protocol","udp"))
        		.channel(toProcessing())
        		.get();
    }	

	@Bean
    IntegrationFlow intFlowPreProcessing(@Autowired PconEntryService pconService) {
        // The header functions must run before the transform, because byteArrayToMap and the log
        // line read reqText. The payload must be a byte array, or the casts fail.
        return IntegrationFlow.from(toProcessing())
        		.enrich(e -> e
        				.shouldClonePayload(false)
        				.headerFunction("received", m -> System.currentTimeMillis())
        				.headerFunction("reqText", m -> new String((byte[]) m.getPayload(), IntegrationConsts.PDM_MESSAGE_ENCODING))
        				.headerFunction("crc_ok", m -> MessageFunctions.verifyCrc((byte[]) m.getPayload()))
        				)
        		.transform(Message.class, MessageFunctions::byteArrayToMap)
        		.log(LoggingHandler.Level.INFO, IntegrationConfig.class.getName(), MessageFunctions::makeIncommingPacketLog)
        		.handle(pconService::processMessage)
        		.get();
	}

	@Bean
	MessageChannel udpReplayChannel() {
		return new DirectChannel();
	}
	
	@Bean
	IntegrationFlow udpResponseFlow() {
		// The configuration proxy returns the UdpServer bean built with udpReplayChannel, so
		// responses go out through that same server instance.
		UdpServer udpServer = udpServer();
		return IntegrationFlow.from(udpReplayChannel())
				.handle(udpServer::sendUdpPacket)
				.get();
	}
	
	/**
	 * A bean named errorChannel replaces the default error channel that Spring Integration would
	 * otherwise create.
	 */
	@Bean
	MessageChannel errorChannel() {
		return new PublishSubscribeChannel();
	}

	@Bean
	 IntegrationFlow errorFlow() {
	   // The flow ends at the transformer with no output channel, so the result goes to the reply
	   // channel header of the message it handles.
	   return IntegrationFlow.from(errorChannel())
			   .transform(new PdmMsgErrorTransformer())
			   .get();
	}
}
