// Partie du serveur stand-in (pas Paper) : le texte brut d'un composant Adventure, tel qu'un joueur le lirait.
package standin;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.TranslatableComponent;

public final class Texte {
    private Texte() {
    }

    /** Contenu textuel du composant et de ses enfants, sans couleurs ni styles. */
    public static String brut(Component composant) {
        StringBuilder sb = new StringBuilder();
        ajouter(sb, composant);
        return sb.toString();
    }

    private static void ajouter(StringBuilder sb, Component c) {
        if (c instanceof TextComponent t) sb.append(t.content());
        else if (c instanceof TranslatableComponent t) sb.append(t.key());
        for (Component enfant : c.children()) ajouter(sb, enfant);
    }
}
