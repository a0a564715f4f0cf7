/*
 * Typed id of a recipient row; both users and groups reference it.
 */
package io.pelvilin.equation.data;

public record RecipientKey(long id) {
}
