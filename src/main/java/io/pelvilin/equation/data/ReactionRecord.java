/*
 * One reaction row: the reacting recipient's id, the emoji and two timestamps.
 */
package io.pelvilin.equation.data;

public record ReactionRecord(RecipientKey recipientKey, String emoji, long dateSent, long dateReceived) {
}
