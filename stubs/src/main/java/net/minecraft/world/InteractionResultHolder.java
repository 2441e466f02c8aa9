// Stand-in for Minecraft's interaction outcome with its item.
package net.minecraft.world;

public record InteractionResultHolder<T>(InteractionResult getResult, T getObject) {
    public static <T> InteractionResultHolder<T> success(T value) { return new InteractionResultHolder<>(InteractionResult.SUCCESS, value); }

    public static <T> InteractionResultHolder<T> consume(T value) { return new InteractionResultHolder<>(InteractionResult.CONSUME, value); }

    public static <T> InteractionResultHolder<T> fail(T value) { return new InteractionResultHolder<>(InteractionResult.FAIL, value); }
}
