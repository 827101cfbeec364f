/*
 * A small replacement for the VistaLink client's FoundationsException, used because the VistaLink
 * client libraries can't be had here. Only what this project calls is present.
 */
package gov.va.med.exception;

public class FoundationsException extends Exception {

    private static final long serialVersionUID = 1L;

    public FoundationsException(String message) {
        super(message);
    }
}
