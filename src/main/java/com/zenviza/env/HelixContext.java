/*
 * Holds a per-thread map of attributes that can optionally be mirrored into the SLF4J MDC as
 * strings. Reads can convert a stored value to a requested type through Spring's shared
 * ApplicationConversionService. Values stay bound to the thread until reset removes their MDC
 * entries and replaces the map.
 */
package com.zenviza.env;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.slf4j.MDC;
import org.springframework.boot.convert.ApplicationConversionService;

/**
 * Helix framework thread-bound context.
 * <p>
 * The context can also populate MDC information.
 */
public final class HelixContext implements Serializable {

    public static final String CTX_REQUEST_ID_NAME = "helix.requestid";

    public static final String CTX_ERROR_ID_NAME = "helix.errorid";

    public static final String CTX_TRACE_ID_NAME = "helix.traceid";

    public static final String CTX_SPAN_ID_NAME = "helix.spanid";

    private static final long serialVersionUID = 5160390580038051224L;

    /**
     * withInitial gives each thread its own empty HashMap on first access, so attributes.get()
     * never returns null.
     */
    private static final ThreadLocal<Map<String, Object>> attributes = ThreadLocal.withInitial(HashMap::new);

    private HelixContext() {
    }

    public static void reset() {
        // Clears the MDC entry for every attribute key, including keys that were never mirrored.
        // This must run before the map is dropped, because the keys are read from it.
        attributes.get().keySet().forEach(MDC::remove);
        attributes.remove();
        attributes.set(new HashMap<>());
    }

    public static void setAttributes(Map<String, Object> attrs, boolean includeInMdc) {
        attrs.forEach((key, value) -> setAttribute(key, value, includeInMdc));
    }

    public static void setAttribute(String key, Object value) {
        setAttribute(key, value, false);
    }

    public static void setAttribute(String key, Object value, boolean includeInMDC) {
        if (includeInMDC) {
            if (value != null) {
                MDC.put(key, value.toString());
            } else {
                MDC.put(key, null);
            }
        }

        // The map keeps the raw object, while the MDC copy, if any, holds only its toString form.
        attributes.get().put(key, value);
    }

    /**
     * Returns the live thread map, so any change to it alters this thread's context directly.
     */
    public static Map<String, Object> getAttributes() {
        return attributes.get();
    }

    /**
     * Unlike the two-argument overload, this merges without touching the MDC.
     */
    public static void setAttributes(Map<String, Object> attrs) {
        attributes.get().putAll(attrs);
    }

    /**
     * Matching is a case-sensitive startsWith. The result is a new map, so changing it does not
     * affect the context.
     */
    public static Map<String, Object> getAttributes(String prefix) {
        return attributes.get().entrySet().stream()
                .filter(entry -> entry.getKey().startsWith(prefix))
                .collect(HashMap::new, (map, entry) -> map.put(entry.getKey(), entry.getValue()), HashMap::putAll);
    }

    public static <T> Optional<T> getAttribute(String key, Class<T> clazz) {
        // An absent key and a null value both give an empty Optional.
        if (attributes.get() != null && (attributes.get().get(key) != null)) {
            // For example, a stored "42" read with Integer.class returns Optional of 42.
            return Optional.ofNullable(ApplicationConversionService.getSharedInstance().convert(attributes.get().get(key), clazz));
        }
        return Optional.empty();
    }

    public static Optional<String> getAttribute(String key) {
        return getAttribute(key, String.class);
    }

    public static <T> T getAttributeOrDefault(String key, T defaultValue, Class<T> clazz) {
        return getAttribute(key, clazz).orElse(defaultValue);
    }

    /**
     * Returns true even when the key maps to null, which getAttribute treats as empty.
     */
    public static boolean contains(String key) {
        return attributes.get().containsKey(key);
    }
}
