/*
 * Puts single quotes around the URL, with no escaping of its contents.
 */
package com.beltabex.display

private val vpUrlsJsonQuote = { url: String -> "'$url'" }
