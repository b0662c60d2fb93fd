/*
 * Handles one incoming message of a user file upload from a PDM that is sent in parts, and stores
 * the parts in a database blob. execute maps the message to a UserDataTransferRequestDto and finds
 * or creates the entity for the PDM and file name. It then checks that the transfer is still open
 * and that the part number is the expected one, appends the decoded payload, and closes the
 * transfer once the message status is no longer IN_PROGRESS. The returned map tells the sender the
 * next expected part. Failures leave as RealTimeRequestExecutionException carrying an abort code
 * from UserDataFileMnemonics.
 */
package de.melnoto.pcon.core.user_data;

import static de.melnoto.pcon.core.user_data.UserDataFileMnemonics.*;

import de.melnoto.pcon.core.real_time_request.RealTimeRequest;
import de.melnoto.pcon.core.real_time_request.RealTimeRequestId;
import de.melnoto.pcon.core.real_time_request.RealTimeRequestExecutionContext;
import de.melnoto.pcon.core.real_time_request.RealTimeRequestExecutionException;
import de.melnoto.pcon.model.Pdm;
import de.melnoto.pcontrol.utils.LoggerUtils;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import java.nio.charset.StandardCharsets;
import java.sql.Blob;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeParseException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.ArrayUtils;
import org.hibernate.engine.jdbc.proxy.BlobProxy;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Component
class UserDataFileRecieveRtr implements RealTimeRequest {

	@PersistenceContext
	private EntityManager entityManager;

	@Autowired
	private UserDataFileRepositoty userDataFileRepo;

	@Override
	public RealTimeRequestId req() {
		return RealTimeRequestId.RTB_USER_FILE_TRANSFER_RECEIVE;
	}

	/**
	 * Runs in a transaction of its own, suspending any caller transaction. Changes to managed
	 * entities are committed when this method returns, and an unchecked exception rolls back only
	 * this message's changes.
	 */
	@Override
	@Transactional(propagation = Propagation.REQUIRES_NEW)
	public Map<String, Object> execute(RealTimeRequestExecutionContext ctx) {
		final Map<String, Object> result = new HashMap<>();

		try {
			UserDataTransferRequestDto msg = ctx.mapLocalToObject(UserDataTransferRequestDto.class);
			final Pdm pdm = ctx.findPdmEntity();
			// ABORT_ALL needs no file name or part number. Each IN_PROGRESS transfer of this PDM
			// gets status ABORT_ALL and a resynced received size, and an empty map is returned
			// before any validation.
			if (msg.transferStatus() == TransferStatus.ABORT_ALL) {
				log.info("Requested general abort. All running transfers are canceled.");
				userDataFileRepo.findByPdmAndTransferStatus(pdm, TransferStatus.IN_PROGRESS)
						.forEach(entity -> finishTransfer(entity, TransferStatus.ABORT_ALL));
				return Map.of();
			}

			validatePdmMessage(msg);

			// entity of uploaded file
			UserDataFileEntity fileEntry = providePersitentUserDataFileEntity(pdm, msg.fileName());

			// is user canceled
			if (fileEntry.isCanceled()) {
				// A user cancel is only reported in the result. The part check and the data write
				// below still run, and the map later also receives the next part number.
				result.put(ABORT_MNEM, ABORT_USER);
			}

			// is part received expected part
			result.putAll(validatePartNumber(fileEntry, msg));

			// Creation times sent by the PDM carry no offset, so they are read in the time zone
			// configured for the PDM's area.
			ZoneId timeZone = ZoneId.of(pdm.getZone().getArea().getTimeZoneName());
			updateDataEntity(fileEntry, msg, timeZone);

			// cleaning up
			if (msg.transferStatus() != TransferStatus.IN_PROGRESS) {
				// Any status other than IN_PROGRESS closes the transfer; finishTransfer sets that
				// status again and resets sizeReceived to the real blob length.
				finishTransfer(fileEntry, msg.transferStatus());
				log.info("User file {}/{} (#{}) was successfully downloaded.", fileEntry.getGroup(),
						fileEntry.getName(), fileEntry.getId());
			}

			// Only a newly created entity (null id) needs an explicit save. An entity found by the
			// repository is managed, and its changes are flushed at commit.
			if (fileEntry.getId() == null) {
				userDataFileRepo.save(fileEntry);
			}
			return result;
		} catch (RealTimeRequestExecutionException e) {
			// Rethrown unchanged so the specific abort code survives; every other exception is
			// wrapped with ABORT_ERROR.
			throw e;
		} catch (Exception e) {
			throw new RealTimeRequestExecutionException(Map.of(ABORT_MNEM, ABORT_ERROR),
					"Failed to process file transfer upload request", e);
		}
	}

