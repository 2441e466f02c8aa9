// Stand-in for Minecraft's UUID command argument.
package net.minecraft.commands.arguments;

import java.util.UUID;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import net.minecraft.network.chat.Component;

public final class UuidArgument implements ArgumentType<UUID> {
    public static UuidArgument uuid() { return new UuidArgument(); }

    public static UUID getUuid(CommandContext<?> context, String name) { return context.getArgument(name, UUID.class); }

    @Override
    public UUID parse(StringReader reader) throws CommandSyntaxException {
        try {
            // Reads the reader's whole input and leaves the cursor, while Minecraft reads only the
            // UUID characters and advances past them.
            return UUID.fromString(reader.getString());
        } catch (IllegalArgumentException exception) {
            throw new SimpleCommandExceptionType(Component.literal("Invalid UUID")).create();
        }
    }
}
