/*
 * Client entry point: adds tile tooltips to filled maps, registers the menu key, and installs the
 * ClanNetwork callbacks that route incoming views to the clan, dashboard and atlas screens. A
 * mandatory clan view is remembered and reopened on each client tick while no other screen is
 * shown. It stays remembered until a non-mandatory clan view or any dashboard view arrives, or the
 * client logs out.
 */
package ua.torberia.clans.client;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.world.item.Items;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import ua.torberia.clans.AtlasItems;
import ua.torberia.clans.ClanNetwork;

@Mod(value = "torberia_clans", dist = Dist.CLIENT)
public final class ClansClient {
    private ClanNetwork.View required;
    private final KeyMapping openMenu = new KeyMapping("key.torberia_clans.open", 75, "key.categories.torberia_clans");

    public ClansClient(IEventBus bus) {
        NeoForge.EVENT_BUS.addListener((ItemTooltipEvent event) -> {
            if (event.getItemStack().is(Items.FILLED_MAP)) {
                AtlasItems.tileTooltip(event.getItemStack(), event.getToolTip());
            }
        });
        bus.addListener((RegisterKeyMappingsEvent event) -> event.register(openMenu));
        // An open clan screen is updated in place rather than replaced; otherwise a new one is
        // opened.
        ClanNetwork.client = view -> {
            required = view.mandatory() ? view : null;
            Minecraft minecraft = Minecraft.getInstance();
            Screen current = minecraft.screen;
            if (current instanceof ClanScreen screen) screen.accept(view);
            else minecraft.setScreen(new ClanScreen(view));
        };
        ClanNetwork.dashboardClient = view -> {
            required = null; Minecraft minecraft = Minecraft.getInstance();
            Screen current = minecraft.screen;
            if (current instanceof ClanDashboard dashboard) dashboard.accept(view);
            else if (view.open()) minecraft.setScreen(new ClanDashboard(view));
        };
        // Map data is dropped unless a dashboard is currently open.
        ClanNetwork.mapClient = map -> {
            Screen current = Minecraft.getInstance().screen;
            if (current instanceof ClanDashboard dashboard) dashboard.acceptMap(map);
        };
        ClanNetwork.atlasClient = view -> {
            Minecraft minecraft = Minecraft.getInstance();
            Screen current = minecraft.screen;
            // An atlas view updates the open screen only when it matches. A new screen is opened
            // only when the view asks to open and not to close.
            if (current instanceof AtlasTargetScreen screen && screen.matches(view)) screen.accept(view);
            else if (view.open() && !view.close()) minecraft.setScreen(new AtlasTargetScreen(view));
        };
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut event) -> required = null);
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post event) -> {
            Minecraft minecraft = Minecraft.getInstance();
            // Every queued key press is drained each tick, and an open request is sent only while
            // in a world with no screen shown.
            while (openMenu.consumeClick()) {
                if (minecraft.player != null && minecraft.getConnection() != null && minecraft.screen == null) {
                    PacketDistributor.sendToServer(new ClanNetwork.Action("open", "", "", "", "", 0));
                }
            }
            // The mandatory screen waits while the player is dead, so it does not replace the
            // death screen.
            if (required != null && minecraft.player != null && minecraft.level != null
                    && minecraft.getConnection() != null && minecraft.player.isAlive() && minecraft.screen == null) {
                minecraft.setScreen(new ClanScreen(required));
            }
        });
    }

}
