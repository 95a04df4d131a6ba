/*
 * Stand-in for the shared protocol library's cgn.csta.proto.server.MessageHandler, which can't be
 * had here: answers one request message.
 */
package cgn.csta.proto.server;

public interface MessageHandler<T> {

	/**
	 * @return the answer, or null for none
	 */
	T handleMessage(T request);
}
