package de.melnoto.pcon.core.services.pdm_in;

import de.melnoto.pcon.core.integration.Crc16Calculator;
import de.melnoto.pcon.model.download.SoftwareDescription;
import de.melnoto.pcon.model.download.SoftwareItem;
import de.melnoto.pcon.model.download.SoftwarePath;
import de.melnoto.pcontrol.pdm.fw5parser.Pdm5FwProcessor;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.codec.digest.DigestUtils;
import org.hibernate.engine.jdbc.proxy.BlobProxy;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Provides access to software data to all microservices.
 * 
 */
@Service
public class SoftwareDataProvider {

    private static final Logger logger = LoggerFactory.getLogger(SoftwareDataProvider.class);

    public static final String DEFAULT_PATH = "";

    @PersistenceContext
    private EntityManager entityManager;

    /**
     * Adds or links byte array of data to the database for deployment to PDM with default path
     * (empty string) using <code>addData(SoftwareDescription swd, byte[] data, String path)</code>
     * 
     * @param swd the SoftwareDescription used as a path component
     * @param data the data to store
     */
    @Transactional
    public void addData(SoftwareDescription swd, byte[] data) {
        addData(swd, data, DEFAULT_PATH);
    }

    /**
     * Adds or links byte array of data to the database for deployment to PDM.
     * 
     * @param swd the SoftwareDescription used as a path component
     * @param data the data to store
     * @param path the SoftwarePath used as a path component
     */
    @Transactional
    public void addData(SoftwareDescription swd, byte[] data, String path) {

        // A path must be unique within one SoftwareDescription. The check sees only the paths
        // loaded on swd, which is why swd is refreshed after each add.
        if (swd.getSoftwarePaths() != null
                && swd.getSoftwarePaths().stream().filter(swp -> swp.getPath().equals(path)).count() > 0) {
            throw new IllegalStateException(
                    "Path '" + path + "' is not unique in SoftwareDescription id " + swd.getId() + ".");
        }

        // Checksum as string
        String sha1 = DigestUtils.sha1Hex(data);

        // The SHA-1 is only a lookup key. Each candidate is compared byte by byte, so identical
        // content shares one SoftwareItem and is linked through a new SoftwarePath.
        List<SoftwareItem> itemCandidates = entityManager.createQuery("from SoftwareItem where sha=:sha1")
                .setParameter("sha1", sha1).getResultList();

        try {
            SoftwareItem swi = null;
            if (!itemCandidates.isEmpty()) {
                for (SoftwareItem softwareItem : itemCandidates) {
                    // Blob positions start at 1. The int cast limits the comparison to data below
                    // 2 GB.
                    if (Arrays.equals(data, softwareItem.getData().getBytes(1, (int) softwareItem.getData().length()))) {
                        swi = softwareItem;
                        logger.debug("SoftwareItem with SHA1 '{}' already exist. Creating link to id {}", sha1,
                                swi.getId());
                        break;
                    }
                }
            }

            if (swi == null) {

                swi = new SoftwareItem();
                swi.setCrc(Crc16Calculator.calculateCrcString(data));
                swi.setSha(sha1);
                swi.setLength(data.length);
                swi.setCompressed(false); // No support for compressed data here
                swi.setData(BlobProxy.generateProxy(data));

                entityManager.persist(swi);
            }

            SoftwarePath softwarePath = new SoftwarePath();

            softwarePath.setSoftwareDescription(swd);
            softwarePath.setSoftwareItem(swi);
            softwarePath.setPath(path);

            entityManager.persist(softwarePath);

            // The refresh makes the new path visible in swd.getSoftwarePaths(), so the uniqueness
            // check of a later add in the same transaction sees it.
            entityManager.refresh(swd);

        } catch (SQLException e) {
            // Wrapping SQLException as unchecked lets Spring's default rules roll the transaction
            // back.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Removal of deprecated software items that are not needed anymore.
     */
    @Transactional
    public void removeOrphansSoftwareItems() {

        // These are items that no SoftwarePath references any more.
        final List<Long> orphanSoftwareItemIds = entityManager
                .createQuery("SELECT swi.id FROM SoftwareItem swi LEFT JOIN swi.softwarePaths swp WHERE swp IS NULL")
                .getResultList();

        // Skipping an empty list avoids an "IN ()" clause, which is invalid SQL.
        if (!orphanSoftwareItemIds.isEmpty()) {

            // Get OIDs of LOBs in a native query below

            StringBuilder selectOidsSql = new StringBuilder();
            selectOidsSql.append("SELECT sws_data FROM control.software_item WHERE sws_id IN (");

            for (Iterator<Long> iterator = orphanSoftwareItemIds.iterator(); iterator.hasNext();) {
                selectOidsSql.append(iterator.next());
                if (iterator.hasNext()) {
                    selectOidsSql.append(", ");
                }
            }
            selectOidsSql.append(");");

            List<Number> oids = entityManager.createNativeQuery(selectOidsSql.toString()).getResultList();

            // Then remove items in control.software_item
            entityManager.createQuery("DELETE FROM SoftwareItem WHERE id IN (:orphanIds)")
                    .setParameter("orphanIds", orphanSoftwareItemIds).executeUpdate();

            // Here we can unlink the oids. First create the native query and
            // then execute single.

            for (Number oid : oids) {
                // lo_unlink is the PostgreSQL large-object function. It is called once per OID.
                entityManager.createNativeQuery("select lo_unlink(" + oid.toString() + ");").getSingleResult();
            }

        }
    }

    /**
     * Gets data from SoftwareDescription path and returns it as byte[].
     * 
     * @param swd the software description to search the item from
     * @param path the SoftwarePath entity identifying the path's direct target
     * @param offset the offset within the data
     * @param length the length of the sub array to copy
     * @return the chunk of requested data as byte array
     */
    @Transactional
    public byte[] getSoftwareDataArray(SoftwareDescription swd, String path, int offset, int length) {

        try {
            SoftwareItem swi = getSoftwareItem(swd, path);
            return swi.getData().getBytes(offset + 1L, length); // LOB starts with offset 1 but all data types in Java are
                                                                // zero-based
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Gets the software item of the given SoftwareDescription path.
     * 
     * @param swd the software description to search the item from
     * @param path the SoftwarePath entity identifying the path's direct target
     * @return the software item stored under the path
     */
    @SuppressWarnings("unchecked")
    public SoftwareItem getSoftwareItem(SoftwareDescription swd, String path) {

        List<SoftwareItem> swItems = entityManager
                .createQuery("""
                        select swp.softwareItem\s
                        from SoftwareDescription swd\s
                        join swd.softwarePaths swp join swp.softwareDescription\s
                        where swd = :swd and swp.path = :path""")
                .setParameter("swd", swd).setParameter("path", path).getResultList();

        // A missing path or a duplicate path both raise IllegalStateException.
        if (swItems.size() == 1) {
            return swItems.get(0);
        } else if (swItems.isEmpty()) {
            throw new IllegalStateException(
                    "Path '" + path + "' doesn't exist in SoftwareDescription id " + swd.getId() + ".");
        } else {
            throw new IllegalStateException(
                    "There are " + swItems.size() + " paths '" + path + "' in SoftwareDescription id " + swd.getId()
                            + ".");
        }
    }

    /**
     * Reads all chunks of the given PDM-5 firmware file and stores it in the
     * {@link SoftwareDescription#getSoftwarePaths()}.
     *
     * @param swd the software description to add the firmware parts to
     * @param pdm5FwInputStream the firmware zip file
     * @return the version string of the firmware
     * @throws IOException on I/O error reading the zipStream
     */
    public String addPdm5FwSoftwareItems(SoftwareDescription swd, InputStream pdm5FwInputStream) throws IOException {
        // This method has no @Transactional and calls addData on this, which bypasses the Spring
        // proxy. Callers need an active transaction for the persist calls.
        byte[] buffer = new byte[1024];
        String versionInfo = null;

        logger.debug("Extracting archive ... ");
        // Only pp0_1.h66 and pp0_2.h66 are taken. The captured "1" or "2" becomes the stored path.
        final var fwPartNamePattern = Pattern.compile("^pp0_([12])\\.h66$");
        final var zis = new ZipInputStream(pdm5FwInputStream);
        try (zis) {
        var ze = zis.getNextEntry();
        while (ze != null) {
            final var fwPartNameMatcher = fwPartNamePattern.matcher(ze.getName());
            if (fwPartNameMatcher.matches()) {
                final var itemName = fwPartNameMatcher.group(1);
                logger.debug("Extracting item '{}' (part {}) ({}B -> {}B).", ze.getName(), itemName,
                        ze.getCompressedSize(), ze.getSize());
                // getSize() returns -1 when the entry header does not carry the size. The default
                // capacity is used then, as a negative capacity makes the constructor throw.
                final var txtFwBytes = ze.getSize() > 0 ? new ByteArrayOutputStream((int) ze.getSize())
                        : new ByteArrayOutputStream();
                int len;
                // read returns -1 at the end of the current entry.
                while ((len = zis.read(buffer)) > 0) {
                    txtFwBytes.write(buffer, 0, len);
                }
                txtFwBytes.close();

                // ISO-8859-1 maps every byte to exactly one char, so decoding never fails.
                var txtFwReader = new InputStreamReader(new ByteArrayInputStream(txtFwBytes.toByteArray()),
                        StandardCharsets.ISO_8859_1);
                ByteArrayOutputStream binFwBytes = ze.getSize() > 0 ? new ByteArrayOutputStream((int) ze.getSize())
                        : new ByteArrayOutputStream();
                final var pdm5p = new Pdm5FwProcessor();
                pdm5p.convert(txtFwReader, binFwBytes);
                logger.debug("Firmware converted [{}] {} B, CRC {}", pdm5p.getInfo(), binFwBytes.size(), pdm5p.getCrc());
                var thisVersionInfo = pdm5p.getInfo().getType() + pdm5p.getInfo().getVersionString();
                // All parts must report the same type and version. A mismatch throws after earlier
                // parts were already added. With no matching entry, null is returned.
                if (versionInfo == null) {
                    versionInfo = thisVersionInfo;
                } else if (!thisVersionInfo.equals(versionInfo)) {
                    throw new IllegalStateException(
                            "Version info doesn't match. Expected '" + versionInfo + "', got '" + thisVersionInfo + "'.");
                }
                this.addData(swd, binFwBytes.toByteArray(), itemName);
            } else {
                logger.debug("Skipping item '{}'.", ze.getName());
            }
            ze = zis.getNextEntry();
        }
        zis.closeEntry();
        }
        return versionInfo;
    }

    /**
     * Reads chunks from the given configuration bundle stream and stores each PDM configuration in
     * the {@link SoftwareDescription#getSoftwarePaths()}.
     *
     * @param swd the entity to add this zip bundle elements to
     * @param inputDataStream the stream containing config chunks as zip format.
     * @throws IOException on I/O error
     */
    @Transactional
    public void addConfigBundle(SoftwareDescription swd, InputStream inputDataStream) throws IOException {
        byte[] buffer = new byte[1024];

        logger.debug("Extracting archive ... ");
        final var zis = new ZipInputStream(inputDataStream);
        try (zis) {
        var ze = zis.getNextEntry();
        // This is the starting capacity for entries of unknown size. It grows to the largest
        // config seen so far.
        var maxConfigSize = 5000;
        while (ze != null) {
            if (!ze.isDirectory()) {
                // file names format area/pdm.extension
                final var configName = ze.getName().split("[/\\.]");
                final var area = Integer.parseInt(configName[0]);
                final var pdm = Integer.parseInt(configName[1]);
                logger.debug("Adding configuration of PDM {}/{} ({} kB -> {} kB).", area, pdm,
                        ze.getCompressedSize() / 1024, ze.getSize() / 1024);
                final ByteArrayOutputStream baConfig;
                if (ze.getSize() > 0) {
                    baConfig = new ByteArrayOutputStream((int) ze.getSize());
                } else {
                    baConfig = new ByteArrayOutputStream(maxConfigSize);
                }
                int len;
                while ((len = zis.read(buffer)) > 0) {
                    baConfig.write(buffer, 0, len);
                }
                baConfig.close();
                // A second entry for the same area and PDM fails the uniqueness check in addData.
                this.addData(swd, baConfig.toByteArray(), String.format("%d/%d", area, pdm));
                maxConfigSize = Math.max(maxConfigSize, baConfig.size());
            }
            ze = zis.getNextEntry();
        }
        zis.closeEntry();
        }
    }

}
