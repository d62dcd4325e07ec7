// Stand-in de l'API Paper/Bukkit (org.bukkit.configuration.file.YamlConfiguration), pas la vraie :
// lecture et écriture YAML confiées à SnakeYAML, commentaires de chaque clef conservés.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.bukkit.configuration.MemorySection;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.comments.CommentLine;
import org.yaml.snakeyaml.comments.CommentType;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.nodes.MappingNode;
import org.yaml.snakeyaml.nodes.Node;
import org.yaml.snakeyaml.nodes.NodeTuple;
import org.yaml.snakeyaml.nodes.ScalarNode;
import org.yaml.snakeyaml.nodes.Tag;
import org.yaml.snakeyaml.representer.Representer;

public class YamlConfiguration extends FileConfiguration {
    /** Commentaires après la dernière clef du fichier. */
    private List<String> pied = List.of();

    private static Yaml yaml() {
        LoaderOptions lecture = new LoaderOptions();
        lecture.setProcessComments(true);
        DumperOptions ecriture = new DumperOptions();
        ecriture.setProcessComments(true);
        ecriture.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        ecriture.setIndent(2);
        ecriture.setWidth(Integer.MAX_VALUE);
        ecriture.setAllowUnicode(true);
        return new Yaml(new SafeConstructor(lecture), new Representer(ecriture), ecriture, lecture);
    }

    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        if (!file.exists()) return config;
        try {
            config.load(file);
        } catch (IOException | RuntimeException e) {
            Logger.getLogger("").log(Level.SEVERE, "Cannot load " + file, e);
        }
        return config;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(reader);
        } catch (IOException | RuntimeException e) {
            Logger.getLogger("").log(Level.SEVERE, "Cannot load configuration from stream", e);
        }
        return config;
    }

    @Override
    public void load(Reader reader) throws IOException {
        StringWriter texte = new StringWriter();
        reader.transferTo(texte);
        Yaml yaml = yaml();
        Node racine = yaml.compose(new StringReader(texte.toString()));
        Object donnees = yaml.load(texte.toString());
        // Keys already present are kept and merged with the file's, whereas Bukkit's loader clears
        // the section before reading.
        if (racine instanceof MappingNode mapping && donnees instanceof Map<?, ?> map) {
            lire(this, mapping, map);
            // The footer stays in this object and saveToString writes it back; Bukkit keeps it in
            // the options as a footer.
            pied = texteDe(mapping.getEndComments());
        } else if (donnees != null) {
            // Bukkit throws InvalidConfigurationException for a non-map top level; this stub
            // throws IOException.
            throw new IOException("le document YAML n'est pas une table de clefs");
        }
    }

    private static void lire(MemorySection section, MappingNode noeud, Map<?, ?> donnees) {
        Map<String, Object> parCle = new HashMap<>();
        donnees.forEach((k, v) -> parCle.put(String.valueOf(k), v));
        for (NodeTuple t : noeud.getValue()) {
            if (!(t.getKeyNode() instanceof ScalarNode cleNoeud)) continue;
            String cle = cleNoeud.getValue();
            Object valeur = parCle.get(cle);
            if (valeur instanceof Map<?, ?> sous && t.getValueNode() instanceof MappingNode sousNoeud) {
                lire((MemorySection) section.createSection(cle), sousNoeud, sous);
            } else {
                section.set(cle, valeur);
            }
            List<String> bloc = texteDe(cleNoeud.getBlockComments());
            if (!bloc.isEmpty()) section.setComments(cle, bloc);
            List<String> enLigne = texteDe(t.getValueNode().getInLineComments());
            if (enLigne.isEmpty()) enLigne = texteDe(cleNoeud.getInLineComments());
            if (!enLigne.isEmpty()) section.setInlineComments(cle, enLigne);
        }
    }

    /** Une ligne vide donne "", un commentaire son texte sans le '#' ni l'espace qui le suit. */
    private static List<String> texteDe(List<CommentLine> lignes) {
        List<String> textes = new ArrayList<>();
        if (lignes == null) return textes;
        for (CommentLine l : lignes) {
            if (l.getCommentType() == CommentType.BLANK_LINE) {
                textes.add("");
            } else {
                String v = l.getValue();
                textes.add(v.startsWith(" ") ? v.substring(1) : v);
            }
        }
        return textes;
    }

    private static List<CommentLine> lignesDe(List<String> textes, CommentType type) {
        List<CommentLine> lignes = new ArrayList<>();
        for (String t : textes) {
            lignes.add(t.isEmpty() && type == CommentType.BLOCK
                    ? new CommentLine(null, null, "", CommentType.BLANK_LINE)
                    : new CommentLine(null, null, " " + t, type));
        }
        return lignes;
    }

    @Override
    public String saveToString() {
        Yaml yaml = yaml();
        StringBuilder sortie = new StringBuilder();
        String entete = options().header();
        if (entete != null && !entete.isEmpty()) {
            for (String ligne : entete.split("\n", -1)) sortie.append("# ").append(ligne).append('\n');
            sortie.append('\n');
        }
        MappingNode racine = noeud(yaml, this);
        if (!racine.getValue().isEmpty()) {
            StringWriter texte = new StringWriter();
            yaml.serialize(racine, texte);
            sortie.append(texte);
        }
        for (String ligne : pied) sortie.append(ligne.isEmpty() ? "" : "# " + ligne).append('\n');
        return sortie.toString();
    }

    private MappingNode noeud(Yaml yaml, MemorySection section) {
        List<NodeTuple> tuples = new ArrayList<>();
        for (String cle : section.getKeys(false)) {
            Object valeur = section.get(cle);
            Node cleNoeud = yaml.represent(cle);
            Node valeurNoeud = valeur instanceof MemorySection sous ? noeud(yaml, sous) : yaml.represent(valeur);
            cleNoeud.setBlockComments(lignesDe(section.getComments(cle), CommentType.BLOCK));
            List<CommentLine> enLigne = lignesDe(section.getInlineComments(cle), CommentType.IN_LINE);
            if (valeurNoeud instanceof ScalarNode) valeurNoeud.setInLineComments(enLigne);
            else cleNoeud.setInLineComments(enLigne);
            tuples.add(new NodeTuple(cleNoeud, valeurNoeud));
        }
        return new MappingNode(Tag.MAP, tuples, DumperOptions.FlowStyle.BLOCK);
    }
}
