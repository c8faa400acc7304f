package app.fennera.support;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Reuses Calendar instances; callers clear or set the fields they use.
 */
public class CalendarPool {

    private final ArrayList<Calendar> free = new ArrayList<Calendar>();

    public synchronized Calendar acquire() {
        return free.isEmpty() ? Calendar.getInstance() : free.remove(free.size() - 1);
    }

    public synchronized void release(Calendar calendar) {
        free.add(calendar);
    }
}
