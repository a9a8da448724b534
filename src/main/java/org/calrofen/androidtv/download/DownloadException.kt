/*
 * Exception whose message is also exposed as the why property.
 */
package org.calrofen.androidtv.download

class DownloadException(val why: String) : Exception(why)
