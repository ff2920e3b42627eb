/*
 * Reads a typed Parcelable extra using getParcelableExtra's class-taking overload.
 */
package me.draribex.watchface.timeodoro

import android.content.Intent
import android.os.Parcelable

internal inline fun <reified T : Parcelable> Intent.parcelableExtra(key: String): T? =
    getParcelableExtra(key, T::class.java)
