package de.melnoto.pcon.model.cache;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

/**
 * A value that survives restarts, such as a look-up filter or the state of the GDPR eviction.
 * Read and written by native SQL.
 */
@Entity
@Table(name = "cache_permanent", schema = "control")
public class CachePermanent {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "id", nullable = false)
	private Integer id;

	@Enumerated(EnumType.STRING)
	@Column(name = "type")
	private CachePermanentEntryType type;

	@JdbcTypeCode(SqlTypes.JSON)
	@Column(name = "value")
	private String value;

	@Column(name = "last_id")
	private Long lastId;

	public Integer getId() {
		return id;
	}

	public CachePermanentEntryType getType() {
		return type;
	}

	public String getValue() {
		return value;
	}

	public Long getLastId() {
		return lastId;
	}
}
