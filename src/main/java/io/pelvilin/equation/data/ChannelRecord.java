/*
 * A channel row: its id, its joined recipient and its archived flag.
 */
package io.pelvilin.equation.data;

public record ChannelRecord(ChannelKey key, RecipientRecord recipient, boolean archived) {
}
