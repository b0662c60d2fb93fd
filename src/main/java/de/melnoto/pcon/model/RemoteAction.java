/*
 * Maps control.remote_action: a request by a User aimed at a Pdm, with a numeric code, a parameter
 * string, a submit time, a state and a result StatusMessage. The three associations use the
 * default eager fetch, so loading an action also loads its Pdm, requester and result.
 */
package de.melnoto.pcon.model;

import de.melnoto.pcon.model.appmanagement.User;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;

@Entity
@Table(name = "remote_action", schema = "control")
public class RemoteAction {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id")
    private Integer id;
    /**
     * A primitive int, so a new instance holds 0 until setCode is called.
     */
    @Column(name = "code")
    private int code;
    @Column(name = "parameters")
    private String parmeters;
    /**
     * Persisted by ordinal: SCHEDULED is 0, IN_PROGRESS is 1 and DONE is 2, so reordering
     * constants in RemoteActionState or inserting new ones changes what stored rows mean.
     */
    @Column(name = "state")
    @Enumerated(EnumType.ORDINAL)
    private RemoteActionState state;
    @Column(name = "submit")
    private OffsetDateTime submitDate;

    @ManyToOne
    @JoinColumn(name = "pdm_id")
    private Pdm pdm;
    /**
     * user_id is declared non-null, so a requester must be set before persisting; pdm and result
     * carry no such constraint.
     */
    @ManyToOne
    @JoinColumn(name = "user_id", nullable = false)
    private User requester;
    @ManyToOne
    @JoinColumn(name = "status_id")
    private StatusMessage result;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public int getCode() {
        return code;
    }

    public String getParmeters() {
        return parmeters;
    }

    public void setParmeters(String parmeters) {
        this.parmeters = parmeters;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public RemoteActionState getState() {
        return state;
    }

    public void setState(RemoteActionState state) {
        this.state = state;
    }

    public OffsetDateTime getSubmitDate() {
        return submitDate;
    }

    public void setSubmitDate(OffsetDateTime submitDate) {
        this.submitDate = submitDate;
    }

    public Pdm getPdm() {
        return pdm;
    }

    public void setPdm(Pdm pdm) {
        this.pdm = pdm;
    }

    public User getRequester() {
        return requester;
    }

    public void setRequester(User requester) {
        this.requester = requester;
    }

    public StatusMessage getResult() {
        return result;
    }

    public void setResult(StatusMessage result) {
        this.result = result;
    }
}
