/*
 * Holds one keyword hit as a half-open index range: for "cat" found in "a cat", start is 2 and end
 * is 5, so end minus start is the length of the hit.
 */
package com.zenratra.keosklib.magazine.search;

/**
 * Position of one hit of a search keyword inside a page text: start is the index of its first
 * character, end the index after its last character.
 */
public class ResultContainer {

    private final int mStart;
    private final int mEnd;

    public ResultContainer(int start, int end) {
        mStart = start;
        mEnd = end;
    }

    public int getStart() {
        return mStart;
    }

    public int getEnd() {
        return mEnd;
    }
}
