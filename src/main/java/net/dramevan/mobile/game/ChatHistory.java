package net.dramevan.mobile.game;

/**
 * The newest lines of a log, at most {@code max} of them: once full, each new line pushes out the
 * oldest. Index 0 is the oldest line kept.
 */
final class ChatHistory<T> {

    /** One line: as drawn, as plain text, and when it arrived. */
    static final class Line<T> {
        final T shown;
        final String plain;
        final long time;

        Line(T shown, String plain, long time) {
            this.shown = shown;
            this.plain = plain;
            this.time = time;
        }
    }

    private final Object[] ring;
    private int start;
    private int size;

    ChatHistory(int max) {
        ring = new Object[Math.max(1, max)];
    }

    void add(Line<T> line) {
        if (size < ring.length) {
            ring[(start + size++) % ring.length] = line;
        } else {
            // Full: the new line takes the oldest line's slot, and the next oldest becomes index 0.
            ring[start] = line;
            start = (start + 1) % ring.length;
        }
    }

    int size() {
        return size;
    }

    boolean isEmpty() {
        return size == 0;
    }

    @SuppressWarnings("unchecked")
    Line<T> get(int i) {
        if (i < 0 || i >= size) throw new IndexOutOfBoundsException("line " + i + " of " + size);
        return (Line<T>) ring[(start + i) % ring.length];
    }
}
