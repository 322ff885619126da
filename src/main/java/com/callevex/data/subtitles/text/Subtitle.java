package com.callevex.data.subtitles.text;

import java.util.ArrayList;
import java.util.List;

/**
 * The cues of one subtitle file, each with its start and end time in milliseconds.
 */
public class Subtitle {

    private final List<long[]> times = new ArrayList<>();
    private final List<String> texts = new ArrayList<>();

    void add(long startMs, long endMs, String text) {
        times.add(new long[]{startMs, endMs});
        texts.add(text);
    }

    boolean isEmpty() {
        return texts.isEmpty();
    }

    /**
     * The text of every cue shown at timeMs (start <= timeMs < end), one per line, or "" when none.
     */
    public String getText(long timeMs) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < texts.size(); i++) {
            if (times.get(i)[0] <= timeMs && timeMs < times.get(i)[1]) {
                if (result.length() > 0) result.append('\n');
                result.append(texts.get(i));
            }
        }
        return result.toString();
    }
}
