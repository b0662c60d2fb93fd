/*
 * Maps control.pdm_status, linking a Pdm to a StatusMessage, a MessageConfigDefault and an
 * optional acquiring User through foreign keys. All four associations are lazy, and the only logic
 * is toString, which walks two of them.
 */
package de.melnoto.pcon.model;

import de.melnoto.pcon.model.appmanagement.User;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

@Entity
@Table(name = "pdm_status", schema = "control")
public class PdmStatus {

    /**
     * The database generates the key on insert and stores it in pds_id; it is null until the
     * entity is flushed.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "pds_id")
    private Long id;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "pds_log_id")
    private StatusMessage statusMessage;
    /**
     * One-to-one through pds_msg_nr, loaded lazily like the other associations.
     */
    @OneToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "pds_msg_nr")
    private MessageConfigDefault messageConfig;
    /**
     * pds_pdm_id is declared non-null, so a Pdm must be set before the row is persisted.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "pds_pdm_id", nullable = false)
    private Pdm pdm;
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "pds_acquirer_id")
    private User acquirer;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public MessageConfigDefault getMessageConfig() {
        return messageConfig;
    }

    public void setMessageConfig(MessageConfigDefault messageConfig) {
        this.messageConfig = messageConfig;
    }

    public StatusMessage getStatusMessage() {
        return statusMessage;
    }

    public void setStatusMessage(StatusMessage statusMessage) {
        this.statusMessage = statusMessage;
    }

    public Pdm getPdm() {
        return pdm;
    }

    public void setPdm(Pdm pdm) {
        this.pdm = pdm;
    }

    public User getAcquirer() {
        return acquirer;
    }

    public void setAcquirer(User acquirer) {
        this.acquirer = acquirer;
    }

    /**
     * Prints the id, the message number and the Pdm id without the class name. Reading getNumber
     * goes through the lazy messageConfig association and can trigger a load, so this needs an
     * open persistence context.
     */
    @Override
    public String toString() {
        final ToStringBuilder tsb = new ToStringBuilder(this, ToStringStyle.NO_CLASS_NAME_STYLE);
        tsb.append("id", getId());
        tsb.append("msg", getMessageConfig().getNumber());
        tsb.append("pdm#", getPdm().getId());
        return tsb.toString();
    }
}
