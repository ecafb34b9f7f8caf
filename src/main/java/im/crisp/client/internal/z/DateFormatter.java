package im.crisp.client.internal.z;

import android.text.format.DateUtils;

import androidx.annotation.NonNull;

import im.crisp.client.external.Crisp;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Texts of the day separators of the conversation.
 */
public final class DateFormatter {

    private DateFormatter() {}

    /**
     * @return "Today" or "Yesterday" for those days, else the date in the device's locale.
     */
    @NonNull
    public static String formatDate(@NonNull Date date) {
        long time = date.getTime();
        if (DateUtils.isToday(time)) {
            return String.valueOf(DateUtils.getRelativeTimeSpanString(time, System.currentTimeMillis(), DateUtils.DAY_IN_MILLIS));
        }
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_YEAR, -1);
        Calendar day = Calendar.getInstance();
        day.setTime(date);
        if (day.get(Calendar.YEAR) == yesterday.get(Calendar.YEAR)
                && day.get(Calendar.DAY_OF_YEAR) == yesterday.get(Calendar.DAY_OF_YEAR)) {
            return String.valueOf(DateUtils.getRelativeTimeSpanString(time, System.currentTimeMillis(), DateUtils.DAY_IN_MILLIS));
        }
        return DateFormat.getDateInstance(DateFormat.LONG).format(date);
    }
}
