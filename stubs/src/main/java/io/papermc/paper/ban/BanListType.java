// Stand-in de l'API Paper (io.papermc.paper.ban.BanListType), pas la vraie : la sorte de liste de bannissements.
package io.papermc.paper.ban;

import org.bukkit.ban.ProfileBanList;

public final class BanListType<T> {
    public static final BanListType<ProfileBanList> PROFILE = new BanListType<>();

    private BanListType() {
    }
}
