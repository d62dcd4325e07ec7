/*
 * Stand-in de PacketEvents écrit pour les tests et les lancements de ce projet :
 * ce n'est pas la vraie bibliothèque. Seuls les membres que le plug-in appelle y sont.
 */
package com.github.retrooper.packetevents.wrapper.configuration.client;

import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

/** Un message de plug-in du client en phase CONFIGURATION : un canal et ses octets. */
public class WrapperConfigClientPluginMessage extends PacketWrapper<WrapperConfigClientPluginMessage> {

    private final String channelName;
    private final byte[] data;

    public WrapperConfigClientPluginMessage(String channelName, byte[] data) {
        super(PacketType.Configuration.Client.PLUGIN_MESSAGE);
        this.channelName = channelName;
        this.data = data;
    }

    public WrapperConfigClientPluginMessage(PacketReceiveEvent event) {
        this(event.porte(WrapperConfigClientPluginMessage.class));
    }

    private WrapperConfigClientPluginMessage(WrapperConfigClientPluginMessage source) {
        this(source.channelName, source.data.clone());
    }

    public String getChannelName() {
        return channelName;
    }

    public byte[] getData() {
        return data;
    }
}
