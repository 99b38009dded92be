// Stand-in for Fabric Loader's VersionPredicate: "*", "1.2", "=1.2", ">=", ">", "<=", "<", "~", "^", "1.2.x"; spaces mean AND.
package net.fabricmc.loader.api.metadata.version;

import java.util.function.Predicate;

import net.fabricmc.loader.api.Version;
import net.fabricmc.loader.impl.util.version.VersionImpl;

public interface VersionPredicate extends Predicate<Version> {
    static VersionPredicate parse(String text) {
        // Blank text fails with IllegalArgumentException, and unreadable terms fail with unchecked
        // exceptions from term. Fabric Loader's parse declares the checked VersionParsingException
        // instead.
        if (text == null || text.isBlank()) throw new IllegalArgumentException("Empty version predicate");
        Predicate<Version> all = version -> true;
        for (String term : text.trim().split("\\s+")) all = all.and(term(term));
        // The returned predicate only offers test. Fabric Loader's VersionPredicate also has
        // getTerms and getInterval, which this stub's interface lacks.
        return all::test;
    }

    private static Predicate<Version> term(String term) {
        if (term.equals("*")) return version -> true;
        String op = term.replaceFirst("^(>=|<=|>|<|=|~|\\^)?.*$", "$1");
        String rest = term.substring(op.length());
        if (rest.matches("\\d{1,9}(\\.\\d{1,9})*\\.[xX*]")) {
            // Wildcard: 1.20.x covers [1.20-, 1.21-).
            VersionImpl prefix = VersionImpl.parse(rest.substring(0, rest.length() - 2));
            VersionImpl low = VersionImpl.lowest(prefix.parts());
            VersionImpl high = VersionImpl.above(prefix.parts(), prefix.parts().length - 1);
            return switch (op) {
                case ">=" -> v -> v.compareTo(low) >= 0;
                case ">" -> v -> v.compareTo(high) >= 0;
                case "<" -> v -> v.compareTo(low) < 0;
                case "<=" -> v -> v.compareTo(high) < 0;
                default -> v -> v.compareTo(low) >= 0 && v.compareTo(high) < 0;
            };
        }
        VersionImpl bound = VersionImpl.parse(rest);
        return switch (op) {
            case ">=" -> v -> v.compareTo(bound) >= 0;
            case ">" -> v -> v.compareTo(bound) > 0;
            case "<=" -> v -> v.compareTo(bound) <= 0;
            case "<" -> v -> v.compareTo(bound) < 0;
            case "~", "^" -> {
                if (bound.parts() == null) throw new IllegalArgumentException("Not a semantic version: " + rest);
                VersionImpl high = VersionImpl.above(bound.parts(), op.equals("^") ? 0 : Math.min(1, bound.parts().length - 1));
                yield v -> v.compareTo(bound) >= 0 && v.compareTo(high) < 0;
            }
            default -> v -> v.compareTo(bound) == 0;
        };
    }
}
