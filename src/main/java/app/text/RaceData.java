/*
 * Holds a parsed circuit's pieces and its per-piece object groups as two shared vectors.
 */
package app.text;

import java.util.Vector;

/** A parsed circuit: its pieces, and each piece's group of objects. */
public final class RaceData {

    public final Vector entries, groups;

    public RaceData(Vector entries, Vector groups, Vector events) {
        this.entries = entries;
        this.groups = groups;
    }
}
