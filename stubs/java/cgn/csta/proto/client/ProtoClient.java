/*
 * Stand-in for the shared protocol library's cgn.csta.proto.client.ProtoClient, which can't be had
 * here: sends length-delimited messages to a port and reads the answers.
 */
package cgn.csta.proto.client;

import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;

import com.google.protobuf.MessageLite;
import com.google.protobuf.Parser;

public class ProtoClient<T extends MessageLite> {

	private final int port;
	private final String host;
	private final Parser<T> parser;
	private Socket socket;

	@SuppressWarnings("unchecked")
	public ProtoClient(int port, String host, Class<T> messageClass) {
		this.port = port;
		this.host = host;
		try {
			parser = (Parser<T>) ((MessageLite) messageClass.getMethod("getDefaultInstance").invoke(null))
					.getParserForType();
		} catch (ReflectiveOperationException ex) {
			throw new IllegalStateException(ex);
		}
	}

	public void initConnection() throws IOException {
		socket = new Socket(host, port);
	}

	public void writeToSocket(T message) throws IOException {
		message.writeDelimitedTo(socket.getOutputStream());
		socket.getOutputStream().flush();
	}

	public T readFromSocket() throws IOException {
		T message = parser.parseDelimitedFrom(socket.getInputStream());
		if (message == null) {
			throw new EOFException("Connection closed by " + host + ":" + port);
		}
		return message;
	}

	public void closeConnection() throws IOException {
		socket.close();
	}
}
