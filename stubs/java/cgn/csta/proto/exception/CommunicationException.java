/*
 * Stand-in for the shared protocol library's cgn.csta.proto.exception.CommunicationException,
 * which can't be had here.
 */
package cgn.csta.proto.exception;

public class CommunicationException extends Exception {

	public CommunicationException(String message, Throwable cause) {
		super(message, cause);
	}
}
