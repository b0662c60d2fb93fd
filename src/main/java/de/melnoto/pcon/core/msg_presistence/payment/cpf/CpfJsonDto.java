package de.melnoto.pcon.core.msg_presistence.payment.cpf;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.Map;

/**
 * The Custom Payment Field (CPF) data. The root of the JSON tree contains a "@meta" attribute which contains
 * instructions to update the data. All other attributes represent the custom data itself.
 */
class CpfJsonDto {
    @JsonProperty("@meta")
    private CpfJsonMetaDto header;

    private Map<String, Object> cpfData = new HashMap<>();

    @JsonAnySetter
    private void setCpfDetail(String key, Object value) {
        cpfData.put(key, value);
    }

    @JsonAnyGetter
    private Object getCpfDetail(String key) {
        return cpfData.get(key);
    }

    public CpfJsonMetaDto getHeader() {
        return header;
    }

    public Map<String, Object> getCpfData() {
        return cpfData;
    }
}
