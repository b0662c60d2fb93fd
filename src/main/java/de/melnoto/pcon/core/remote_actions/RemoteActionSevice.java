package de.melnoto.pcon.core.remote_actions;

import de.melnoto.pcon.model.Pdm;
import de.melnoto.pcon.model.RemoteAction;
import de.melnoto.pcon.model.RemoteActionState;
import de.melnoto.pcon.model.StatusMessage;
import de.melnoto.pcon.model.appmanagement.User;
import de.melnoto.pcon.repositories.RemoteActionRepository;
import de.melnoto.pcontrol.utils.LoggerUtils;

import jakarta.annotation.PostConstruct;

import java.time.OffsetDateTime;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * Keeps in memory the IDs of PDMs that have waiting actions, so check() needs no database query.
 * The cache is rebuilt after every change this service makes, once it is committed.
 */
@Service
public class RemoteActionSevice {

    private static final Logger logger = LoggerFactory.getLogger(RemoteActionSevice.class);

    /**
     * HashSet is not thread-safe. Reads use the read lock and rebuilds use the write lock.
     */
    private Set<Integer> reqCache = new HashSet<>();
    private ReadWriteLock lock = new ReentrantReadWriteLock();

    @Autowired
    private RemoteActionRepository repo;

    /**
     * Both states count as waiting. An action handed out by next() stays queued until resolve()
     * marks it DONE.
     */
    private static final Set<RemoteActionState> RAS_WAING = Set.of(RemoteActionState.SHEDULED,
            RemoteActionState.IN_PROGRESS);

    @Transactional
    public RemoteAction add(Pdm pdm, User user, int actionCode, String parameters) {
        RemoteAction ra = new RemoteAction();
        ra.setCode(actionCode);
        ra.setParmeters(parameters);
        ra.setState(RemoteActionState.SHEDULED);
        ra.setSubmitDate(OffsetDateTime.now());
        ra.setPdm(pdm);
        ra.setRequester(user);
        repo.save(ra);
        reLoadReqCacheAfterCommit();
        return ra;
    }

    @Transactional
    public void remove(RemoteAction ra) {
        repo.delete(ra);
        reLoadReqCacheAfterCommit();
    }

    @Transactional
    public int executionQueueLength(Pdm pdm) {
        return repo.findByPdmAndStateInOrderByIdAsc(pdm, RAS_WAING).size();
    }

    @Transactional
    public List<RemoteAction> list(Pdm pdm) {
        return repo.findByPdmOrderById(pdm);
    }

    /**
     * Reads only the cache, so it misses changes made to actions outside this service.
     */
    public boolean check(Pdm pdm) {
        lock.readLock().lock();
        try {
            return reqCache.contains(pdm.getId());
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Picks the waiting action with the lowest ID and marks it IN_PROGRESS. The managed entity is
     * written on commit. Returns null when the queue is empty. No cache reload is needed because
     * the new state still counts as waiting.
     */
    @Transactional
    public NextRemoteAction next(Pdm pdm) {
        List<RemoteAction> actions = repo.findByPdmAndStateInOrderByIdAsc(pdm, RAS_WAING);
        if (actions.isEmpty()) return null;
        RemoteAction act = actions.get(0);
        act.setState(RemoteActionState.IN_PROGRESS);
        return new NextRemoteAction(act.getCode(), act.getParmeters(), act.getSubmitDate());
    }

    @Transactional
    public void resolve(Pdm pdm, int actionCode, StatusMessage statusMessage) {
        // The oldest waiting action with this code is resolved. A code with no waiting action is
        // only logged.
        Optional<RemoteAction> rao = repo.findByPdmAndStateInOrderByIdAsc(pdm, RAS_WAING).stream()
                .filter(a -> actionCode == a.getCode()).findFirst();
        if (rao.isEmpty()) {
            logger.info("Remote action {} performed by {} was not requested.", actionCode, LoggerUtils.log(pdm));
            return;
        }
        RemoteAction ra = rao.get();
        ra.setResult(statusMessage);
        ra.setState(RemoteActionState.DONE);
        reLoadReqCacheAfterCommit();
    }

    /**
     * Rebuilds the cache once the transaction has committed, so it reads only committed actions.
     */
    private void reLoadReqCacheAfterCommit() {
        if (TransactionSynchronizationManager.isSynchronizationActive()) {
            TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronization() {
                @Override
                public void afterCommit() {
                    reLoadReqCache();
                }
            });
        } else {
            reLoadReqCache();
        }
    }

    /**
     * Fills the cache at startup. Clearing and refilling both happen under the write lock, so
     * check() never sees a half-filled set.
     */
    @PostConstruct
    private void reLoadReqCache() {
        lock.writeLock().lock();
        try {
            reqCache.clear();
            reqCache.addAll(repo.listPdmIdsWithActionState(RAS_WAING));
        } finally {
            lock.writeLock().unlock();
        }
    }

    public static class NextRemoteAction {

        private int code;
        private String parameters;
        private long submitEpochMilis;

        /**
         * submitDate must not be null. For example, 1970-01-01T00:00:01Z becomes 1000.
         */
        public NextRemoteAction(int code, String parameters, OffsetDateTime submitDate) {
            super();
            this.code = code;
            this.parameters = parameters;
            submitEpochMilis = submitDate.toInstant().toEpochMilli();
        }

        public int getCode() {
            return code;
        }

        public String getParameters() {
            return parameters;
        }

        public long getSubmitEpochMilis() {
            return submitEpochMilis;
        }

    }

}
