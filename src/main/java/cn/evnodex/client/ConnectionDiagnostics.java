/*
 * Keeps ping readings for one room and connection in static state shared by every caller. observe
 * records a throttled sample and resets everything when the room or the connection object changes.
 * reading and trend answer only for that same room and return an empty result for any other.
 */
package cn.evnodex.client;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

final class ConnectionDiagnostics {
    record Reading(int ping, long readAt) {
    }

    /**
     * Held weakly so the tracker does not keep a dropped connection alive, and compared by
     * reference only.
     */
    private static WeakReference<Object> connection = new WeakReference<>(null);
    private static String room = "";
    private static Reading reading = new Reading(-1, 0);
    private static final List<Reading> history = new ArrayList<>();

    private ConnectionDiagnostics() {
    }

    // Samples at most every 5 seconds and keeps up to 12 positive readings from the last minute.
    static void observe(String roomId, Object activeConnection, int ping) {
        if (connection.get() != activeConnection || !room.equals(roomId)) {
            connection = new WeakReference<>(activeConnection);
            room = roomId;
            reading = new Reading(-1, 0);
            history.clear();
        }
        long now = System.currentTimeMillis();
        // Right after a reset readAt is 0, so the first call always takes a sample.
        if (now - reading.readAt() < 5_000) {
            return;
        }
        reading = new Reading(activeConnection == null || ping <= 0 ? -1 : ping, now);
        history.removeIf(value -> now - value.readAt() >= 60_000);
        if (reading.ping() > 0) {
            history.add(reading);
            while (history.size() > 12) {
                // Readings are appended in time order, so this drops the oldest.
                history.removeFirst();
            }
        }
    }

    static Reading reading(String roomId) {
        return room.equals(roomId) ? reading : new Reading(-1, 0);
    }

    static String trend(String roomId) {
        long now = System.currentTimeMillis();
        // Ages are filtered again because history is pruned only when observe takes a sample.
        List<Reading> values = room.equals(roomId)
            ? history.stream().filter(value -> now - value.readAt() < 60_000).toList()
            : List.of();
        if (values.size() < 2) {
            return "游戏上报读取范围：等待更多数据";
        }
        int min = values.stream().mapToInt(Reading::ping).min().orElse(0);
        int max = values.stream().mapToInt(Reading::ping).max().orElse(0);
        return "近 1 分钟读取 " + min + "–" + max + " ms（" + values.size() + " 次）";
    }
}
