package com.callevex.data.subtitles.text.webvtt;

import com.callevex.data.subtitles.text.SimpleSubtitleDecoder;

import java.util.regex.Pattern;

/**
 * .vtt: a WEBVTT header, then cues of "[hh:]mm:ss.mmm --> [hh:]mm:ss.mmm [settings]" and text
 * lines. Cue ids, settings and NOTE or STYLE blocks (which hold no "-->") are passed over.
 */
public class WebvttDecoder extends SimpleSubtitleDecoder {

    private static final Pattern TIMING =
            Pattern.compile("^((?:\\d+:)?\\d+:\\d+\\.\\d+)\\s*-->\\s*((?:\\d+:)?\\d+:\\d+\\.\\d+)");

    @Override
    protected void parse(String text) throws Exception {
        if (!text.startsWith("WEBVTT")) throw new Exception("No WEBVTT header");
        parseBlocks(text, TIMING);
    }

    @Override
    protected void addCue(long startMs, long endMs, String text) {
        super.addCue(startMs, endMs, text.replace("&lt;", "<").replace("&gt;", ">")
                .replace("&nbsp;", "\u00A0").replace("&amp;", "&"));
    }
}
