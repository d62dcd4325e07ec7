package fr.bravelin.packets;

import com.github.retrooper.packetevents.event.PacketListenerAbstract;
import com.github.retrooper.packetevents.event.PacketListenerPriority;
import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.util.Vector3f;
import com.github.retrooper.packetevents.util.Vector3i;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPlayerBlockPlacement;

import fr.bravelin.Observer;
import fr.bravelin.checks.impl.world.AirPlaceCheck;
import fr.bravelin.checks.impl.world.ScaffoldCheck;
import fr.bravelin.data.PlayerData;
import fr.bravelin.engine.mining.DigTarget;
import fr.bravelin.engine.scaffold.PendingPlace;
import fr.bravelin.engine.scaffold.ScaffoldArbiter;
import fr.bravelin.engine.scaffold.ScaffoldVerdict;
import fr.bravelin.engine.world.AirGrid;

import java.util.Optional;
import java.util.UUID;

/**
 * <h3>Couche paquet du {@code Scaffold}.</h3>
 *
 * <p>Câble {@link WrapperPlayClientPlayerBlockPlacement} à {@link PlayerData} et à {@link ScaffoldCheck} :
 * capture de la géométrie du placement, mise en attente du placement ({@code pendingPlace}) et verdict
 * de cadence via {@link ScaffoldArbiter}. Les joueurs en créatif / spectateur / vol autorisé et les
 * paquets reçus pendant la fenêtre de grâce sont écartés par le gate.
 */
public class PacketPlacementListener extends PacketListenerAbstract {

    private final Observer plugin;
    private final ScaffoldCheck scaffoldCheck;

    public PacketPlacementListener(Observer plugin) {
        // LOW priority on the PacketEvents listener bus, so this listener runs relative to other
        // listeners by that ordering.
        super(PacketListenerPriority.LOW);
        this.plugin = plugin;
        this.scaffoldCheck = plugin.getCheckManager().getScaffoldCheck();
    }

