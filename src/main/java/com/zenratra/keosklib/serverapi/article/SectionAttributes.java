/*
 * Immutable value object describing one section's text style (size, bold, italic, underline), a
 * focus point as two floats, and a width and height. All values are fixed in the constructor and
 * read through getters; there are no setters.
 */
package com.zenratra.keosklib.serverapi.article;

public class SectionAttributes
{
    private final int size;
    private final boolean bold;
    private final boolean italic;
    private final boolean underline;
    private final float focusX;
    private final float focusY;
    private final int width;
    private final int height;

    /**
     * Keeps the arguments exactly as passed, with no validation, so negative or out-of-range
     * values are stored unchanged.
     */
    public SectionAttributes(int size, boolean bold, boolean italic, boolean underline, float focusX, float focusY, int width, int height)
    {
        this.size = size;
        this.bold = bold;
        this.italic = italic;
        this.underline = underline;
        this.focusX = focusX;
        this.focusY = focusY;
        this.width = width;
        this.height = height;
    }

    public int getSize()
    {
        return size;
    }

    public boolean isBold()
    {
        return bold;
    }

    public boolean isItalic()
    {
        return italic;
    }

    public boolean isUnderline()
    {
        return underline;
    }

    public float getFocusX()
    {
        return focusX;
    }

    public float getFocusY()
    {
        return focusY;
    }

    public int getWidth()
    {
        return width;
    }

    public int getHeight()
    {
        return height;
    }
}
