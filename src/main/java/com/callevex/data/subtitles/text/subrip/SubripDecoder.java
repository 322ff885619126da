/*
 * Passes the text to the shared block reader with a timing pattern that accepts a comma or a dot
 * before the milliseconds; "00:01:02,500 --> 00:01:04,000" gives 62500 to 64000 ms.
 */
package com.callevex.data.subtitles.text.subrip;

import com.callevex.data.subtitles.text.SimpleSubtitleDecoder;

import java.util.regex.Pattern;

/**
 * .srt: numbered blocks of "hh:mm:ss,mmm --> hh:mm:ss,mmm" and text lines.
 */
public class SubripDecoder extends SimpleSubtitleDecoder {

    private static final Pattern TIMING =
            Pattern.compile("(\\d+:\\d+:\\d+[,.]\\d+)\\s*-->\\s*(\\d+:\\d+:\\d+[,.]\\d+)");

    @Override
    protected void parse(String text) {
        parseBlocks(text, TIMING);
    }
}
