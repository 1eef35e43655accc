/*
 * An exception that carries a Kind tag, AUTH, RETRY or FATAL, alongside its message.
 */
package com.c520.meetingnotes

class ApiException(val kind: Kind, message: String) : Exception(message) {
    enum class Kind { AUTH, RETRY, FATAL }
}
