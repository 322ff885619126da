/*
 * Provides one shared RxJava error handler that prints the stack trace of every throwable it
 * receives.
 */
package com.callevex.ui.activity

import io.reactivex.functions.Consumer

internal class ErrorPrinter<T> private constructor() : Consumer<Throwable> {

    @Throws(Exception::class)
    override fun accept(throwable: Throwable) {
        throwable.printStackTrace()
    }

    companion object {
        val instance = ErrorPrinter<Any>()
    }
}
