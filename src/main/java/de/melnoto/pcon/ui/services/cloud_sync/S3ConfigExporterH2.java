/*
 * Rebuilds the whole configuration as a fresh H2 database file and uploads it whenever an area or
 * partner is updated or deleted. Each listener ignores its event and calls exportConfiguration on
 * the taskExecutorAsync executor. That method creates a temp file, has exportData fill it, passes
 * it to S3ObjectUploader and then deletes it. exportData creates the schema, copies areas, zones,
 * PDMs and partners from the repositories in foreign-key order, and shuts H2 down so the file is
 * complete. createDataSource points H2 at the temp file through one shared connection, which the
 * inserts and the shutdown both use.
 */
package de.melnoto.pcon.ui.services.cloud_sync;

import de.melnoto.pcon.core.events.AreaDeletedEvent;
import de.melnoto.pcon.core.events.AreaUpdatedEvent;
import de.melnoto.pcon.core.events.PartnerDeletedEvent;
import de.melnoto.pcon.core.events.PartnerUpdatedEvent;
import de.melnoto.pcon.model.Area;
import de.melnoto.pcon.model.AreaPartner;
import de.melnoto.pcon.model.Pdm;
import de.melnoto.pcon.model.zone.Zone;
import de.melnoto.pcon.repositories.AreaPartnerRepository;
import de.melnoto.pcon.repositories.AreaRepository;
import de.melnoto.pcon.repositories.ZoneRepository;
import de.melnoto.pcon.repositories.pdm.PdmRepository;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Statement;
import java.util.concurrent.TimeUnit;

import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.jdbc.autoconfigure.DataSourceProperties;
import org.springframework.context.event.EventListener;
import org.springframework.jdbc.core.simple.JdbcClient;
import org.springframework.jdbc.datasource.SingleConnectionDataSource;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;
import org.springframework.transaction.event.TransactionPhase;
import org.springframework.transaction.event.TransactionalEventListener;
import org.springframework.util.StopWatch;

/**
 * Shall export pcon configuration and upload it to S3 connected object storage.
 */
@Service
public class S3ConfigExporterH2 {
    private static final Logger log = LoggerFactory.getLogger(S3ConfigExporterH2.class);

    /** H2 database DDL script. */
    private static final String SQL_SCHEMA = """
            CREATE TABLE AREA (
                ID INTEGER NOT NULL,
                NAME CHARACTER VARYING,
                TIME_ZONE CHARACTER VARYING,
                CONSTRAINT PK_AREA PRIMARY KEY (ID)
            );
            
            CREATE TABLE ZONE (
                ID INTEGER NOT NULL,
                NAME CHARACTER VARYING,
                AREA_ID INTEGER NOT NULL,
                CONSTRAINT PK_ZONE PRIMARY KEY (ID),
                CONSTRAINT FK_ZONE_AREA FOREIGN KEY (AREA_ID) REFERENCES AREA (ID) ON UPDATE CASCADE ON DELETE CASCADE
            );
            
            -- Add an index on ZONE.AREA_ID
            CREATE INDEX FKI_ZONE_AREA_ID ON ZONE (AREA_ID);
            
            CREATE TABLE PDM (
                ID INTEGER NOT NULL,
                NR INTEGER NOT NULL,
                NAME CHARACTER VARYING,
                LAT DOUBLE PRECISION,
                LON DOUBLE PRECISION,
                ZONE_ID INTEGER NOT NULL,
                CONSTRAINT PK_PDM PRIMARY KEY (ID),
                CONSTRAINT FK_PDM_ZONE FOREIGN KEY (ZONE_ID) REFERENCES ZONE (ID) ON UPDATE CASCADE ON DELETE CASCADE
            );
            
            -- Add an index on PDM.ZONE_ID
            CREATE INDEX FKI_PDM_ZONE_ID ON PDM (ZONE_ID);
            
            CREATE TABLE AREA_PARTNER (
                ID INTEGER NOT NULL,
                AREA_ID INTEGER NOT NULL,
                CFG_TYPE CHARACTER VARYING NOT NULL,
                CONFIG CHARACTER VARYING,
                CONSTRAINT PK_AREA_PARTNER PRIMARY KEY (ID),
                CONSTRAINT UC_AREA_PARTNER UNIQUE (AREA_ID, CFG_TYPE),
                CONSTRAINT FK_AREA_PARTNER_AREA FOREIGN KEY (AREA_ID) REFERENCES AREA (ID) ON UPDATE CASCADE ON DELETE CASCADE
            );
            
            -- Add an index on AREA_PARTNER.AREA_ID
            CREATE INDEX FKI_AREA_PARTNER_AREA ON AREA_PARTNER (AREA_ID);
            """;

    /**
     * Sources for the four exported tables. Each export reads them in full through findAll, so the
     * file holds the whole current data set rather than only the changed entity.
     */
    private final AreaRepository areaRepo;
    private final ZoneRepository zoneRepo;
    private final PdmRepository pdmRepo;
    private final AreaPartnerRepository partnerRepo;
    /**
     * Receives the finished file and may skip the actual upload when S3 is disabled.
     */
    private final S3ObjectUploader s3objectUploader;

