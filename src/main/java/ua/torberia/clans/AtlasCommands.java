/*
 * Builds the Brigadier tree for the atlas command, which has five subcommands: status, signal, and
 * the operator-only skip, advance and retry (permission level 2). Each executor looks up the
 * AtlasService for the running server. When an executor needs an atlas, resolve picks it by the
 * optional UUID argument or else from an item the player holds, main hand first. Any failure
 * reaches the sender as a command syntax error.
 */
package ua.torberia.clans;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.UuidArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

final class AtlasCommands {
	/**
	 * Returns an unregistered builder, so the caller must add it to a dispatcher for any of these
	 * subcommands to exist.
	 */
	static LiteralArgumentBuilder<CommandSourceStack> register() {
		return Commands.literal("atlas")
				.then(Commands.literal("status").executes(context -> {
					AtlasService service = AtlasService.get(context.getSource().getServer());
					ServerPlayer player = context.getSource().getPlayer();
					// Console and command-block sources have no player, so for them status falls
					// back to the no-argument overall status.
					AtlasData.Atlas held = player == null ? null : held(service, player);
					context.getSource().sendSuccess(() -> Component.literal(
							held == null ? service.status() : service.status(held)), false);
					return 1;
				}))
				.then(Commands.literal("signal").executes(context -> {
					// getPlayerOrException makes signal fail for non-player sources, because the
					// results are opened for that player.
					ServerPlayer player = context.getSource().getPlayerOrException();
					AtlasService service = AtlasService.get(player.server);
					AtlasData.Atlas atlas = resolve(context);
					service.openResults(player, atlas);
					return 1;
				}))
				.then(Commands.literal("skip")
						.requires(source -> source.hasPermission(2))
						.executes(AtlasCommands::skip)
						.then(Commands.argument("atlas", UuidArgument.uuid())
								.executes(AtlasCommands::skip)))
				.then(Commands.literal("advance")
						.requires(source -> source.hasPermission(2))
						.then(Commands.argument("minutes", IntegerArgumentType.integer(1, 10080))
								.executes(AtlasCommands::advance)
								.then(Commands.argument("atlas", UuidArgument.uuid())
										.executes(AtlasCommands::advance))))
				.then(Commands.literal("retry")
						.requires(source -> source.hasPermission(2))
						.executes(context -> {
							AtlasService.get(context.getSource().getServer()).retry();
							context.getSource().sendSuccess(() -> Component.literal(
									"Повторная обработка частей атласа запущена."), false);
							return 1;
						}));
	}

	private static int skip(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
		AtlasService service = AtlasService.get(context.getSource().getServer());
		AtlasData.Atlas atlas = resolve(context);
		service.skip(atlas);
		context.getSource().sendSuccess(() -> Component.literal(
				"Сканирование территории промотано. Карты заполнятся после обработки схемы. КД поиска кланов сохранён."), true);
		return 1;
	}

	private static int advance(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
		AtlasService service = AtlasService.get(context.getSource().getServer());
		AtlasData.Atlas atlas = resolve(context);
		// The argument type bounds minutes to 1..10080, and the long literal makes the product a
		// long; for example, 90 minutes gives 5,400,000 ms.
		long delta = IntegerArgumentType.getInteger(context, "minutes") * 60_000L;
		service.advance(atlas, delta);
		// Reports the atlas status after the shift and broadcasts it to operators, since the flag
		// is true.
		context.getSource().sendSuccess(() -> Component.literal(service.status(atlas)), true);
		return 1;
	}

	private static AtlasData.Atlas held(AtlasService service, ServerPlayer player) {
		// The offhand is consulted only when the main-hand stack yields no atlas.
		AtlasData.Atlas atlas = service.fromStack(player.getMainHandItem());
		return atlas != null ? atlas : service.fromStack(player.getOffhandItem());
	}

	private static AtlasData.Atlas resolve(CommandContext<CommandSourceStack> context)
			throws CommandSyntaxException {
		AtlasService service = AtlasService.get(context.getSource().getServer());
		AtlasData.Atlas atlas;
		try {
			// Brigadier throws IllegalArgumentException when no "atlas" argument was parsed, which
			// is the branch without a UUID; a supplied but unknown UUID does not fall back to the
			// held item.
			atlas = service.byId(UuidArgument.getUuid(context, "atlas"));
		} catch (IllegalArgumentException ignored) {
			ServerPlayer player = context.getSource().getPlayer();
			atlas = player == null ? null : held(service, player);
		}
		// Reached with an unknown UUID, a sourceless player, or empty hands.
		if (atlas == null) {
			throw new SimpleCommandExceptionType(Component.literal(
					"Возьми часть атласа в руку или укажи его полный UUID.")).create();
		}
		return atlas;
	}

	/**
	 * Only static members exist, so the class is never instantiated.
	 */
	private AtlasCommands() {
	}
}
