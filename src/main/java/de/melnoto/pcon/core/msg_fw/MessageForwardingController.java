/*
 * Serves REST endpoints to list, read, create or update, toggle, delete and copy message
 * forwarding rules. Access to a stored rule is decided by canRuleBeManipulatedByUser: the rule's
 * area must be among the caller's area ids, and the caller must own the rule or hold the
 * forwarding admin role. loadForwardingRule turns a failed lookup or check into 404 or 403. Full
 * updates pass through ChangeLogCollector, which applies only changed fields and gathers them for
 * one audit entry, and every endpoint runs inside a transaction.
 */
package de.melnoto.pcon.core.msg_fw;

import de.melnoto.pcon.config.security.auth.KcUser;
import de.melnoto.pcon.config.security.auth.SecurityService;
import de.melnoto.pcon.model.Area;
import de.melnoto.pcon.model.UserRole;
import de.melnoto.pcon.model.msgfw.MessageForwardingRule;
import de.melnoto.pcon.repositories.MessageForwardingRuleRepository;
import de.melnoto.pcon.ui.controllers.SecureEntityLoaderService;
import de.melnoto.pcon.ui.services.I18nService;
import de.melnoto.pcontrol.utils.LoggerUtils;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import java.time.DayOfWeek;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;

@RequestMapping(path = "/api/pcon/ui/msg-fws")
@RestController
class MessageForwardingController {
	
	private static final Logger log = LoggerFactory.getLogger(MessageForwardingController.class);
	private static final Logger logAction = LoggerFactory.getLogger("de.melnoto.pcontrol.audit.actions.");
			
	/**
	 * Used only by copyRule, to detach the loaded rule before it is turned into a copy.
	 */
	@PersistenceContext
	private EntityManager entityManger;
	private final SecureEntityLoaderService entityLoader;
	private final MessageForwardingDataProviderService forwardDataService;
	private final SecurityService securityService;
	private final I18nService i18n;
	private final MessageForwardingRuleRepository msgFwRepo;
	
	public MessageForwardingController(SecureEntityLoaderService entityLoader,
			MessageForwardingDataProviderService forwardDataService, SecurityService securityService, I18nService i18n,
			MessageForwardingRuleRepository msgFwRepo) {
		super();
		this.entityLoader = entityLoader;
		this.forwardDataService = forwardDataService;
		this.securityService = securityService;
		this.i18n = i18n;
		this.msgFwRepo = msgFwRepo;
	}

	/**
	 * Rules the caller may not manipulate are left out silently instead of causing 403, so a
	 * caller without the admin role sees only their own rules in that area.
	 */
	@GetMapping
	@Transactional(readOnly = true)
	public List<UiForwardingRuleShort> listRules(
			@RequestParam(value = "area") int areaId,
			KcUser user) {
		Area area = entityLoader.loadArea(areaId);
		return msgFwRepo.findByArea(area).stream()
			.filter(r -> canRuleBeManipulatedByUser(r, user))
			.map(r -> new UiForwardingRuleShort(r, user))
			.toList();
	}
	
