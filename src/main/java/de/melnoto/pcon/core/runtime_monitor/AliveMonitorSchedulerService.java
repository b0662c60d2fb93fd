/*
 * Drives the alive monitor. Once after construction it resets the stored online states through
 * AliveMonitorService.init, then it runs evaluateAliveStatus periodically.
 */
package de.melnoto.pcon.core.runtime_monitor;

import jakarta.annotation.PostConstruct;

import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Service
class AliveMonitorSchedulerService {
    private final AliveMonitorService aliveMonitorService;

    /**
     * @param aliveMonitorService
     */
    AliveMonitorSchedulerService(AliveMonitorService aliveMonitorService) {
        this.aliveMonitorService = aliveMonitorService;
    }

    @PostConstruct
    void initAliveMonitor() {
        aliveMonitorService.init();
    }

    /**
     * The expression finds the properties bean by Spring Boot's prefix-plus-class-name bean name.
     * It uses checkDelay both as the first delay and as the pause between the end of one run and
     * the start of the next.
     */
    @Scheduled(fixedDelayString = "#{@'pcon.alive-monitor-de.melnoto.pcon.core.runtime_monitor.AliveMonitorProperties'.checkDelay}",
            initialDelayString = "#{@'pcon.alive-monitor-de.melnoto.pcon.core.runtime_monitor.AliveMonitorProperties'.checkDelay}")
    void test() {
        aliveMonitorService.evaluateAliveStatus();
    }
}
