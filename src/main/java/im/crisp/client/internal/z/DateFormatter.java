/*
 * Turns a message date into a day-separator label by comparing calendar days in the device's
 * default time zone.
 */
package im.crisp.client.internal.z;

import androidx.annotation.NonNull;

import im.crisp.client.R;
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
        Calendar day = Calendar.getInstance();
        day.setTime(date);
        Calendar today = Calendar.getInstance();
        if (isSameDay(day, today)) {
            return Crisp.getContext().getString(R.string.crisp_sdk_chat_chat_date_today);
        }
        // Adding -1 to DAY_OF_YEAR also rolls the year, so on 1 January a date on 31 December of
        // the previous year matches as yesterday.
        today.add(Calendar.DAY_OF_YEAR, -1);
        if (isSameDay(day, today)) {
            return Crisp.getContext().getString(R.string.crisp_sdk_chat_chat_date_yesterday);
        }
        return DateFormat.getDateInstance(DateFormat.LONG).format(date);
    }

    private static boolean isSameDay(Calendar a, Calendar b) {
        // Both fields are compared because DAY_OF_YEAR alone would match the same day number in
        // another year.
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }
}
