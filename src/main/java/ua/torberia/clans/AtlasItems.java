/*
 * Registers two single-stack kit items and a crafting serializer for the upgrade recipe, and keeps
 * each atlas's state in a "torberia_atlas" compound inside the stack's custom data component. The
 * two tag helpers are the read and write paths for that compound, and the tooltip and the recipe
 * both go through them. A right-click on a kit is passed to AtlasService on the server only.
 * register must be given the event bus so that both deferred registers attach.
 */
package ua.torberia.clans;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.SimpleCraftingRecipeSerializer;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class AtlasItems {
    /**
     * Entries in these registers exist only after register(bus) has attached them to the event
     * bus.
     */
    static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("torberia_clans");
    static final DeferredRegister<RecipeSerializer<?>> RECIPES = DeferredRegister.create(Registries.RECIPE_SERIALIZER, "torberia_clans");
    /**
     * BLANK and EXPANSION are the same class and take the same use path; the flag only changes
     * their tooltip.
     */
    public static final DeferredItem<Item> BLANK = ITEMS.register("island_atlas", () -> new Kit(false));
    public static final DeferredItem<Item> EXPANSION = ITEMS.register("atlas_expansion", () -> new Kit(true));
    public static final DeferredHolder<RecipeSerializer<?>, SimpleCraftingRecipeSerializer<AtlasUpgradeRecipe>> UPGRADE = RECIPES.register("atlas_upgrade", () -> new SimpleCraftingRecipeSerializer<>(AtlasUpgradeRecipe::new));

    public static void register(IEventBus bus) {
        ITEMS.register(bus);
        RECIPES.register(bus);
    }

    /**
     * Works on a copy of the custom data, so edits change the stack only once written back with
     * the two-argument tag. A missing compound reads as empty, so getInt gives 0 and hasUUID gives
     * false.
     */
    public static CompoundTag tag(ItemStack stack) {
        return stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag().getCompound("torberia_atlas");
    }

    static void tag(ItemStack stack, CompoundTag value) {
        // Replaces only the "torberia_atlas" entry, so other custom data keys on the stack are
        // kept.
        CustomData.update(DataComponents.CUSTOM_DATA, stack, root -> root.put("torberia_atlas", value));
    }

    public static String position(int x, int z, int level) {
        // Level is clamped to 1..3, so the radius is 0..2 and the grid is 1×1, 3×3 or 5×5 parts.
        // For example, level 2 with x=1 and z=-1 gives radius 1, the third letter and row 1. Any
        // part outside the radius gives "?".
        int radius = Math.clamp(level, 1, 3) - 1;
        if (x < -radius || x > radius || z < -radius || z > radius) return "?";
        return "АБВГД".substring(x + radius,x + radius + 1) + (z + radius + 1);
    }

    public static void tileTooltip(ItemStack stack, List<Component> lines) {
        CompoundTag tag = tag(stack);
        // Stacks whose tag has no "id" UUID get no atlas lines at all.
        if (!tag.hasUUID("id")) return;
        lines.add(Component.literal("Атлас " + tag.getUUID("id").toString().substring(0,8)).withStyle(ChatFormatting.AQUA));
        lines.add(Component.literal("Север ↑ · 1 клетка = 512 блоков").withStyle(ChatFormatting.GRAY));
        lines.add(Component.literal("Центр части: X " + tag.getInt("x") + " · Z " + tag.getInt("z")).withStyle(ChatFormatting.GRAY));
        lines.add(Component.literal("Схема островов · без построек и игроков").withStyle(ChatFormatting.DARK_GRAY));
        // scanEndsAt is wall-clock milliseconds; if the key is absent it reads 0, remaining is
        // negative and no scan line is shown.
        long remaining = tag.getLong("scanEndsAt") - System.currentTimeMillis();
        if (remaining > 0) lines.add(Component.literal("Сканирование территории · осталось " + AtlasScan.duration(remaining)).withStyle(ChatFormatting.AQUA));
        // Upgrade hints appear only on the centre part, the only one the upgrade recipe accepts.
        if (tag.getInt("tileX") == 0 && tag.getInt("tileZ") == 0) {
            lines.add(Component.literal("Shift + ПКМ в рамке: следующая цель поиска").withStyle(ChatFormatting.AQUA));
            lines.add(Component.literal("Уровень " + tag.getInt("level") + " · центральная часть для улучшения").withStyle(ChatFormatting.GOLD));
            // Level 1 names the brass ingredient and level 2 the mechanism, matching the items
            // AtlasUpgradeRecipe checks for.
            if (tag.getInt("level") < 3) lines.add(Component.literal("Верстак: эта карта в центре, вокруг 8 " + (tag.getInt("level") == 1 ? "латунных слитков" : "точных механизмов")).withStyle(ChatFormatting.GRAY));
        }
    }

    private static final class Kit extends Item {
        private final boolean expansion;
        Kit(boolean expansion) {
            super(new Properties().stacksTo(1));
            this.expansion = expansion;
        }

        @Override
        public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
            ItemStack stack = player.getItemInHand(hand);
            // The client reports success without calling the service; the server alone decides the
            // outcome.
            if (level.isClientSide) return InteractionResultHolder.success(stack);
            if (player instanceof ServerPlayer serverPlayer) {
                AtlasService service = AtlasService.get(serverPlayer.server);
                // The hand is read again because the service may have changed what the player
                // holds.
                if (service != null && service.use(serverPlayer, stack, player.blockPosition(), null)) {
                    return InteractionResultHolder.consume(player.getItemInHand(hand));
                }
            }
            return InteractionResultHolder.fail(stack);
        }

        @Override
        public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> lines, TooltipFlag flags) {
            lines.add(Component.literal(expansion ? "ПКМ: вернуть центр и получить новые части" : "ПКМ: привязать атлас к этой точке")
                    .withStyle(ChatFormatting.AQUA));
            lines.add(Component.literal("Можно сразу вставить в пустую рамку").withStyle(ChatFormatting.GRAY));
            // On an expansion kit the tag's level is already the raised value written by the
            // upgrade recipe.
            if (expansion) lines.add(Component.literal("Улучшение до уровня " + AtlasItems.tag(stack).getInt("level")).withStyle(ChatFormatting.GOLD));
            else lines.add(Component.literal("Одна часть: 2048 × 2048 блоков").withStyle(ChatFormatting.GRAY));
        }
    }

    private AtlasItems() {}
}
