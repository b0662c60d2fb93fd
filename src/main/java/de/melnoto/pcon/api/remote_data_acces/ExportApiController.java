/*
 * Serves a read-only export API under /api/export/v1/ for status messages, payments, clearings,
 * the project tree of areas and PDMs, and cash box levels. Every endpoint first limits its data to
 * the PDMs or areas that SecurityService returns for the calling user. The byOrder endpoints page
 * by id: each response carries the last returned id as a continuation token and a hasMore flag,
 * and the client sends the token back to get the next batch. The findToken endpoints turn a local
 * time in the user's time zone into a starting token, so an export can begin at a date instead of
 * at id zero. Role checks choose the status query and decide whether cash box amounts are filled
 * in; the economist flag is also handed to the payment and clearing DAOs.
 */
package de.melnoto.pcon.api.remote_data_acces;

import static de.melnoto.pcontrol.utils.DateTimeUtils.toLocalDateTime;
import static de.melnoto.pcontrol.utils.DateTimeUtils.toOffsetDateTime;

import de.melnoto.pcon.config.security.auth.KcUser;
import de.melnoto.pcon.config.security.auth.SecurityService;
import de.melnoto.pcon.core.cash_box.CashBoxMonitorService;
import de.melnoto.pcon.core.gdpr.GdprService;
import de.melnoto.pcon.model.Area;
import de.melnoto.pcon.model.CashBoxLevel;
import de.melnoto.pcon.model.Pdm;
import de.melnoto.pcon.model.RecentPayment;
import de.melnoto.pcon.model.StatusMessage;
import de.melnoto.pcon.model.UserRole;
import de.melnoto.pcon.model.clearing.Clearing;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Slice;
import org.springframework.http.ResponseEntity;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import tools.jackson.databind.ObjectMapper;

/**
 * REST controller for exporting status messages, payments, clearings, project configuration
 * and cash box levels.
 */
@RestController
@RequestMapping(path = "/api/export/v1/")
class ExportApiController {

    /**
     * Returned with an empty body by the three findToken endpoints when the date parameter cannot
     * be parsed as an ISO local date-time.
     */
    private static final int HTTP_STATUS_UNPROCESSABLE_ENTITY = 422;

    /**
     * Collaborators are injected through the constructor and never reassigned, so the controller
     * keeps no per-request state between calls.
     */
    private final SecurityService securityService;
    private final ExportApiProperties apiProps;
    private final ExportApiStatusRepository smRepo;
    private final ExportApiPaymentRepository ptRepo;
    private final ExportApiClearingRepository clRepo;
    private final GdprService gdprService;
    private final CashBoxMonitorService cashBoxMonitorService;
    private final ObjectMapper objectMapper;

    public ExportApiController(
            SecurityService securityService,
            ExportApiProperties apiProps,
            ExportApiStatusRepository smRepo,
            ExportApiPaymentRepository ptRepo,
            ExportApiClearingRepository clRepo,
            GdprService gdprService,
            CashBoxMonitorService cashBoxMonitorService,
            ObjectMapper objectMapper) {
        this.securityService = securityService;
        this.apiProps = apiProps;
        this.smRepo = smRepo;
        this.ptRepo = ptRepo;
        this.clRepo = clRepo;
        this.gdprService = gdprService;
        this.cashBoxMonitorService = cashBoxMonitorService;
        this.objectMapper = objectMapper;
    }

