/*
 * Scans lines in order, tracking whether the current section is [Events]. A Format line there sets
 * the column count and the positions of Start, End and Text. Each later Dialogue line is split by
 * those columns into one cue.
 */
package com.callevex.data.subtitles.text.ssa;

import com.callevex.data.subtitles.text.SimpleSubtitleDecoder;

import java.util.regex.Pattern;

/**
 * .ass and .ssa: the Dialogue lines of the [Events] section, read by the columns its Format line
 * names. Text is the last column and may hold commas.
 */
public class SsaDecoder extends SimpleSubtitleDecoder {

    private static final Pattern OVERRIDES = Pattern.compile("\\{[^}]*\\}");

    @Override
    protected void parse(String text) {
        boolean events = false;
        int columns = 0, start = -1, end = -1, body = -1;
        for (String line : text.split("\n")) {
            line = line.trim();
            if (line.startsWith("[")) {
                // Any other header ends the events section, but column positions persist until the
                // next Format line.
                events = line.equalsIgnoreCase("[Events]");
            } else if (events && line.startsWith("Format:")) {
                String[] names = line.substring(7).split(",");
                columns = names.length;
                for (int i = 0; i < names.length; i++) {
                    String name = names[i].trim();
                    if (name.equalsIgnoreCase("Start")) start = i;
                    if (name.equalsIgnoreCase("End")) end = i;
                    if (name.equalsIgnoreCase("Text")) body = i;
                }
            } else if (events && line.startsWith("Dialogue:") && start >= 0 && end >= 0 && body >= 0) {
                // The split limit keeps commas in the last column: with a ten-column Format ending
                // in Text, "0,0:00:01.50,0:00:03.00,Default,,0,0,0,,Hi, there" gives text "Hi,
                // there" and times 1500 to 3000 ms.
                String[] values = line.substring(9).split(",", columns);
                if (values.length < columns) continue;
                addCue(parseTime(values[start]), parseTime(values[end]), OVERRIDES.matcher(values[body]).replaceAll("")
                        .replace("\\N", "\n").replace("\\n", "\n").replace("\\h", "\u00A0"));
            }
        }
    }
}
