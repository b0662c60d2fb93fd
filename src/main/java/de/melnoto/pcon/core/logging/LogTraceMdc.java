package de.melnoto.pcon.core.logging;

import java.util.Optional;

import org.slf4j.MDC;

/**
 * Manage MDC properties.
 */
public final class LogTraceMdc {
    
    /**
     * Log layouts refer to these key names. Any key added here also has to be removed in clear().
     */
    public static final String KEY_PDM_ID = "pcon.pdm.id";
    public static final String KEY_PDM_NUMBER = "pcon.pdm.number";
    public static final String KEY_PDM_AREA = "pcon.pdm.area";
    public static final String KEY_NET_SOURCE = "pcon.net.source";
    public static final String KEY_NET_PROTO = "pcon.net.proto";
    
    private LogTraceMdc() {
    }
    
    
    /**
     * Set the PDM ID for MDC. This method will set the <i>pcon.pdm.number</i>
     * property key as well as the <i>pcon.pdm.id</i> property key. The first
     * is a plain string while the second is a complex value that either
     * contains the area or the CPU as indication.
     * 
     * <p>
     * If the area is specified it will be used together with the number to
     * produce the PDM ID string. Otherwise first the CPU is used and last
     * the number alone.
     * </p>
     * 
     * <p>Example: PDM Nummer 1234 and area 1 will result in 1234@1.</p>
     * 
     * @param pdmNr number of the PDM
     * @param area area of the PDM
     * @param cpu CPU of the PDM
     */
    public static void setPdm(final int pdmNr, final Optional<Integer> area,
            final Optional<String> cpu) {
        
        StringBuilder idBuilder = new StringBuilder(16).append(pdmNr);
        MDC.put(KEY_PDM_NUMBER, Integer.toString(pdmNr));
        
        // Area takes precedence and the CPU is then ignored. For example, number 1234 with area 1
        // and CPU "A" gives "1234@1".
        if (area.isPresent()) {
            int areaCode = area.get();
            idBuilder.append('@').append(areaCode);
            MDC.put(KEY_PDM_AREA, Integer.toString(areaCode));
            
        } else {
            // Removed so that an area from an earlier call on this thread does not outlive the new
            // PDM.
            MDC.remove(KEY_PDM_AREA);
            
            // A blank CPU is skipped, so number 1234 with CPU "  " gives just "1234", while CPU
            // "A" gives "1234#A".
            cpu
                .filter(c -> ! c.isBlank())
                .ifPresent(c -> idBuilder.append('#').append(c));
        }

        MDC.put(KEY_PDM_ID, idBuilder.toString());
    }

    
    /**
     * Set the network source (address) used for logging. This method sets the
     * property <i>pcon.net.source</i>. It will create a string which contains
     * address and port if the port is set.
     * 
     * @param addr IP address
     * @param port port
     */
    public static void setNetSource(final String addr, final Integer port) {
        // Without an address the port is dropped, but the key is still set, to an empty string.
        if (addr == null) {
            MDC.put(KEY_NET_SOURCE, "");
            
        } else if (port == null) {
            MDC.put(KEY_NET_SOURCE, addr);
            
        } else {
            MDC.put(KEY_NET_SOURCE, addr + ":" + port);
        }
    }
    
    
    /**
     * Set the network protocol used by the current Thread. This method sets
     * the property <i>pcon.net.proto</i>.
     * 
     * @param proto network communication protocol
     */
    public static void setProtocol(final String proto) {
        MDC.put(KEY_NET_PROTO, proto == null ? "" : proto);
    }
    

    /**
     * Remove all PCON related properties from the MDC.
     */
    public static void clear() {
        // MDC values are held per thread and stay there until removed here.
        MDC.remove(KEY_PDM_ID);
        MDC.remove(KEY_PDM_NUMBER);
        MDC.remove(KEY_PDM_AREA);
        MDC.remove(KEY_NET_SOURCE);
        MDC.remove(KEY_NET_PROTO);
    }
    
}
