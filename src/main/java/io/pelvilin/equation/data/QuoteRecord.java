package io.pelvilin.equation.data;

import io.pelvilin.equation.model.BodyRange;

import java.util.List;

/**
 * quotedMessageKey is null when the quote has no reference.
 */
public record QuoteRecord(String body, List<BodyRange> mentions, MessageKey quotedMessageKey) {
}
