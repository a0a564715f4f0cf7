/*
 * Typed id of a message row, used for per-message lookups.
 */
package io.pelvilin.equation.data;

public record MessageKey(long id) {
}
