package com.lanrodex.vistarpc;

import java.util.LinkedHashMap;

/**
 * A list-type parameter of a remote procedure: subscripts and values, kept in the order they were put.
 */
public class RPCArray extends LinkedHashMap<String, String> {

    private static final long serialVersionUID = 1L;
}
