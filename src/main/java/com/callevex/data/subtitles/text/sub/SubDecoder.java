package com.callevex.data.subtitles.text.sub;

import com.callevex.data.subtitles.text.SimpleSubtitleDecoder;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * .sub in the MicroDVD form: "{start frame}{end frame}text" lines, | as a line break. A first line
 * "{1}{1}fps" gives the frame rate, otherwise 23.976 fps.
 */
public class SubDecoder extends SimpleSubtitleDecoder {

    private static final double DEFAULT_FPS = 23.976;
    private static final Pattern LINE = Pattern.compile("^\\{(\\d+)\\}\\{(\\d+)\\}(.*)$", Pattern.MULTILINE);
    private static final Pattern TAGS = Pattern.compile("\\{[^}]*\\}");

    @Override
    protected void parse(String text) {
        double fps = DEFAULT_FPS;
        Matcher m = LINE.matcher(text);
        for (boolean first = true; m.find(); first = false) {
            if (first && m.group(1).equals("1") && m.group(2).equals("1")) {
                try {
                    fps = Double.parseDouble(m.group(3).trim());
                    continue;
                } catch (NumberFormatException e) {
                    // Not a frame rate: an ordinary cue
                }
            }
            addCue(Math.round(Long.parseLong(m.group(1)) * 1000 / fps), Math.round(Long.parseLong(m.group(2)) * 1000 / fps),
                    TAGS.matcher(m.group(3)).replaceAll("").replace('|', '\n'));
        }
    }
}
