/*
 * Holds per-thread logging context: a PDM identifier string and a source network address, each
 * empty by default on every thread. Callers obtain the lazily created shared instance through the
 * synchronized accessor. Setters write only the calling thread's values, and clear removes them so
 * a reused thread reads empty strings again.
 */
package de.melnoto.pcon.core.logging;

import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

/**
 * A singleton like utility carry information about a PDM or source network address for logging.
 */
public class PdmThreadLocalMarker {
    private static PdmThreadLocalMarker instance = null;
    private ThreadLocal<String> pdmId = ThreadLocal.withInitial(() -> "");
    private ThreadLocal<String> netSource = ThreadLocal.withInitial(() -> "");

    private PdmThreadLocalMarker() {
    }

    public static synchronized PdmThreadLocalMarker instance() {
        if (instance == null) {
            instance = new PdmThreadLocalMarker();
        }
        return instance;
    }

    public String getId() {
        return pdmId.get();
    }

    public String getNetSource() {
        return netSource.get();
    }

    public void setPdm(int pdmNr, Optional<Integer> area, Optional<String> cpu) {
        StringBuilder sb = new StringBuilder();
        sb.append(pdmNr);
        area.ifPresent(a -> {
            sb.append("@");
            sb.append(a);
        });
        if (area.isEmpty()) {
        cpu.ifPresent(c -> {
            sb.append("#");
            sb.append(c);
        });
        }
        pdmId.set(sb.toString());
    }

    /**
     * Both nr and area are parsed as ints, so non-numeric text throws NumberFormatException and
     * "007" is stored as "7". A blank nr becomes "?????", and a blank area appends "#" plus cpu
     * instead.
     */
    @Deprecated
    public void setPdm(String nr, String area, String cpu) {
        StringBuilder sb = new StringBuilder();
        if (StringUtils.isNotBlank(nr)) {
            int an = Integer.parseInt(nr);
            sb.append(an);
        } else {
            sb.append("?????");
        }
        if (StringUtils.isNotBlank(area)) {
            sb.append("@");
            int pnr = Integer.parseInt(area);
            sb.append(pnr);
        } else {
            sb.append("#");
            sb.append(cpu);
        }
        pdmId.set(sb.toString());
    }
    
    public void setNetSource(String addr, int port) {
        netSource.set(addr);
    }

    public void clear() {
        pdmId.remove();
        netSource.remove();
    }
}