    /**
     * Keyset paging: the page index is always 0 and the id > token filter moves the window.
     * Example: token 0 and pageSize 3 return ids 5, 7, 9 with token "9", and the next call with 9
     * starts after id 9.
     */
    @GetMapping("status/byOrder")
    @Operation(summary = "Status messages since last request.",
            description = """
                    The method returns continuation token.
                    It is necessary to provide back to continue from the place where it was stopped last time.""",
            tags = "Status")
    public ExportedStatusDao statusByOrder(
            @Parameter(description = "Continuation token returned by last call.")
            @RequestParam(value = "continuationToken", defaultValue = "0") long continuationToken,
            @Parameter(description = """
                    Maximal number of items in response. Hard maximum is set by {pcon.api.export.maxPageSize} property.
                    Generally it is better to read larger chunks (close to maximum 10 000) if you import old data.
                    Usually to find old data, takes longer then the send them over network. Recent data are found quicker.""",
                    example = "10")
            @RequestParam(value = "pageSize", defaultValue = "5000") int pageSize,
            KcUser user) {
        // Support users get every status message of their PDMs. Everyone else is routed to the
        // query that keeps only messages whose config is marked essential.
        boolean showAllStatusMessages = user.hasRole( UserRole.ROLE_PCON_SUPPORT );
        // The request may ask for less than the configured maximum but never more: with
        // maxPageSize 10000, a pageSize of 20000 becomes 10000. A result below 1 makes
        // PageRequest.of throw, because Spring requires a page size of at least one.
        int pageSizeReal = Math.min(apiProps.getMaxPageSize(), pageSize);
        PageRequest pageRequest = PageRequest.of(0, pageSizeReal);
        // This PDM list is the access filter for both status queries.
        List<Pdm> userPdms = securityService.findPdms(user);

        Slice<StatusMessage> dataSlice;
        if (showAllStatusMessages) {
            dataSlice = smRepo.findByPdmInAndIdGreaterThanOrderById(userPdms, continuationToken, pageRequest);
        } else {
            dataSlice = smRepo.findByPdmInAndIdGreaterThanOrderByIdEssentialOnly(userPdms, continuationToken, pageRequest);
        }
        List<StatusMessage> data = dataSlice.getContent();
        // On an empty page the incoming token is echoed back, so a client polling for new data
        // keeps its position instead of restarting at 0. Otherwise the last item has the highest
        // id in the page, because the query orders by id.
        long lastId = data.isEmpty() ? continuationToken : data.get(data.size() - 1).getId();

        // The token is sent as a string but read back as a long. hasNext tells the client whether
        // more matching rows exist beyond this page.
        return new ExportedStatusDao(Long.toString(lastId),
                data.stream().map(sm -> new ExportedStatusMessageDao(sm, user.timeZone())).toList(),
                dataSlice.hasNext());
    }

    @SuppressWarnings("DataFlowIssue")
    @GetMapping("status/findToken")
    @Operation(summary = "Find first continuation token after provided time instant.",
            description = """
                    It can be used to export status messages after particular date and time instead from the beginning.
                    This method can be slow especially for deeper past. Do not use it regularly.
                    It should be used once as the export process is initiated.""",
            tags = "Status",
            responses = {
                    @ApiResponse(responseCode = "200", description = "OK"),
                    @ApiResponse(responseCode = "422", description = "Provided date and time is not parsable.",
                            content = @Content()),
            })
    public ResponseEntity<ExportedDateToTokenDao> statusTokenFind(
            @Parameter(description = "Local date and time in user time zone after to search.\nRequired ISO 8601 format.",
                       example = "2021-04-20T11:53")
            @RequestParam("date") String parLocalDateTime,
            KcUser user) {
        try {
            // The string must be a date and time without an offset, such as 2021-04-20T11:53, and
            // it is interpreted in the user's time zone. A bare date or a string with an offset
            // fails to parse and gets a 422.
            LocalDateTime searchAfterLoc = LocalDateTime.parse(parLocalDateTime);
            OffsetDateTime searchAfterOffset = toOffsetDateTime(searchAfterLoc, user.timeZone());
            // Picks the message with the earliest PDM time strictly after the instant and returns
            // its id minus one, because byOrder returns ids strictly greater than the token. A
            // first message with id 1200 gives token 1199, so that message is included. When
            // nothing lies after the instant, the result carries only the searched time.
            ExportedDateToTokenDao result = smRepo.findTop1ByPdmInAndPdmTimeAfterOrderByPdmTimeAsc(
                            securityService.findPdms(user), searchAfterOffset)
                    .map(sm -> new ExportedDateToTokenDao(searchAfterLoc,
                            toLocalDateTime(sm.getPdmTime(), user.timeZone()),
                            sm.getId() - 1))
                    .orElseGet(() -> new ExportedDateToTokenDao(searchAfterLoc));
            return ResponseEntity.ok(result);
        } catch (DateTimeParseException e) {
            return ResponseEntity.status(HTTP_STATUS_UNPROCESSABLE_ENTITY).build();
        }
    }

    @GetMapping("payments/byOrder")
    @Operation(summary = "Payment messages since last request.",
            description = """
                    The method returns continuation token.
                    It is necessary to provide it back to continue from the place where it was stopped last time.""",
            tags = "Payment")
    public ExportedPaymentDao paymentsByOrder(
            @Parameter(description = "Continuation token returned by last call.")
            @RequestParam(value = "continuationToken", required = false, defaultValue = "0") long continuationToken,
            @Parameter(description = """
                    Maximal number of items in response.
                    Generally it is better to read larger chunks (close to maximum 10 000) if you import old data.
                    Usually to find old data takes longer then the send them over network. Recent data are found quicker.""",
                    example = "10")
            @RequestParam(value = "pageSize", defaultValue = "5000") Integer pageSize,
            KcUser user) {
        // Clamped the same way as for status messages. Spring supplies 5000 when the parameter is
        // absent, and the Integer is unboxed here.
        int pageSizeReal = Math.min(apiProps.getMaxPageSize(), pageSize);
        PageRequest pageRequest = PageRequest.of(0, pageSizeReal);
        Slice<RecentPayment> dataSlice = ptRepo.findNextPayments(
                securityService.findPdms(user), continuationToken, pageRequest);
        boolean isEconomist = user.hasRole(UserRole.ROLE_PCON_ECONOMIST);
        List<RecentPayment> data = dataSlice.getContent();
        // Same empty-page rule as for status messages. The ids are those of RecentPayment rows,
        // which is also what findNextPayments filters on.
        long lastId = data.isEmpty() ? continuationToken : data.get(data.size() - 1).getId();
        // The role and GDPR flags are computed once per request and passed to every exported
        // payment together with the shared ObjectMapper.
        boolean isLpnProtected = gdprService.isLpnProtected();
        return new ExportedPaymentDao(Long.toString(lastId),
                data.stream().map(pq -> new ExportedPaymentMessageDao(pq.getId(), pq.getPayment(), user.timeZone(), isEconomist, isLpnProtected, objectMapper )).toList(),
                dataSlice.hasNext());
    }

