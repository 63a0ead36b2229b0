/*
 * Stand-in for the Wireless Messaging API (JSR 120), which no registry serves: only the members
 * that GCanvas.sendSMS calls.
 */
package javax.wireless.messaging;

/**
 * Lacks JSR 120's getPayloadText.
 */
public interface TextMessage extends Message {
	void setPayloadText(String data);
}
