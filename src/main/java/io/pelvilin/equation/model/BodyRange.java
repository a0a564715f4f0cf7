package io.pelvilin.equation.model;

/**
 * A range of a message body that is either a mention (mentionAci set) or styled.
 */
public record BodyRange(int start, int length, String mentionAci, Style style) {

    public boolean isMention() {
        return mentionAci != null;
    }

    public enum Style {
        NONE, BOLD, ITALIC, MONOSPACE, SPOILER, STRIKETHROUGH
    }
}