	/**
	 * Make sure, the message has all required fields initialized. See also
	 * {@link OpenMode}.
	 * 
	 * @param pdmDto the DTO of the incoming message
	 */
	private void validatePdmMessage(UserDataTransferRequestDto pdmDto) {
		// Only the file name is checked here, because missing status, open mode and encoding
		// already got defaults in the DTO factory.
		if (pdmDto.fileName() == null) {
			throw new RealTimeRequestExecutionException(Map.of(ABORT_MNEM, ABORT_ERROR),
					"Name of the file to store user data to must be provided.");
		}
	}

	/**
	 * @param fileEntry User data file referred by that entry must be in
	 *                  progress.
	 * @param msg       DTO of the incoming message in PDM format
	 * @return the number of the next expected part
	 * @throws RealTimeRequestExecutionException if the expected part number sent by
	 *                                           the PDM does not match the value
	 *                                           calculated by this method.
	 */
	private Map<String, Object> validatePartNumber(final UserDataFileEntity fileEntry,
			UserDataTransferRequestDto msg) {

		// A transfer that was finished or aborted accepts no more parts, not even a CREATE
		// restart.
		if (fileEntry.getTransferStatus() != TransferStatus.IN_PROGRESS) {
			log.error("Data transfer #{} is already closed. It can not be modified any more.",
					fileEntry.getId());
			throw new RealTimeRequestExecutionException(Map.of(ABORT_MNEM, ABORT_CLOSED),
					"Data transfer is already closed.");
		}
		// CREATE always restarts at part 1, while APPEND expects one past the count stored so far.
		// Example: with partsReceived 3, APPEND accepts only part 4 and answers next = 5. Part 6
		// is rejected with next = 4 so the sender can resend from there. A fresh entity has
		// partsReceived 0, so APPEND part 1 also starts a new file.
		var expectedPartNumber = switch (msg.openMode()) {
		case OpenMode.CREATE -> 1;
		case OpenMode.APPEND -> fileEntry.getPartsReceived() + 1;
		};

		if (expectedPartNumber != msg.partNumber()) {
			if (log.isErrorEnabled())
				switch (msg.openMode()) {
				case OpenMode.CREATE:
					log.error("Received unexpected part {}. In case of mode {} must be part number '1'.",
							msg.partNumber(), OpenMode.CREATE);
					break;
				case OpenMode.APPEND:
					log.error("Received unexpected part {} instead of {}.", msg.partNumber(), expectedPartNumber);
				default:
				}

			throw new RealTimeRequestExecutionException(
					Map.of(ABORT_MNEM, ABORT_UNEXPECTED_PART, NEXT_PART_MNEM, expectedPartNumber));
		} else {
			return Map.of(NEXT_PART_MNEM, expectedPartNumber + 1);
		}
	}

	private void updateDataEntity(final UserDataFileEntity fileEntry, UserDataTransferRequestDto msg,
			ZoneId timeZone) {

		// Optional header fields overwrite the stored values only when present, so metadata sent
		// with the first part is kept for later parts that omit it.
		msg.contentType().ifPresent(fileEntry::setContentType);
		msg.fileCreationTime().map(t -> ZonedDateTime.of(t, timeZone).toOffsetDateTime())
				.ifPresent(fileEntry::setCreatedPdm);
		msg.fileSize().ifPresent(fileEntry::setSizeAnounced);
		msg.partsTotal().ifPresent(fileEntry::setPartsAnounced);
		// partsReceived follows the part number just accepted, which validatePartNumber has
		// already matched against the expected value.
		fileEntry.setPartsReceived(msg.partNumber());

		// Decoding runs before the blob is touched, so a decoding failure throws before any bytes
		// are written.
		Optional<byte[]> data = msg.encodedData().map(d -> decodeData(d, msg.transferEncoding()));

		try {
			// A new entity has no blob yet, so one is created from this part's bytes, or left
			// empty when the message has no payload.
			if (fileEntry.getData() == null) {

				fileEntry.setData(BlobProxy.generateProxy(data.orElse(ArrayUtils.EMPTY_BYTE_ARRAY)));
				fileEntry.setSizeReceived(data.map(d -> d.length).orElse(0));
				fileEntry.setPartsReceived(msg.partNumber());

			} else {
				if (msg.openMode() == OpenMode.CREATE) {
					// CREATE on an existing blob discards all earlier content, so the upload
					// restarts from an empty file.
					fileEntry.getData().truncate(0);
					fileEntry.setSizeReceived(0);
				}

				if (data.isPresent()) {
					Blob blob = fileEntry.getData();
					// Blob positions start at 1, so writing at length + 1 appends: with 10 bytes
					// stored, the new bytes go to positions 11 onward.
					long writeStart = blob.length() + 1;
					blob.setBytes(writeStart, data.get());
					fileEntry.setSizeReceived(fileEntry.getSizeReceived() + data.get().length);
				}
			}
			if (msg.transferStatus() != TransferStatus.IN_PROGRESS) {
				// On the closing message, the running sum is replaced by the actual blob length,
				// cast to int.
				int realDataLenght = (int) fileEntry.getData().length();
				// sanity check
				fileEntry.setSizeReceived(realDataLenght);
				log.info("User file {}/{} (#{}) was successfully downloaded.", fileEntry.getGroup(),
						fileEntry.getName(), fileEntry.getId());
			}
			// The message status is stored last, so a SQLException above leaves the previous
			// status on this entity.
			fileEntry.setTransferStatus(msg.transferStatus());
		} catch (SQLException e) {
			throw new RealTimeRequestExecutionException(Map.of(ABORT_MNEM, ABORT_ERROR), e);
		}
	}

