package com.alnobex.utility

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Turns millisecond timestamps into the short texts shown in chat rows, the chat header, the live
 * location map and the ride search list. Every value is taken as epoch milliseconds.
 */
object TimeAgo {

    private const val SECOND = 1000L
    private const val MINUTE = 60 * SECOND
    private const val HOUR = 60 * MINUTE
    private const val DAY = 24 * HOUR

    /**
     * Time of a chat message: the clock time for today, "Yesterday" plus the clock time for the
     * day before, otherwise the date and clock time, e.g. "3:05 PM", "Yesterday 3:05 PM",
     * "12 Mar 3:05 PM" (the year is added when it is not the current one).
     */
    fun getChatTime(time: Long): String {
        val clock = SimpleDateFormat("h:mm a", Locale.getDefault()).format(time)
        val now = Calendar.getInstance()
        val then = Calendar.getInstance()
        then.timeInMillis = time
        return when {
            isSameDay(now, then) -> clock
            isYesterday(now, then) -> "Yesterday $clock"
            now.get(Calendar.YEAR) == then.get(Calendar.YEAR) ->
                SimpleDateFormat("d MMM", Locale.getDefault()).format(time) + " " + clock
            else -> SimpleDateFormat("d MMM yyyy", Locale.getDefault()).format(time) + " " + clock
        }
    }

    /**
     * How long ago a moment was, e.g. "just now", "5 minutes ago", "an hour ago", "yesterday",
     * "3 days ago"; a week or more back gives the date. Null when there is no usable time (0 or
     * less). A moment slightly in the future (another device's clock) counts as "just now".
     */
    fun getTimeAgo(time: Long): String? {
        if (time <= 0) return null
        val diff = System.currentTimeMillis() - time
        return when {
            diff < MINUTE -> "just now"
            diff < 2 * MINUTE -> "a minute ago"
            diff < HOUR -> "${diff / MINUTE} minutes ago"
            diff < 2 * HOUR -> "an hour ago"
            diff < DAY -> "${diff / HOUR} hours ago"
            diff < 2 * DAY -> "yesterday"
            diff < 7 * DAY -> "${diff / DAY} days ago"
            else -> SimpleDateFormat("d MMM yyyy", Locale.getDefault()).format(time)
        }
    }

    /**
     * Time left until the end of a live location share, e.g. "1 h 5 min left", "12 min left",
     * "less than a minute left"; "ended" once the end time has passed.
     */
    fun getTimeLeft(endTime: Long): String {
        val left = endTime - System.currentTimeMillis()
        if (left <= 0) return "ended"
        if (left < MINUTE) return "less than a minute left"
        // Rounded up, so a share with 64.5 minutes to go reads "1 h 5 min left".
        return "${formatDuration(left + MINUTE - 1)} left"
    }

    /**
     * How long ago the last location update was, to the minute, e.g. "just now", "7 min ago",
     * "2 h 15 min ago"; a day or more gives days and hours, e.g. "1 d 3 h ago".
     */
    fun getTimeUpdateDifference(time: Long): String {
        val diff = System.currentTimeMillis() - time
        if (diff < MINUTE) return "just now"
        return "${formatDuration(diff)} ago"
    }

    /**
     * Travel time for a ride whose arrival is the given moment, counted from now and rounded to the
     * minute, e.g. "45 min", "2 h 30 min".
     */
    fun getTravelTime(arrivalTime: Long): String {
        val minutes = Math.round((arrivalTime - System.currentTimeMillis()).toDouble() / MINUTE)
        if (minutes <= 0) return "0 min"
        return formatDuration(minutes * MINUTE)
    }

    // Whole days, hours and minutes, leaving out the parts that are zero: "1 d 3 h", "2 h 15 min".
    private fun formatDuration(millis: Long): String {
        val days = millis / DAY
        val hours = millis % DAY / HOUR
        val minutes = millis % HOUR / MINUTE
        val parts = ArrayList<String>()
        if (days > 0) parts.add("$days d")
        if (hours > 0) parts.add("$hours h")
        if (minutes > 0 && days == 0L) parts.add("$minutes min")
        if (parts.isEmpty()) parts.add("0 min")
        return parts.joinToString(" ")
    }

    private fun isSameDay(a: Calendar, b: Calendar): Boolean {
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR)
    }

    private fun isYesterday(now: Calendar, then: Calendar): Boolean {
        val yesterday = now.clone() as Calendar
        yesterday.add(Calendar.DAY_OF_YEAR, -1)
        return isSameDay(yesterday, then)
    }
}
