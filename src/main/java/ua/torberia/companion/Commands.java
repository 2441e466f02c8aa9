/*
 * Registers the /torberia command tree, which only sources with permission level 2 can use, and
 * implements its handlers. status reports the config switches, the denied-travel counters and how
 * many recipes are in the torberia namespace. The oil subcommands hand off to Oil to add, locate
 * and remove deposits, and resources places the FEATURES list. ruin calls Ruins.generate on the
 * chunk the source stands in. The radius-based handlers (locate, populate, cleanup, resources)
 * take their chunks from loaded, which returns nothing outside the Overworld, so those commands do
 * nothing elsewhere. resources shares the per-level Progress record with Companion through mark 4.
 */
package ua.torberia.companion;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * Has only static members, and the private constructor at the end prevents instances.
 */
public final class Commands {
    /**
     * Each name is looked up as "torberia:<name>" in the placed-feature registry by the resources
     * command, and placed in this order. Names with no registered feature are skipped.
     */
    public static final String[] FEATURES = {
        "volcanic_layers", "endstone_vein", "sulfur_vein", "quartz_vein",
        "glowstone_vein", "ancient_debris", "clay_vein", "industrial_layers",
        "lead_vein", "nickel_vein", "lithium_vein", "bauxite_vein"
    };

    /**
     * Builds the whole tree on each RegisterCommandsEvent, and Companion adds this method as a
     * listener on the NeoForge bus. The requires check on the root guards every subcommand below
     * it. Brigadier bounds each radius argument: 0 to 16 for locate, 0 to 8 for populate and
     * cleanup, and 0 to 4 for resources. Radius r covers a (2r+1) by (2r+1) square of chunks, so
     * radius 4 covers 9 by 9 = 81 chunks.
     */
    public static void register(RegisterCommandsEvent event) {
        LiteralArgumentBuilder<CommandSourceStack> root = net.minecraft.commands.Commands.literal("torberia").requires(s -> s.hasPermission(2));
        root.then(net.minecraft.commands.Commands.literal("status").executes(c -> {
            CommandSourceStack s = c.getSource();
            s.sendSuccess(() -> Component.literal("TorbeRia Companion 1.6.1 | Ад: "
                + (Settings.BLOCK_NETHER.get() ? "закрыт" : "открыт")
                + " | Энд: " + (Settings.BLOCK_END.get() ? "закрыт" : "открыт")
                + " | нефть: 1 попытка / " + Settings.OIL_CHANCE.get()
                + " чанка; высота адаптивная; сканер проверяет весь чанк."), false);
            // Only recipe ids in the "torberia" namespace are counted.
            RecipeManager manager = s.getServer().getRecipeManager();
            int count = 0;
            for (RecipeHolder<?> recipe : manager.getRecipes()) {
                if (recipe.id().getNamespace().equals("torberia")) {
                    count++;
                }
            }
            s.sendSuccess(() -> Component.literal("TorbeRia blocked travel: nether=" + Companion.NETHER_DENIED.get()
                + ", end=" + Companion.END_DENIED.get()), false);
            // Copied into an effectively final local because the lambda passed to sendSuccess
            // cannot capture count, which the loop reassigns.
            int recipes = count;
            s.sendSuccess(() -> Component.literal("Подключено рецептов TorbeRia: " + recipes), false);
            return 1;
        }));
        // locate with no argument uses radius 8. add runs populate with radius 2 and force set, so
        // it stops after the first chunk where Oil.populate returns true.
        root.then(net.minecraft.commands.Commands.literal("oil")
            .then(net.minecraft.commands.Commands.literal("checkscanner").executes(c -> checkScanner(c.getSource())))
            .then(net.minecraft.commands.Commands.literal("locate").executes(c -> locate(c.getSource(), 8))
                .then(net.minecraft.commands.Commands.argument("radius", IntegerArgumentType.integer(0, 16))
                    .executes(c -> locate(c.getSource(), IntegerArgumentType.getInteger(c, "radius")))))
            .then(net.minecraft.commands.Commands.literal("populate").then(net.minecraft.commands.Commands.argument("radius", IntegerArgumentType.integer(0, 8))
                .executes(c -> populate(c.getSource(), IntegerArgumentType.getInteger(c, "radius"), false))))
            .then(net.minecraft.commands.Commands.literal("add").executes(c -> populate(c.getSource(), 2, true)))
            .then(net.minecraft.commands.Commands.literal("cleanup").then(net.minecraft.commands.Commands.argument("radius", IntegerArgumentType.integer(0, 8))
                .executes(c -> cleanup(c.getSource(), IntegerArgumentType.getInteger(c, "radius"))))));
        root.then(net.minecraft.commands.Commands.literal("resources").then(net.minecraft.commands.Commands.literal("populate")
            .then(net.minecraft.commands.Commands.argument("radius", IntegerArgumentType.integer(0, 4))
                .executes(c -> resources(c.getSource(), IntegerArgumentType.getInteger(c, "radius"))))));
        LiteralArgumentBuilder<CommandSourceStack> ruin = net.minecraft.commands.Commands.literal("ruin");
        // Adds one literal per ruin type. The enhanced for declares a fresh type variable on each
        // pass, so each lambda passes its own name to Ruins.generate.
        for (String type : new String[]{"blaze", "wither", "garden"}) {
            ruin.then(net.minecraft.commands.Commands.literal(type).executes(c -> {
                CommandSourceStack source = c.getSource();
                BlockPos pos = BlockPos.containing(source.getPosition());
                // Shifting a block coordinate right by 4 floor-divides it by 16, so x = -1 gives
                // chunk -1 and x = 17 gives chunk 1. getChunkNow returns null for a chunk that is
                // not loaded, and then no ruin is attempted.
                LevelChunk chunk = source.getLevel().getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
                boolean ok = chunk != null && Ruins.generate(source.getLevel(), chunk, type);
                source.sendSuccess(() -> Component.literal(ok
                    ? "TorbeRia: руина размещена на подходящей поверхности в текущем чанке."
                    : "TorbeRia: здесь нет ровной свободной площадки. Переместитесь на открытую часть острова."), false);
                // The command result is 1 only when a ruin was placed.
                return ok ? 1 : 0;
            }));
        }
        root.then(ruin);
        event.getDispatcher().register(root);
    }

