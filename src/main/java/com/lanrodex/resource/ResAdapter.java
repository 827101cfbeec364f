package com.lanrodex.resource;

import java.util.Map;

/**
 * Sends a command with its named request values to a server-side resource and returns the reply lines.
 */
public interface ResAdapter {

    String[] execute(String command, Map<String, String> request) throws ResException;
}
