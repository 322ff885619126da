package com.callevex.component.opensub4j.response;

/**
 * The rows of a SuggestMovie answer. They are read straight into
 * com.callevex.data.entity.MovieSuggestion, which the suggestion adapter takes
 * (OpenSubtitlesClientImpl.suggestMoviesByTag); this name stays for the dialog's import.
 */
public final class SubtitleSuggestionInfo {
    private SubtitleSuggestionInfo() {
    }
}
