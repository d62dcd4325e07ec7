package fr.bravelin.checks;

/**
 * Registre centralisant les metadonnees des checks.
 * Chaque enum pointe vers la section correspondante dans la configuration.
 */
public enum CheckType {

    // --- Movement ---
    JESUS     ("Jesus",         "",        "movement.jesuswalk"),
    /**
     * Each constant passes (category, variant, config suffix). The variant is empty when the check
     * has none.
     */
    TIMER     ("Timer",         "",        "movement.timer"),
    GROUNDSPOOF("GroundSpoof",   "",        "movement.groundspoof"),
    NOFALL    ("NoFall",        "",        "movement.nofall"),
    MOTION    ("Motion",        "",        "movement.motion"),
    HORIZONTAL("Horizontal",    "",        "movement.horizontal"),
    ELYTRA    ("Elytra",        "",        "movement.elytra"),
    VELOCITY  ("Velocity",      "",        "movement.velocity"),
    NOSLOW    ("NoSlow",        "",        "movement.noslow"),
    BLINK     ("Blink",         "",        "movement.blink"),
    INVENTORY_MOVE("Inventory", "Move",    "movement.inventory-move"),
    OMNI_SPRINT("OmniSprint",   "",        "movement.omni-sprint"),
    STEP      ("Step",          "",        "movement.step"),

    // --- Combat ---
    BADPACKETS("BadPackets",    "",            "combat.badpackets"),
    /**
     * This shares the "BadPackets" category with BADPACKETS. Its variant gives it a distinct id
     * ("badpackets_heldslot") and config path.
     */
    BADPACKETS_HELDSLOT("BadPackets", "HeldSlot", "combat.badpackets-heldslot"),
    BADPACKETS_SPRINT("BadPackets", "Sprint",  "combat.badpackets-sprint"),
    REACH     ("Reach",         "",        "combat.reach"),
    /**
     * The bare KillAura entry still carries a variant, so its id is "killaura_multitarget" and not
     * "killaura".
     */
    KILLAURA  ("KillAura",      "MultiTarget", "combat.killaura"),
    KILLAURA_NOSWING("KillAura", "NoSwing",    "combat.killaura-noswing"),
    KILLAURA_ANGLE("KillAura",  "Angle",       "combat.killaura-angle"),
    KILLAURA_SPREAD("KillAura", "Spread",      "combat.killaura-spread"),
    KILLAURA_MULTIROT("KillAura", "MultiRot",  "combat.killaura-multirot"),
    CRITICALS_PACKET("Criticals", "Packet",    "combat.criticals-packet"),
    CRITICALS_GROUND("Criticals", "Ground",    "combat.criticals-ground"),
    CRYSTAL_AURA("CrystalAura", "",            "combat.crystal-aura"),

    USE_CADENCE("UseCadence",   "",        "world.use-cadence"),
    AIR_PLACE ("AirPlace",      "",        "world.air-place"),
    PLACE_ANGLE("PlaceAngle",   "",        "world.place-angle"),
    SCAFFOLD  ("Scaffold",      "",        "world.scaffold"),
    XRAY      ("XRay",          "",        "world.xray");

    private final String category;
    private final String name;
    private final String configPath;

    CheckType(String category, String name, String configPath) {
        this.category = category;
        this.name = name;
        this.configPath = configPath;
    }

    /** Categorie affichee dans les messages d'alerte. */
    public String getCategory() {
        return category;
    }

    /** Nom de la variante (vide si le check n'en a pas). */
    public String getName() {
        return name;
    }

    /** Chemin de la section correspondante dans la configuration. */
    public String getConfigPath() {
        // Prefixes the section, e.g. "combat.killaura-angle" becomes
        // "checks.combat.killaura-angle".
        return "checks." + configPath;
    }

    /**
     * Nom d'affichage type "KillAura Angle" : la categorie, plus la
     * variante si elle existe.
     */
    public String getDisplayName() {
        return name.isEmpty() ? category : category + " " + name;
    }

    /**
     * Nom de cheat courant correspondant a ce check. Defaut : la
     * categorie elle-meme.
     */
    public String getCheatName() {
        // Several checks report one cheat name: GROUNDSPOOF and NOFALL both give "NoFall". Every
        // constant not listed here falls back to its category.
        switch (this) {
            case GROUNDSPOOF:
            case NOFALL:
                return "NoFall";
            case MOTION:
                return "Fly";
            case HORIZONTAL:
                return "Speed";
            case VELOCITY:
                return "AntiKnockback";
            default:
                return category;
        }
    }

    /** Identifiant stable en minuscules : categorie, plus "_variante" si elle existe. */
    public String getId() {
        // Example: ("KillAura", "Angle") gives "killaura_angle", and ("Reach", "") gives "reach".
        // Ids must stay unique because fromId returns the first match.
        return (name.isEmpty() ? category : category + "_" + name).toLowerCase();
    }

    /**
     * Exact, case-sensitive comparison against getId(). Since ids are lowercase, "KillAura_Angle"
     * is not found. Any unknown or null id returns null, so callers must handle null.
     */
    public static CheckType fromId(String id) {
        for (CheckType c : values()) {
            if (c.getId().equals(id)) return c;
        }
        return null;
    }
}
