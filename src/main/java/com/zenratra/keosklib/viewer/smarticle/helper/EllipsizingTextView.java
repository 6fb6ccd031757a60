/*
 * Keeps the text set from outside and, when text, size, padding or line limits change, marks
 * itself stale so the next draw rebuilds what is shown. The rebuild first restores the outside
 * font size. It then shrinks the font one pixel at a time down to a minimum, or cuts the text
 * after the last line that fits and appends an ellipsis, or does both when shrinking reaches the
 * minimum. The number of lines that fit comes from maxLines or from the view height divided by one
 * line's height, tested on off-screen StaticLayouts. Listeners are told each time the ellipsized
 * state flips.
 */
package com.zenratra.keosklib.viewer.smarticle.helper;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * TextView that ellipsizes its text or shrinks its font size so the text fits into the available space.
 */
public class EllipsizingTextView extends TextView {

    /**
     * Appended after the cut text: a space, then a bracketed horizontal ellipsis character;
     * setEllipsis can replace it per view.
     */
    private static final String ELLIPSIS = " [\u2026]";
    /**
     * Sentinel meaning shrinking is off; shrinkTextSizeToFit compares minTextSize against it, and
     * the constructor uses the same value as the attribute default.
     */
    private static final float NO_TEXT_SIZE_CHANGE = Float.MAX_VALUE;
    /**
     * Matches any run of periods, commas, ellipsis characters, semicolons, colons and whitespace
     * at the end, so a cut ending in "word," becomes "word [ellipsis]" rather than keeping the
     * comma.
     */
    private static final Pattern DEFAULT_END_PUNCTUATION =
            Pattern.compile("[\\.,\u2026;\\:\\s]*$", Pattern.DOTALL);

    public interface EllipsizeListener {
        public void ellipsizeStateChanged(boolean ellipsized);
    }

    /**
     * Notified in insertion order, and only when the ellipsized state flips.
     */
    private final List<EllipsizeListener> ellipsizeListeners
            = new ArrayList<EllipsizeListener>();
    private boolean isEllipsized;
    /**
     * Set by any change that can alter the fit; onDraw clears it by running resetText, so fitting
     * runs once per change rather than on every frame.
     */
    private boolean isStale;
    /**
     * True while ellipsizeText writes the cut text, so onTextChanged does not overwrite fullText
     * with it.
     */
    private boolean programmaticChange;
    private boolean allowEllipsize = true; // Should an ellipsis be added if text is ellipsized to fit within height
    /**
     * The untruncated text; every fitting pass starts from it, never from what is currently
     * displayed.
     */
    private String fullText;
    private int maxLines;
    private float lineSpacingMultiplier = 1.0f;
    private float lineAdditionalVerticalPadding = 0f;
    private Pattern endPunctuationPattern;
    /**
     * In pixels; left at the sentinel, shrinking is off.
     */
    private float minTextSize = NO_TEXT_SIZE_CHANGE;
    /**
     * The size set from outside, in pixels; shrinking always starts again from it.
     */
    private float fullTextSize;
    /**
     * When true, onMeasure keeps the height TextView measured instead of fitting it to the text.
     */
    private boolean fixedHeight = false;
    private String mEllipsis = ELLIPSIS;

    public EllipsizingTextView(Context context) {
        this(context, null);
    }

    public EllipsizingTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EllipsizingTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Built-in ellipsizing and single-line scrolling are switched off so this view's own
        // cutting is the only truncation; super is called directly because the setEllipsize
        // override below ignores its argument.
        super.setEllipsize(null);
        super.setHorizontallyScrolling(false);
        super.setSingleLine(false);

        TypedArray a =
                context.obtainStyledAttributes(attrs, new int[]{android.R.attr.maxLines});
        // Without the attribute, maxLines is Integer.MAX_VALUE, which makes
        // ellipsizingLastFullyVisibleLine true, so the line count then comes from the view height.
        setMaxLines(a.getInt(0, Integer.MAX_VALUE));
        a.recycle();

        setEndPunctuationPattern(DEFAULT_END_PUNCTUATION);

