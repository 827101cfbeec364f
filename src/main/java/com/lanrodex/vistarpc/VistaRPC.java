package com.lanrodex.vistarpc;

import java.util.ArrayList;
import java.util.List;

/**
 * A remote procedure call: its name and its parameters, numbered from 1. The reply type the caller
 * expects is not sent; the caller reads the reply as one value or as lines.
 */
public class VistaRPC {

    private final String name;
    private final List<Object> params = new ArrayList<Object>();

    public VistaRPC(String name, RPCResponse.ResponseType responseType) {
        this.name = name;
    }

    public void setParam(int index, String value) {
        set(index, value);
    }

    public void setParam(int index, RPCArray value) {
        set(index, value);
    }

    private void set(int index, Object value) {
        while (params.size() < index) {
            params.add("");
        }
        params.set(index - 1, value);
    }

    public String getName() {
        return name;
    }

    /**
     * The parameters in order; each is a String or an RPCArray. Unset positions before the last set one are "".
     */
    public List<Object> getParams() {
        return params;
    }
}
