package javax.wireless.messaging;

/**
 * Stand-in for the WMA (JSR 120) message type, which no registry here serves: a message that a
 * MessageConnection sends. The game calls none of its members.
 */
public interface Message {
}