    @Override
    public void onPacketReceive(PacketReceiveEvent event) {
        // Only block-placement packets go on; every other serverbound packet leaves here
        // untouched.
        if (event.getPacketType() != PacketType.Play.Client.PLAYER_BLOCK_PLACEMENT)
            return;

        UUID uuid = event.getUser().getUUID();
        if (uuid == null) return;
        // Restreint aux joueurs couverts.
        if (!plugin.getLicenseManager().isCovered(uuid)) return;
        PlayerData data = plugin.getPlayerDataManager().getPlayerData(uuid);
        if (data == null) return;
        // Fige la plateforme client depuis l'event dès l'arrivée du paquet.
        ClientPlatformResolver.ensureFrozen(event, data);

        // One wall-clock reading is shared by the grace test, the mutation lookup and the check's
        // handle call, so all three see the same instant.
        long now = System.currentTimeMillis();
        // Fenêtre de grâce : juste après une remise à zéro du mouvement (500 ms)...
        boolean graceWindow = now - data.getLastMovementResetMillis() <= 500L;
        // ... ou juste après la connexion (3 s).
        if (now - data.getJoinTime() <= 3000L) {
            graceWindow = true;
        }
        // Vol autorisé, créatif ou spectateur : exempté du Scaffold.
        boolean volOuCreatif = data.getPlayerEnvState().allowFlightOrCreativeOrSpectator();
        WrapperPlayClientPlayerBlockPlacement placeAir =
                new WrapperPlayClientPlayerBlockPlacement(event);
        Vector3i posAir = placeAir.getBlockPosition();
        AirPlaceCheck airPlaceCheck =
                plugin.getCheckManager().getAirPlaceCheck();
        // Capture de la géométrie du rayon de placement, lue directement dans la trame reçue.
        if (airPlaceCheck != null) {
            int ax = posAir.getX(), ay = posAir.getY(), az = posAir.getZ();
            long encodedAir = DigTarget.encode(ax, ay, az);
            // The debug line only reports the result.
            boolean plateformeAir =
                    data.getMiningPlatform() == PlayerData.MINING_PLATFORM_MODERN_JAVA;
            // AirGrid : couverture de la position et mémoire d'air par bloc.
            AirGrid grille = data.getAirGrid();
            boolean couvert = grille.couvre(ax, ay, az);
            boolean appuiAir = grille.estAir(ax, ay, az);
            // Le bloc posé est-il aveuglé par une mutation récente d'un autre joueur ?
            boolean aveuglant = plugin.getBlockMutationTracker().isBlindingFor(
                    data.getWorldToken(), encodedAir, uuid, now);
            // Vecteur de regard à partir de la pose (yaw / pitch).
            double yawRad = Math.toRadians(data.getPoseYaw());
            double pitchRad = Math.toRadians(data.getPosePitch());
            // Unit look vector built from yaw and pitch: yaw 0, pitch 0 gives (0, 0, 1); pitch 90
            // gives (0, -1, 0), straight down. Its length is always 1 because
            // cos²p(sin²y+cos²y)+sin²p = 1.
            double vx = -Math.sin(yawRad) * Math.cos(pitchRad);
            double vy = -Math.sin(pitchRad);
            double vz = Math.cos(yawRad) * Math.cos(pitchRad);
            // Point cliqué (bloc + curseur) relatif aux yeux du joueur.
            Vector3f curseur = placeAir.getCursorPosition();
            double dx = ax + curseur.getX() - data.getPoseX();
            // Eye height is taken as a fixed 1.62 above the pose Y.
            double dy = ay + curseur.getY() - (data.getPoseY() + 1.62);
            double dz = az + curseur.getZ() - data.getPoseZ();
            // Distance from the eye to the clicked point. The direction below is divided by it, so
            // it must be non-zero.
            double norme = Math.sqrt(dx*dx + dy*dy + dz*dz);
            // Angle entre le regard et le point cliqué ; -1 si le point est confondu avec les yeux.
            double angle = norme <= 1e-6 ? -1.0 : Math.toDegrees(Math.acos(
                    Math.max(-1.0, Math.min(1.0, (vx*dx + vy*dy + vz*dz) / norme))));

            plugin.debug(
                    "AIRPLACE-GRILLE couvert=%b air=%b aveuglant=%b plateforme=%b bloc=%d,%d,%d " +
                            "main=%s angle=%.1f dist=%.2f yaw=%.1f pitch=%.1f",
                    couvert, appuiAir, aveuglant, plateformeAir,
                    ax, ay, az, placeAir.getHand(), angle, norme,
                    data.getPoseYaw(), data.getPosePitch());
            // Direction normalisée et angle mis en attente sur le joueur.
            if (norme > 1e-6) {
                data.mettrePoseEnAttente(dx / norme, dy / norme, dz / norme,
                        angle, data.getPoseDeltaRotation());
            }
        }
        // The block position is read again from the same event for the capture and the verdict
        // below.
        WrapperPlayClientPlayerBlockPlacement wrapper = new WrapperPlayClientPlayerBlockPlacement(event);
        Vector3i pos = wrapper.getBlockPosition();
        // Bloc visé, encodé une seule fois pour la capture et le verdict.
        long encoded = DigTarget.encode(pos.getX(), pos.getY(), pos.getZ());

        // Decision seam: pure transition (state, inputs) -> (state, verdict) — engine/scaffold/ScaffoldArbiter.
        ScaffoldArbiter.PacketGate gateIdentite = ScaffoldArbiter.gatePlacePacket(
                data.getMiningPlatform(), graceWindow || volOuCreatif,
                /* placeCaptureActive */ true);
        if (gateIdentite == ScaffoldArbiter.PacketGate.PROCESS) {
            // Placement mis en attente avec la face cliquée et le curseur de la trame.
            Vector3f curseur = wrapper.getCursorPosition();
            // Absent and false are kept apart: isPresent records whether the frame carried the
            // flag at all.
            Optional<Boolean> dansLeBloc = wrapper.getInsideBlock();
            data.setPendingPlace(new PendingPlace(
                    encoded, wrapper.getFaceId(),
                    curseur.getX(), curseur.getY(), curseur.getZ(),
                    dansLeBloc.isPresent(), dansLeBloc.orElse(false),
                    System.nanoTime(), data.getCombatTick()));
        }
        // The second gate uses the real enabled state and decides whether a verdict is produced.
        ScaffoldArbiter.PacketGate gate = ScaffoldArbiter.gatePlacePacket(
                data.getMiningPlatform(), graceWindow || volOuCreatif, scaffoldCheck.isEnabled());
        // GRACE_RESET returns before the verdict, so nothing is added to the per-tick distinct
        // maximum during grace.
        if (gate == ScaffoldArbiter.PacketGate.GRACE_RESET) {
            // Grace: reset the place-rate detector, no verdict.
            data.getPlaceRateDetector().reset();
            return;
        }
        if (gate != ScaffoldArbiter.PacketGate.PROCESS) return;

        ScaffoldVerdict verdict = ScaffoldArbiter.onPlacePacket(
                data.getCombatTick(), encoded, data.getPlaceRateDetector());
        // Max distinct blocks per tick, accumulated regardless of verdict.
        data.accumulateScaffoldMaxDistinctPerTick(data.getPlaceRateDetector().distinctThisTick());

        scaffoldCheck.handle(data, verdict, now);
    }
}