    @GetMapping("payments/findToken")
    @Operation(summary = "Find first continuation token after provided time instant.",
            description = """
                    It can be used to export payment messages after particular date and time instead from the beginning.
                    This method can be slow especially for deeper past. Do not use it regularly.
                    It should be used once as the export process is initiated.""",
            tags = "Payment",
            responses = {
                    @ApiResponse(responseCode = "200", description = "OK"),
                    @ApiResponse(responseCode = "422", description = "Provided date and time is not parsable.",
                            content = @Content()),
            })
    public ResponseEntity<ExportedDateToTokenDao> paymentTokenFind(
            @Parameter(description = "Local date and time in user time zone after to search.\nRequired ISO 8601 format.",
                       example = "2021-04-20T11:53")
            @RequestParam("date") String parLocalDateTime,
            KcUser user) {
        try {
            LocalDateTime searchAfterLoc = LocalDateTime.parse(parLocalDateTime);
            OffsetDateTime searchAfterOffset = toOffsetDateTime(searchAfterLoc, user.timeZone());
            // The match is ordered by the payment's PDM time, then by when it was received. The
            // token is the RecentPayment id minus one, and the reported time comes from the
            // payment's composite id converted to the user's zone.
            ExportedDateToTokenDao result = ptRepo.findTokenByDate(
                            securityService.findPdms(user), searchAfterOffset)
                    .map(pt -> new ExportedDateToTokenDao(searchAfterLoc,
                            toLocalDateTime(pt.getPayment().getId().getPdmTime(), user.timeZone()),
                            pt.getId() - 1))
                    .orElseGet(() -> new ExportedDateToTokenDao(searchAfterLoc));
            return ResponseEntity.ok(result);
        } catch (DateTimeParseException e) {
            return ResponseEntity.status(HTTP_STATUS_UNPROCESSABLE_ENTITY).build();
        }
    }

    @GetMapping("clearings/byOrder")
    @Operation(summary = "Clearings messages since last request.",
            description = """
                    The method returns continuation token.
                    It is necessary to provide it back to continue from the place where it was stopped last time.""",
            tags = "Clearing")
    public ExportedClearingsDao clearingsByOrder(
            @Parameter(description = "Continuation token returned by last call.")
            @RequestParam(value = "continuationToken", required = false, defaultValue = "0") long continuationToken,
            @Parameter(description = """
                    Maximal number of items in response.
                    Generally it is better to read larger chunks (close to maximum 10 000) if you import old data.
                    Usually to find old data takes longer then the send them over network. Recent data are found quicker.""",
                    example = "10")
            @RequestParam(value = "pageSize", defaultValue = "5000") Integer pageSize,
            KcUser user) {
        int pageSizeReal = Math.min(apiProps.getMaxPageSize(), pageSize);
        PageRequest pageRequest = PageRequest.of(0, pageSizeReal);
        // Clearings follow the same keyset paging, with the last clearing id as the new token or
        // the incoming token on an empty page.
        Slice<Clearing> dataSlice = clRepo.findByPdmInAndIdGreaterThanOrderById(
                securityService.findPdms(user), continuationToken, pageRequest);
        boolean isEconomist = user.hasRole(UserRole.ROLE_PCON_ECONOMIST);
        List<Clearing> data = dataSlice.getContent();
        long lastId = data.isEmpty() ? continuationToken : data.get(data.size() - 1).getId();
        // Unlike the other byOrder endpoints, this response object is filled through setters
        // instead of a constructor.
        ExportedClearingsDao result = new ExportedClearingsDao();
        result.setHasMore(dataSlice.hasNext());
        result.setContinuationToken(Long.toString(lastId));
        result.setClearings(data.stream()
                .map(pt -> new ExportedClearingMessageDao(pt, user.timeZone(), isEconomist))
                .toList());
        return result;
    }

