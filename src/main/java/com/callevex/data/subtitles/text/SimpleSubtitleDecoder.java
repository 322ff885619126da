package com.callevex.data.subtitles.text;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns the bytes of a subtitle file into a {@link Subtitle}; subclasses parse the text of their format.
 */
public abstract class SimpleSubtitleDecoder {

    private static final Pattern TAGS = Pattern.compile("<[^>]*>|\\{\\\\[^}]*\\}");

    private Subtitle subtitle;

    /**
     * Decodes the first length bytes with the charset named by encoding. Each call builds a new
     * Subtitle, so reset changes nothing. Throws when the text holds no cue.
     */
    public Subtitle decode(byte[] data, int length, boolean reset, String encoding) throws Exception {
        String text = new String(data, 0, length, encoding);
        if (text.startsWith("\uFEFF")) text = text.substring(1);
        subtitle = new Subtitle();
        parse(text.replace("\r\n", "\n").replace('\r', '\n'));
        if (subtitle.isEmpty()) throw new Exception("No subtitle cue found");
        return subtitle;
    }

    /**
     * Parses text, whose lines end with "\n", and calls addCue for each cue.
     */
    protected abstract void parse(String text) throws Exception;

    /**
     * Cues whose text is blank are left out.
     */
    protected void addCue(long startMs, long endMs, String text) {
        if (!text.trim().isEmpty()) subtitle.add(startMs, endMs, text.trim());
    }

    /**
     * Reads "h:mm:ss,mmm", "mm:ss.mmm" or "h:mm:ss.cc": the last part is a fraction of a second.
     */
    protected static long parseTime(String time) {
        String[] parts = time.trim().split("[:,.]");
        String fraction = parts[parts.length - 1];
        long seconds = 0;
        for (int i = 0; i < parts.length - 1; i++) seconds = seconds * 60 + Long.parseLong(parts[i]);
        return seconds * 1000 + Math.round(Long.parseLong(fraction) * 1000 / Math.pow(10, fraction.length()));
    }

    /**
     * The block form of SubRip and WebVTT: a line matching timing (start time in group 1, end in
     * group 2), then text lines up to a blank line. Tags such as <i> or {\an8} are removed.
     */
    protected void parseBlocks(String text, Pattern timing) {
        String[] lines = text.split("\n");
        for (int i = 0; i < lines.length; i++) {
            Matcher m = timing.matcher(lines[i]);
            if (!m.find()) continue;
            StringBuilder cue = new StringBuilder();
            while (i + 1 < lines.length && !lines[i + 1].trim().isEmpty()) {
                cue.append(lines[++i]).append('\n');
            }
            addCue(parseTime(m.group(1)), parseTime(m.group(2)), TAGS.matcher(cue).replaceAll(""));
        }
    }
}