    public S3ConfigExporterH2(final AreaRepository areaRepo, final ZoneRepository zoneRepo,
                              final PdmRepository pdmRepo, final AreaPartnerRepository partnerRepo,
                              final S3ObjectUploader s3objectUploader) {
        this.areaRepo = areaRepo;
        this.zoneRepo = zoneRepo;
        this.pdmRepo = pdmRepo;
        this.partnerRepo = partnerRepo;
        this.s3objectUploader = s3objectUploader;
    }

    /**
     * Fires only when the event is published inside a transaction, after that transaction
     * completes. AFTER_COMPLETION covers rollback too, so a failed change still triggers an export
     * of the unchanged data.
     */
    @TransactionalEventListener(phase = TransactionPhase.AFTER_COMPLETION)
    @Async("taskExecutorAsync")
    public void areaUpdatedTransactional(final AreaUpdatedEvent evt) {
        exportConfiguration();
    }

    /**
     * Fires at publish time whether or not a transaction is open. It runs in addition to
     * areaUpdatedTransactional for the same AreaUpdatedEvent, so one update can start two exports,
     * which exportConfiguration runs one after the other.
     */
    @EventListener
    @Async("taskExecutorAsync")
    public void areaUpdatedNormal(final AreaUpdatedEvent evt) {
        exportConfiguration();
    }

    /**
     * Has no fallbackExecution, so, like areaUpdatedTransactional, it does nothing when
     * AreaDeletedEvent is published outside a transaction.
     */
    @TransactionalEventListener(phase = TransactionPhase.AFTER_COMPLETION)
    @Async("taskExecutorAsync")
    public void areaDeleted(final AreaDeletedEvent evt) {
        exportConfiguration();
    }

    /**
     * Runs on taskExecutorAsync, so the publisher neither waits for the export nor sees its
     * exceptions. Inside a transaction it runs after its completion, so the export reads what was
     * committed; outside one it runs at once.
     */
    @TransactionalEventListener(phase = TransactionPhase.AFTER_COMPLETION, fallbackExecution = true)
    @Async("taskExecutorAsync")
    public void partnerUpdatedNormal(final PartnerUpdatedEvent evt) {
        exportConfiguration();
    }

    /**
     * Same timing as partnerUpdatedNormal, applied to partner deletions.
     */
    @TransactionalEventListener(phase = TransactionPhase.AFTER_COMPLETION, fallbackExecution = true)
    @Async("taskExecutorAsync")
    public void partnerDeleteddNormal(final PartnerDeletedEvent evt) {
        exportConfiguration();
    }

    /**
     * Create a h2 database file containing the current areas, zones, PDMs and partners, then upload it to S3.
     * One export at a time: an export begun before a commit (areaUpdatedNormal) must not upload after
     * the one begun after it, or the store keeps the data before the change.
     */
    public synchronized void exportConfiguration() {
        // Declared outside the try so the finally block can delete the file. It stays null when
        // createTempFile fails, and then nothing is deleted.
        Path dbFilePath = null;
        StopWatch sw = new StopWatch("Configuration export");
        try {
            // The .mv.db suffix matters: createDataSource strips it to build the H2 URL and H2
            // appends it again, so the database is written into this very file.
            dbFilePath = Files.createTempFile("pdm_control_project_", ".mv.db");
            // Returns only after H2 has been shut down, so the file on disk is complete before the
            // upload reads it.
            exportData(dbFilePath, sw);
            sw.start("S3 upload");
            // An exception thrown by the upload is not caught here. It passes through the finally
            // block, which still deletes the file, and leaves the method before the info log.
            s3objectUploader.writeConfigDatabase(dbFilePath);
            sw.stop();
        } catch (IOException e) {
            // Only createTempFile throws IOException here; SQL and upload failures propagate to
            // the async executor instead.
            log.error("Can't create temporary file to store configuration database into.", e);
        } finally {
            if (dbFilePath != null) {
                try {
                    // Runs on success and on failure alike, so a temp database is left behind only
                    // when this delete fails, and that failure is just logged.
                    Files.delete(dbFilePath);
                } catch (IOException e) {
                    log.atWarn().setMessage("Failed to delete database temporary file.")
                            .setCause(e).log();
                }
            }
        }
        log.info("Configuration database was stored to S3.");
        // The supplier defers prettyPrint, so the timing table is built only when trace logging is
        // on.
        log.atTrace().log(() -> sw.prettyPrint(TimeUnit.MILLISECONDS));
    }

