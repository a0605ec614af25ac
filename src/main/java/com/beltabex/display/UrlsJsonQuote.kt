/*
 * Encloses the URL in single quotes and leaves its characters unchanged.
 */
package com.beltabex.display

private val urlsJsonQuote = { url: String -> "'$url'" }