    @GetMapping("clearings/findToken")
    @Operation(summary = "Find first continuation token after provided time instant.",
            description = """
                    It can be used to export payment messages after particular date and time instead from the beginning.
                    This method can be slow especially for deeper past. Do not use it regularly.
                    It should be used once as the export process is initiated.""",
            tags = "Clearing",
            responses = {
                    @ApiResponse(responseCode = "200", description = "OK"),
                    @ApiResponse(responseCode = "422", description = "Provided date and time is not parsable.",
                            content = @Content()),
            })
    public ResponseEntity<ExportedDateToTokenDao> clearingTokenFind(
            @Parameter(description = "Local date and time in user time zone after to search.\nRequired ISO 8601 format.",
                       example = "2021-04-20T11:53")
            @RequestParam("date") String parLocalDateTime,
            KcUser user) {
        try {
            LocalDateTime searchAfterLoc = LocalDateTime.parse(parLocalDateTime);
            OffsetDateTime searchAfterOffset = toOffsetDateTime(searchAfterLoc, user.timeZone());
            // Same search as for status messages, applied to clearings: the earliest PDM time
            // after the instant, with the token set to that clearing's id minus one.
            ExportedDateToTokenDao result = clRepo.findTop1ByPdmInAndPdmTimeAfterOrderByPdmTimeAsc(
                            securityService.findPdms(user), searchAfterOffset)
                    .map(pt -> new ExportedDateToTokenDao(searchAfterLoc,
                            toLocalDateTime(pt.getPdmTime(), user.timeZone()),
                            pt.getId() - 1))
                    .orElseGet(() -> new ExportedDateToTokenDao(searchAfterLoc));
            return ResponseEntity.ok(result);
        } catch (DateTimeParseException e) {
            return ResponseEntity.status(HTTP_STATUS_UNPROCESSABLE_ENTITY).build();
        }
    }

    @GetMapping("project")
    @Transactional(readOnly = true)
    @Operation(summary = "Project configuration.",
            description = "Tree of areas and PDMs accessible by current user.",
            tags = "Project")
    public ExportedProjectDao areaXml(KcUser user) {
        // The read-only transaction spans building ExportedProjectDao from these area entities,
        // since that happens inside this method.
        List<Area> areas = securityService.findAreas(user);
        return new ExportedProjectDao(areas);
    }

    @GetMapping("cashBoxes")
    @Transactional(readOnly = true)
    @Operation(summary = "Cash box levels of all PDMs.",
            description = """
                    Provides information about amount of money in cash box.
                    Please note, that there may be multiple cash boxes in the PDM
                    and each of them can contain multiple currencies.""",
            tags = "Payment")
    public ExportedCashBoxLevels cashboxLevels(KcUser user) {
        List<Pdm> pdms = securityService.findPdms(user);
        // Levels for all permitted PDMs are fetched in one call and regrouped in memory below.
        List<CashBoxLevel> cashBoxLevels = cashBoxMonitorService.findForPdms(pdms);

        boolean isEconomist = user.hasRole( UserRole.ROLE_PCON_ECONOMIST );

        // group levels by PDM, then by payment type; amounts are visible to economists only
        Map<Integer, ExportedPdmCashBoxesDao> m = new TreeMap<>();
        for (CashBoxLevel l : cashBoxLevels) {
            ExportedPdmCashBoxesDao mePdm = m.computeIfAbsent(l.getPdm().getId(), integer -> new ExportedPdmCashBoxesDao(l.getPdm().getId()));
            // Linear search among this PDM's existing cash box entries for one with the same
            // payment type.
            Optional<ExportedCashBoxLevel> mePaymentTypeO = mePdm.getCashBoxes().stream().filter( pl -> l.getPaymentType().equals(pl.getType())).findAny();
            ExportedCashBoxLevel mePaymentType;
            if (mePaymentTypeO.isEmpty()) {
                // The first level seen for a type fixes that entry's last clearing time; later
                // levels of the same type only add money. Example: two levels of PDM 7 with the
                // same type, in EUR and CHF, give one entry for PDM 7 holding two money items.
                mePaymentType = new ExportedCashBoxLevel(l.getPaymentType(), toLocalDateTime(l.getLastClearing(), user.timeZone()));
                mePdm.getCashBoxes().add(mePaymentType);
            } else {
                mePaymentType = mePaymentTypeO.get();
            }
            // For non-economists the amount is null but the currency is kept, so the response
            // lists which currencies a box holds without their amounts.
            mePaymentType.getLevels().add(new ExportedMoney(isEconomist ? l.getLevel() : null, l.getCurrency()));
        }
        // Values come out in key order, which is ascending PDM id.
        return new ExportedCashBoxLevels(m.values().stream().toList());
    }
}
