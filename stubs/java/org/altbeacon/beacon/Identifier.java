// Stand-in for AltBeacon's Identifier (org.altbeacon.beacon), which this build does not ship: one
// beacon identifier (UUID, major or minor) as text, compared case-insensitively.
package org.altbeacon.beacon;

import java.util.Locale;

public final class Identifier {

    private final String value;

    private Identifier(String value) {
        this.value = value;
    }

    public static Identifier parse(String text) {
        // Any text passes; AltBeacon rejects malformed identifiers.
        return new Identifier(text.trim().toLowerCase(Locale.US));
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Identifier && value.equals(((Identifier) other).value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return value;
    }
}
