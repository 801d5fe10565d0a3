/*
 * Holds one optional device limit; null is allowed in place of a count.
 */
package com.galvevan.mobile.data

data class DeviceLimitBody(val deviceLimit: Int?)
