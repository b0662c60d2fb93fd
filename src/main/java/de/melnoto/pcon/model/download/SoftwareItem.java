/*
 * Maps control.software_item, the stored content of a software file with its CRC and SHA strings,
 * length and compression flag, referenced by any number of software paths. It overrides neither
 * equals nor hashCode, so two loaded instances compare by reference.
 */
package de.melnoto.pcon.model.download;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Lob;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;

import java.sql.Blob;
import java.util.List;

/**
 * Content of a software file, shared by all paths with the same SHA-1. The data is a PostgreSQL
 * large object (oid).
 */
@Entity
@Table(name = "software_item", schema = "control")
public class SoftwareItem {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "sws_id", nullable = false)
	private Integer id;

	@Column(name = "sws_crc")
	private String crc;

	@Column(name = "sws_sha")
	private String sha;

	/**
	 * Integer, so the recorded length cannot exceed 2147483647.
	 */
	@Column(name = "sws_length")
	private Integer length;

	@Column(name = "sws_compressed")
	private Boolean compressed;

	/**
	 * Mapped as a java.sql.Blob: callers read the content through the Blob's stream or byte
	 * methods. For a PostgreSQL large object, that read has to happen inside a transaction.
	 */
	@Lob
	@Column(name = "sws_data")
	private Blob data;

	/**
	 * Inverse of SoftwarePath.softwareItem; paths with the same content point at this one row.
	 */
	@OneToMany(mappedBy = "softwareItem")
	private List<SoftwarePath> softwarePaths;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getCrc() {
		return crc;
	}

	public void setCrc(String crc) {
		this.crc = crc;
	}

	public String getSha() {
		return sha;
	}

	public void setSha(String sha) {
		this.sha = sha;
	}

	public Integer getLength() {
		return length;
	}

	public void setLength(Integer length) {
		this.length = length;
	}

	public Boolean getCompressed() {
		return compressed;
	}

	public void setCompressed(Boolean compressed) {
		this.compressed = compressed;
	}

	public Blob getData() {
		return data;
	}

	public void setData(Blob data) {
		this.data = data;
	}

	public List<SoftwarePath> getSoftwarePaths() {
		return softwarePaths;
	}

	public void setSoftwarePaths(List<SoftwarePath> softwarePaths) {
		this.softwarePaths = softwarePaths;
	}
}
