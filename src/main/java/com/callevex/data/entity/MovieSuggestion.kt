/*
 * Holds a movie name and year filled from the OpenSubtitles API fields MovieName and MovieYear.
 */
package com.callevex.data.entity

import com.callevex.component.opensub4j.response.OpenSubtitlesApiSpec

class MovieSuggestion {
    @field:OpenSubtitlesApiSpec(fieldName = "MovieName")
    lateinit var movieName: String

    @field:OpenSubtitlesApiSpec(fieldName = "MovieYear")
    lateinit var movieYear: String

    /**
     * Sets both to empty strings so the lateinit fields are set before any read.
     */
    constructor() {
        movieName = ""
        movieYear = ""
    }

    constructor(movieName: String, movieYear: String) {
        this.movieName = movieName
        this.movieYear = movieYear
    }

    /**
     * Name and year joined by a space, e.g. Heat and 1995 give Heat 1995.
     */
    val title: String
        get() = "$movieName $movieYear"
}
