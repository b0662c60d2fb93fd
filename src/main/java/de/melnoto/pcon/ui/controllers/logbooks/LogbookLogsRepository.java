/*
 * Loads PDM log messages for the events table, either one page at a time or as a total count,
 * through derived Spring Data queries on PdmLogMessageRepository. Both methods first turn the
 * requested catalog ids into catalog entities, where no ids means every catalog. They then pick a
 * text-search query or a plain one, depending on whether the search value is blank.
 */
package de.melnoto.pcon.ui.controllers.logbooks;

import de.melnoto.pcon.model.Pdm;
import de.melnoto.pcon.model.PdmLogCatalog;
import de.melnoto.pcon.model.PdmLogMessage;
import de.melnoto.pcon.repositories.PdmLogCatalogRepository;
import de.melnoto.pcon.repositories.PdmLogMessageRepository;
import de.melnoto.pcon.ui.data_tables.PdmLogRequest;

import java.util.Collection;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.IterableUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Slice;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public class LogbookLogsRepository {

    @Autowired
    private PdmLogMessageRepository logMsgRepo;
    @Autowired
    private PdmLogCatalogRepository catRepo;

    @Transactional(readOnly = true)
    public Slice<PdmLogMessage> findPdmLogs(Collection<Pdm> pdms, PdmLogRequest filter) {
        var catalogs = loadCatalogs(filter.getCatalogs());
        // The page number is start divided by length, rounded down, and the newest pdmTime comes
        // first. For example, start 30 with length 25 gives page 1, which is rows 25 to 49. A
        // length of 0 throws ArithmeticException.
        var pageReq = PageRequest.of(filter.getStart() / filter.getLength(), filter.getLength(), Sort.by(Sort.Order.desc("pdmTime")));
        Slice<PdmLogMessage> logPage;
        // A null, empty or whitespace-only search skips the text condition; otherwise a message's
        // text must contain the value, ignoring case.
        if (StringUtils.isBlank(filter.getSearch().getValue())) {
            logPage = logMsgRepo.findByPdmInAndCatalogInAndPdmTimeGreaterThanEqualAndPdmTimeLessThan(pdms,
                    catalogs, filter.makeOffsetTimeFrom(), filter.makeOffsetTimeTo(),
                    pageReq);
        } else {
            logPage = logMsgRepo.findByPdmInAndCatalogInAndTextContainingIgnoreCaseAndAndPdmTimeGreaterThanEqualAndPdmTimeLessThan(pdms,
                    catalogs, filter.getSearch().getValue(), filter.makeOffsetTimeFrom(), filter.makeOffsetTimeTo(),
                    pageReq);
        }
        return logPage;
    }

    public long countPdmLogs(Collection<Pdm> pdms, PdmLogRequest filter) {
        var catalogs = loadCatalogs(filter.getCatalogs());
        long count;
        if (StringUtils.isBlank(filter.getSearch().getValue())) {
            // The count applies the same catalog, text and time limits without paging, and queries
            // through the Between variants.
            count = logMsgRepo.countByPdmInAndCatalogInAndPdmTimeBetween(pdms, catalogs, filter.makeOffsetTimeFrom(),
                    filter.makeOffsetTimeTo());
        } else {
            count = logMsgRepo.countByPdmInAndCatalogInAndTextContainingIgnoreCaseAndPdmTimeBetween(pdms,
                    catalogs, filter.getSearch().getValue(), filter.makeOffsetTimeFrom(),
                    filter.makeOffsetTimeTo());
        }
        return count;
    }

    private Collection<PdmLogCatalog> loadCatalogs(Collection<Short> catalogIds) {
        Collection<PdmLogCatalog> catalogs;
        // Null or empty ids select every catalog, so an unset catalog filter matches messages of
        // any catalog. Ids with no stored catalog are absent from the findAllById result.
        if (CollectionUtils.isEmpty(catalogIds)) {
            catalogs = IterableUtils.toList(catRepo.findAll());
        } else {
            catalogs = IterableUtils.toList(catRepo.findAllById(catalogIds));
        }
        return catalogs;
    }
}