	@PutMapping
	@Transactional
	public ResponseEntity<UiForwardingRuleLong> putMessageForwarding(
			@RequestBody UiForwardingRuleLong uiRule,
			KcUser user) {
		// The area must appear in securityService.findAreas(), otherwise the request is refused
		// with 403 and logged to both loggers. For an existing rule this area only gates the
		// request; the rule keeps its stored area.
		Optional<Area> requiredAreaOpt = securityService.findAreas().stream()
				.filter(a -> Objects.equals(a.getId(), uiRule.getArea()))
				.findAny();
		if (requiredAreaOpt.isEmpty()) {
			log.atWarn()
			.setMessage("The {} requested to create / modify message forwarding in area {} which he does not have right to.")
			.addArgument(() -> LoggerUtils.log(user))
			.addArgument(uiRule.getArea())
			.log();
			logAction.atError()
				.setMessage("The {} requested to create / modify message forwarding in area {} which he does not have right to.")
				.addArgument(() -> LoggerUtils.log(user))
				.addArgument(uiRule.getArea())
				.log();
			return ResponseEntity.status(HttpStatus.FORBIDDEN).build();
		}
		Area area = requiredAreaOpt.get();
		MessageForwardingRule rule;
		if (uiRule.getId() != null) {
			// An unknown id answers FORBIDDEN rather than NOT_FOUND, unlike the endpoints that use
			// loadForwardingRule.
			Optional<MessageForwardingRule> ruleOpt = forwardDataService.findById(uiRule.getId());
			if (!ruleOpt.isPresent()) {
				log.warn("Forwarding rule #{} requested by {} does not exist.",uiRule.getId(), LoggerUtils.log(user));
				return ResponseEntity.status(HttpStatus.FORBIDDEN).build();
			}
			rule = ruleOpt.get();
			if (!canRuleBeManipulatedByUser(rule, user)) {
				return ResponseEntity.status(HttpStatus.FORBIDDEN).build();
			}
		} else {
			// A new rule is owned by the caller. Alert types, PDMs and messages start as empty
			// lists, and each is replaced below only when the request brings a different content.
			rule = new MessageForwardingRule();
			rule.setArea(area);
			rule.setUser(securityService.getUserByKeycloakId(user.id()));
			rule.setAlertTypes(List.of());
			rule.setPdmNumbers(List.of());
			rule.setMessageNumbers(List.of());
		}
		
		// The owner is matched by comparing the stored user's id with user.id(); anyone else needs
		// the admin role.
		boolean isOwner = Objects.equals(rule.getUser().getKeycloakId(), user.id());
		boolean isAdmin = user.hasRole(UserRole.ROLE_PCON_MSG_FORWARD_ADMIN);
		if (!isOwner && !isAdmin) {
			return ResponseEntity.status(HttpStatus.FORBIDDEN).build();
		}
		
		// Each field is set only when it differs from the stored value, and each difference
		// becomes one changelog entry. PDMs, messages and alerts are copied into new ArrayLists so
		// the rule gets its own mutable list.
		ChangeLogCollector changeLogCollector = new ChangeLogCollector();
		String userLanguage = i18n.getUserLocale().toLanguageTag();
		changeLogCollector.updateAndLog("enabled", rule.isActive(), uiRule.isEnabled(), rule::setActive);
		changeLogCollector.updateAndLog("name", rule.getName(), uiRule.getName(), rule::setName);
		changeLogCollector.updateAndLog("PDMs", rule.getPdmNumbers(), new ArrayList<>(uiRule.getPdmNumbers()), rule::setPdmNumbers);
		changeLogCollector.updateAndLog("messages", rule.getMessageNumbers(), new ArrayList<>(uiRule.getMessageNumbers()), rule::setMessageNumbers);
		changeLogCollector.updateAndLog("recipients", rule.getReceivers(), uiRule.getReceivers(), rule::setReceivers);
		changeLogCollector.updateAndLog("alerts", rule.getAlertTypes(), new ArrayList<>(uiRule.getAlerts()), rule::setAlertTypes);
		// The language always comes from the caller's current locale, not from the request, so an
		// admin saving another user's rule gives it the admin's language.
		changeLogCollector.updateAndLog("language", rule.getLanguageTag(), userLanguage, rule::setLanguageTag);
		changeLogCollector.updateAndLog("from", rule.getTimeBegin(), uiRule.getFrom(), rule::setTimeBegin); 
		changeLogCollector.updateAndLog("to", rule.getTimeEnd(), uiRule.getTo(), rule::setTimeEnd);
		// Day numbers are sorted and mapped with DayOfWeek.of, where 1 is Monday and 7 Sunday;
		// e.g. [7, 1] becomes [MONDAY, SUNDAY]. A number outside 1 to 7 throws DateTimeException.
		List<DayOfWeek> daysOfWeek = uiRule.getDays().stream().sorted().map(DayOfWeek::of).toList();
		changeLogCollector.updateAndLog("days", rule.getDaysOfWeek(), daysOfWeek, rule::setDaysOfWeek);
		// Nothing is written when no field changed; the level check also skips formatting the user
		// for the message.
		if (changeLogCollector.hasEntries() && logAction.isInfoEnabled()) {
			logAction.info("The {} has changed properties of message forwarding #{}: {}",
					LoggerUtils.log(user), rule.getId(), changeLogCollector);
		}
		
		// The id is tested before saving, so a new rule answers 201 CREATED and an update 200 OK;
		// the body is built from the saved rule.
		HttpStatus resultStatus = rule.getId() == null ? HttpStatus.CREATED : HttpStatus.OK;
		return ResponseEntity.status(resultStatus).body(new UiForwardingRuleLong(forwardDataService.saveRule(rule)));
	}

	/**
	 * Only the owner may toggle a rule: loadForwardingRule also admits admins, but the check below
	 * then refuses them with 403. A null enabled leaves the flag unchanged and the rule is still
	 * saved.
	 */
	@PatchMapping
	@Transactional
	public UiForwardRulePatch patchRule(@RequestBody UiForwardRulePatch patch, KcUser user) {
		MessageForwardingRule fwr = loadForwardingRule(patch.getId(), user);
		
		if(!Objects.equals(user.id(), fwr.getUser().getKeycloakId())) {
			throw new ResponseStatusException(HttpStatus.FORBIDDEN);
		}
		
		if(Objects.nonNull(patch.getEnabled())) {
			fwr.setActive(patch.getEnabled());
		}
		
		return UiForwardRulePatch.of(forwardDataService.saveRule(fwr));
	}

	@GetMapping("{id}")
	@Transactional(readOnly = true)
	public UiForwardingRuleLong getRuleDetail(
			@PathVariable(value = "id") int ruleId,
			KcUser user) {
		MessageForwardingRule fwr = loadForwardingRule(ruleId, user);
		
		return new UiForwardingRuleLong(fwr);
	}
	
	/**
	 * After deleteRule returns, 202 ACCEPTED is sent without a body.
	 */
	@DeleteMapping("{id}")
	@Transactional
	public ResponseEntity<UiForwardingRuleLong> deleteRule(
			@PathVariable(value = "id") int ruleId,
			KcUser user) {
		MessageForwardingRule fwr = loadForwardingRule(ruleId, user);
		
		forwardDataService.deleteRule(fwr);
		
		return ResponseEntity.status(HttpStatus.ACCEPTED).build();
	}
	
