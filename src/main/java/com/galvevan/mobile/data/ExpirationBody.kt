/*
 * Holds one optional duration in days; null is allowed in place of a count.
 */
package com.galvevan.mobile.data

data class ExpirationBody(val durationDays: Int?)