    /**
     * Gathers the already loaded chunks in the square around the source, with dx and dz each
     * running from -radius to radius. Chunks that are not loaded are skipped and are neither
     * loaded nor generated. Radius 0 yields at most the source's own chunk, and outside the
     * Overworld the list is empty.
     */
    private static List<LevelChunk> loaded(CommandSourceStack source, int radius) {
        ArrayList<LevelChunk> out = new ArrayList<>();
        if (source.getLevel().dimension() != Level.OVERWORLD) {
            return out;
        }
        BlockPos origin = BlockPos.containing(source.getPosition());
        int cx = origin.getX() >> 4;
        int cz = origin.getZ() >> 4;
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                LevelChunk chunk = source.getLevel().getChunkSource().getChunkNow(cx + dx, cz + dz);
                if (chunk != null) {
                    out.add(chunk);
                }
            }
        }
        return out;
    }

    /**
     * Runs Oil.populate on each loaded chunk and counts the chunks where it returns true. With
     * force set, the loop stops at the first such chunk, so at most one deposit is added and
     * scanned counts only the chunks visited up to that point. The message is also broadcast to
     * operators (the true flag), and the result is the created count.
     */
    private static int populate(CommandSourceStack source, int radius, boolean force) {
        int created = 0;
        int scanned = 0;
        for (LevelChunk chunk : loaded(source, radius)) {
            scanned++;
            if (!Oil.populate(source.getLevel(), chunk, force)) {
                continue;
            }
            created++;
            if (force) {
                break;
            }
        }
        int n = created;
        int total = scanned;
        source.sendSuccess(() -> Component.literal("TorbeRia: добавлено нефтяных залежей " + n
            + ", обработано загруженных чанков " + total + ". Повторный вызов не дублирует залежи."), true);
        return created;
    }

    /**
     * Picks the deposit from Oil.deposits that is nearest the source by squared distance. Squared
     * distance ranks positions the same way as true distance. The strict less-than keeps the first
     * of several equally near deposits in scan order. When no loaded chunk in range has a deposit,
     * it sends a failure and returns 0.
     */
    private static int locate(CommandSourceStack source, int radius) {
        BlockPos best = null;
        double distance = Double.MAX_VALUE;
        BlockPos origin = BlockPos.containing(source.getPosition());
        for (LevelChunk chunk : loaded(source, radius)) {
            for (BlockPos pos : Oil.deposits(chunk)) {
                double d = pos.distSqr(origin);
                if (d < distance) {
                    distance = d;
                    best = pos;
                }
            }
        }
        if (best == null) {
            source.sendFailure(Component.literal("TorbeRia: в загруженных чанках этого радиуса залежей не найдено. "
                + "Это не проверка всего мира. Для старых островов: /torberia oil populate 4."));
            return 0;
        }
        BlockPos pos = best;
        source.sendSuccess(() -> Component.literal("TorbeRia: ближайшая нефтяная залежь "
            + pos.getX() + " " + pos.getY() + " " + pos.getZ() + ". Проложите промышленную трубу от качалки до этого блока."), false);
        return 1;
    }

    /**
     * Takes the block entity at the block the source is in and calls its public hasOil(BlockPos)
     * method by reflection, so the scanner's class is never named here. Only Boolean.TRUE counts
     * as found, and null or any other value counts as none. A missing method, or an exception
     * thrown inside it, is a ReflectiveOperationException and is reported as an unsupported
     * scanner.
     */
    private static int checkScanner(CommandSourceStack source) {
        BlockPos pos = BlockPos.containing(source.getPosition());
        BlockEntity be = source.getLevel().getBlockEntity(pos);
        if (be == null) {
            source.sendFailure(Component.literal("TorbeRia: в указанной точке нет сканера TFMG."));
            return 0;
        }
        try {
            Method method = be.getClass().getMethod("hasOil", BlockPos.class);
            boolean found = Boolean.TRUE.equals(method.invoke(be, pos));
            source.sendSuccess(() -> Component.literal("TorbeRia: проверка сканера по всем высотам текущего чанка: "
                + (found ? "залежь найдена" : "залежей нет")), false);
            return found ? 1 : 0;
        } catch (ReflectiveOperationException ex) {
            source.sendFailure(Component.literal("TorbeRia: это не поддерживаемый сканер TFMG 1.2.3a."));
            return 0;
        }
    }

    /**
     * Adds up the counts Oil.cleanupBelow returns for each loaded chunk and returns the total. The
     * message is broadcast to operators.
     */
    private static int cleanup(CommandSourceStack source, int radius) {
        int changed = 0;
        for (LevelChunk chunk : loaded(source, radius)) {
            changed += Oil.cleanupBelow(source.getLevel(), chunk);
        }
        int n = changed;
        source.sendSuccess(() -> Component.literal("TorbeRia: удалено нефтяных блоков TFMG ниже Y=16: " + n
            + ". Очищены только загруженные чанки выбранного радиуса."), true);
        return changed;
    }

    /**
     * Places the TorbeRia resource features into loaded Overworld chunks that do not yet carry mark
     * 4.
     */
    private static int resources(CommandSourceStack source, int radius) {
        ServerLevel level = source.getLevel();
        Registry<PlacedFeature> registry = level.registryAccess().registryOrThrow(Registries.PLACED_FEATURE);
        int processed = 0;
        for (LevelChunk chunk : loaded(source, radius)) {
            long key = chunk.getPos().toLong();
            // Fetches the level's Progress record, the same record Companion.tick marks for newly
            // generated chunks.
            Progress history = Progress.get(level);
            // Mark 4 records that the chunk already has its resource veins.
            if (history.has(key, 4)) {
                continue;
            }
            // Requires the whole 3 by 3 block of chunks centred on this one to be loaded. A chunk
            // that fails this is left unmarked, so a later call made while its neighbours are
            // loaded can still process it.
            boolean safe = true;
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    if (level.getChunkSource().getChunkNow(chunk.getPos().x + dx, chunk.getPos().z + dz) == null) {
                        safe = false;
                    }
                }
            }
            if (!safe) {
                continue;
            }
            // Seeds from the world seed and the packed chunk position, so a given chunk in a given
            // world always gets the same random sequence. Every feature in the list draws from
            // this one source in order, so reordering FEATURES changes where each vein lands.
            RandomSource random = RandomSource.create(level.getSeed() ^ key ^ 0x564f58524f434bL);
            for (String feature : FEATURES) {
                PlacedFeature entry = registry.get(ResourceLocation.parse("torberia:" + feature));
                if (entry != null) {
                    // Places from the chunk's minimum corner at y = 0, subject to the feature's
                    // biome check. The returned success flag is ignored.
                    entry.placeWithBiomeCheck(level, level.getChunkSource().getGenerator(), random, chunk.getPos().getWorldPosition());
                }
            }
            // The mark is set even when no listed feature exists in the registry, so this command
            // never revisits the chunk.
            history.mark(key, 4);
            processed++;
        }
        int n = processed;
        source.sendSuccess(() -> Component.literal("TorbeRia: ресурсные жилы добавлены в " + n
            + " старых чанков. Нужны загруженные соседние чанки. Повторная генерация в них отключена."), true);
        return processed;
    }

    private Commands() {}
}