    /**
     * Fills the file at dbFilePath and closes the database, adding one StopWatch task per step.
     * The caller's StopWatch must not be running, because StopWatch.start throws if a task is
     * already active.
     */
    void exportData(final Path dbFilePath, final StopWatch sw) {
        sw.start("Create data source");
        // Created outside the try, so a failure here leaves no data source to destroy.
        DataSource dataSource = createDataSource(dbFilePath);
        sw.stop();
        try {
            JdbcClient cli = JdbcClient.create(dataSource);
            sw.start("Create schema");
            // The whole DDL script is sent as one statement string. Its CREATE TABLE statements
            // have no IF NOT EXISTS, so this only works on a fresh, empty database file.
            cli.sql(SQL_SCHEMA).update();
            sw.stop();
            sw.start("Export Areas");
            // Areas go first because ZONE and AREA_PARTNER rows reference AREA through foreign
            // keys. Inserting a child row before its parent would violate the constraint.
            for (Area a : areaRepo.findAll()) {
                // ?1 to ?3 are numbered placeholders, bound by position through param(index,
                // value).
                cli.sql("INSERT INTO area (id, name, time_zone) VALUES (?1, ?2, ?3)")
                        .param(1, a.getId())
                        .param(2, a.getName())
                        .param(3, a.getTimeZoneName())
                        .update();
            }
            sw.stop();
            sw.start("Export Zones");
            // Zones come after areas and before PDMs, matching FK_ZONE_AREA and FK_PDM_ZONE.
            for (Zone z : zoneRepo.findAll()) {
                cli.sql("INSERT INTO zone (id, name, area_id) VALUES (?1, ?2, ?3)")
                        .param(1, z.getId())
                        .param(2, z.getName())
                        .param(3, z.getArea().getId())
                        .update();
            }
            sw.stop();
            sw.start("Export PDMs");
            // PDMs follow zones so that every referenced ZONE_ID already exists.
            for (Pdm p : pdmRepo.findAll()) {
                if (p.getZone() == null) {
                    continue; // unlinked by a deleted zone; PDM.ZONE_ID is NOT NULL
                }
                cli.sql("INSERT INTO pdm (id, nr, name, lat, lon, zone_id) VALUES (?1, ?2, ?3, ?4, ?5, ?6)")
                        .param(1, p.getId())
                        .param(2, p.getNumber())
                        .param(3, p.getName())
                        .param(4, p.getLatitude())
                        .param(5, p.getLongitude())
                        .param(6, p.getZone().getId())
                        .update();
            }
            sw.stop();
            sw.start("Export Partners");
            // Partners depend only on their area, which is already inserted. CFG_TYPE stores the
            // type's toString, so two partners with the same area and type string would break
            // UC_AREA_PARTNER and abort the export with an exception.
            for (AreaPartner p : partnerRepo.findAll()) {
                cli.sql("INSERT INTO area_partner (id, area_id, cfg_type, config) VALUES (?1, ?2, ?3, ?4)")
                        .param(1, p.getId())
                        .param(2, p.getArea().getId())
                        .param(3, p.getType().toString())
                        .param(4, p.getConfig())
                        .update();
            }
            sw.stop();
            sw.start("DB shutdown");
            // Must run before the destroy in the finally block. SHUTDOWN uses the same connection
            // and makes sure the file holds all rows before the upload.
            shutDownDatabase(dataSource);
            sw.stop();
        } finally {
            // Runs even when an insert fails, so the H2 connection is not left open on the temp
            // file that exportConfiguration then deletes.
            if (dataSource instanceof SingleConnectionDataSource scds) {
                // release the single underlying connection
                scds.destroy();
            }
        }
    }

    /**
     * Errors are logged, not thrown, so exportData returns normally and the upload still runs even
     * if the shutdown failed.
     */
    void shutDownDatabase(final DataSource datasource) {
        // close the database to flush data
        try (Connection conn = datasource.getConnection();
             Statement statement = conn.createStatement()) {
            // H2's SHUTDOWN closes the database and writes it out to its file; the connection
            // cannot be used afterwards.
            statement.execute("SHUTDOWN");
            log.debug("Configuration database closed.");
        } catch (Exception e) {
            log.error("Can't close H2 database", e);
        }
    }

    /**
     * Create a new data source backed by an H2 database stored in the given file.
     *
     * @return data source for the H2 database in the given file
     */
    public DataSource createDataSource(final Path dbFilePath) {
        // Example: /tmp/pdm_control_project_42.mv.db becomes /tmp/pdm_control_project_42. The URL
        // jdbc:h2:/tmp/pdm_control_project_42 then makes H2 open that same .mv.db file.
        String dbName = StringUtils.substringBefore(dbFilePath.toAbsolutePath().toString(), ".mv.db");

        DataSourceProperties dp = new DataSourceProperties();
        dp.setUsername("sa");
        dp.setPassword("");
        dp.setDriverClassName("org.h2.Driver");
        dp.setUrl("jdbc:h2:" + dbName);
        // Every getConnection call returns the same physical connection, so the schema, the
        // inserts, the SHUTDOWN and the final destroy all act on one H2 session.
        return dp.initializeDataSourceBuilder()
                .type(SingleConnectionDataSource.class) // needed for shutdown
                .build();
    }
}