	/**
	 * Closes a transfer with the given status and brings sizeReceived in line with the blob. A
	 * transfer without a blob gets an empty one, so every entry closed here has data.
	 */
	private void finishTransfer(UserDataFileEntity entity, TransferStatus transferStatus) {
		try {

			// set transfer status
			entity.setTransferStatus(transferStatus);

			// sanity checks
			if (entity.getData() != null) {
				int realDataLenght = (int) entity.getData().length();
				entity.setSizeReceived(realDataLenght);
			} else {
				entity.setData(BlobProxy.generateProxy(ArrayUtils.EMPTY_BYTE_ARRAY));
				entity.setSizeReceived(0);
			}

		} catch (SQLException e) {
			throw new RealTimeRequestExecutionException(Map.of(ABORT_MNEM, ABORT_ERROR), e);
		}

	}

	private static byte[] decodeData(String data, TransferEncoding encoding) {
		try {
			return switch (encoding) {
			// Base64 uses the URL-safe alphabet ('-' and '_'), so standard-alphabet input
			// containing '+' or '/' fails with IllegalArgumentException and is reported as
			// ABORT_DATA_DECODING_FAILED. UTF-8 text is stored as its encoded bytes.
			case BASE_64 -> Base64.getUrlDecoder().decode(data);
			case TEXT_UTF8 -> data.getBytes(StandardCharsets.UTF_8);
			};
		} catch (IllegalArgumentException e) {
			throw new RealTimeRequestExecutionException(Map.of(ABORT_MNEM, ABORT_DATA_DECODING_FAILED),
					String.format("Payload encoding '%s' is not supported.", encoding.toString()));
		}
	}

	/**
	 * @param isoDateTime text of the date to be parsed
	 * @param timeZone    time zone of the PDM
	 * @return return the date converted to OffsetDateTime or OffsetDateTime.now(),
	 *         if text cannot be parsed.
	 */
	OffsetDateTime parseDateTimeDefaultNow(String isoDateTime, String timeZone) {
		// The text must be an ISO local date-time without an offset and is placed in the given
		// zone. Unparsable text falls back to the current time, while a null zone fails
		// immediately.
		Objects.requireNonNull(timeZone, "Time zone of PMD must not be null");
		try {
			return ZonedDateTime.of(LocalDateTime.parse(isoDateTime), ZoneId.of(timeZone)).toOffsetDateTime();
		} catch (DateTimeParseException e) {
			log.warn("File creation time '{}' cannot be parsed. Using now() instead.", isoDateTime);
			return OffsetDateTime.now();
		}
	}

	/**
	 * Determine file entity for incoming data of given pdm and file name. If no
	 * data file exists, a new one is created.
	 * 
	 * @return the persistent user data file entity
	 */
	private UserDataFileEntity providePersitentUserDataFileEntity(Pdm pdm, String fileName) {

		// The name is split at its last '/': "logs/day/a.txt" gives group "logs/day" and name
		// "a.txt", and a name without '/' gets an empty group. Looking up by PDM, group and name
		// means repeated messages for one path reach the same entity.
		UserDataFileName fn = UserDataFileName.fromString(fileName);
		return userDataFileRepo.findByPdmAndGroupAndName(pdm, fn.group(), fn.name())
				.orElseGet(() -> createUserData(pdm, fn));

	}

	/**
	 * Create a new {@link UserDataFileEntity} for the given pdm and file name.
	 */
	private static final UserDataFileEntity createUserData(Pdm pdm, UserDataFileName fileName) {
		// The entity is returned unsaved; execute persists it because its id is still null after
		// processing.
		UserDataFileEntity ent = new UserDataFileEntity();
		ent.setPdm(pdm);
		ent.setGroup(fileName.group());
		ent.setName(fileName.name());
		ent.setContentType("application/octet-stream");
		ent.setCreatedPdm(OffsetDateTime.now());
		ent.setCreatedSrv(OffsetDateTime.now());
		ent.setSizeReceived(0);
		// Starting at part count 0 with status IN_PROGRESS lets validatePartNumber accept part 1
		// in either open mode. createdPdm stays at now until a message supplies a creation time.
		ent.setPartsReceived(0);
		ent.setCanceled(false);
		ent.setTransferStatus(TransferStatus.IN_PROGRESS);

		if (log.isDebugEnabled()) {
			log.debug("Created new file entry '{}' for {}", fileName.groupAndName(), LoggerUtils.log(pdm));
		}

		return ent;
	}

}
