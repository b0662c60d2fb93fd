/*
 * Carries one rule to and from the JSON UI. from and to are shown in the user's time zone, and
 * renew is the raw tolerance day count. qr holds a text built from the plate and the end time in
 * the PDM's time zone.
 */
package de.melnoto.pcon.features.bonus.multi_tariff_2;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.melnoto.pcontrol.utils.DateTimeUtils;

import java.time.LocalDateTime;
import java.time.ZoneId;

/**
 * Rule data structure.
 */
class BonMt2RuleUi {
    private Integer id;
    private String lpn;
    private LocalDateTime from;
    private LocalDateTime to;
    private Integer renew;
    private String tariff;

    @JsonProperty("qr")
    private String qrCodeText;

    /**
     * No-argument creator used by Jackson when reading a rule from JSON.
     */
    @JsonCreator
    public BonMt2RuleUi() {}

    public BonMt2RuleUi(BonMt2RuleEntity rule, ZoneId userTimeZone, ZoneId pdmTimeZone) {
        this.id = rule.getId();
        this.lpn = rule.getLpn();
        this.from = DateTimeUtils.toLocalDateTime(rule.getValidFrom(), userTimeZone);
        this.to = DateTimeUtils.toLocalDateTime(rule.getValidTo(), userTimeZone);
        this.renew = rule.getExpiryToleranceInDays();
        this.tariff = rule.getTariffName();

        // The QR text uses the PDM's clock, which can differ from the user's to. For example, with
        // the PDM one hour ahead of the user, exp reads one hour later than to.
        var pdmEnd = DateTimeUtils.toLocalDateTime(rule.getValidTo(), pdmTimeZone);
        this.qrCodeText = "RTB:41,{\"lpn\":\"%s\",\"exp\":\"%s\"}\n"
        .formatted(rule.getLpn(), pdmEnd);
    }

    public Integer getId() {return id;}
    public String getLpn() {return lpn;}
    public LocalDateTime getFrom() {return from;}
    public LocalDateTime getTo() {return to;}
    public Integer getRenew() {return renew;}
    public String getTariff() {return tariff;}
    public String getQrCodeText() {return qrCodeText;}

}
