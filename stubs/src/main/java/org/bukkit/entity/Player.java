// Stand-in de l'API Paper/Bukkit (org.bukkit.entity.Player), pas la vraie : un joueur connecté au
// serveur stand-in (standin.Connexions le crée). Ce qu'il reçoit (messages, expulsion) reste lisible
// par un test ; ce que le serveur mesurerait (sol, chute, eau, échelle) suit ses déplacements.
package org.bukkit.entity;

import com.destroystokyo.paper.profile.PlayerProfile;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.TranslatableComponent;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Statistic;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.command.CommandSender;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerGameModeChangeEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.player.PlayerVelocityEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;
import standin.Connexions;

public final class Player extends HumanEntity implements CommandSender {
    private static final Set<Material> GRIMPABLES = EnumSet.of(Material.LADDER, Material.VINE,
            Material.SCAFFOLDING, Material.TWISTING_VINES, Material.TWISTING_VINES_PLANT,
            Material.WEEPING_VINES, Material.WEEPING_VINES_PLANT, Material.CAVE_VINES,
            Material.CAVE_VINES_PLANT);

    private final Connexions connexions;
    private final String name;
    private final long connexionMillis = System.currentTimeMillis();
    private final List<String> messages = new CopyOnWriteArrayList<>();
    private final Map<String, Boolean> permissions = new ConcurrentHashMap<>();
    private final Map<PotionEffectType, PotionEffect> effets = new ConcurrentHashMap<>();
    private final Map<Attribute, AttributeInstance> attributs = new EnumMap<>(Attribute.class);
    private final PlayerInventory inventory = new PlayerInventory();
    private volatile String expulsion;
    private volatile boolean op;
    private volatile GameMode gameMode = GameMode.SURVIVAL;
    private volatile boolean allowFlight;
    private volatile boolean flying;
    private volatile boolean gliding;
    private volatile boolean sneaking;
    private volatile boolean sprinting;
    private volatile boolean onGround = true;
    private volatile double health = 20.0;
    private volatile float fallDistance;
    private volatile float walkSpeed = 0.2f;
    private volatile Vector velocity = new Vector(0, 0, 0);
    private volatile ItemStack activeItem;
    private volatile int ping;

