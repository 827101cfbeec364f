/*
 * Part of the VistA stand-in (a replacement for a VistA server, which can't be had here): a remote
 * procedure's code. It returns the reply lines; a single-value reply is one line.
 */
package stubs.vista;

import gov.va.med.exception.FoundationsException;

import java.util.List;

public interface Procedure {

    List<String> call(Request request) throws FoundationsException;
}
