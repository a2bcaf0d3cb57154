// Stand-in for AltBeacon's Region: a unique id and up to three identifiers; null identifiers match any value.
package org.altbeacon.beacon;

public class Region {
    final String uniqueId;
    private final Identifier[] ids;

    public Region(String uniqueId, Identifier id1, Identifier id2, Identifier id3) {
        this.uniqueId = uniqueId;
        this.ids = new Identifier[] {id1, id2, id3};
    }

    boolean matches(Beacon b) {
        Identifier[] bIds = {b.getId1(), b.getId2(), b.getId3()};
        for (int i = 0; i < 3; i++)
            if (ids[i] != null && (bIds[i] == null || !ids[i].toString().equals(bIds[i].toString()))) return false;
        return true;
    }
}
