// Stand-in de l'API Paper/Bukkit (org.bukkit.ban.ProfileBanList), pas la vraie : la liste des
// bannissements par profil, qui garde chaque bannissement pour qu'un test le lise.
package org.bukkit.ban;

import com.destroystokyo.paper.profile.PlayerProfile;
import java.time.Instant;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ProfileBanList {
    /** Un bannissement enregistré ; {@code expiration} null pour un bannissement définitif. */
    public record Bannissement(PlayerProfile cible, String raison, Instant expiration, String source) {
    }

    private final List<Bannissement> bannissements = new CopyOnWriteArrayList<>();

    public void addBan(PlayerProfile target, String reason, Instant expires, String source) {
        bannissements.add(new Bannissement(target, reason, expires, source));
    }

    /** Bannissements dans l'ordre où ils ont été prononcés. */
    public List<Bannissement> bannissements() {
        return List.copyOf(bannissements);
    }
}
