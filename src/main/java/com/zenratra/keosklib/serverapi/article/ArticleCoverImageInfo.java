/*
 * Serializable value holding the pixel size and focus point of an article's cover image.
 */
package com.zenratra.keosklib.serverapi.article;

import java.io.Serializable;

/**
 * Size and focus point of an article's cover image (key "cover_image_info"). Width and height are
 * replaced by the real bitmap size once the image is loaded.
 */
public class ArticleCoverImageInfo implements Serializable
{
    /**
     * A fixed version keeps stored instances readable as long as the fields stay the same.
     */
    private static final long serialVersionUID = 1L;

    private int width;
    private int height;
    /**
     * The focus coordinates have getters but no setters, so they keep the values read in and
     * default to 0 when absent.
     */
    private float focusX;
    private float focusY;

    public int getWidth()
    {
        return width;
    }

    public void setWidth(int width)
    {
        this.width = width;
    }

    public int getHeight()
    {
        return height;
    }

    public void setHeight(int height)
    {
        this.height = height;
    }

    public float getFocusX()
    {
        return focusX;
    }

    public float getFocusY()
    {
        return focusY;
    }
}
