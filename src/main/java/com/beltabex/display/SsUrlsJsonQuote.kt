/*
 * Wraps a URL in single quotes, and any quotes inside the URL are not escaped.
 */
package com.beltabex.display

private val ssUrlsJsonQuote = { url: String -> "'$url'" }
