package javax.wireless.messaging;

/**
 * Stand-in for the WMA (JSR 120) text message, with the one member that the game calls.
 */
public interface TextMessage extends Message {
	void setPayloadText(String data);
}
