/*
 * Stand-in for the shared protocol library's cgn.csta.proto.server.MainThread, which can't be had
 * here: listens on a port, reads each length-delimited request of a connection, hands it to the
 * handler and writes the answer back, one thread per connection.
 */
package cgn.csta.proto.server;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.log4j.Logger;

import com.google.protobuf.MessageLite;
import com.google.protobuf.Parser;

public class MainThread<T extends MessageLite> extends Thread {

	private static final Logger logger = Logger.getLogger(MainThread.class);

	private final MessageHandler<T> handler;
	private final Parser<T> parser;
	private final ServerSocket serverSocket;

	/**
	 * Binds the port at once, 0 = any free port.
	 */
	@SuppressWarnings("unchecked")
	public MainThread(String name, MessageHandler<T> handler, int port, Class<T> messageClass) {
		super(name);
		this.handler = handler;
		try {
			parser = (Parser<T>) ((MessageLite) messageClass.getMethod("getDefaultInstance").invoke(null))
					.getParserForType();
			serverSocket = new ServerSocket(port);
		} catch (IOException | ReflectiveOperationException ex) {
			throw new IllegalStateException("Can't serve port " + port, ex);
		}
	}

	public int getPort() {
		return serverSocket.getLocalPort();
	}

	@Override
	public void run() {
		while (!serverSocket.isClosed()) {
			try {
				Socket socket = serverSocket.accept();
				new Thread(() -> serve(socket), getName() + "-Connection").start();
			} catch (IOException ex) {
				if (!serverSocket.isClosed()) {
					logger.error("accept failed", ex);
				}
			}
		}
	}

	private void serve(Socket socket) {
		try (Socket connection = socket) {
			InputStream in = connection.getInputStream();
			OutputStream out = connection.getOutputStream();
			T request;
			while ((request = parser.parseDelimitedFrom(in)) != null) {
				T answer = handler.handleMessage(request);
				if (answer != null) {
					answer.writeDelimitedTo(out);
					out.flush();
				}
			}
		} catch (IOException | RuntimeException ex) {
			logger.error("Connection closed", ex);
		}
	}

	/**
	 * Closes the port and waits until the listening thread has ended, so the port is free on return.
	 */
	public void stopSmoothly() {
		try {
			serverSocket.close();
			join();
		} catch (IOException | InterruptedException ex) {
			logger.error("", ex);
		}
	}
}
