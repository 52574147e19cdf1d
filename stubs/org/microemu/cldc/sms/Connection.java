/*
 * Stand-in for the operator's SMS billing: MicroEmulator's Connector opens this class for "sms://"
 * addresses. It answers unpaid: send fails unless paid is set, which only a test does. It keeps the
 * last address and text it was asked to send.
 */
package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation, MessageConnection, TextMessage {

	public static boolean paid;

	public static String lastAddress;

	public static String lastText;

	private String address;

	private String text;

	public javax.microedition.io.Connection openConnection(final String name, final int mode, final boolean timeouts) {
		final Connection c = new Connection();
		c.address = name;
		return c;
	}

	public Message newMessage(final String type) {
		return this;
	}

	public void setPayloadText(final String data) {
		text = data;
	}

	public void send(final Message msg) throws IOException {
		lastAddress = address;
		lastText = ((Connection) msg).text;
		if (!paid) {
			throw new IOException("unpaid");
		}
	}

	public void close() {
	}
}
