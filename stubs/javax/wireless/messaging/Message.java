/*
 * Stand-in for the phone's SMS API (JSR 120), which MicroEmulator lacks: a message, with no members
 * that the game calls.
 */
package javax.wireless.messaging;

public interface Message {
}
