/*
 * Holds three world snapshots (webCells, berryCells, powderCells) and two flags. UNKNOWN sets both
 * flags and uses ArrayWorldSnapshot.EMPTY for every snapshot.
 */
package fr.bravelin.engine.noslow;

import fr.bravelin.engine.world.ArrayWorldSnapshot;
import fr.bravelin.engine.world.WorldSnapshot;

public record BlockSlowState(WorldSnapshot webCells,
                             WorldSnapshot berryCells,
                             WorldSnapshot powderCells,
                             boolean weavingActive,
                             boolean pistonNearby) {

    public static final BlockSlowState UNKNOWN =
            new BlockSlowState(
                    ArrayWorldSnapshot.EMPTY, ArrayWorldSnapshot.EMPTY, ArrayWorldSnapshot.EMPTY,
                    true, true);
}
