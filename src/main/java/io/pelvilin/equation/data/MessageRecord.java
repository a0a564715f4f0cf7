/*
 * A message row joined with its sender's user and recipient data, plus the body ranges stored for
 * the message's own text.
 */
package io.pelvilin.equation.data;

import io.pelvilin.equation.model.BodyRange;

import java.util.List;

public record MessageRecord(MessageKey key, ChannelKey channelKey, UserRecord sender, String body,
        List<BodyRange> bodyRanges, long dateSent, long expireStarted, long expiresIn, ReceiptType receiptType,
        long receiptTimestamp) {

    /**
     * NONE: no receipt yet.
     */
    public enum ReceiptType {
        NONE, DELIVERY, READ, VIEWED
    }
}