        a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.lineSpacingMultiplier});
        lineSpacingMultiplier = a.getFloat(0, 1.0f);
        a.recycle();

        a = context.obtainStyledAttributes(attrs, new int[]{R.attr.minTextSize});
        minTextSize = a.getDimension(0, Float.MAX_VALUE);
        a.recycle();
        fullTextSize = getTextSize();
    }

    @Override
    public void setTextSize(int unit, float size) {
        super.setTextSize(unit, size);
        // Read back in pixels after unit conversion; the internal shrinking calls
        // super.setTextSize, so it never overwrites this value.
        fullTextSize = getTextSize();
    }

    public void setMinTextSize(float minTextSize) {
        // The argument is truncated to a whole number before conversion, so 12.7 is treated as 12.
        this.minTextSize = Util.convertSpToPx(getContext(), (int) minTextSize);
    }

    public void setIsHeightFixed(boolean fixedHeight) {
        this.fixedHeight = fixedHeight;
    }

    public void setEllipsis(String ellipsis) {
        this.mEllipsis = ellipsis;
    }

    @Override
    public void setEllipsize(TextUtils.TruncateAt where) {
        // Ellipsize settings are not respected
    }

    public void setEndPunctuationPattern(Pattern pattern) {
        endPunctuationPattern = pattern;
    }

    public void addEllipsizeListener(EllipsizeListener listener) {
        // Null is rejected here so the notification loop in ellipsizeText can call every entry
        // without checks.
        if (listener == null) {
            throw new NullPointerException();
        }
        ellipsizeListeners.add(listener);
    }

    public void removeEllipsizeListener(EllipsizeListener listener) {
        ellipsizeListeners.remove(listener);
    }

    public boolean isEllipsized() {
        return isEllipsized;
    }

    /**
     * Should the applied ellipses also influence the visible text (True by default)
     *
     * @param allow
     */
    public void setAllowEllipsize(boolean allow) {
        allowEllipsize = allow;
    }

    @Override
    public void setMaxLines(int maxLines) {
        super.setMaxLines(maxLines);
        this.maxLines = maxLines;
        isStale = true;
    }

    @Override
    public int getMaxLines() {
        return maxLines;
    }

    /**
     * True when no line limit was set or ellipsizing is allowed; in both cases the visible line
     * count is taken from the height rather than from maxLines.
     */
    public boolean ellipsizingLastFullyVisibleLine() {
        //Ellipsis can work for both the last line or the last visible text
        return maxLines == Integer.MAX_VALUE || allowEllipsize;
    }

    public boolean shrinkTextSizeToFit() {
        return minTextSize != NO_TEXT_SIZE_CHANGE;
    }

    @Override
    public void setLineSpacing(float add, float multiplier) {
        this.lineAdditionalVerticalPadding = add;
        this.lineSpacingMultiplier = multiplier;

        super.setLineSpacing(add, multiplier);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int before, int after) {
        super.onTextChanged(text, start, before, after);
        // Only outside changes replace fullText; the view's own writes are filtered out by
        // programmaticChange.
        if (!programmaticChange) {
            fullText = text.toString();
            isStale = true;
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (ellipsizingLastFullyVisibleLine()) {
            isStale = true;
        }
    }

    @Override
    public void setPadding(int left, int top, int right, int bottom) {
        super.setPadding(left, top, right, bottom);
        if (ellipsizingLastFullyVisibleLine()) {
            isStale = true;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The height is fitted to the full text laid out at the current size plus vertical
        // padding, but is never made larger than what TextView measured.
        if (!fixedHeight && (shrinkTextSizeToFit() || ellipsizingLastFullyVisibleLine())) {
            Layout layout = createWorkingLayout(fullText);
            int height = layout.getHeight() + getPaddingTop() + getPaddingBottom();

            // Never exceed the measured height
            if (getMeasuredHeight() < height) {
                height = getMeasuredHeight();
            }

            setMeasuredDimension(getMeasuredWidth(), height);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (isStale) {
            resetText();
        }
        super.onDraw(canvas);
    }

    private void ellipsizeText() {
        String workingText = fullText;
        boolean ellipsized = false;

        // Skim the last newline if it exists
        if (workingText.length() != 0 && workingText.charAt(workingText.length() - 1) == '\n') {
            // A single trailing newline is dropped so it does not count as an extra empty line.
            workingText = workingText.substring(0, workingText.length() - 1);
        }

        Layout layout = createWorkingLayout(workingText);
        int linesCount = getLinesCount();
        // Example: 4 laid-out lines with room for 2 cut fullText at getLineEnd(1), the offset just
        // past the second line.
        if (layout.getLineCount() > linesCount) {
            // We have more lines of text than we are allowed to display.
            workingText = fullText.substring(0, layout.getLineEnd(linesCount - 1)).trim();
            // Drop words from the end until the text with the ellipsis fits
            int lastSpace = 0;
            // Each pass lays out the text plus the ellipsis again and drops the last word, so the
            // cut lands on a word boundary; once no space is left, the loop stops with whatever
            // remains.
            while ((layout = createWorkingLayout(workingText + mEllipsis)).getLineCount() > linesCount) {
                lastSpace = workingText.lastIndexOf(' ');
                if (lastSpace == -1) {
                    break;
                }
                workingText = workingText.substring(0, lastSpace);
            }
            // Trailing punctuation and whitespace are stripped before the ellipsis is added.
            workingText = endPunctuationPattern.matcher(workingText).replaceFirst("");
            workingText = workingText + mEllipsis;
            ellipsized = true;
        }
        // Writing only when the text differs avoids a needless change; the finally block resets
        // programmaticChange even if setText throws.
        if (!workingText.equals(getText())) {
            programmaticChange = true;
            try {
                setText(workingText);
            } finally {
                programmaticChange = false;
            }
        }
        // Listeners hear only transitions, not every pass.
        if (ellipsized != isEllipsized) {
            isEllipsized = ellipsized;
            for (EllipsizeListener listener : ellipsizeListeners) {
                listener.ellipsizeStateChanged(ellipsized);
            }
        }
    }


    /**
     * When the text is too large to fit within the TextView with <b>ellipsizeText()</b> and <b>allowEllipsize</b>
     * we reduce the fontSize until we can fit the text on as many lines as allowed
     */
    private void shrinkText() {
        Paint mPaint = new Paint();
        int linesCount = getLinesCount();
        float testFontSize = getTextSize();
        Layout mlayout = createWorkingLayout(fullText, testFontSize);
        // This local flag shadows the field, so ellipsizing after shrinking depends only on
        // whether the minimum was hit, not on setAllowEllipsize.
        boolean allowEllipsize = false;
        // The font steps down 1px at a time, and the fitting line count is recomputed for each
        // size because a smaller font fits more lines into the same height. Example: from 30px
        // with a 20px minimum, 29, 28 and so on are tried; if 19 is reached, the size is pinned at
        // 20 and the text is also ellipsized.
        while (mlayout.getLineCount() > linesCount) {
            testFontSize -= 1.0f;
            if (testFontSize < minTextSize) {
                testFontSize = minTextSize;
                allowEllipsize = true;
                break;
            }
            mlayout = createWorkingLayout(fullText, testFontSize);
            linesCount = getLinesCount(testFontSize);
        }
        // Words are split on runs of whitespace; the widest, measured with a fresh default Paint,
        // is then checked against the inner width at the chosen size.
        String[] mTextArray = fullText.split("\\s+");
        float currentWidth = -1;
        String largestWord = "";

        //Decide if we need to ellipsize for the width of the longest word
        int mWidth = getMeasuredWidth();
        int mAvailableWidth = mWidth - this.getPaddingLeft() - this.getPaddingRight();

        //Go through the text to decide which is the longest word
        for (String tempString : mTextArray) {
            if (mPaint.measureText(tempString) > mPaint.measureText(largestWord)) {
                largestWord = tempString;
            }
        }

        //Reduce the fontSize until the test string on one line is smaller than the available width
        mPaint.setTextSize(testFontSize);
        currentWidth = mPaint.measureText(largestWord, 0, largestWord.length());
        Paint testPaint = new Paint();
        testPaint.setTextSize(testFontSize);
        currentWidth = testPaint.measureText(largestWord, 0, largestWord.length());
        // If the widest word alone is wider than the inner width, the size keeps dropping by 1px
        // until it fits or reaches minTextSize; reaching the minimum here does not trigger
        // ellipsizing.
        if (currentWidth > mAvailableWidth) {
            while (currentWidth > mAvailableWidth) {
                testFontSize -= 1.0f;
                if (testFontSize < minTextSize) {
                    //Break infinity loop
                    testFontSize = minTextSize;
                    break;
                }
                mPaint.setTextSize(testFontSize);
                currentWidth = mPaint.measureText(largestWord, 0, largestWord.length());
            }
        }

        // super is used so fullTextSize keeps the outside size for the next pass.
        super.setTextSize(TypedValue.COMPLEX_UNIT_PX, testFontSize);
        if (allowEllipsize) {
            ellipsizeText();
        }
    }

    private void resetText() {
        if (shrinkTextSizeToFit()) {
            // Every pass starts again from the outside size, so the text can grow back after the
            // view gets larger.
            super.setTextSize(TypedValue.COMPLEX_UNIT_PX, fullTextSize);
        }
        Layout layout = createWorkingLayout(fullText);
        int linesCount = getLinesCount();

        // Overflowing text is shrunk when a minimum size is set; otherwise it is ellipsized when
        // the count comes from the height. With a fixed maxLines and ellipsizing disallowed,
        // nothing is cut. An exact fit still runs shrinkText so that an over-wide single word can
        // be reduced.
        if (layout.getLineCount() > linesCount) {
            if (shrinkTextSizeToFit()) {
                shrinkText();
            } else if (ellipsizingLastFullyVisibleLine()) {
                ellipsizeText();
            }
        } else if (layout.getLineCount() == linesCount) {
            if (shrinkTextSizeToFit()) {
                shrinkText();
            }
        }

        isStale = false;
    }

    private int getLinesCount() {
        return getLinesCount(getTextSize());
    }

    private int getLinesCount(float font) {
        int linesCount;
        if (ellipsizingLastFullyVisibleLine()) {
            linesCount = getFullyVisibleLinesCount(font);
            // Use at least one line
            if (linesCount == -1) {
                linesCount = 1;
            }
        } else {
            linesCount = this.maxLines;
        }
        return linesCount;
    }

    private int getFullyVisibleLinesCount(float font) {
        int availableHeight = getHeight() - getPaddingTop() - getPaddingBottom();

        // Height of a single line
        Layout layout = createWorkingLayout("", font);
        // The bottom of the single line of an empty layout gives one line's height at this font.
        int layoutHeight = layout.getLineBottom(0);

        // Apply the multiplier ourselves if the layout ignored it
        boolean needsMultiplier = false;
        if (lineSpacingMultiplier != 1.0f) {
            layout = createWorkingLayoutNoMultiplier("", font);
            // Equal heights with and without the multiplier mean StaticLayout ignored it, so it is
            // applied by hand. Example: a 20px line with multiplier 1.5 counts as 30px, so 95px of
            // room holds 3 lines.
            if (layout.getLineBottom(0) == layoutHeight) {
                // Need to adjust value ourselves
                needsMultiplier = true;
            }
            layout = createWorkingLayout("", font);
        }
        if (needsMultiplier) {
            layoutHeight = (int) (layout.getLineBottom(0) * lineSpacingMultiplier);
        }

        // Integer division rounds down, so a partly visible line is not counted.
        return availableHeight / layoutHeight;
    }

    private Layout createWorkingLayout(String workingText) {
        return createWorkingLayout(workingText, getTextSize());
    }

    private Layout createWorkingLayout(String workingText, float fontSize) {
        // A copy of the view's paint is resized, so probing other sizes leaves the view's own
        // paint alone; the width is the measured width minus horizontal padding, so results depend
        // on a prior measure pass.
        TextPaint textPaint = new TextPaint(getPaint());
        textPaint.setTextSize(fontSize);
        return new StaticLayout(workingText, textPaint,
                getMeasuredWidth() - getPaddingLeft() - getPaddingRight(),
                Layout.Alignment.ALIGN_NORMAL, lineSpacingMultiplier,
                lineAdditionalVerticalPadding, false);
    }

    /**
     * Same layout with multiplier 1, used only to detect whether StaticLayout applies the
     * multiplier.
     */
    private Layout createWorkingLayoutNoMultiplier(String workingText, float fontSize) {
        TextPaint textPaint = new TextPaint(getPaint());
        textPaint.setTextSize(fontSize);
        return new StaticLayout(workingText, textPaint,
                getMeasuredWidth() - getPaddingLeft() - getPaddingRight(),
                Layout.Alignment.ALIGN_NORMAL, 1.0f, lineAdditionalVerticalPadding, false);
    }
}