	@PostMapping("{id}/copy")
	@Transactional
	public void copyRule(
			@PathVariable(value = "id") int ruleId,
			KcUser user) {
		MessageForwardingRule fwr = forwardDataService.findById(ruleId)
				.orElseThrow(() -> new ResponseStatusException(HttpStatus.NOT_FOUND));
		if (!canRuleBeManipulatedByUser(fwr, user)) {
			throw new ResponseStatusException(HttpStatus.FORBIDDEN);
		}
		
		// Detaching first keeps the id, name and owner changes below from being written back to
		// the loaded original; with its id cleared, the entity goes to saveRule as a separate
		// rule.
		entityManger.detach(fwr);
		fwr.setId(null);
		fwr.setName(i18n.getLocalizedMessage("global.copyOf", fwr.getName()));
		// The copy belongs to the caller, even when an admin copies another user's rule.
		fwr.setUser(securityService.getUserByKeycloakId(user.id()));

		forwardDataService.saveRule(fwr);
		logAction.atInfo()
			.setMessage("{} copied message forwarding rule {}.")
			.addArgument(() -> StringUtils.capitalize(LoggerUtils.log(user)))
			.addArgument(() -> LoggerUtils.log(fwr))
			.log();
	}
	
	/**
	 * Shared by the read, patch and delete endpoints: 404 when the id is unknown, 403 when
	 * canRuleBeManipulatedByUser refuses.
	 */
	MessageForwardingRule loadForwardingRule(Integer ruleId, KcUser user) {
		MessageForwardingRule rule = forwardDataService.findById(ruleId)
				.orElseThrow(() -> new ResponseStatusException(HttpStatus.NOT_FOUND));
		
		if(canRuleBeManipulatedByUser(rule, user)) {
			return rule;
		}
		
		throw new ResponseStatusException(HttpStatus.FORBIDDEN);
	}

	/**
	 * Checks whether the given user may see and change the given rule.
	 * @param rule The forwarding rule.
	 * @param user The user requesting access.
	 * @return True if the user may manipulate the rule.
	 */
	boolean canRuleBeManipulatedByUser(MessageForwardingRule rule, KcUser user) {
		// Prevent from admin user getting rules from the other areas
		boolean isRuleInUserArea = user.areaIds().contains(rule.getArea().getId());
		if (!isRuleInUserArea) {
			return false;
		}
		boolean isMsgFwdManager = user.hasRole(UserRole.ROLE_PCON_MSG_FORWARD_ADMIN);
		// Only the owner of the rule and admins can get information about the rules.
		return isMsgFwdManager || Objects.equals(user.id(), rule.getUser().getKeycloakId());
	}
	
	
	/**
	 * Collects one bracketed text per changed field; toString joins them with commas, giving an
	 * empty string when nothing changed.
	 */
	private static class ChangeLogCollector {
		private List<String> changelog = new LinkedList<>();
		
		/**
		 * Null counts as an empty collection, and elements are compared by how often each occurs,
		 * ignoring order: [1, 2, 2] equals [2, 1, 2], while [1, 2] differs from [1, 2, 2] and null
		 * equals [].
		 */
		private static boolean isEqualCollectionNull(final Collection<?> a, final Collection<?> b) {
	        Collection<?> a1 = Optional.ofNullable(a).orElse(List.of());
	        Collection<?> b1 = Optional.ofNullable(b).orElse(List.of());
	        return CollectionUtils.isEqualCollection(a1, b1);
	    }
		
		/**
		 * Plain values are compared with Objects.equals, so null against an empty name counts as a
		 * change.
		 */
		public <T> void updateAndLog(String property, T oldValue, T newValue, Consumer<T> updateConsumer) {
			if(!Objects.equals(oldValue, newValue)) {
				logValue(property, oldValue, newValue);
				updateConsumer.accept(newValue);
			}
		}
		
		/**
		 * Chosen over the generic overload when both values are statically typed as List, so
		 * reordering list elements alone neither updates the rule nor logs anything.
		 */
		public <T> void updateAndLog(String property, List<T> oldValue, List<T> newValue, Consumer<List<T>> updateConsumer) {
			if(!isEqualCollectionNull(oldValue, newValue)) {
				logCollection(property, oldValue, newValue);
				updateConsumer.accept(newValue);
			}
		}
		
		private void logValue(String property, Object oldValue, Object newValue) {
			changelog.add("[" + property + ": '" + oldValue + "' -> '" + newValue + "']");
		}
		
		private <T> void logCollection(String property, Collection<T> oldValue, Collection<T> newValue) {
			changelog.add("[" + property + ": '" 
					+ LoggerUtils.logCollectionDiffBrief(oldValue, newValue, Objects::toString)
					+ "]");
		}
		public boolean hasEntries() {
			return !changelog.isEmpty();
		}
		
		@Override
		public String toString() {
			return changelog.stream().collect(Collectors.joining(","));
		}
	}

}