    /** UUID hors ligne tiré du nom, comme un serveur en mode hors ligne. */
    public Player(Connexions connexions, String name, Location location) {
        super(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), location);
        this.connexions = connexions;
        this.name = name;
        for (Attribute a : Attribute.values()) attributs.put(a, new AttributeInstance(a));
    }

    @Override
    public String getName() {
        return name;
    }

    public PlayerProfile getPlayerProfile() {
        return new PlayerProfile(getUniqueId(), name);
    }

    public boolean isOnline() {
        return connexions.joueur(getUniqueId()) == this;
    }

    // --- Messages et expulsion ---

    @Override
    public void sendMessage(String message) {
        messages.add(message);
    }

    @Override
    public void sendMessage(Component message) {
        messages.add(texte(message));
    }

    /** Messages reçus, en texte brut, dans l'ordre (stand-in, pour les tests). */
    public List<String> messagesRecus() {
        return List.copyOf(messages);
    }

    /** Expulse le joueur : le motif est gardé, puis il quitte le serveur. */
    public void kick(Component message) {
        kickPlayer(texte(message));
    }

    public void kickPlayer(String message) {
        expulsion = message;
        connexions.quitter(this);
    }

    /** Motif de l'expulsion, null s'il n'a pas été expulsé (stand-in, pour les tests). */
    public String expulsion() {
        return expulsion;
    }

    private static String texte(Component c) {
        StringBuilder sb = new StringBuilder();
        if (c instanceof TextComponent t) sb.append(t.content());
        else if (c instanceof TranslatableComponent t) sb.append(t.key());
        for (Component enfant : c.children()) sb.append(texte(enfant));
        return sb.toString();
    }

    // --- Permissions ---

    @Override
    public boolean isOp() {
        return op;
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    /** Accorde ou retire une permission à ce joueur ; sinon vaut le défaut que règle {@link Connexions}. */
    public void setPermission(String permission, boolean valeur) {
        permissions.put(permission, valeur);
    }

    @Override
    public boolean hasPermission(String permission) {
        Boolean explicite = permissions.get(permission);
        return explicite != null ? explicite : connexions.permissionParDefaut(permission, op);
    }

    // --- Position ---

    /** Téléporte (annonce un {@link PlayerTeleportEvent} ; annulé, il reste où il est). */
    @Override
    public boolean teleport(Location destination) {
        if (Connexions.appeler(new PlayerTeleportEvent(this, getLocation(), destination.clone())).isCancelled()) {
            return false;
        }
        fallDistance = 0;
        return super.teleport(destination);
    }

    /**
     * Déplacement accepté par le serveur (stand-in) : position et sol déclaré ; en tombant, la distance
     * de chute grandit ; à l'atterrissage d'une chute de plus de 3 blocs en survie ou aventure, un
     * {@link EntityDamageEvent} de chute (la vie baisse s'il n'est pas annulé), puis elle revient à 0.
     */
    public void deplace(Location destination, boolean auSol) {
        double dy = destination.getY() - getLocation().getY();
        super.teleport(destination);
        onGround = auSol;
        if (auSol && fallDistance > 3 && (gameMode == GameMode.SURVIVAL || gameMode == GameMode.ADVENTURE)) {
            EntityDamageEvent e = Connexions.appeler(
                    new EntityDamageEvent(this, EntityDamageEvent.DamageCause.FALL, Math.ceil(fallDistance - 3)));
            if (!e.isCancelled()) health = Math.max(0, health - e.getFinalDamage());
        }
        if (auSol || flying || isInWater()) {
            fallDistance = 0;
        } else if (dy < 0) {
            fallDistance -= (float) dy;
        }
    }

    @Override
    public boolean isOnGround() {
        return onGround;
    }

    @Override
    protected double hauteur() {
        return gliding ? 0.6 : sneaking ? 1.5 : 1.8;
    }

    public Pose getPose() {
        return gliding ? Pose.FALL_FLYING : sneaking ? Pose.SNEAKING : Pose.STANDING;
    }

    public float getFallDistance() {
        return fallDistance;
    }

    public void setFallDistance(float distance) {
        fallDistance = distance;
    }

    public Vector getVelocity() {
        return velocity;
    }

    /** Donne une vitesse (annonce un {@link PlayerVelocityEvent} ; annulé, rien ne change). */
    public void setVelocity(Vector v) {
        PlayerVelocityEvent e = Connexions.appeler(new PlayerVelocityEvent(this, v));
        if (!e.isCancelled()) velocity = e.getVelocity();
    }

    // --- Environnement lu dans le monde ---

    public boolean isInWater() {
        return touche(Material.WATER);
    }

    public boolean isInWaterOrBubbleColumn() {
        return isInWater();
    }

    public boolean isInLava() {
        return touche(Material.LAVA);
    }

    /** Une échelle, une liane ou un échafaudage à hauteur des pieds. */
    public boolean isClimbing() {
        return GRIMPABLES.contains(getLocation().getBlock().getType());
    }

    public boolean isRiptiding() {
        return false;
    }

    /** La boîte du joueur occupe-t-elle une case de ce type ? */
    private boolean touche(Material type) {
        BoundingBox b = getBoundingBox();
        World w = getWorld();
        for (int x = (int) Math.floor(b.getMinX()); x < Math.ceil(b.getMaxX()); x++) {
            for (int y = (int) Math.floor(b.getMinY()); y < Math.ceil(b.getMaxY()); y++) {
                for (int z = (int) Math.floor(b.getMinZ()); z < Math.ceil(b.getMaxZ()); z++) {
                    if (w.getType(x, y, z) == type) return true;
                }
            }
        }
        return false;
    }

    // --- État ---

    public GameMode getGameMode() {
        return gameMode;
    }

    /**
     * Change de mode (annonce un {@link PlayerGameModeChangeEvent} ; annulé, rien ne change) ;
     * créatif et spectateur permettent le vol, survie et aventure le retirent.
     */
    public void setGameMode(GameMode mode) {
        if (mode == gameMode || Connexions.appeler(new PlayerGameModeChangeEvent(this)).isCancelled()) return;
        gameMode = mode;
        setAllowFlight(mode == GameMode.CREATIVE || mode == GameMode.SPECTATOR);
        if (mode == GameMode.SPECTATOR) flying = true;
    }

    public boolean getAllowFlight() {
        return allowFlight;
    }

    public void setAllowFlight(boolean allow) {
        allowFlight = allow;
        if (!allow) flying = false;
    }

    public boolean isFlying() {
        return flying;
    }

    public void setFlying(boolean value) {
        flying = value;
    }

    public boolean isGliding() {
        return gliding;
    }

    public void setGliding(boolean value) {
        gliding = value;
    }

    public boolean isSneaking() {
        return sneaking;
    }

    public void setSneaking(boolean value) {
        sneaking = value;
    }

    public boolean isSprinting() {
        return sprinting;
    }

    public void setSprinting(boolean value) {
        sprinting = value;
    }

    public float getWalkSpeed() {
        return walkSpeed;
    }

    public void setWalkSpeed(float value) {
        walkSpeed = value;
    }

    public double getHealth() {
        return health;
    }

    /** Entre 0 et la vie maximale. */
    public void setHealth(double value) {
        if (value < 0 || value > getAttribute(Attribute.MAX_HEALTH).getValue()) {
            throw new IllegalArgumentException("vie hors bornes : " + value);
        }
        health = value;
    }

    public AttributeInstance getAttribute(Attribute attribute) {
        return attributs.get(attribute);
    }

    public int getPing() {
        return ping;
    }

    /** Latence mesurée, en ms (stand-in, pour les tests). */
    public void setPing(int ping) {
        this.ping = ping;
    }

    /** Ticks de jeu depuis la connexion pour {@link Statistic#PLAY_ONE_MINUTE}. */
    public int getStatistic(Statistic statistic) {
        return (int) ((System.currentTimeMillis() - connexionMillis) / 50);
    }

    // --- Objets et effets ---

    public PlayerInventory getInventory() {
        return inventory;
    }

    /** Lève la main qui tient un objet pour s'en servir (bouclier, arc, nourriture). */
    public void startUsingItem(EquipmentSlot hand) {
        activeItem = hand == EquipmentSlot.OFF_HAND ? inventory.getItemInOffHand() : inventory.getItemInMainHand();
    }

    public void clearActiveItem() {
        activeItem = null;
    }

    public boolean isHandRaised() {
        return activeItem != null;
    }

    public ItemStack getActiveItem() {
        return activeItem == null ? new ItemStack(Material.AIR) : activeItem;
    }

    public boolean addPotionEffect(PotionEffect effect) {
        effets.put(effect.getType(), effect);
        return true;
    }

    public void removePotionEffect(PotionEffectType type) {
        effets.remove(type);
    }

    public PotionEffect getPotionEffect(PotionEffectType type) {
        return effets.get(type);
    }

    public boolean hasPotionEffect(PotionEffectType type) {
        return effets.containsKey(type);
    }

    public Collection<PotionEffect> getActivePotionEffects() {
        return List.copyOf(effets.values());
    }

    @Override
    public String toString() {
        return "Player{" + name + "}";
    }
}
