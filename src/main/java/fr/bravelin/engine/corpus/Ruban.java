package fr.bravelin.engine.corpus;

/**
 * Les deux rubans du corpus. Le libellé de chacun est la valeur écrite dans les données.
 */
public enum Ruban {
    MOUVEMENT("mouvement"),
    COMBAT("combat");

    private final String libelle;

    Ruban(String libelle) {
        this.libelle = libelle;
    }

    public String libelle() {
        return libelle;
    }

    /** L'inverse de {@link #libelle()} sur des données lues ; null si c'est autre chose. */
    public static Ruban depuisLibelle(String libelle) {
        // The match is exact and case-sensitive. A null label matches nothing and returns null.
        for (Ruban ruban : values()) {
            if (ruban.libelle.equals(libelle)) {
                return ruban;
            }
        }
        return null;
    }
}
