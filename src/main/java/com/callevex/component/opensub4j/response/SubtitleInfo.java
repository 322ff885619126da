/*
 * Fields are filled only by reflection from the annotated struct members, so the class has getters
 * but no setters; any member missing from a row leaves its field null.
 */
package com.callevex.component.opensub4j.response;

/**
 * One row of a SearchSubtitles answer.
 */
public class SubtitleInfo {
    @OpenSubtitlesApiSpec(fieldName = "SubFileName")
    private String fileName;

    @OpenSubtitlesApiSpec(fieldName = "SubFormat")
    private String format;

    @OpenSubtitlesApiSpec(fieldName = "ZipDownloadLink")
    private String zipDownloadLink;

    public String getFileName() {
        return fileName;
    }

    public String getFormat() {
        return format;
    }

    public String getZipDownloadLink() {
        return zipDownloadLink;
    }
}
