package fr.bravelin.checks.impl.combat;

import fr.bravelin.Observer;
import fr.bravelin.checks.Check;
import fr.bravelin.checks.CheckType;
import fr.bravelin.data.PlayerData;
import fr.bravelin.engine.crystal.CrystalAbstention;
import fr.bravelin.engine.crystal.CrystalAuraArbiter;
import fr.bravelin.engine.crystal.CrystalVerdict;

import java.util.Locale;

import org.bukkit.entity.Player;

/**
 * CrystalAura — controle qu'un cristal frappe avait bien ete acquitte
 * (transaction associee a son apparition). Le verdict est rendu par
 * 'CrystalAuraArbiter' ; ce fichier ne fait que signaler.
 */
public class CrystalAuraCheck extends Check {

    public CrystalAuraCheck(Observer plugin) {
        super(plugin, CheckType.CRYSTAL_AURA);
    }

    /**
     * Memorise la transaction associee a l'apparition d'un cristal.
     */
    public void onCrystalSpawn(PlayerData data, int entityId, int txId) {
        if (!isEnabled()) return;
        // Keyed by entity id, and read once by consumeCrystalSpawnTransaction on the next hit.
        data.rememberCrystalSpawnTransaction(entityId, txId);
    }

    /**
     * Evalue un coup porte a un cristal a partir de la transaction
     * memorisee a son apparition.
     */
    public void onCrystalHit(Player attacker, PlayerData data, int entityId,
            boolean enVol, boolean plateformeOk, boolean grace) {
        if (!isEnabled()) return;
        if (isExempt(attacker)) return;
        // La transaction est consommee a chaque coup.
        Integer txId = data.consumeCrystalSpawnTransaction(entityId);
        // The order sets priority: platform, then grace, then untracked spawn, then missing
        // transaction. Only a hit passing all four gets AUCUNE.
        CrystalAbstention motif;
        if (!plateformeOk) {
            motif = CrystalAbstention.PLATEFORME;
        } else if (grace) {
            motif = CrystalAbstention.GRACE;
        } else if (txId == null) {
            // cristal dont l'apparition n'a pas ete suivie
            motif = CrystalAbstention.CIBLE_NON_SUIVIE;
        } else if (txId == 0) {
            // apparition suivie sans transaction associee
            motif = CrystalAbstention.SANS_TRANSACTION;
        } else {
            motif = CrystalAbstention.AUCUNE;
        }
        CrystalVerdict verdict = CrystalAuraArbiter.juge(
                motif, !enVol, data.getCrystalAuraStreak());
        // The streak is written back on every hit, abstaining or not, so the arbiter controls how
        // abstentions affect it.
        data.setCrystalAuraStreak(verdict.streakApres());
        if (verdict.flagged()) {
            flag(attacker, data, String.format(Locale.ROOT,
                    "cristal non acquitt\u00e9 (entity=%d tx=%d streak=%d)",
                    entityId, txId, verdict.streakApres()));
        }
    }
}
