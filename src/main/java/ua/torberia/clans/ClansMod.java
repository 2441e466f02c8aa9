/*
 * Wires the mod into the game's event buses from the mod constructor. Server start creates the
 * clan service and then the atlas service, and stopping shuts them down in reverse order. Every
 * server tick, player tick and item-frame or dropped-item tick is forwarded to those services.
 * Players whom the clan service reports as still having to choose a clan are held in place:
 * breaking, using, attacking, tossing, chatting, taking damage and every command except the bare
 * clan command are canceled. Item frames are also where blank and expansion atlas items are used
 * and where an atlas origin map is selected.
 */
package ua.torberia.clans;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.CommandEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.ServerChatEvent;
import net.neoforged.neoforge.event.entity.item.ItemTossEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@Mod("torberia_clans")
public final class ClansMod {

    /**
     * Mod-bus listeners (creative tab, network registration) and game-bus listeners are all
     * registered here once, when the mod is constructed.
     */
    public ClansMod(IEventBus bus) {
        AtlasItems.register(bus);
        // Player ticks fire on both sides, so only server players are refreshed, and a missing
        // atlas service (before start or after stop) is skipped.
        NeoForge.EVENT_BUS.addListener((PlayerTickEvent.Post event) -> {
            if (event.getEntity() instanceof ServerPlayer player) {
                AtlasService atlas = AtlasService.get(player.server);
                if (atlas != null) atlas.refreshPlayer(player);
            }
        });
        NeoForge.EVENT_BUS.addListener((EntityTickEvent.Post event) -> {
            Entity entity = event.getEntity();
            // This fires for every entity every tick, so client copies and everything other than
            // item frames and dropped items are rejected before the service lookup.
            if (entity.level().isClientSide) return;
            if (!(entity instanceof ItemFrame) && !(entity instanceof ItemEntity)) return;
            AtlasService atlas = AtlasService.get(entity.getServer());
            if (atlas != null) atlas.refreshEntity(entity);
        });
        bus.addListener((BuildCreativeModeTabContentsEvent event) -> {
            if (event.getTabKey().equals(CreativeModeTabs.TOOLS_AND_UTILITIES)) {
                event.accept(AtlasItems.BLANK);
            }
        });
        bus.addListener(ClanNetwork::register);
        NeoForge.EVENT_BUS.addListener((ServerStartedEvent event) -> {
            ClanService.start(event.getServer());
            // The clan service starts before the atlas service, and the stopping handler below
            // reverses that order.
            AtlasService.start(event.getServer());
        });
        NeoForge.EVENT_BUS.addListener((ServerStoppingEvent event) -> {
            AtlasService.stop(event.getServer());
            ClanService.stop(event.getServer());
        });
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedInEvent event) -> {
            if (event.getEntity() instanceof ServerPlayer player) {
                ClanService.get(player.server).connected(player);
            }
        });
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent event) -> {
            if (event.getEntity() instanceof ServerPlayer player) {
                ClanService service = ClanService.get(player.server);
                if (service != null) service.disconnected(player);
            }
        });
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerRespawnEvent event) -> {
            if (event.getEntity() instanceof ServerPlayer player) {
                ClanService.get(player.server).respawn(player);
            }
        });
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post event) -> {
            ClanService.get(event.getServer()).tick();
            AtlasService.get(event.getServer()).tick();
        });
        // Lowest priority lets other listeners act first. Listeners registered this way do not
        // receive events that are already canceled, so the normal-priority frozen-player check
        // below keeps this handler from running for such players.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, (PlayerInteractEvent.EntityInteract event) -> {
            if (!(event.getTarget() instanceof ItemFrame frame) || !event.getEntity().mayBuild()) return;
            if (event.getEntity().isShiftKeyDown() && frame.getItem().is(Items.FILLED_MAP)) {
                CompoundTag tag = AtlasItems.tag(frame.getItem());
                // A map with an id at tile 0,0 is treated as the atlas origin. Shift-clicking its
                // frame selects it on the server, and canceling with SUCCESS keeps the vanilla
                // frame from rotating the map on either side.
                if (tag.hasUUID("id") && tag.getInt("tileX") == 0 && tag.getInt("tileZ") == 0) {
                    if (event.getEntity() instanceof ServerPlayer player) {
                        AtlasService.get(player.server).select(player, frame);
                    }
                    event.setCanceled(true);
                    event.setCancellationResult(InteractionResult.SUCCESS);
                    return;
                }
            }
            // Atlas items are only placed into an empty frame, with a blank or expansion item in
            // hand, and only when the frame's saved data is not marked Fixed.
            if (!frame.getItem().isEmpty()) return;
            ItemStack held = event.getItemStack();
            if (!held.is(AtlasItems.BLANK.get()) && !held.is(AtlasItems.EXPANSION.get())) return;
            if (frame.saveWithoutId(new CompoundTag()).getBoolean("Fixed")) return;
            // On the client the click is always consumed. On the server, a false result from use
            // leaves the event untouched, so normal frame handling continues.
            if (event.getEntity() instanceof ServerPlayer player
                    && !AtlasService.get(player.server).use(player, held, frame.blockPosition(), frame)) return;
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
        });
        NeoForge.EVENT_BUS.addListener(this::commands);
        NeoForge.EVENT_BUS.addListener((BlockEvent.BreakEvent event) -> {
            if (frozen(event.getPlayer())) event.setCanceled(true);
        });
        NeoForge.EVENT_BUS.addListener((PlayerInteractEvent.RightClickBlock event) -> {
            if (frozen(event.getEntity())) event.setCanceled(true);
        });
        NeoForge.EVENT_BUS.addListener((PlayerInteractEvent.RightClickItem event) -> {
            if (frozen(event.getEntity())) event.setCanceled(true);
        });
        NeoForge.EVENT_BUS.addListener((PlayerInteractEvent.EntityInteract event) -> {
            if (frozen(event.getEntity())) event.setCanceled(true);
        });
        NeoForge.EVENT_BUS.addListener((PlayerInteractEvent.LeftClickBlock event) -> {
            if (frozen(event.getEntity())) event.setCanceled(true);
        });
        NeoForge.EVENT_BUS.addListener((AttackEntityEvent event) -> {
            if (frozen(event.getEntity())) event.setCanceled(true);
        });
        NeoForge.EVENT_BUS.addListener((ItemTossEvent event) -> {
            if (frozen(event.getPlayer())) event.setCanceled(true);
        });
        NeoForge.EVENT_BUS.addListener((LivingIncomingDamageEvent event) -> {
            if (event.getEntity() instanceof ServerPlayer player && frozen(player)) event.setCanceled(true);
        });
        NeoForge.EVENT_BUS.addListener((ServerChatEvent event) -> {
            if (frozen(event.getPlayer())) event.setCanceled(true);
        });
        // Commands typed by a frozen player are compared after trimming whitespace. Exactly clan
        // passes, while clan with arguments or any other command is canceled and the player
        // receives a chat message.
        NeoForge.EVENT_BUS.addListener((CommandEvent event) -> {
            CommandSourceStack source = event.getParseResults().getContext().getSource();
            if (source.getEntity() instanceof ServerPlayer player && frozen(player)) {
                String command = event.getParseResults().getReader().getString().strip();
                if (!command.equals("clan")) {
                    event.setCanceled(true);
                    player.sendSystemMessage(Component.literal("Сначала создай клан или вступи в существующий."));
                }
            }
        });
    }
    /**
     * True only for server players on a server whose clan service exists and reports that the
     * player must still choose, so before the service starts nobody is frozen.
     */
    private static boolean frozen(Player player) {
        return player instanceof ServerPlayer serverPlayer && ClanService.get(serverPlayer.server) != null &&
                ClanService.get(serverPlayer.server).mustChoose(serverPlayer);
    }

    private void commands(RegisterCommandsEvent event) {
        event.getDispatcher().register(AtlasCommands.register());
        // Opens the clan interface for the caller. getPlayerOrException makes the command fail for
        // sources that are not players, such as the console.
        event.getDispatcher().register(Commands.literal("clan").executes(context -> {
            ServerPlayer player = context.getSource().getPlayerOrException();
            ClanService.get(player.server).open(player);
            return 1;
        }));
    }
}
