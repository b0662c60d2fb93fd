package de.melnoto.pcon.core.remote_actions;

import de.melnoto.pcon.config.security.auth.KcUser;
import de.melnoto.pcon.config.security.auth.SecurityService;
import de.melnoto.pcon.model.Pdm;
import de.melnoto.pcon.model.RemoteAction;
import de.melnoto.pcon.model.RemoteActionState;
import de.melnoto.pcon.model.StatusMessage;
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
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * Remote action requests and execution reporting.
 * 
 * <p>
 * This service maintains a cache of all PDM id's that have waiting remote action
 * requests.
 * </p>
 * 
 * @see #reLoadReqCache()
 */
@Service
public class RemoteActionService {
    private final static Logger logger = LoggerFactory.getLogger(RemoteActionService.class);
    
    /**
     * Ids of PDMs that have at least one SCHEDULED or IN_PROGRESS action. Guarded by lock and
     * always rebuilt as a whole, never patched entry by entry.
     */
    private final Set<Integer> reqCache = new HashSet<>();

    private final ReadWriteLock lock = new ReentrantReadWriteLock();

    private final RemoteActionRepository repo;

    private final SecurityService securityService;

    /**
     * @param repo
     * @param securityService
     */
    RemoteActionService(RemoteActionRepository repo, SecurityService securityService) {
        this.repo = repo;
        this.securityService = securityService;
    }
    
    /**
     * IN_PROGRESS still counts as waiting, so a fetched action stays queued, cached and countable
     * until resolve() marks it DONE.
     */
    private static final Set<RemoteActionState> RAS_WAITING = Set.of(RemoteActionState.SCHEDULED,
            RemoteActionState.IN_PROGRESS);

    /**
     * Adds a new remote action request to the BD queue.
     * 
     * @param pdm
     * @param user the requester of the remote action.
     * @param actionCode
     * @param parameters
     * @return the newly added action.
     */
    @Transactional
    public RemoteAction add(Pdm pdm, KcUser user, int actionCode, String parameters) {
        var ra = new RemoteAction();
        ra.setCode(actionCode);
        ra.setParmeters(parameters);
        ra.setState(RemoteActionState.SCHEDULED);
        ra.setSubmitDate(OffsetDateTime.now());
        ra.setPdm(pdm);
        ra.setRequester(securityService.getUserByKeycloakId(user.id()));
        
        // Persist the request in BD
        repo.save(ra);
        
        // Update the cache
        reLoadReqCacheAfterCommit();

        return ra;
    }

    /**
     * Delete a remote action. 
     * 
     * The remote action will be removed from BD queue.
     * 
     * @param ra the remote action to be deleted.
     */
    @Transactional
    public void remove(RemoteAction ra) {
        repo.delete(ra);

        // Update the cache
        reLoadReqCacheAfterCommit();
    }

    /**
     * Get the number of requests for remote actions waiting to be picked up be pdm.
     * 
     * @param pdm
     * @return
     */
    @Transactional
    public int executionQueueLength(Pdm pdm) {
        // Counts fetched IN_PROGRESS actions as well as SCHEDULED ones.
        return repo.findByPdmAndStateInOrderByIdAsc(pdm, RAS_WAITING).size();
    }
    
    @Transactional
    public List<RemoteAction> list(Pdm pdm) {
        return repo.findByPdmOrderById(pdm);
    }

    /**
     * Checks whether a given PDM contained in the cache of the pdm with pending remote 
     * request actions.
     * 
     * @param pdm
     * @return true when given pdm has waiting remote requests.
     */
    public boolean check(Pdm pdm) {
        lock.readLock().lock();
        try {
            // Answers from memory only, with no database query, so it reflects the last
            // reLoadReqCache() call.
            return reqCache.contains(pdm.getId());
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Get the oldest waiting remote action of a given pdm.
     * Sets the state to {@link RemoteActionState#IN_PROGRESS}.
     * 
     * @param pdm
     * @return the next remote action or {@code null} when none is waiting.
     */
    @Transactional
    public NextRemoteAction next(Pdm pdm) {
        var actions = repo.findByPdmAndStateInOrderByIdAsc(pdm, RAS_WAITING);
        // Oldest means lowest id, not earliest submit date.
        if (actions.isEmpty()) return null;
        RemoteAction act = actions.get(0);
        // The managed entity is written back when the transaction commits. The cache is not
        // reloaded because IN_PROGRESS still counts as waiting, and a repeated call returns this
        // same action again.
        act.setState(RemoteActionState.IN_PROGRESS);
        return new NextRemoteAction(act.getCode(), act.getParmeters(), act.getSubmitDate());
    }
    
    /**
     * Marks the remote action with the given {@code actionCode} as {@link RemoteActionState#DONE},
     * sets the {@code statusMessage} as result.
     * 
     * If the {@code actionCode} is not waiting for execution a log message with level info is
     * generated and nothing is changed.
     * 
     * @param pdm             the pdm of the waiting remote action.
     * @param actionCode      the action code of the waiting remote action.
     * @param statusMessage   the execution result of the action.
     */
    @Transactional
    public void resolve(Pdm pdm, int actionCode, StatusMessage statusMessage) {
        // Only the first waiting action with this code, by id, is resolved. Several waiting
        // actions with the same code need one report each.
        Optional<RemoteAction> rao = repo.findByPdmAndStateInOrderByIdAsc(pdm, RAS_WAITING).stream()
                .filter(a -> actionCode == a.getCode()).findFirst();
        if (rao.isEmpty()) {
            if (logger.isInfoEnabled()) {
                logger.info("Remote action {} performed by {} was not requested.", actionCode, LoggerUtils.log(pdm));
            }
            return;
        }
        RemoteAction ra = rao.get();
        ra.setResult(statusMessage);
        ra.setState(RemoteActionState.DONE);

        // Update the cache
        reLoadReqCacheAfterCommit();
    }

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
     * (Re)loads the internal cache containing id's of pdm's with pending action requests.
     */
    @PostConstruct
    private void reLoadReqCache() {
        // The write lock keeps check() from seeing the set between clear() and addAll(). As
        // @PostConstruct, this also fills the cache once at startup.
        lock.writeLock().lock();
        try {
            reqCache.clear();
            reqCache.addAll(repo.listPdmIdsWithActionState(RAS_WAITING));
        } finally {
            lock.writeLock().unlock();
        }
    }

    public static class NextRemoteAction {
        private int code;
        private String parameters;
        private long submitEpochMilis;
        
        public NextRemoteAction(int code, String parameters, OffsetDateTime submitDate) {
            this.code = code;
            this.parameters = parameters;
            // submitDate must not be null. Only the instant is kept and the offset is dropped.
            this.submitEpochMilis = submitDate.toInstant().toEpochMilli();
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
