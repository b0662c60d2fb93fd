/*
 * Binds pcon.api.export.maxPageSize, the upper bound the controller applies to requested page
 * sizes; it stays 10000 when the property is unset.
 */
package de.melnoto.pcon.api.remote_data_acces;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Component
@ConfigurationProperties(prefix = "pcon.api.export")
class ExportApiProperties {

    private int maxPageSize = 10000;

    public int getMaxPageSize() {
        return maxPageSize;
    }

    public void setMaxPageSize(int pageSize) {
        this.maxPageSize = pageSize;
    }
}
