/*
 * Billing stand-in, not a real SMS service: MicroEmulator's Connector opens this class for
 * "sms://" addresses. The game's SMS is a paid message, and this stand-in answers unpaid: send
 * refuses every message with a SecurityException, unless a test's own call to setPaid(true) has
 * set it to accept. Nothing else sets it.
 */
package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection {
	private static boolean paid;

	/** For tests only. */
	public static void setPaid(boolean accept) {
		paid = accept;
	}

	public javax.microedition.io.Connection open(String name) throws IOException {
		return new Connection();
	}

	/**
	 * Every type string gets a TextMessage that drops its address and text, while JSR 120 rejects
	 * unknown types with IllegalArgumentException.
	 */
	public Message newMessage(String type) {
		return new TextMessage() {
			public void setAddress(String addr) {
			}

			public void setPayloadText(String data) {
			}
		};
	}

	public void send(Message msg) throws IOException {
		if (!paid) {
			throw new SecurityException("unpaid");
		}
	}

	public void close() throws IOException {
	}
}
