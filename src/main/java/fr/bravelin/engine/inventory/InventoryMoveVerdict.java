package fr.bravelin.engine.inventory;

/**
 * Le verdict d'un tick. {@code contradictionTicks} est le streak au
 * moment du verdict, {@code reason} la ligne de contexte.
 */
public record InventoryMoveVerdict(boolean flagged, int contradictionTicks, String reason) {

    /**
     * This is returned even mid-streak, so streak 0 here does not mean no contradiction is under
     * way.
     */
    public static final InventoryMoveVerdict OK = new InventoryMoveVerdict(false, 0, "");
}
