package de.melnoto.pcon.core.trc_check;

import de.melnoto.pcon.model.Pdm;

import org.springframework.stereotype.Service;
import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * Transaction safe TRC number check service.
 */
@Service
public class TrcCheckService {

  private TrcCacheService trcCache;

  public TrcCheckService(TrcCacheService trcCache) {
    this.trcCache = trcCache;
  }

  /**
   * Test if payment tracer is acceptable for given {@link Pdm}.
   *
   * @param pdm
   * @param trc
   * @return {@code true} if and only if tracer is acceptable or PDM is not managed by the server.
   */
  public boolean isPaymentTrcNew(Pdm pdm, int trc) {
    // A PDM without an id has no cache entry, so every tracer is accepted.
    if (pdm.getId() == null) {
      // nothing is known about this device
      return true;
    }
    return trcCache.getTrcGuard(pdm).allowPayment(trc);
  }

  /**
   * Test if status tracer is acceptable for given {@link Pdm}.
   *
   * @param pdm
   * @param trc
   * @return {@code true} if and only if tracer is acceptable or PDM is not managed by the server.
   */
  public boolean isStatusTrcNew(Pdm pdm, int trc) {
    if (pdm.getId() == null) {
      // nothing is known about this device
      return true;
    }
    return trcCache.getTrcGuard(pdm).allowStatus(trc);
  }

  /**
   * Register accepted payment tracer number to the given {@link Pdm} cache only after success DB
   * operation.
   *
   * @param pdm
   * @param trc number to be cached after the running transaction is committed.
   */
  public void acceptedPaymentTrc(Pdm pdm, int trc) {
    if (pdm.getId() == null) {
      // nothing to be done about this device
      return;
    }
    // The guard is fetched now, but the new tracer is stored only after commit. After a rollback
    // the same tracer is still accepted when it is sent again.
    TracerGuard trcGuard = trcCache.getTrcGuard(pdm);
    runAfterCommit(() -> trcGuard.acceptPayment(trc));
  }

  /**
   * Register accepted status tracer number to the given {@link Pdm} cache only after success DB
   * operation.
   *
   * @param pdm
   * @param trc number to be cached after the running transaction is committed.
   */
  public void acceptedStatusTrc(Pdm pdm, int trc) {
    if (pdm.getId() == null) {
      // nothing to be done about this device
      return;
    }
    TracerGuard trcGuard = trcCache.getTrcGuard(pdm);
    runAfterCommit(() -> trcGuard.acceptStatus(trc));
  }

  /**
   * Test if system tracer is acceptable for given {@link Pdm}.
   *
   * @param pdm
   * @param trc
   * @return {@code true} if and only if tracer is acceptable or PDM is not managed by the server.
   */
  public boolean isSystemTrcNew(Pdm pdm, int trc) {
    if (pdm.getId() == null) {
      // nothing is known about this device
      return true;
    }
    return trcCache.getTrcGuard(pdm).allowSystem(trc);
  }

  /**
   * Register accepted system tracer number to the given {@link Pdm} cache only after success DB
   * operation.
   *
   * @param pdm
   * @param trc number to be cached after the running transaction is committed.
   */
  public void acceptedSystemTrc(Pdm pdm, int trc) {
    if (pdm.getId() == null) {
      // nothing to be done about this device
      return;
    }
    TracerGuard trcGuard = trcCache.getTrcGuard(pdm);
    runAfterCommit(() -> trcGuard.acceptSystem(trc));
  }

  /**
   * Test if clearing tracer is acceptable for given {@link Pdm}.
   *
   * @param pdm
   * @param trc
   * @return {@code true} if and only if tracer is acceptable or PDM is not managed by the server.
   */
  public boolean isClearingTrcNew(Pdm pdm, int trc) {
    if (pdm.getId() == null) {
      // nothing is known about this device
      return true;
    }
    return trcCache.getTrcGuard(pdm).allowClearing(trc);
  }

  /**
   * Register accepted clearing tracer number to the given {@link Pdm} cache only after success DB
   * operation.
   *
   * @param pdm
   * @param trc number to be cached after the running transaction is committed.
   */
  public void acceptedClearingTrc(Pdm pdm, int trc) {
    if (pdm.getId() == null) {
      // nothing to be done about this device
      return;
    }
    TracerGuard trcGuard = trcCache.getTrcGuard(pdm);
    runAfterCommit(() -> trcGuard.acceptClearing(trc));
  }

  /**
   * Defers the action until the surrounding transaction commits. On rollback the action never
   * runs. Without active transaction synchronization it runs immediately.
   */
  private void runAfterCommit(Runnable onCommitAction) {
    if (TransactionSynchronizationManager.isSynchronizationActive()) {
      TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronization() {
        @Override
        public void afterCommit() {
          onCommitAction.run();
        }
      });
    } else {
      onCommitAction.run();
    }
  }

}
