package de.melnoto.pcon.features.partners.brain_behind;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.melnoto.pcon.features.partners.PartnerConfiguration;

import java.time.ZoneId;

import static java.util.Objects.requireNonNullElse;

import tools.jackson.databind.annotation.JsonDeserialize;
import tools.jackson.databind.annotation.JsonSerialize;

@JsonIgnoreProperties
public record BrbRequestConfigDto(
        @JsonProperty("enabled") boolean enabled,
        @JsonProperty("user") String user,
        @JsonProperty("passwordApi") String passwordApi,
        @JsonProperty("passwordWeb") String passwordWeb,
        @JsonProperty("cipher") @JsonSerialize(converter = Cipher.ToOrdinalConverter.class) Cipher cipher,
        @JsonProperty("salt") String salt,
        @JsonProperty("timeZone") @JsonSerialize(converter = JsonZoneIdToStringConverter.class) ZoneId timeZone,
        @JsonProperty("terminalGroup") String terminalGroup,
        @JsonProperty("password3") String password3,
        @JsonProperty("integratorId") Integer integratorId,
        @JsonProperty("serviceId") Integer serviceId,
        @JsonProperty("url") String urlPrefix) implements
        PartnerConfiguration {
    /**
     * Defaults: disabled, empty strings, AES, the JVM's default zone, zero for both ids and an
     * empty url prefix.
     */
    public BrbRequestConfigDto(){
        this(false, "", "", "", Cipher.AES, "",
                ZoneId.systemDefault(), "", "", 0, 0, "");
    }

    /**
     * Jackson builds instances through this creator. Every null except urlPrefix is replaced by
     * the same default the no-arg constructor uses; for example, JSON lacking "cipher" and
     * "serviceId" yields AES and 0, and a missing "enabled" becomes false. urlPrefix is passed
     * through unchanged and may remain null.
     */
    @JsonCreator
    public static final BrbRequestConfigDto fromJson(
            @JsonProperty("enabled") boolean enabled,
            @JsonProperty("user") String user,
            @JsonProperty("passwordApi") String passwordApi,
            @JsonProperty("passwordWeb") String passwordWeb,
            @JsonProperty("cipher") @JsonDeserialize(converter = Cipher.FromOrdinalConverter.class) Cipher cipher,
            @JsonProperty("salt") String salt,
            @JsonProperty("timeZone") @JsonDeserialize(converter = JsonStringToZoneIdConverter.class) ZoneId timeZone,
            @JsonProperty("terminalGroup") String terminalGroup,
            @JsonProperty("password3") String password3,
            @JsonProperty("integratorId") Integer integratorId,
            @JsonProperty("serviceId") Integer serviceId,
            @JsonProperty("url") String urlPrefix){

        return new BrbRequestConfigDto(
                enabled,
                requireNonNullElse(user,""),
                requireNonNullElse(passwordApi,""),
                requireNonNullElse(passwordWeb,""),
                requireNonNullElse(cipher, Cipher.AES),
                requireNonNullElse(salt,""),
                requireNonNullElse(timeZone, ZoneId.systemDefault()),
                requireNonNullElse(terminalGroup,""),
                requireNonNullElse(password3,""),
                requireNonNullElse(integratorId, 0),
                requireNonNullElse(serviceId, 0),
                urlPrefix
        );
    }

    public static final BrbRequestConfigDto noSecrets(BrbRequestConfigDto o){
        // passwordApi, passwordWeb, salt and password3 receive this placeholder; user, cipher,
        // zone, terminal group, both ids and the url prefix are copied as they are.
        String secretPlaceholder = "";
        return new BrbRequestConfigDto(
                o.enabled, o.user,
                secretPlaceholder,
                secretPlaceholder,
                o.cipher,
                secretPlaceholder,
                o.timeZone,
                o.terminalGroup,
                secretPlaceholder,
                o.integratorId, o.serviceId, o.urlPrefix
                );
    }

    /**
     * These accessors restate the JSON names and converters of the components, so serialized
     * output uses the same keys and formats that fromJson reads back.
     */
    @Override
    @JsonProperty("enabled")
    public boolean enabled() {
        return enabled;
    }
    @JsonProperty("user")
    public String user(){return user;}
    @JsonProperty("passwordApi")
    public String passwordApi(){return passwordApi;}
    @JsonProperty("passwordWeb")
    public String passwordWeb(){return passwordWeb;}
    @JsonProperty("cipher")
    @JsonSerialize(converter = Cipher.ToOrdinalConverter.class)
    public Cipher cipher(){return cipher;}
    @JsonProperty("salt")
    public String salt(){return salt;}
    @JsonProperty("timeZone")
    @JsonSerialize(converter = JsonZoneIdToStringConverter.class)
    public ZoneId timeZone(){return timeZone;}
    @JsonProperty("terminalGroup")
    public String terminalGroup(){return terminalGroup;}
    @JsonProperty("password3")
    public String password3(){return password3;}
    @JsonProperty("integratorId")
    public Integer integratorId(){return integratorId;}
    @JsonProperty("serviceId")
    public Integer serviceId(){return serviceId;}
    /**
     * The component is named urlPrefix but its JSON key is "url", matching the creator parameter.
     */
    @JsonProperty("url")
    public String urlPrefix(){return urlPrefix;}
}
