/*
 * Lays out a string as positioned drawing segments for a width, a font style mask and a colour,
 * and records the total height used. layout trims surrounding blanks and optionally reads simple
 * b, i, u and font color tags. It then wraps at spaces, newlines and tags, hyphenates words too
 * wide for a line, and finally shifts each line through alignLine for centre or right alignment.
 * Fonts come from ChatCanvas.fonts, indexed by style. Two instances are equal when their trimmed
 * texts match.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class FormattedText {

    /**
     * The trimmed text, with any trailing unclosed tag cut off.
     */
    public final String text;
    public final Spec[] segments;
    /**
     * Pixel height of the layout: the final pen y on the segmenting path, or one font height for a
     * single segment.
     */
    public final int height;

    private FormattedText(String text, Spec[] segments, int height) {
        this.text = text;
        this.segments = segments;
        this.height = height;
    }

    /**
     * Left-aligned layout in the default colour 0x4687.
     */
    public static FormattedText create(String text, int width, int style, boolean markup) {
        return layout(text, width, style, markup, Graphics.LEFT, 0x4687);
    }

    public static FormattedText create(String text, int width, int style, boolean markup, int halign) {
        return layout(text, width, style, markup, halign, 0x4687);
    }

    /**
     * Returns null for null or empty text. Width 0 turns off wrapping by width, but newlines and
     * tags still split segments. Style is a mask of Font style bits; values above 7 are reduced
     * modulo 8, so 9 becomes 1. The colour changes only through font tags.
     */
    public static FormattedText layout(String text, int width, int style, boolean markup, int horizontalAlignment, int color) {

        if (text != null && text.length() != 0) {
            if (style > 7) {
                style = style % 8;
            }
            int textLength = text.length();
            int textStart = 0;
            int textEnd = textLength - 1;
            // An alignment that carries other anchor bits, such as HCENTER or TOP, is reduced to a
            // single value. HCENTER wins when both HCENTER and RIGHT are set, and LEFT is the
            // fallback.
            if (horizontalAlignment != Graphics.LEFT && horizontalAlignment != Graphics.HCENTER && horizontalAlignment != Graphics.RIGHT) {
                if ((horizontalAlignment & Graphics.HCENTER) == Graphics.HCENTER) {
                    horizontalAlignment = Graphics.HCENTER;
                } else if ((horizontalAlignment & Graphics.RIGHT) == Graphics.RIGHT) {
                    horizontalAlignment = Graphics.RIGHT;
                } else {
                    horizontalAlignment = Graphics.LEFT;
                }
            }
            if (markup) {
                if (text.indexOf('<') == -1) {
                    markup = false;
                } else if (text.lastIndexOf('<') > text.lastIndexOf('>')) {
                    textEnd = text.indexOf('<', text.lastIndexOf('>')) - 1;
                }
            }
            boolean searching = true;
            // Finds the first character that is not a space, newline or carriage return. If the
            // text is entirely blank, neither scan moves its bound and the text is kept whole.
            for (int i = 0; searching && i < textLength; i++) {
                final char c = text.charAt(i);
                if (c != ' ' && c != '\n' && c != '\r') {
                    textStart = i;
                    searching = false;
                }
            }
            searching = true;
            for (int i = textEnd; searching && i > textStart; i--) {
                final char c = text.charAt(i);
                if (c != ' ' && c != '\n' && c != '\r') {
                    textEnd = i;
                    searching = false;
                }
            }
            if (textStart > 0 || textEnd < textLength - 1) {
                text = text.substring(textStart, textEnd + 1);
                textLength = text.length();
            }
            Font font = ChatCanvas.fonts[style];
            boolean noNewline = text.indexOf('\n') == -1;
            Spec[] result;
            int used;
            // Segmenting is needed when the text is at least as wide as the line, holds a newline,
            // or still holds a tag. Otherwise the whole text becomes one segment at 0,0.
            if (width != 0 && font.stringWidth(text) >= width || !noNewline || markup && text.indexOf('<') != -1) {
                final Vector segments = new Vector();
                // Each font tag pushes the colour it replaces, so the matching closing tag can
                // restore it.
                final Vector colorStack = markup ? new Vector() : null;
                boolean noSpace = text.indexOf(' ') == -1;
                int substringPos = 0;
                int splitIndex = -1;
                int newlineIndex = -1;
                int tagIndex = -1;
                int x = 0;
                int y = 0;
                // Each pass skips blanks, consumes any tags at the current position and then emits
                // at most one segment. x and y hold the pen position in pixels.
                for (boolean done = false; !done; done = substringPos >= textLength) {
                    int emptyLines = 0;
                    // Spaces are skipped only at the start of a line (x is 0), while newlines are
                    // always skipped. Each skipped newline is counted so that a blank line can add
                    // space.
                    for (; substringPos < textLength && (x == 0 && text.charAt(substringPos) == ' ' || text.charAt(substringPos) == '\n'); substringPos++) {
                        if (text.charAt(substringPos) == '\n') {
                            emptyLines++;
                        }
                    }
                    while (markup && substringPos < textLength && text.charAt(substringPos) == '<') {

                        final char c1 = text.charAt(substringPos + 1);
                        final char c2 = textLength > substringPos + 2 ? text.charAt(substringPos + 2) : 0;
                        if (c1 != '/') {
                            // A one-letter opening tag such as <b> or <b ...> sets the matching
                            // style bit. Other single letters are ignored.
                            if (textLength > substringPos + 2 && (c2 == ' ' || c2 == '>')) {
                                switch (text.charAt(substringPos + 1)) {
                                    case 'b':
                                    case 'B':
                                        style |= Font.STYLE_BOLD;
                                        break;
                                    case 'i':
                                    case 'I':
                                        style |= Font.STYLE_ITALIC;
                                        break;
                                    case 'u':
                                    case 'U':
                                        style |= Font.STYLE_UNDERLINED;
                                        break;
                                }
                            } else if (textLength > substringPos + 6 && text.substring(substringPos, substringPos + 6).toLowerCase().equals("<font ")) {

                                // Inside <font ...>, the text after "color" is searched for the
                                // first run of hex digits, skipping any other characters first.
                                // For example, color="#00ff00" gives 0x00ff00. The current colour
                                // is pushed before it is replaced.
                                final String fontTags = text.substring(substringPos, text.indexOf('>', substringPos)).toLowerCase();
                                final int fontTagsLength = fontTags.length();
                                int colorIndex = fontTags.indexOf("color");
                                int nextParamStart;
                                if (colorIndex > -1) {
                                    colorIndex += 5;
                                    while (colorIndex < fontTagsLength && !isHexDigit(fontTags.charAt(colorIndex))) {
                                        colorIndex++;
                                    }
                                    if (colorIndex < fontTagsLength && isHexDigit(fontTags.charAt(colorIndex))) {
                                        nextParamStart = colorIndex + 1;
                                        while (nextParamStart < fontTagsLength && isHexDigit(fontTags.charAt(nextParamStart))) {
                                            nextParamStart++;
                                        }
                                        colorStack.addElement(new Integer(color));
                                        color = Integer.parseInt(fontTags.substring(colorIndex, nextParamStart), 16);
                                    }
                                }
                            }
                        } else {
                            final char c3 = textLength > substringPos + 3 ? text.charAt(substringPos + 3) : 0;
                            // A one-letter closing tag such as </b> clears that style bit.
                            if (textLength > substringPos + 3 && (c3 == ' ' || c3 == '>')) {
                                switch (c2) {
                                    case 'b':
                                    case 'B':
                                        style &= ~Font.STYLE_BOLD;
                                        break;
                                    case 'i':
                                    case 'I':
                                        style &= ~Font.STYLE_ITALIC;
                                        break;
                                    case 'u':
                                    case 'U':
                                        style &= ~Font.STYLE_UNDERLINED;
                                        break;
                                }
                            } else if (textLength > substringPos + 7 && text.substring(substringPos, substringPos + 6).toLowerCase().equals("</font") && colorStack.size() > 0) {
                                color = ((Integer) colorStack.lastElement()).intValue();
                                colorStack.removeElementAt(colorStack.size() - 1);
                            }
                        }
                        // Refetches the font for the new style, then jumps past the tag's '>' and
                        // skips blanks again. This way a run of adjacent tags is consumed before
                        // any text starts.
                        font = ChatCanvas.fonts[style];
                        for (substringPos = text.indexOf('>', substringPos) + 1; substringPos < textLength && (x == 0 && text.charAt(substringPos) == ' ' || text.charAt(substringPos) == '\n'); substringPos++) {
                            if (text.charAt(substringPos) == '\n') {
                                emptyLines++;
                            }
                        }
                    }
                    final int segmentStartPos = substringPos;
                    // Two or more newlines in a row mean a blank line, so y gains one extra line
                    // height. A single newline relies on the line break after the previous
                    // segment.
                    if (emptyLines > 1) {
                        y += ChatCanvas.fontHeight;
                        x = 0;
                    }
                    char delimiter;
                    int breakPos;
                    boolean fits;
                    // extend the segment word by word up to the nearest newline, tag or space while it still fits
                    do {
                        // Each search starts just after substringPos. Once a search finds nothing,
                        // its flag switches it off for all later passes.
                        if (!noSpace) {
                            splitIndex = text.indexOf(' ', substringPos + 1);
                            if (splitIndex == -1) {
                                noSpace = true;
                            }
                        }
                        if (!noNewline) {
                            newlineIndex = text.indexOf('\n', substringPos + 1);
                            if (newlineIndex == -1) {
                                noNewline = true;
                            }
                        }
                        if (markup) {
                            tagIndex = text.indexOf('<', substringPos + 1);
                            if (tagIndex == -1) {
                                markup = false;
                            }
                        }
                        // The nearest break wins. A newline wins when it comes before both the
                        // next space and the next tag, and a tag beats a space that comes later.
                        // With none left, the candidate is the end of the text.
                        if (!noNewline && (noSpace || newlineIndex < splitIndex) && (!markup || newlineIndex < tagIndex)) {
                            delimiter = '\n';
                            breakPos = newlineIndex;
                        } else if (markup && (noSpace || tagIndex < splitIndex)) {
                            delimiter = '<';
                            breakPos = tagIndex;
                        } else if (!noSpace) {
                            delimiter = ' ';
                            breakPos = splitIndex;
                        } else {
                            delimiter = 0;
                            breakPos = textLength;
                        }
                        // The text from the segment start up to the break must fit in the space
                        // left on the line. For example, width 100 with x at 30 leaves 70. Only a
                        // space lets the loop keep extending; a newline, tag or text end stops it
                        // once taken.
                        fits = width == 0 || font.substringWidth(text, segmentStartPos, breakPos - segmentStartPos) <= width - x;
                        if (fits) {
                            substringPos = breakPos;
                            if (delimiter != ' ') {
                                fits = false;
                            }
                        }
                    } while (fits && substringPos < textLength);
                    // The segment is placed at the pen position. After a tag, the pen moves right
                    // by the segment's width so that differently styled runs share a line;
                    // otherwise a new line starts.
                    if (substringPos > segmentStartPos) {
                        segments.addElement(new Spec(text.substring(segmentStartPos, substringPos), x, y, style, color));
                        if (delimiter == '<') {
                            x += font.substringWidth(text, segmentStartPos, substringPos - segmentStartPos);
                        } else {
                            x = 0;
                            y += font.getHeight();
                        }
                    } else {
                        // Nothing fitted. If the line already holds text, the word is retried at
                        // the start of the next line, and the y step below makes that line break.
                        if (x > 0) {
                            substringPos = segmentStartPos;
                            x = 0;
                        } else {
                            // the word is too wide for a line: cut it and hyphenate
                            for (substringPos = breakPos - 4; font.stringWidth(new StringBuffer().append(text.substring(segmentStartPos, substringPos)).append('-').toString()) > width; substringPos--) {
                                ;
                            }
                            segments.addElement(new Spec(new StringBuffer().append(text.substring(segmentStartPos, substringPos)).append('-').toString(), x, y, style, color));
                        }
                        y += font.getHeight();
                    }
                }
                // Copies the collected segments into a fixed array in their layout order.
                final int segmentCount = segments.size();
                result = new Spec[segmentCount];
                Enumeration segmentElements = segments.elements();
                for (int segmentIndex = 0; segmentIndex < segmentCount; segmentIndex++) {
                    result[segmentIndex] = (Spec) segmentElements.nextElement();
                }
                segments.removeAllElements();
                if (colorStack != null) {
                    colorStack.removeAllElements();
                }
                used = y;
            } else {
                result = new Spec[1];
                result[0] = new Spec(text, 0, 0, style, color);
                used = font.getHeight();
            }
            // A line is a run of consecutive segments with the same y. Each run is aligned once
            // the next y is seen, and the last run is aligned after the loop.
            if (horizontalAlignment != Graphics.LEFT) {
                int lineY = -1;
                int segmentStartIndex = -1;
                for (int i = 0; i < result.length; i++) {
                    if (result[i].y != lineY) {
                        if (segmentStartIndex != -1) {
                            alignLine(result, segmentStartIndex, i - 1, horizontalAlignment, width);
                        }
                        segmentStartIndex = i;
                        lineY = result[i].y;
                    }
                }
                alignLine(result, segmentStartIndex, result.length - 1, horizontalAlignment, width);
            }
            return new FormattedText(text, result, used);
        } else {
            return null;
        }
    }

    /**
     * Centring adds half the unused width to every segment in the line and keeps their relative
     * offsets; a total of 50 in 100 moves each segment by 25. Right alignment packs segments
     * against maxWidth from the last one back, so widths 20 and 30 in 100 get x of 50 and 70.
     */
    private static void alignLine(Spec[] segmentVector, int start, int end, int direction, int maxWidth) {
        if (direction == Graphics.HCENTER) {
            int totalWidth = 0;
            for (int i = start; i <= end; i++) {
                final Spec segment = segmentVector[i];
                totalWidth += ChatCanvas.fonts[segment.style].stringWidth(segment.text);
            }
            final int startX = (maxWidth - totalWidth) / 2;
            for (int i = start; i <= end; i++) {
                segmentVector[i].x += startX;
            }
        } else {
            int x = maxWidth;
            for (int i = end; i >= start; i--) {
                final Spec segment = segmentVector[i];
                x -= ChatCanvas.fonts[segment.style].stringWidth(segment.text);
                segment.x = x;
            }
        }
    }

    public static boolean isHexDigit(char c) {
        // Matches only digits and lowercase a to f; the font tag text is lowercased before it is
        // scanned.
        return c >= '0' && c <= '9' || c >= 'a' && c <= 'f';
    }

    public String toString() {
        return text;
    }

    /**
     * Only text is compared; segments, height and layout options are ignored.
     */
    public boolean equals(Object o) {

        boolean equal = false;
        if (o == null) {
            equal = false;
        } else if (this == o) {
            equal = true;
        } else if (o instanceof FormattedText) {
            final FormattedText other = (FormattedText) o;
            equal = this.text != null && this.text.equals(other.text) || this.text == null && other.text == null;
        }
        return equal;
    }
}
