// Stand-in host: builds the island world, loads both mods with their buses, runs the server and a console for tries and tests.
package standin;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.drmangotea.tfmg.TfmgBlocks;
import com.mojang.authlib.GameProfile;

import fr.xephi.authme.api.v3.AuthMeApi;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.ServerChatEvent;
import net.neoforged.neoforge.event.entity.EntityTravelToDimensionEvent;
import net.neoforged.neoforge.event.entity.item.ItemTossEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

import ua.torberia.clans.ClanNetwork;
import ua.torberia.clans.ClansMod;
import ua.torberia.clans.client.ClansClient;
import ua.torberia.companion.Companion;

public final class Host {
    private static final List<ResourceKey<? extends Registry<?>>> REGISTRIES = List.of(Registries.BLOCK, Registries.ITEM,
            Registries.RECIPE_SERIALIZER, Registries.FEATURE, Registries.PLACEMENT_MODIFIER_TYPE);
    public static List<ItemStack> toolsTab;
    private static ModContainer companion;
    private final Islands islands;
    private final MinecraftServer.World world;
    private final Map<String, ServerPlayer> players = new HashMap<>();
    private MinecraftServer server;

    public Host(long seed) {
        loadMods();
        islands = new Islands(seed);
        world = new MinecraftServer.World(seed, islands, (region, chunk) -> Worldgen.decorate(region, chunk.getPos()));
    }

    // Loads the mods once per process, as the game does: their constructors, then registration and setup events.
    private static synchronized void loadMods() {
        if (toolsTab != null) return;
        for (String id : List.of("minecraft", "neoforge", "authme", "create", "tfmg", "torberia_clans", "torberia_companion")) ModList.get().add(id);
        for (String id : List.of("create:brass_ingot", "create:precision_mechanism")) {
            BuiltInRegistries.ITEM.register(ResourceLocation.parse(id), new Item(new Item.Properties()));
        }
        TfmgBlocks.register();
        IEventBus clans = BusBuilder.builder().build(), companionBus = BusBuilder.builder().build();
        new ClansMod(clans);
        new ClansClient(clans);
        companion = new ModContainer(Companion.ID);
        new Companion(companionBus, companion);
        for (IEventBus bus : List.of(clans, companionBus)) for (var key : REGISTRIES) bus.post(new RegisterEvent(key));
        Worldgen.registerPlacedFeatures();
        BuildCreativeModeTabContentsEvent tools = new BuildCreativeModeTabContentsEvent(CreativeModeTabs.TOOLS_AND_UTILITIES);
        for (IEventBus bus : List.of(clans, companionBus)) {
            bus.post(tools);
            bus.post(new RegisterPayloadHandlersEvent());
        }
        Client.postKeyMappings(clans);
        toolsTab = tools.entries();
    }

