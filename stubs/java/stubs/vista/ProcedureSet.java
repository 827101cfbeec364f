/*
 * Part of the VistA stand-in (a replacement for a VistA server, which can't be had here): a group of
 * remote procedures. Every class of package stubs.vista.procedures that implements it is found and
 * registered when the stand-in starts.
 */
package stubs.vista;

public interface ProcedureSet {

    void register(VistaStandIn vista);
}
