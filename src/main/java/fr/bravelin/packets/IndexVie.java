package fr.bravelin.packets;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Localise, par <em>réflexion à l'exécution</em>, l'index de la donnée-vie
 * dans le {@code SynchedEntityData} des entités vivantes du serveur —
 * socle du masquage du PV.
 *
 * <p>Aucun index n'est codé en dur :
 *
 * <ol>
 *   <li>accesseur nommé {@code DATA_HEALTH_ID} s'il existe ;</li>
 *   <li>sinon, repli par <strong>type</strong> : un champ unique de type
 *       {@code EntityDataAccessor<Float>} déclaré sur {@code LivingEntity} est
 *       la donnée-vie — quel que soit son nom ;</li>
 *   <li>aucun des deux → {@link #INTROUVABLE} : le masquage du PV s'abstient
 *       et les paquets d'entité passent intacts.</li>
 * </ol>
 *
 * <p>Toute déconvenue de réflexion (classe absente, accès refusé, accesseur
 * inattendu) est avalée et rendue en {@link Resultat#motif()} — rien ne la
 * laisse remonter au démarrage du plugin.
 */
public final class IndexVie {

    /** Sentinelle renvoyée quand l'index de la donnée-vie est introuvable. */
    public static final int INTROUVABLE = -1;

    /**
     * Plafond d'index plausible : au-delà, l'index lu est tenu pour faux.
     */
    private static final int INDEX_MAX_PLAUSIBLE = 254;

    private IndexVie() {
    }

    /**
     * Résultat de la découverte : l'index trouvé et un motif lisible
     * (source de la trouvaille, ou raison de l'échec à l'usage des logs).
     */
    public record Resultat(int index, String motif) {
        public boolean trouve() {
            return index != INTROUVABLE;
        }
    }

    /**
     * Cherche l'index de la donnée-vie sur la classe {@code net.minecraft.world.entity.LivingEntity}.
     */
    public static Resultat decouvrir() {
        Class<?> vivant;
        try {
            vivant = Class.forName("net.minecraft.world.entity.LivingEntity");
        } catch (Throwable t) {
            return new Resultat(INTROUVABLE, "classe net.minecraft.world.entity.LivingEntity introuvable ("
                    + t.getClass().getSimpleName() + ") — serveur non mojang-mappé ?");
        }

        // 1. Par nom.
        Resultat parNom = parChamp(vivant, "DATA_HEALTH_ID");
        if (parNom.trouve()) {
            return parNom;
        }

        // 2. Repli par type : un (et un seul) EntityDataAccessor<Float> déclaré.
        List<String> candidats = new ArrayList<>();
        // Only fields declared directly on LivingEntity are scanned; inherited fields are not.
        for (Field f : vivant.getDeclaredFields()) {
            // Only static fields are kept. The type is matched by class-name suffix, so the
            // accessor's package does not matter. Raw, non-parameterised fields are skipped.
            if (!Modifier.isStatic(f.getModifiers())
                    || !f.getType().getName().endsWith("EntityDataAccessor")
                    || !(f.getGenericType() instanceof ParameterizedType pt)) {
                continue;
            }
            Type[] args = pt.getActualTypeArguments();
            // The single type argument must be exactly Float.class. Wildcards and type variables
            // do not match.
            if (args.length == 1 && args[0] == Float.class) {
                candidats.add(f.getName());
            }
        }
        // Zero or several candidates both fail. For example, two float accessors give "2
        // accesseur(s)" followed by both field names.
        if (candidats.size() != 1) {
            return new Resultat(INTROUVABLE, parNom.motif()
                    + " ; repli par type inutilisable : " + candidats.size()
                    + " accesseur(s) flottant(s) déclaré(s) sur LivingEntity " + candidats
                    + " — il en faut exactement un");
        }

        // Le champ trouvé par type s'avère être le nommé → inutile de relire.
        if (candidats.get(0).equals("DATA_HEALTH_ID")) {
            // The named read already failed on this same field, so reading it again would fail the
            // same way. Its failure reason is returned as is.
            return parNom;
        }
        Resultat parType = parChamp(vivant, candidats.get(0));
        if (!parType.trouve()) {
            return new Resultat(INTROUVABLE, parNom.motif() + " ; " + parType.motif());
        }
        return new Resultat(parType.index(), "trouvé par TYPE sur le champ « " + candidats.get(0)
                + " » (le nom DATA_HEALTH_ID n'a pas répondu)");
    }

    /**
     * Noms de méthode essayés, dans l'ordre, pour lire le <i>numéro d'index</i>
     * d'un {@code EntityDataAccessor}.
     */
    private static final List<String> ACCESSEURS_NUMERO = List.of("id", "getId");

    /**
     * Only public methods are looked up (getMethod), in list order. Any Throwable, including an
     * exception thrown by the accessor itself, moves on to the next name.
     */
    private static Object numero(Object accesseur) {
        for (String methode : ACCESSEURS_NUMERO) {
            try {
                return accesseur.getClass().getMethod(methode).invoke(accesseur);
            } catch (Throwable ignored) {
                // accesseur absent : on essaie le suivant
            }
        }
        return null;
    }

    private static Resultat parChamp(Class<?> vivant, String nom) {
        try {
            Field champ = vivant.getDeclaredField(nom);
            // The field may be private. It is read as a static, which is why null is passed to
            // get().
            champ.setAccessible(true);
            Object accesseur = champ.get(null);
            if (accesseur == null) {
                return new Resultat(INTROUVABLE, "champ « " + nom + " » présent mais null");
            }
            Object numero = numero(accesseur);
            if (!(numero instanceof Integer index)) {
                return new Resultat(INTROUVABLE, "aucun accesseur de numéro utilisable sur « " + nom
                        + " » (essayés : " + String.join(", ", ACCESSEURS_NUMERO) + ")");
            }
            // Valid indexes run from 0 to 254. Any other value, negative included, is rejected
            // rather than used.
            if (index < 0 || index > INDEX_MAX_PLAUSIBLE) {
                return new Resultat(INTROUVABLE, "index " + index + " hors bornes plausibles pour « " + nom + " »");
            }
            return new Resultat(index, "trouvé par nom sur « " + nom + " »");
        } catch (Throwable t) {
            return new Resultat(INTROUVABLE, "champ « " + nom + " » : " + t.getClass().getSimpleName()
                    + (t.getMessage() == null ? "" : " — " + t.getMessage()));
        }
    }
}
