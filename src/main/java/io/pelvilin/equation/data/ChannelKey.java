/*
 * Typed id of a channel row, kept apart from other long ids.
 */
package io.pelvilin.equation.data;

public record ChannelKey(long id) {
}
