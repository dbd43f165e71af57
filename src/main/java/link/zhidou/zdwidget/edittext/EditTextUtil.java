/*
 * Builds InputFilters and appends them to an EditText's existing filters. Two filters drop given
 * characters from inserted text, and one caps the total UTF-8 byte length. Android calls a filter
 * with the inserted range source[start,end) that replaces dest[dstart,dend). Returning null keeps
 * the input, and any other value replaces it.
 */
package link.zhidou.zdwidget.edittext;

import android.text.InputFilter;
import android.widget.EditText;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Input filters for edit texts: no spaces, no line breaks, at most so many UTF-8 bytes.
 */
public class EditTextUtil {

    public static void disableSpace(EditText editText) {
        addFilter(editText, getDisableSpaceFilter());
    }

    public static void disableLineBreak(EditText editText) {
        addFilter(editText, getDisableLineBreakFilter());
    }

    public static InputFilter getDisableSpaceFilter() {
        return removing(" ");
    }

    public static InputFilter getDisableLineBreakFilter() {
        // removing checks each char on its own, so \r and \n are each dropped separately.
        return removing("\r\n");
    }

    /**
     * Keeps the whole text within maxBytes UTF-8 bytes; typed or pasted text that does not fit
     * is cut at the last whole character that does.
     */
    public static InputFilter getMaxByteCountFilter(int maxBytes) {
        return (source, start, end, dest, dstart, dend) -> {
            // room is the byte limit minus the bytes of the text kept before and after the
            // replaced span. Example: limit 10, dest "abcdef", inserting at the end gives room 4;
            // pasting "€€" (3 bytes each) keeps one "€".
            int room = maxBytes - byteCount(dest.subSequence(0, dstart)) - byteCount(dest.subSequence(dend, dest.length()));
            CharSequence input = source.subSequence(start, end);
            if (byteCount(input) <= room) {
                return null;
            }
            int i = 0;
            while (i < input.length()) {
                // The loop steps by whole code points so a surrogate pair is never split. It stops
                // at the first code point that would go past room.
                int next = i + Character.charCount(Character.codePointAt(input, i));
                if (byteCount(input.subSequence(0, next)) > room) {
                    break;
                }
                i = next;
            }
            return input.subSequence(0, i);
        };
    }

    private static InputFilter removing(String chars) {
        return (source, start, end, dest, dstart, dend) -> {
            StringBuilder kept = new StringBuilder();
            for (int i = start; i < end; i++) {
                if (chars.indexOf(source.charAt(i)) < 0) {
                    kept.append(source.charAt(i));
                }
            }
            // Returning null when nothing was removed leaves the input untouched.
            return kept.length() == end - start ? null : kept;
        };
    }

    private static int byteCount(CharSequence text) {
        return text.toString().getBytes(StandardCharsets.UTF_8).length;
    }

    private static void addFilter(EditText editText, InputFilter filter) {
        InputFilter[] filters = editText.getFilters();
        // The copy with one extra slot keeps the filters already set.
        InputFilter[] more = Arrays.copyOf(filters, filters.length + 1);
        more[filters.length] = filter;
        editText.setFilters(more);
    }
}
