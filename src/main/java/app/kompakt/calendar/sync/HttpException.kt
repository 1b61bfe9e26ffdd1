/*
 * IOException that carries an HTTP status code, which also prefixes its message.
 */
package app.kompakt.calendar.sync

import java.io.IOException

internal class HttpException(message: String, val code: Int) : IOException("$code $message")
