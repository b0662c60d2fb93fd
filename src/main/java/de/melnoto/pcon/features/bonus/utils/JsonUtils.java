/*
 * Converts objects to and from JSON strings with the ObjectMapper bean fetched from the
 * application context on each call. Null input passes straight through as null, so callers can
 * feed nullable columns without checks.
 */
package de.melnoto.pcon.features.bonus.utils;

import de.melnoto.pcon.boot_app.ApplicationContextHolder;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

import tools.jackson.core.type.TypeReference;
import tools.jackson.databind.ObjectMapper;

@NullMarked
public final class JsonUtils {
    
    private JsonUtils() { }

    public static @Nullable String writeValueAsString(@Nullable Object value) {
        
        if (value == null) return null;

        // Fetched per call instead of injected because the class has only static methods; the
        // application context must be available before any of them runs.
        ObjectMapper objectMapper = ApplicationContextHolder.getBean(ObjectMapper.class);

        return objectMapper.writeValueAsString(value);
    }

    public static <T> @Nullable T readValue(@Nullable String jsonString, Class<T> valueType) {

        if (jsonString == null) return null;

        ObjectMapper objectMapper = ApplicationContextHolder.getBean(ObjectMapper.class);

        return objectMapper.readValue(jsonString, valueType);
    }

    /**
     * This overload keeps generic type arguments, e.g. HashMap<String, Object>, which a plain
     * Class cannot express.
     */
    public static <T> @Nullable T readValue(@Nullable String jsonString, TypeReference<T> valueTypeRef) {

        if (jsonString == null) return null;

        ObjectMapper objectMapper = ApplicationContextHolder.getBean(ObjectMapper.class);

        return objectMapper.readValue(jsonString, valueTypeRef);
    }
}
