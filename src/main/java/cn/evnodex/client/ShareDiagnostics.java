/*
 * Holds skipped-file reports from share scans, keyed by scan kind, for the strategy screen. Each
 * set call replaces that kind's rows with an unmodifiable copy of at most the first 256. rows()
 * joins all kinds in key order.
 */
package cn.evnodex.client;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Thread-safe scan diagnostics shared with the room-owner strategy screen. */
final class ShareDiagnostics {
    private static final Map<String, List<String>> reports = new ConcurrentHashMap<>();

    static void set(String kind, List<String> rows) { reports.put(kind, List.copyOf(rows.stream().limit(256).toList())); }
    static List<String> rows() {
        return reports.entrySet().stream().sorted(Map.Entry.comparingByKey()).flatMap(e -> e.getValue().stream()).toList();
    }
}
