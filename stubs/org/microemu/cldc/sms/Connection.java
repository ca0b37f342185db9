package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

/**
 * Stand-in for the phone's paid SMS, the game's billing: MicroEmulator's Connector.open loads it
 * for sms:// addresses. send prints the address and the text, then answers unpaid with an
 * IOException. Only a test's own call to deliver(true) makes it deliver.
 */
public class Connection implements ClosedConnection, MessageConnection {
	private static boolean delivers = false;

	private String address;

	public static void deliver(boolean paid) {
		delivers = paid;
	}

	public javax.microedition.io.Connection open(String name) throws IOException {
		Connection connection = new Connection();
		connection.address = name;
		return connection;
	}

	public Message newMessage(String type) {
		return new Text();
	}

	public void send(Message msg) throws IOException {
		System.out.println("SMS to " + address + ": " + ((Text) msg).payload);
		if (!delivers) {
			throw new IOException("unpaid: the SMS stand-in does not deliver");
		}
	}

	public void close() {
	}

	private static final class Text implements TextMessage {
		String payload;

		public void setPayloadText(String data) {
			payload = data;
		}
	}
}
