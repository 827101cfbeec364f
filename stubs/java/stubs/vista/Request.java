/*
 * Part of the VistA stand-in (a replacement for a VistA server, which can't be had here): one remote
 * procedure call as the stand-in received it.
 */
package stubs.vista;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class Request {

    private final String duz;
    private final List<?> params;
    private final Store store;

    Request(String duz, List<?> params, Store store) {
        this.duz = duz;
        this.params = params == null ? Collections.emptyList() : params;
        this.store = store;
    }

    /** The signed-in user. */
    public String duz() {
        return duz;
    }

    public Store store() {
        return store;
    }

    /** Literal parameter i (from 1), "" when absent. */
    public String param(int i) {
        Object p = i <= params.size() ? params.get(i - 1) : null;
        return p instanceof String ? (String) p : "";
    }

    /** List parameter i (from 1), empty when absent. */
    @SuppressWarnings("unchecked")
    public Map<String, String> array(int i) {
        Object p = i <= params.size() ? params.get(i - 1) : null;
        return p instanceof Map ? (Map<String, String>) p : Collections.<String, String>emptyMap();
    }
}
