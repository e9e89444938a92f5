/*
 * Turns millisecond positions into minute:second text, dropping any partial second.
 */
package id.pritafen.lagusedihlengkap;

/**
 * Formats the service's positions (milliseconds) for the time labels as m:ss.
 */
public final class TimeFormatter {

    /**
     * @return m:ss, minutes unbounded ("61:01"); a negative (unknown) time gives "0:00".
     */
    static String format(int millis) {
        if (millis < 0) {
            return "0:00";
        }
        // Integer division truncates: 61999 ms is 61 s, which gives "1:01".
        int seconds = millis / 1000;
        int s = seconds % 60;
        return (seconds / 60) + (s < 10 ? ":0" : ":") + s;
    }
}
