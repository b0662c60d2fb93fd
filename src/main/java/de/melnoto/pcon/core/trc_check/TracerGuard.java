package de.melnoto.pcon.core.trc_check;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Per-device guard holding the last accepted tracer of each message channel (payment, status,
 * clearing, system). Checking a tracer and storing it are separate calls, so a tracer is only
 * stored once the caller's database work has succeeded.
 */
class TracerGuard {

  private static final Logger log = LoggerFactory.getLogger(TracerGuard.class);

  /**
   * Volatile, so a value stored by one thread is seen by the next check on another thread. -1
   * means no tracer is known yet.
   */
  private volatile int lastPayment;
  private volatile int lastStatus;
  private volatile int lastClearing;
  private volatile int lastSystem;

  /**
   * When set, a repeated tracer is accepted and only logged.
   */
  private boolean disableTrcCheck = false;

  /** Constructor for setting up the last known tracers per type.
   * 
   * @param payment [Default:-1] 
   * @param status [Default:-1] 
   * @param clearing [Default:-1] 
   * @param system [Default:-1] 
   */
  public TracerGuard(int payment, int status, int clearing, int system) {
    this(payment, status, clearing, system, false);
  }
  
  /** Constructor for setting up the last known tracers per type.
   * 
   * @param payment [Default:-1] 
   * @param status [Default:-1] 
   * @param clearing [Default:-1] 
   * @param system [Default:-1] 
   * @param disableTrcCheck 
   */
  public TracerGuard(int payment, int status, int clearing, int system, boolean disableTrcCheck) {
    this.lastPayment = payment;
    this.lastStatus = status;
    this.lastClearing = clearing;
    this.lastSystem = system;
    this.disableTrcCheck = disableTrcCheck;
  }
  
  /** Check if given payment tracer is acceptable. Do not store it! 
   * 
   * @param pdmTracer 
   * @return true if tracer is acceptable and has to be accepted and stored!
   */
  public synchronized boolean allowPayment(int pdmTracer) {
    return isTrcAcceptable(pdmTracer, lastPayment, "payment");
  }
  
  /** Store the payment tracer after DB operation success.
   * 
   * @param pdmTracer
   */
  public synchronized void acceptPayment(int pdmTracer) {
    this.lastPayment = pdmTracer;
  }
  
  /** Check if given status tracer is acceptable. Do not store it! 
   * 
   * @param pdmTracer 
   * @return true if tracer is acceptable and has to be accepted and stored!
   */
  public synchronized boolean allowStatus(int pdmTracer) {
    return isTrcAcceptable(pdmTracer, lastStatus, "status");
  }

  /** Store the status tracer after DB operation success.
   * 
   * @param pdmTracer
   */
  public synchronized void acceptStatus(int pdmTracer) {
    this.lastStatus = pdmTracer;
  }

  /** Check if given clearing tracer is acceptable. Do not store it! 
   * 
   * @param pdmTracer 
   * @return true if tracer is acceptable and has to be accepted and stored!
   */
  public synchronized boolean allowClearing(int pdmTracer) {
    return isTrcAcceptable(pdmTracer, lastClearing, "clearing");
  }

  /** Store the clearing tracer after DB operation success.
   * 
   * @param pdmTracer
   */
  public synchronized void acceptClearing(int pdmTracer) {
    this.lastClearing = pdmTracer;
  }
  
  /** Check if given system tracer is acceptable. Do not store it! 
   * 
   * @param pdmTracer 
   * @return true if tracer is acceptable and has to be accepted and stored!
   */
  public synchronized boolean allowSystem(int pdmTracer) {
    return isTrcAcceptable(pdmTracer, lastSystem, "system");
  }

  /** Store the system tracer after DB operation success.
   * 
   * @param pdmTracer
   */
  public synchronized void acceptSystem(int pdmTracer) {
    this.lastSystem = pdmTracer;
  }
  
  /**
   * Only an exact repeat of the last tracer is rejected. Every other value is accepted, including
   * older ones and gaps. For example, with last 41, tracer 42 passes silently, 41 is rejected, and
   * 45 passes with a "+3" warning.
   */
  private boolean isTrcAcceptable(int trcPdm, int trcLast, String logMessageType) {
    // With last -1 the expected tracer is 0. Int overflow wraps the expected value to a negative
    // number.
    int expectedTrc = trcLast + 1;
    if ( Integer.compareUnsigned(trcPdm, expectedTrc)==0 ) {
      // this is a new, very next tracer on the given channel
      return true;
    }
    
    if ( Integer.compareUnsigned(trcPdm, trcLast)==0 ) {
      // this is an old tracer, message already received
      if ( disableTrcCheck ) {
        log.debug("Rejection of {} message with TRC {} was suppressed because of configuration.", 
            logMessageType, trcPdm);
        return true;
      } else {
        log.debug("{} message with TRC {} is ignored because it has been already received.", 
            StringUtils.capitalize(logMessageType), trcPdm);
        return false;
      }
    }
    
    // a gap in the tracers is not a hard error, the message is accepted
    if ( expectedTrc>0 ) {
      log.warn("A tracer of {} message is broken. Expected {} but received {} ({}).", 
          logMessageType, expectedTrc, trcPdm, String.format("%+d", trcPdm - expectedTrc));
    }
    
    return true;
  }

}
