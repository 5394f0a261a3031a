/*
 * Holds an alert's text and its optional from and to values.
 */
package com.alnobex.models

data class FireAlert(var message: String? = null,
                     var from: String? = null,
                     var to: String? = null)
