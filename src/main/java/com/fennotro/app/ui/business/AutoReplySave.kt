/*
 * Builds one BizSettings snapshot from the seven auto-reply states and hands it to onSave. Texts
 * are trimmed, days are sorted and the start and end times are rewritten as two-digit hours and
 * minutes, so the caller gets cleaned values whatever the edit handlers stored.
 */
package com.fennotro.app.ui.business

import androidx.compose.runtime.MutableState
import com.fennotro.app.data.api.BizHours
import com.fennotro.app.data.api.BizSettings
import java.util.TimeZone

internal class AutoReplySave(
    private val onSave: (BizSettings) -> Unit,
    private val greetingOn: MutableState<Boolean>,
    private val greeting: MutableState<String>,
    private val awayOn: MutableState<Boolean>,
    private val away: MutableState<String>,
    private val days: MutableState<Set<Int>>,
    private val start: MutableState<String>,
    private val end: MutableState<String>
) : Function0<Unit> {
  override fun invoke() {
    // Accepts "H:mm", "HH:mm" and the colon-less "Hmm" or "HHmm" forms, so "930" gives "09:30";
    // anything else, including empty text, returns the default d.
    val normalizeTime: (String, String) -> String = { timeText, d ->
      var out = d
      val match = Regex("^(\\d{1,2}):?(\\d{2})$").find(timeText.trim())
      if (match != null) {
        // Hours clamp to 0..23 and minutes to 0..59, so "27:75" saves as "23:59".
        val h = match.groupValues[1].toInt().coerceIn(0, 23)
        out = String.format("%02d:%02d", h, match.groupValues[2].toInt().coerceIn(0, 59))
      }
      out
    }
    // Device UTC offset in minutes at this instant, daylight saving included, so UTC-3 gives -180.
    val offsetMin = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000
    // Days go out in ascending order, and unparsable times fall back to 09:00 for the start and
    // 18:00 for the end.
    onSave(
            BizSettings(
                    autoReplyGreetingOn(greetingOn),
                    autoReplyGreeting(greeting).trim(),
                    autoReplyAwayOn(awayOn),
                    autoReplyAway(away).trim(),
                    BizHours(
                            autoReplyDays(days).sorted(),
                            normalizeTime(autoReplyStart(start), "09:00"),
                            normalizeTime(autoReplyEnd(end), "18:00")
                    ),
                    offsetMin
            )
    )
  }
}