    public MinecraftServer start() {
        companion.reloadConfigs();
        server = new MinecraftServer(world);
        server.overworld().setDefaultSpawnPos(islands.spawn());
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));
        return server;
    }

    public void stop() {
        for (String name : List.copyOf(players.keySet())) leave(name);
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(server));
        server.saveAll();
        server = null;
    }

    public MinecraftServer server() { return server; }

    public ServerPlayer player(String name) { return players.get(name); }

    public ServerPlayer join(String name) {
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        ServerPlayer before = world.players.get(id);
        ServerLevel level = before == null ? server.overworld() : server.getLevel(before.level().dimension());
        ServerPlayer player = new ServerPlayer(server, level, new GameProfile(id, name));
        BlockPos spawn = server.overworld().getSharedSpawnPos();
        player.setPos(spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5);
        // Only position, inventory and respawn point carry over from the earlier session, unlike
        // the game, which restores the player's whole saved data such as health and experience.
        if (before != null) {
            player.setPos(before.position().x, before.position().y, before.position().z);
            for (int i = 0; i < before.getInventory().getContainerSize(); i++) player.getInventory().setItem(i, before.getInventory().getItem(i));
            player.setRespawnPosition(before.getRespawnDimension(), before.getRespawnPosition(), 0, true, false);
        }
        return enter(name, player, new PlayerEvent.PlayerLoggedInEvent(player));
    }

    private ServerPlayer enter(String name, ServerPlayer player, Event event) {
        player.serverLevel().addFreshEntity(player);
        server.getPlayerList().getPlayers().add(player);
        world.players.put(player.getUUID(), player);
        players.put(name, player);
        if (PacketDistributor.client == null || PacketDistributor.client.getUUID().equals(player.getUUID())) Client.attach(player);
        NeoForge.EVENT_BUS.post(event);
        return player;
    }

    public void leave(String name) {
        ServerPlayer player = players.remove(name);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        player.disconnect();
        player.serverLevel().removeEntity(player);
        server.getPlayerList().getPlayers().remove(player);
        AuthMeApi.getInstance().logout(player.getUUID());
        if (PacketDistributor.client == player) Client.detach();
    }

    public void login(String name) { AuthMeApi.getInstance().forceLogin(players.get(name).getUUID()); }

    public void logout(String name) { AuthMeApi.getInstance().logout(players.get(name).getUUID()); }

    public void op(String name) { server.getPlayerList().op(players.get(name).getUUID()); }

    public void tick(int times) {
        for (int i = 0; i < times; i++) {
            server.tick();
            Client.tick();
        }
    }

    public int command(String command) { return server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), command); }

    public int command(String name, String command) {
        return server.getCommands().performPrefixedCommand(server.commandSource(players.get(name)), command);
    }

    public void give(String name, ItemStack stack) {
        if (!players.get(name).getInventory().add(stack)) players.get(name).drop(stack, false);
    }

    public void select(String name, int slot) { players.get(name).getInventory().selected = slot; }

    public InteractionResult use(String name) {
        ServerPlayer player = players.get(name);
        var event = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickItem(player, InteractionHand.MAIN_HAND));
        if (event.isCanceled()) return event.getCancellationResult();
        InteractionResultHolder<ItemStack> result = player.getMainHandItem().getItem().use(player.level(), player, InteractionHand.MAIN_HAND);
        player.setItemInHand(InteractionHand.MAIN_HAND, result.getObject());
        return result.getResult();
    }

    public ItemFrame placeFrame(BlockPos pos, boolean fixed) {
        ItemFrame frame = new ItemFrame(server.overworld(), pos, fixed);
        server.overworld().addFreshEntity(frame);
        return frame;
    }

    // Right-click on an entity: the event first, then the frame's own handling (an empty frame takes one of the held item).
    public InteractionResult interact(String name, Entity target, boolean shift) {
        ServerPlayer player = players.get(name);
        player.setShiftKeyDown(shift);
        var event = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(player, InteractionHand.MAIN_HAND, target));
        player.setShiftKeyDown(false);
        if (event.isCanceled()) return event.getCancellationResult();
        ItemStack held = player.getMainHandItem();
        if (!(target instanceof ItemFrame frame) || !frame.getItem().isEmpty() || held.isEmpty()) return InteractionResult.PASS;
        ItemStack placed = held.copy();
        placed.setCount(1);
        frame.setItem(placed);
        held.shrink(1);
        return InteractionResult.SUCCESS;
    }

    public ItemStack craft(List<ItemStack> grid) {
        CraftingInput input = CraftingInput.of(3, 3, grid);
        return server.getRecipeManager().getRecipeFor(input, server.overworld())
                .map(recipe -> recipe.assemble(input, server.registryAccess())).orElse(ItemStack.EMPTY);
    }

    public void move(String name, double x, double y, double z) { players.get(name).setPos(x, y, z); }

    public boolean travel(String name, ResourceKey<Level> dimension) {
        ServerPlayer player = players.get(name);
        if (NeoForge.EVENT_BUS.post(new EntityTravelToDimensionEvent(player, dimension)).isCanceled()) return false;
        BlockPos spawn = server.overworld().getSharedSpawnPos();
        // Every dimension is entered at the overworld's spawn coordinates, unlike the game, which
        // places travellers by portal search or on the End platform.
        player.teleportTo(server.getLevel(dimension), spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5, 0, 0);
        return true;
    }

    // A respawn makes a new player object at the respawn point, as the game does.
    public ServerPlayer respawn(String name) {
        ServerPlayer old = players.get(name);
        ServerLevel level = server.getLevel(old.getRespawnDimension());
        ServerPlayer player = new ServerPlayer(server, level, old.getGameProfile());
        BlockPos at = old.getRespawnPosition() != null ? old.getRespawnPosition() : server.overworld().getSharedSpawnPos();
        player.setPos(at.getX() + 0.5, at.getY(), at.getZ() + 0.5);
        player.setRespawnPosition(old.getRespawnDimension(), old.getRespawnPosition(), 0, true, false);
        old.discard();
        server.getPlayerList().getPlayers().remove(old);
        if (PacketDistributor.client == old) PacketDistributor.client = null;
        return enter(name, player, new PlayerEvent.PlayerRespawnEvent(player));
    }

    public boolean chat(String name, String text) {
        ServerPlayer player = players.get(name);
        if (NeoForge.EVENT_BUS.post(new ServerChatEvent(player, text)).isCanceled()) return false;
        for (ServerPlayer other : server.getPlayerList().getPlayers()) other.sendSystemMessage(Component.literal("<" + name + "> " + text));
        return true;
    }

    public boolean breakBlock(String name, BlockPos pos) {
        ServerPlayer player = players.get(name);
        if (NeoForge.EVENT_BUS.post(new PlayerInteractEvent.LeftClickBlock(player, pos)).isCanceled()) return false;
        if (NeoForge.EVENT_BUS.post(new BlockEvent.BreakEvent(player.level(), pos, player)).isCanceled()) return false;
        // The block just becomes air and drops nothing, unlike the game, where a player breaking a
        // block in survival drops its loot.
        return player.serverLevel().setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
    }

    public boolean rightClickBlock(String name, BlockPos pos) {
        return !NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(players.get(name), InteractionHand.MAIN_HAND, pos)).isCanceled();
    }

    public boolean attack(String name, Entity target) {
        return !NeoForge.EVENT_BUS.post(new AttackEntityEvent(players.get(name), target)).isCanceled();
    }

    public boolean damage(String name, float amount) {
        ServerPlayer player = players.get(name);
        if (NeoForge.EVENT_BUS.post(new LivingIncomingDamageEvent(player)).isCanceled()) return false;
        // Health falls by the raw amount, without the armour reduction the game applies to
        // incoming damage.
        player.setHealth(player.getHealth() - amount);
        return true;
    }

    public boolean toss(String name) {
        ServerPlayer player = players.get(name);
        ItemStack held = player.getMainHandItem();
        ItemEntity entity = new ItemEntity(player.level(), player.position().x, player.position().y + 1.3, player.position().z, held);
        if (NeoForge.EVENT_BUS.post(new ItemTossEvent(entity, player)).isCanceled()) return false;
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        player.serverLevel().addFreshEntity(entity);
        return true;
    }

    public static List<String> tooltip(ItemStack stack) {
        List<Component> lines = stack.getTooltipLines(Item.TooltipContext.EMPTY, TooltipFlag.NORMAL);
        NeoForge.EVENT_BUS.post(new ItemTooltipEvent(stack, lines));
        return lines.stream().map(Component::getString).toList();
    }

    public BlockState block(BlockPos pos) { return server.overworld().getBlockState(pos); }

    // Places a TFMG oil scanner where the player stands, as `/torberia oil checkscanner` expects.
    public BlockPos placeScanner(String name) {
        ServerPlayer player = players.get(name);
        Worldgen.placeScanner(player.serverLevel(), player.blockPosition());
        return player.blockPosition();
    }

    // Prints what each player and the console received since the last call, counted per list, so a respawned player starts again.
    private final Map<Object, Integer> printed = new IdentityHashMap<>();

    private void report() {
        show("console", server.consoleOutput, server.consoleOutput.stream().map(Component::getString).toList());
        for (var entry : players.entrySet()) {
            ServerPlayer player = entry.getValue();
            show(entry.getKey() + " chat", player.messages, player.messages.stream().map(Component::getString).toList());
            show(entry.getKey() + " action bar", player.actionBar, player.actionBar.stream().map(Component::getString).toList());
            show(entry.getKey() + " payload", player.inbox, player.inbox.stream().map(CustomPacketPayload::toString).toList());
        }
    }

    private void show(String label, Object source, List<String> lines) {
        int from = printed.getOrDefault(source, 0);
        for (int i = from; i < lines.size(); i++) System.out.println("[" + label + "] " + lines.get(i));
        printed.put(source, lines.size());
    }

    private ItemStack item(String id, int count) {
        Item item = BuiltInRegistries.ITEM.get(ResourceLocation.parse(id));
        return new ItemStack(item, count);
    }

    private void run(String line) throws InterruptedException {
        String[] words = line.strip().split(" ");
        String rest = words.length > 1 ? line.strip().substring(words[0].length() + 1) : "";
        switch (words[0]) {
            case "join" -> join(words[1]);
            case "leave" -> leave(words[1]);
            case "login" -> login(words[1]);
            case "logout" -> logout(words[1]);
            case "op" -> op(words[1]);
            case "as" -> command(words[1], rest.substring(words[1].length() + 1));
            case "tick" -> {
                for (int i = Integer.parseInt(words[1]); i > 0; i--) {
                    tick(1);
                    Thread.sleep(50);
                }
            }
            case "screen" -> System.out.println(Client.screen());
            case "click" -> System.out.println(Client.click(rest) ? "clicked" : "no such button");
            case "type" -> Client.type(Integer.parseInt(words[1]), rest.substring(words[1].length() + 1));
            case "key" -> Client.key(words[1]);
            case "close" -> Client.close();
            case "give" -> give(words[1], item(words[2], words.length > 3 ? Integer.parseInt(words[3]) : 1));
            case "select" -> select(words[1], Integer.parseInt(words[2]));
            case "use" -> System.out.println(use(words[1]));
            case "frame" -> {
                ServerPlayer player = players.get(words[1]);
                ItemFrame frame = placeFrame(player.blockPosition().offset(1, 1, 0), false);
                System.out.println(interact(words[1], frame, false) + " frame at " + frame.blockPosition());
            }
            case "shiftframe" -> server.overworld().getAllEntities().stream().filter(ItemFrame.class::isInstance).findFirst()
                    .ifPresent(frame -> System.out.println(interact(words[1], frame, true)));
            case "craft" -> {
                ServerPlayer player = players.get(words[1]);
                List<ItemStack> grid = new ArrayList<>();
                for (int i = 0; i < 9; i++) grid.add(i == 4 ? player.getMainHandItem() : item(words[2], 1));
                ItemStack result = craft(grid);
                System.out.println("crafted " + result);
                if (!result.isEmpty()) {
                    player.setItemInHand(InteractionHand.MAIN_HAND, result);
                }
            }
            case "action" -> {
                String[] f = (rest.substring(words[1].length() + 1) + " - - - - 0").split(" ");
                for (int i = 1; i < 5; i++) if (f[i].equals("-")) f[i] = "";
                PacketDistributor.sendToServerAs(players.get(words[1]), new ClanNetwork.Action(f[0], f[1], f[2], f[3], f[4], Integer.parseInt(f[5])));
            }
            case "tooltip" -> tooltip(players.get(words[1]).getMainHandItem()).forEach(System.out::println);
            case "hand" -> System.out.println(players.get(words[1]).getMainHandItem());
            case "tp" -> move(words[1], Double.parseDouble(words[2]), Double.parseDouble(words[3]), Double.parseDouble(words[4]));
            case "travel" -> System.out.println(travel(words[1], words[2].equals("nether") ? Level.NETHER : words[2].equals("end") ? Level.END : Level.OVERWORLD));
            case "respawn" -> respawn(words[1]);
            case "chat" -> System.out.println(chat(words[1], rest.substring(words[1].length() + 1)));
            case "scanner" -> System.out.println("scanner at " + placeScanner(words[1]));
            case "where" -> System.out.println(players.get(words[1]).level().dimension().location() + " " + players.get(words[1]).position());
            case "restart" -> {
                stop();
                start();
            }
            default -> command(line.strip());
        }
    }

    public static void main(String[] args) throws Exception {
        Host host = new Host(args.length > 0 ? Long.parseLong(args[0]) : 20261215L);
        host.start();
        System.out.println("Island world started; spawn " + host.server.overworld().getSharedSpawnPos() + ". Type 'stop' to quit.");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.isBlank() || line.startsWith("#")) continue;
            if (line.strip().equals("stop")) break;
            System.out.println("> " + line);
            try {
                host.run(line);
            } catch (RuntimeException exception) {
                System.out.println("error: " + exception);
            }
            host.report();
        }
        host.stop();
    }
}
