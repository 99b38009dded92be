// Stand-in for Fabric Loader's version implementation: "1.2.3-pre+build" compared as SemVer, other texts as strings.
package net.fabricmc.loader.impl.util.version;

import java.util.Arrays;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import net.fabricmc.loader.api.Version;

public final class VersionImpl implements Version {
    private static final Pattern SEMANTIC = Pattern.compile("(\\d{1,9}(?:\\.\\d{1,9})*)(?:-([0-9A-Za-z.-]*))?(?:\\+[0-9A-Za-z.-]+)?");
    private final String text;
    private final int[] parts; // null when the text is not a semantic version
    private final String pre; // pre-release; null for a release, "" sorts below every other pre-release

    private VersionImpl(String text, int[] parts, String pre) {
        this.text = text;
        this.parts = parts;
        this.pre = pre;
    }

    public static VersionImpl parse(String text) {
        // Fabric Loader throws the checked VersionParsingException for empty text; here blank text
        // throws IllegalArgumentException and other non-semantic text becomes a string-compared
        // version.
        if (text == null || text.isBlank()) throw new IllegalArgumentException("Empty version");
        Matcher m = SEMANTIC.matcher(text);
        if (!m.matches()) return new VersionImpl(text, null, null);
        return new VersionImpl(text, Arrays.stream(m.group(1).split("\\.")).mapToInt(Integer::parseInt).toArray(), m.group(2));
    }

    // The lowest version above every "prefix[0..index]" version, e.g. (1.2.3, 1) -> 1.3-.
    public static VersionImpl above(int[] prefix, int index) {
        int[] parts = Arrays.copyOf(prefix, index + 1);
        parts[index]++;
        return new VersionImpl(Arrays.stream(parts).mapToObj(Integer::toString).collect(Collectors.joining(".")) + "-", parts, "");
    }

    // The lowest version starting with these numbers, e.g. 1.2-.
    public static VersionImpl lowest(int[] parts) {
        return new VersionImpl(Arrays.stream(parts).mapToObj(Integer::toString).collect(Collectors.joining(".")) + "-", parts, "");
    }

    public int[] parts() {
        return parts;
    }

    @Override
    public String getFriendlyString() {
        return text;
    }

    @Override
    public int compareTo(Version other) {
        VersionImpl o = other instanceof VersionImpl v ? v : parse(other.getFriendlyString());
        if (parts == null || o.parts == null) return text.compareTo(o.text);
        for (int i = 0; i < Math.max(parts.length, o.parts.length); i++) {
            int c = Integer.compare(i < parts.length ? parts[i] : 0, i < o.parts.length ? o.parts[i] : 0);
            if (c != 0) return c;
        }
        return comparePre(pre, o.pre);
    }

    private static int comparePre(String a, String b) {
        if (Objects.equals(a, b)) return 0;
        if (a == null || b == null) return a == null ? 1 : -1;
        String[] x = a.split("\\.", -1), y = b.split("\\.", -1);
        for (int i = 0; i < Math.min(x.length, y.length); i++) {
            boolean nx = x[i].matches("\\d{1,18}"), ny = y[i].matches("\\d{1,18}");
            int c = nx && ny ? Long.compare(Long.parseLong(x[i]), Long.parseLong(y[i])) : nx ? -1 : ny ? 1 : x[i].compareTo(y[i]);
            if (c != 0) return c;
        }
        return Integer.compare(x.length, y.length);
    }

    @Override
    public String toString() {
        return text;
    }
}
