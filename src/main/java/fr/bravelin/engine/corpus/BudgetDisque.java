package fr.bravelin.engine.corpus;

import java.util.ArrayList;
import java.util.List;

/**
 * La décision pure d'éviction du quota disque : si le volume des segments
 * conservés dépasse le budget, ceux du début de la liste cèdent le pas jusqu'à
 * tenir dedans. Le volume est mesuré en amont ; la décision se prend ici sur des
 * chiffres nus.
 */
public final class BudgetDisque {

    /** Un segment conservé, nommé et dimensionné en octets. */
    public record Piece(String nom, long octets) {
    }

    private BudgetDisque() {
    }

    /**
     * Les pièces à supprimer, prises dans l'ordre de la liste jusqu'à ce que le
     * volume restant tienne dans le budget. Liste vide si le volume tient déjà.
     */
    public static List<Piece> aEvincer(List<Piece> duPlusSacrifiableAuMoins, long budgetOctets) {
        // First pass: the total volume of all pieces.
        long total = 0;
        for (Piece pièce : duPlusSacrifiableAuMoins) {
            total += pièce.octets();
        }
        List<Piece> évincées = new ArrayList<>();
        for (Piece pièce : duPlusSacrifiableAuMoins) {
            // Equality fits. Example: pieces of 40, 30 and 50 with a budget of 80 give a total of
            // 120; evicting 40 leaves 80, so the result is [40]. An empty list gives an empty
            // result.
            if (total <= budgetOctets) {
                break;
            }
            évincées.add(pièce);
            total -= pièce.octets();
        }
        return évincées;
    }
}
