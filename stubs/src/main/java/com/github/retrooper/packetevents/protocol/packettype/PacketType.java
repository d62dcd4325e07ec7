/*
 * Stand-in de PacketEvents écrit pour les tests et les lancements de ce projet :
 * ce n'est pas la vraie bibliothèque. Seuls les membres que le plug-in appelle y sont.
 */
package com.github.retrooper.packetevents.protocol.packettype;

public final class PacketType {

    private PacketType() {
    }

    public static final class Play {

        private Play() {
        }

        /** Paquets du client vers le serveur, phase PLAY. */
        public enum Client implements PacketTypeCommon {
            PLAYER_FLYING,
            PLAYER_POSITION,
            PLAYER_ROTATION,
            PLAYER_POSITION_AND_ROTATION,
            CLIENT_TICK_END,
            TELEPORT_CONFIRM,
            ENTITY_ACTION,
            PLAYER_INPUT,
            CLICK_WINDOW,
            CLOSE_WINDOW,
            PLAYER_BLOCK_PLACEMENT,
            ANIMATION,
            USE_ITEM,
            PLAYER_DIGGING,
            HELD_ITEM_CHANGE,
            INTERACT_ENTITY,
            PONG,
            PLUGIN_MESSAGE
        }

        /** Paquets du serveur vers le client, phase PLAY. */
        public enum Server implements PacketTypeCommon {
            PLAYER_POSITION_AND_LOOK,
            PLAYER_ROTATION,
            ENTITY_TELEPORT,
            CLOSE_WINDOW,
            RESPAWN,
            RESOURCE_PACK_SEND,
            SHOW_DIALOG,
            CLEAR_DIALOG,
            DEATH_COMBAT_EVENT,
            CONFIGURATION_START,
            JOIN_GAME,
            OPEN_WINDOW,
            OPEN_HORSE_WINDOW,
            OPEN_SIGN_EDITOR,
            OPEN_BOOK,
            ENTITY_METADATA,
            ENTITY_VELOCITY,
            EXPLOSION,
            PING
        }
    }

    public static final class Configuration {

        private Configuration() {
        }

        /** Paquets du client vers le serveur, phase CONFIGURATION. */
        public enum Client implements PacketTypeCommon {
            PLUGIN_MESSAGE
        }
    }
}
