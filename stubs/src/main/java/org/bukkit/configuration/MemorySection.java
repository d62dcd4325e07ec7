// Stand-in de l'API Paper/Bukkit (org.bukkit.configuration.MemorySection), pas la vraie :
// une section en mémoire (clefs dans l'ordre d'insertion, commentaires par clef).
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.bukkit.configuration.file.FileConfiguration;

public class MemorySection implements ConfigurationSection {
    final Map<String, Object> valeurs = new LinkedHashMap<>();
    final Map<String, List<String>> commentaires = new HashMap<>();
    final Map<String, List<String>> commentairesEnLigne = new HashMap<>();
    private final FileConfiguration racine;
    private final String chemin;

    /** Constructeur de la racine. */
    protected MemorySection() {
        // The root must be a FileConfiguration here, or this cast fails; Bukkit accepts any
        // Configuration root, such as MemoryConfiguration.
        this.racine = (FileConfiguration) this;
        this.chemin = "";
    }

    MemorySection(FileConfiguration racine, String chemin) {
        this.racine = racine;
        this.chemin = chemin;
    }

    /** Valeurs directes de cette section, dans l'ordre (sous-sections comprises). */
    public Map<String, Object> valeursDirectes() {
        // Hands out the live map rather than a copy, unlike Bukkit's getValues(false), which
        // builds a new map.
        return valeurs;
    }

    private String cheminComplet(String cle) {
        return chemin.isEmpty() ? cle : chemin + "." + cle;
    }

    /** Section qui porte la dernière clef du chemin, créée si {@code creer}, sinon null. */
    private MemorySection porteuse(String path, boolean creer) {
        MemorySection s = this;
        int debut = 0;
        int point;
        // Splits on a fixed '.'; Bukkit reads the separator from the root's options, '.' by
        // default.
        while ((point = path.indexOf('.', debut)) >= 0) {
            String cle = path.substring(debut, point);
            if (s.valeurs.get(cle) instanceof MemorySection sous) {
                s = sous;
            } else if (creer) {
                s = s.creerSous(cle);
            } else {
                return null;
            }
            debut = point + 1;
        }
        return s;
    }

    private static String derniere(String path) {
        return path.substring(path.lastIndexOf('.') + 1);
    }

    private Configuration defauts() {
        return racine.getDefaults();
    }

    private boolean copieDefauts() {
        return racine.options().copyDefaults();
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        Set<String> cles = new LinkedHashSet<>();
        Configuration defauts = defauts();
        if (defauts != null && copieDefauts()) {
            Object d = chemin.isEmpty() ? defauts : defauts.get(chemin);
            if (d instanceof ConfigurationSection ds) cles.addAll(ds.getKeys(deep));
        }
        ajouterCles(cles, "", deep);
        return cles;
    }

    private void ajouterCles(Set<String> cles, String prefixe, boolean deep) {
        for (Map.Entry<String, Object> e : valeurs.entrySet()) {
            String cle = prefixe + e.getKey();
            cles.add(cle);
            if (deep && e.getValue() instanceof MemorySection s) s.ajouterCles(cles, cle + ".", true);
        }
    }

    @Override
    public boolean contains(String path, boolean ignoreDefault) {
        return (ignoreDefault ? get(path, null) : get(path)) != null;
    }

    @Override
    public boolean isSet(String path) {
        return (copieDefauts() ? get(path) : get(path, null)) != null;
    }

    @Override
    public Object get(String path) {
        Configuration defauts = defauts();
        return get(path, defauts == null ? null : defauts.get(cheminComplet(path)));
    }

    @Override
    public Object get(String path, Object def) {
        if (path.isEmpty()) return this;
        MemorySection s = porteuse(path, false);
        Object v = s == null ? null : s.valeurs.get(derniere(path));
        return v == null ? def : v;
    }

    @Override
    public void set(String path, Object value) {
        MemorySection s = porteuse(path, value != null);
        if (s == null) return;
        String cle = derniere(path);
        if (value == null) {
            s.valeurs.remove(cle);
        } else if (value instanceof Map<?, ?> map) {
            MemorySection sous = s.creerSous(cle);
            for (Map.Entry<?, ?> e : map.entrySet()) sous.set(String.valueOf(e.getKey()), e.getValue());
        } else {
            s.valeurs.put(cle, value);
        }
    }

    private MemorySection creerSous(String cle) {
        MemorySection sous = new MemorySection(racine, cheminComplet(cle));
        valeurs.put(cle, sous);
        return sous;
    }

    @Override
    public ConfigurationSection createSection(String path) {
        return porteuse(path, true).creerSous(derniere(path));
    }

    @Override
    public String getString(String path) {
        Object v = get(path);
        return v == null || v instanceof ConfigurationSection ? null : v.toString();
    }

    @Override
    public String getString(String path, String def) {
        Object v = get(path, def);
        return v == null || v instanceof ConfigurationSection ? def : v.toString();
    }

    @Override
    public boolean isString(String path) {
        return get(path) instanceof String;
    }

    @Override
    public int getInt(String path, int def) {
        return get(path, def) instanceof Number n ? n.intValue() : def;
    }

    @Override
    public long getLong(String path, long def) {
        return get(path, def) instanceof Number n ? n.longValue() : def;
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        return get(path, def) instanceof Boolean b ? b : def;
    }

    @Override
    public List<Map<?, ?>> getMapList(String path) {
        List<Map<?, ?>> resultat = new ArrayList<>();
        if (get(path) instanceof List<?> liste) {
            for (Object o : liste) {
                if (o instanceof Map<?, ?> m) resultat.add(m);
                else if (o instanceof MemorySection s) resultat.add(s.enMap());
            }
        }
        return resultat;
    }

    private Map<String, Object> enMap() {
        Map<String, Object> m = new LinkedHashMap<>();
        valeurs.forEach((k, v) -> m.put(k, v instanceof MemorySection s ? s.enMap() : v));
        return m;
    }

    @Override
    public List<String> getComments(String path) {
        MemorySection s = porteuse(path, false);
        return s == null ? List.of() : s.commentaires.getOrDefault(derniere(path), List.of());
    }

    @Override
    public List<String> getInlineComments(String path) {
        MemorySection s = porteuse(path, false);
        return s == null ? List.of() : s.commentairesEnLigne.getOrDefault(derniere(path), List.of());
    }

    @Override
    public void setComments(String path, List<String> comments) {
        MemorySection s = porteuse(path, true);
        s.commentaires.put(derniere(path), comments == null ? List.of() : List.copyOf(comments));
    }

    @Override
    public void setInlineComments(String path, List<String> comments) {
        MemorySection s = porteuse(path, true);
        s.commentairesEnLigne.put(derniere(path), comments == null ? List.of() : List.copyOf(comments));
    }

    /** Commentaires au-dessus de la clef directe {@code cle} de cette section. */
    public List<String> commentairesDe(String cle) {
        return commentaires.getOrDefault(cle, List.of());
    }

    /** Commentaires en fin de ligne de la clef directe {@code cle}. */
    public List<String> commentairesEnLigneDe(String cle) {
        return commentairesEnLigne.getOrDefault(cle, List.of());
    }
}
