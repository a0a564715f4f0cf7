/*
 * A recipient row's id together with its expire_messages value.
 */
package io.pelvilin.equation.data;

public record RecipientRecord(RecipientKey key, long expireMessages) {
}
