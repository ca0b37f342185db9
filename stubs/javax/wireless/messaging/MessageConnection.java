package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

/**
 * Stand-in for the WMA (JSR 120) message connection, with the members that the game calls.
 */
public interface MessageConnection extends Connection {
	String TEXT_MESSAGE = "text";

	Message newMessage(String type);

	void send(Message msg) throws IOException;
}
