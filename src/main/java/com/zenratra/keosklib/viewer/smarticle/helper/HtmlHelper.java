/*
 * Converts HTML to styled text with Html.fromHtml, first renaming p, h1 to h6, div and blockquote
 * tags, as chosen by the flags, to custom names the platform parser does not know. The parser
 * hands unknown tags to the tag handler instead of applying its built-in handling. The handler
 * gives each renamed block at most one separating newline. It turns headings into bold text scaled
 * by a per-level factor: the opening tag drops a zero-length Header mark at the current end, and
 * the closing tag finds the most recent mark and styles the text since it.
 */
package com.zenratra.keosklib.viewer.smarticle.helper;

import android.graphics.Typeface;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;

import org.xml.sax.XMLReader;

/**
 * Helps to translate a HTML formatted string into a android spanned text
 */
public class HtmlHelper {

    /**
     * Relative sizes indexed by heading level minus one: h1 is 1.22 times the base size, h6 is
     * 0.8.
     */
    private static final float[] HEADER_SIZES = {
            1.22f, 1.15f, 1.05f, 0.98f, 0.85f, 0.8f,
    };

    private static final String CUSTOM_PARAGRAPH_TAG = "customP";
    private static final String CUSTOM_HEADING_TAG = "customH";
    private static final String CUSTOM_DIV_TAG = "customD";
    private static final String CUSTOM_BLOCKQUOTE_TAG = "customB";

    /**
     * Creates the spannableString
     *
     * @param source
     * @return
     */
    public static Spanned fromHtml(String source, boolean replaceParagraph, boolean replaceHeadings, boolean replaceDiv, boolean replaceBlockquote) {
        String finalString = source;
        if (replaceParagraph) {
            // The word boundary after the tag name keeps tags such as <pre> from matching;
            // attributes are matched and dropped, so <p class="a">Hi</p> becomes
            // <customP>Hi</customP>.
            finalString = finalString
                    //Regular expression, so we can replace the beginning of <p> with attributes
                    .replaceAll("<p\\b.*?>", ("<" + CUSTOM_PARAGRAPH_TAG + ">"))
                    .replaceAll("</p>", ("</" + CUSTOM_PARAGRAPH_TAG + ">"));
        }
        if (replaceHeadings) {
            // Heading tags are matched literally, so only lowercase tags without attributes are
            // renamed. The empty customH11 pair added in front is not handled as a heading,
            // because its name minus the last character is customH1.
            finalString = ("<" + CUSTOM_HEADING_TAG + "11></" + CUSTOM_HEADING_TAG + "11>" + finalString)
                    .replaceAll("<h1>", ("<" + CUSTOM_HEADING_TAG + "1>"))
                    .replaceAll("<h2>", ("<" + CUSTOM_HEADING_TAG + "2>"))
                    .replaceAll("<h3>", ("<" + CUSTOM_HEADING_TAG + "3>"))
                    .replaceAll("<h4>", ("<" + CUSTOM_HEADING_TAG + "4>"))
                    .replaceAll("<h5>", ("<" + CUSTOM_HEADING_TAG + "5>"))
                    .replaceAll("<h6>", ("<" + CUSTOM_HEADING_TAG + "6>"))

                    .replaceAll("</h1>", ("</" + CUSTOM_HEADING_TAG + "1>"))
                    .replaceAll("</h2>", ("</" + CUSTOM_HEADING_TAG + "2>"))
                    .replaceAll("</h3>", ("</" + CUSTOM_HEADING_TAG + "3>"))
                    .replaceAll("</h4>", ("</" + CUSTOM_HEADING_TAG + "4>"))
                    .replaceAll("</h5>", ("</" + CUSTOM_HEADING_TAG + "5>"))
                    .replaceAll("</h6>", ("</" + CUSTOM_HEADING_TAG + "6>"));
        }
        if (replaceDiv) {
            finalString = finalString.replaceAll("<div\\b.*?>", ("<" + CUSTOM_DIV_TAG + ">")).replaceAll("</div>", ("</" + CUSTOM_DIV_TAG + ">"));
        }
        if (replaceBlockquote) {
            finalString = finalString.replaceAll("<blockquote\\b.*?>", ("<" + CUSTOM_BLOCKQUOTE_TAG + ">")).replaceAll("</blockquote>", ("</" + CUSTOM_BLOCKQUOTE_TAG + ">"));
        }
        return Html.fromHtml(
                finalString,
                null,
                new HtmlTagHelper());
    }

    private static void start(SpannableStringBuilder text, Object mark) {
        int len = text.length();
        // Records the current end as the heading's start; endHeader reads it back with
        // getSpanStart.
        text.setSpan(mark, len, len, Spannable.SPAN_MARK_MARK);
    }

    private static void endHeader(SpannableStringBuilder text) {
        int len = text.length();
        Object obj = getLast(text, Header.class);
        int where = text.getSpanStart(obj);

        text.removeSpan(obj);

        // Remove trailing newlines
        while (len > where) {
            if (text.charAt(len - 1) == '\n')
                len--;
            else
                break;
        }

        // An empty heading gets no styling. Example: customH2 gives level 1, so its text is scaled
        // by HEADER_SIZES[1] = 1.15 and made bold.
        if (where != len) {
            Header h = (Header) obj;

            text.setSpan(
                    new RelativeSizeSpan(HEADER_SIZES[h.mLevel]),
                    where, len,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            text.setSpan(new StyleSpan(Typeface.BOLD),
                    where, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    private static Object getLast(Spanned text, Class kind) {
        /*
         * This knows that the last returned object from getSpans()
         * will be the most recently added.
         */
        Object[] objs = text.getSpans(0, text.length(), kind);
        if (objs.length == 0) {
            return null;
        } else {
            // The newest Header is used, so the closing tag pairs with the latest opening tag.
            return objs[objs.length - 1];
        }
    }

    @SuppressWarnings("unused")
    private static class Header {
        private int mLevel;

        public Header(int level) {
            mLevel = level;
        }
    }

    private static class HtmlTagHelper implements Html.TagHandler {
        @Override
        public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
            if (tag.equalsIgnoreCase(CUSTOM_PARAGRAPH_TAG)) {
                handleP((SpannableStringBuilder) output);
            }
            // Heading tags are recognised by their name minus the final digit, and that digit
            // gives the level: customH3 gives '3' - '0' - 1 = 2.
            if (tag.substring(0, tag.length() - 1).equalsIgnoreCase(CUSTOM_HEADING_TAG)) {
                // Both the opening and the closing heading tag also get block spacing.
                handleP((SpannableStringBuilder) output);
                if (opening) {
                    //Extract the level from the last tag
                    start((SpannableStringBuilder) output, new Header((tag.charAt(tag.length() - 1) - '0') - 1));
                } else {
                    endHeader((SpannableStringBuilder) output);
                }

            }
            if (tag.equalsIgnoreCase(CUSTOM_DIV_TAG)) {
                handleP((SpannableStringBuilder) output);
            }
            if (tag.equalsIgnoreCase(CUSTOM_BLOCKQUOTE_TAG)) {
                handleP((SpannableStringBuilder) output);
            }
        }

        private static void handleP(SpannableStringBuilder text) {
            int len = text.length();

            // Text ending in two newlines loses one; text ending in one is left as is; otherwise
            // one newline is appended, unless the text is empty, so the first block does not start
            // with a blank line.
            if (len >= 1 && text.charAt(len - 1) == '\n') {
                if (len >= 2 && text.charAt(len - 2) == '\n') {
                    text.delete(len - 1, len);
                }
                return;
            }

            if (len != 0) {
                text.append("\n");
            }
        }
    }

}
