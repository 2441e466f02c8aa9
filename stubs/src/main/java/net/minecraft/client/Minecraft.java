// Stand-in for Minecraft's client singleton: the open screen (on a 1920x1080 window), local player, level, connection, font.
package net.minecraft.client;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.SkinManager;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();
    public Screen screen;
    public LocalPlayer player;
    public ClientLevel level;
    public ClientPacketListener connection;
    public final Font font = new Font();
    public final MouseHandler mouseHandler = new MouseHandler();
    private final SkinManager skinManager = new SkinManager();

    public static Minecraft getInstance() { return INSTANCE; }

    public ClientPacketListener getConnection() { return connection; }

    public SkinManager getSkinManager() { return skinManager; }

    /**
     * A null screen stays null here, while Minecraft may open the title or death screen instead.
     */
    public void setScreen(Screen next) {
        if (screen != null) screen.removed();
        screen = next;
        // Always 1920x1080, not Minecraft's scaled window size.
        if (next != null) next.init(this, 1920, 1080);
    }
}
