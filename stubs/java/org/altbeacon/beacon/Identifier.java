// Stand-in for AltBeacon's Identifier: a beacon id part, parsed from a UUID ("e2c5..." form, lower case),
// a decimal number (0..65535) or hex ("0x...").
package org.altbeacon.beacon;

import java.util.Locale;
import java.util.UUID;

public class Identifier {
    private final String value;

    private Identifier(String value) { this.value = value; }

    public static Identifier parse(String s) {
        String v = s.trim();
        if (v.matches("\\d+")) return new Identifier(Integer.toString(Integer.parseInt(v)));
        if (v.toLowerCase(Locale.ROOT).matches("0x[0-9a-f]+")) return new Identifier(v.toLowerCase(Locale.ROOT));
        if (v.length() == 36) return new Identifier(UUID.fromString(v).toString());
        throw new IllegalArgumentException("Unable to parse identifier: " + s);
    }

    public int toInt() {
        if (value.startsWith("0x")) return Integer.parseInt(value.substring(2), 16);
        if (value.matches("\\d+")) return Integer.parseInt(value);
        throw new UnsupportedOperationException("Only numeric identifiers convert to int");
    }

    @Override
    public String toString() { return value; }
}
