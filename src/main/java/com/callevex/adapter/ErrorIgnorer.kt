/*
 * Provides an error callback that discards every throwable it receives.
 */
package com.callevex.adapter

object ErrorIgnorer {

    fun onError(throwable: Throwable){}

}
