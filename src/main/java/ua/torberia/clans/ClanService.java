/*
 * Runs the clan flow for one server. Authenticated players without a clan are held in place and
 * shown a paged clan list until they create or join a clan, and members use a dashboard for the
 * roster, tasks and map. Network actions enter through handle, which throttles them and routes
 * them to create, join or manage. Password hashing and island search run on one daemon worker
 * thread, and their results come back through server.execute, where the session and clan state are
 * checked again. Finishing an island takes one candidate per tick from the pending queue. tick
 * must run every server tick, and connected, disconnected and respawn keep the sessions map
 * matched to the live player objects.
 */
package ua.torberia.clans;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.ServerScoreboard;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.PlayerTeam;
import net.neoforged.neoforge.network.PacketDistributor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ClanService {
	private static final Logger LOG = LoggerFactory.getLogger("torberia_clans");
	/**
	 * start registers one service per server and stop removes it, so get returns null before start
	 * and after stop.
	 */
	private static final Map<MinecraftServer, ClanService> SERVERS = new HashMap<>();
	/**
	 * Clans per list page; the page count is a ceiling division, so 13 clans give 3 pages.
	 */
	private static final int PAGE_SIZE = 6;
	private final MinecraftServer server;
	private final ClanData data;
	private final ClanMaps maps;
	private final ClanSkins skins;
	private final AuthMeBridge auth;
	/**
	 * Keyed by player UUID. respawn replaces the entry with a new Session, so any Session held by
	 * an async task fails current() from then on.
	 */
	private final Map<UUID, Session> sessions = new HashMap<>();
	// Per player: [failed attempts, locked until (millis)]
	private final Map<UUID, long[]> passwordFailures = new HashMap<>();
	/**
	 * Island keys claimed by creations still in progress. They are added when a search result is
	 * accepted and removed on every exit of completeIsland; unavailable() merges them with the
	 * stored islands.
	 */
	private final Set<Long> reservations = new HashSet<>();
	/**
	 * Island completions in FIFO order. tick takes at most one per call, and a retry with the next
	 * candidate goes to the back of the queue.
	 */
	private final List<Pending> pending = new ArrayList<>();
	/**
	 * A single thread, so hashing and island searches run one at a time in the order submitted. It
	 * is a daemon thread, so it does not keep the JVM alive.
	 */
	private final ExecutorService worker = Executors.newSingleThreadExecutor(runnable -> {
		Thread thread = new Thread(runnable, "TorbeRia clan islands and passwords");
		thread.setDaemon(true);
		return thread;
	});
	/**
	 * Island searches handed to the worker whose results have not yet come back to the server
	 * thread. Both callbacks decrement it, and create refuses new searches at 8.
	 */
	private int jobs;
	private int ticks;

	private ClanService(MinecraftServer server) {
		this.server = server;
		this.data = ClanData.get(server);
		// When a clan's map image is ready, mapReady pushes it to that clan's open dashboards.
		this.maps = new ClanMaps(data, server.overworld(), this::mapReady);
		// When a member's skin resolves, every open dashboard of that member's clan is refreshed
		// with no message.
		this.skins = new ClanSkins(server, id -> {
			ClanData.Clan clan = data.of(id);
			if (clan != null) {
				broadcast(clan, "");
			}
		});
		this.auth = new AuthMeBridge();
	}

	static void start(MinecraftServer server) {
		SERVERS.put(server, new ClanService(server));
	}

	public static ClanService get(MinecraftServer server) {
		return SERVERS.get(server);
	}

	static void stop(MinecraftServer server) {
		ClanService service = SERVERS.remove(server);
		if (service != null) {
			service.worker.shutdownNow();
			service.skins.close();
		}
	}

	void connected(ServerPlayer player) {
		sessions.put(player.getUUID(), new Session(player));
	}

	void disconnected(ServerPlayer player) {
		sessions.remove(player.getUUID());
		skins.invalidate(player.getUUID());
	}

	/**
	 * The session must still be the one registered for its UUID and its player must not have
	 * disconnected. Async callbacks use this to drop results for players who left or respawned.
	 */
	private boolean current(Session session) {
		return sessions.get(session.player.getUUID()) == session && !session.player.hasDisconnected();
	}

	/**
	 * True only after the player is ready and while they have no clan; tick uses it to freeze the
	 * player at the anchor.
	 */
	public boolean mustChoose(ServerPlayer player) {
		Session session = sessions.get(player.getUUID());
		return session != null && session.ready && data.of(player.getUUID()) == null;
	}

	public boolean canUseAtlas(ServerPlayer player) {
		Session session = sessions.get(player.getUUID());
		return session != null && current(session) && session.ready && auth.authenticated(player)
				&& data.of(player.getUUID()) != null;
	}

	void tick() {
		ticks++;
		maps.tick();
		for (Session session : sessions.values()) {
			if (!current(session)) continue;
			// Authentication is polled every fifth tick until it succeeds. The position at that
			// moment becomes the anchor. A player without a clan gets the list; a member gets
			// their stored name updated and the team tag applied.
			if (!session.ready && ticks % 5 == 0 && auth.authenticated(session.player)) {
				session.ready = true;
				session.anchor = session.player.position();
				ClanData.Clan clan = data.of(session.player.getUUID());
				if (clan == null) {
					view(session, "Выбери клан для начала межсезонья", 0, false);
				} else {
					data.renameMember(session.player.getUUID(), session.player.getGameProfile().getName());
					applyTag(session.player, clan);
				}
			}
			if (mustChoose(session.player)) {
				ServerPlayer player = session.player;
				player.setDeltaMovement(Vec3.ZERO);
				player.fallDistance = 0;
				// The distance is squared, so 0.04 means drifting more than 0.2 blocks from the
				// anchor snaps the player back. Velocity and fall distance are reset every tick.
				if (player.position().distanceToSqr(session.anchor) > 0.04) {
					player.connection.teleport(session.anchor.x, session.anchor.y, session.anchor.z,
							player.getYRot(), player.getXRot());
				}
			}
		}
		// Only one completion per tick, which spreads the safeSpawn checks across ticks.
		if (!pending.isEmpty()) {
			completeIsland(pending.removeFirst());
		}
	}

	public void handle(ServerPlayer player, ClanNetwork.Action action) {
		Session session = sessions.get(player.getUUID());
		if (session == null || !session.ready || !auth.authenticated(player)) return;
		// close is handled before the throttle, so it is never dropped.
		if (action.kind().equals("close")) {
			session.dashboardOpen = false;
			return;
		}
		long now = System.currentTimeMillis();
		// 300 ms throttle: actions inside the window are dropped silently. An action at now=1000
		// blocks others until 1300.
		if (now < session.nextAction) return;
		session.nextAction = now + 300;
		// While a hash or island job is running, every action except close only redraws the view
		// with a waiting notice.
		if (session.busy) {
			view(session, "Подбираем остров. Это может занять немного времени.", action.page(), false);
			return;
		}
		if (action.kind().equals("list") || action.kind().equals("open")) {
			view(session, "", action.page(), false);
			return;
		}
		// Members always go to manage; create and join are reachable only without a clan. Unknown
		// kinds fall through and do nothing.
		ClanData.Clan own = data.of(player.getUUID());
		if (own != null) {
			manage(session, own, action);
			return;
		}
		if (action.kind().equals("create")) create(session, action);
		if (action.kind().equals("join")) join(session, action);
	}

	public void open(ServerPlayer player) {
		Session session = sessions.get(player.getUUID());
		if (session == null || !session.ready || !auth.authenticated(player)) return;
		view(session, "", 0, false);
	}

	/**
	 * length() counts UTF-16 units, so a letter outside the basic plane counts as two toward min
	 * and max. Spaces are allowed only when spaces is true.
	 */
	private static boolean readable(String value, int min, int max, boolean spaces) {
		if (value.length() < min || value.length() > max) return false;
		return value.codePoints().allMatch(character -> Character.isLetterOrDigit(character)
				|| character == '_' || character == '-' || (spaces && character == ' '));
	}

	/**
	 * Returns the message for the first rule that fails (name, tag, password, then name and tag
	 * uniqueness), or null when all pass.
	 */
	private String creationError(String name, String tag, String password) {
		if (!readable(name, 3, 32, true)) {
			return "Название: 3–32 символа, буквы, цифры, пробел, _ или -";
		}
		if (!readable(tag, 2, 8, false)) {
			return "Тег: 2–8 символов, буквы, цифры, _ или -";
		}
		if (password.length() < 4 || password.length() > 64
				|| password.codePoints().anyMatch(Character::isISOControl)) {
			return "Пароль должен содержать от 4 до 64 символов";
		}
		if (data.nameTaken(name)) return "Такое название уже занято";
		if (data.tagTaken(tag)) return "Такой тег уже занят";
		return null;
	}

	private void create(Session session, ClanNetwork.Action action) {
		// Name and tag are stripped before they are checked and stored; the password is used as
		// typed.
		String name = action.name().strip();
		String tag = action.tag().strip();
		String error = creationError(name, tag, action.password());
		if (error != null) {
			view(session, error, 0, false);
			return;
		}
		// Creation goes ahead only when the overworld generator's sea level equals the world's
		// minimum build height.
		if (server.overworld().getChunkSource().getGenerator().getSeaLevel() != server.overworld()
				.getMinBuildHeight()) {
			view(session, "Нужен Верхний мир с островами TorbeRia", 0, false);
			return;
		}
		// Caps both the searches in flight and the completions waiting in the queue at 8.
		if (jobs >= 8 || pending.size() >= 8) {
			view(session, "Сейчас создаётся много кланов. Повтори через минуту.", 0, false);
			return;
		}
		session.busy = true;
		jobs++;
		view(session, "Ищем свободный остров в радиусе 5000 блоков…", 0, false);
		// Built on the server thread before the hand-off, so the worker never reads data or
		// reservations. An island claimed during the search is caught by the check in the
		// callback.
		Set<Long> unavailable = unavailable();
		ClanIslands planner = new ClanIslands(server.overworld());
		worker.execute(() -> {
			try {
				byte[] salt = ClanPasswords.salt();
				byte[] hash = ClanPasswords.hash(action.password(), salt);
				ClanIslands.Site site = planner.find(unavailable);
				server.execute(() -> {
					// jobs is decremented before the session check, so the counter recovers even
					// when the player has gone.
					jobs--;
					if (!current(session)) return;
					if (site == null) {
						session.busy = false;
						view(session, "Свободный остров пока не найден. Попробуй ещё раз.", 0, false);
						return;
					}
					// Another creation may have stored or reserved the same island during the
					// search; add returning false means it is already reserved.
					if (data.islandTaken(site.island()) || !reservations.add(site.island())) {
						session.busy = false;
						view(session, "Этот остров уже выбрал другой клан. Повтори создание.", 0, false);
						return;
					}
					pending.add(new Pending(session, name, tag, salt, hash, site, 0));
				});
			} catch (Exception exception) {
				LOG.error("Clan island search failed", exception);
				server.execute(() -> {
					jobs--;
					if (current(session)) {
						session.busy = false;
						view(session, "Не удалось подобрать остров. Повтори создание.", 0, false);
					}
				});
			}
		});
	}

	private Set<Long> unavailable() {
		Set<Long> taken = new HashSet<>(reservations);
		for (ClanData.Clan clan : data.all()) {
			taken.add(clan.island);
		}
		return taken;
	}

	/**
	 * Tries one spawn candidate per call and re-queues with the next index when it is unsafe.
	 * Before storing, it checks name and tag again with a fixed string that meets the password
	 * rule, because another clan may have taken them. It also aborts if the player has joined a
	 * clan in the meantime.
	 */
	private void completeIsland(Pending task) {
		Session session = task.session;
		// The player is gone, so only the reservation and the busy flag are cleared and nothing is
		// sent.
		if (!current(session) || !auth.authenticated(session.player)) {
			reservations.remove(task.site.island());
			session.busy = false;
			return;
		}
		BlockPos candidate = task.site.candidates().get(task.cursor);
		BlockPos spawn = ClanIslands.safeSpawn(server.overworld(), candidate);
		// With three candidates, indices 0, 1 and 2 are tried on separate ticks. If all fail, the
		// reservation is released and the player is told to retry.
		if (spawn == null) {
			int next = task.cursor + 1;
			if (next < task.site.candidates().size()) {
				pending.add(new Pending(session, task.name, task.tag, task.salt, task.hash, task.site, next));
				return;
			}
			reservations.remove(task.site.island());
			session.busy = false;
			view(session, "На острове не нашлось безопасной площадки. Повтори создание.", 0, false);
			return;
		}
		String error = creationError(task.name, task.tag, "checked-password");
		if (error != null || data.of(session.player.getUUID()) != null) {
			reservations.remove(task.site.island());
			session.busy = false;
			view(session, error == null ? "Ты уже вступил в клан" : error, 0, false);
			return;
		}
		ClanData.Clan clan = new ClanData.Clan(UUID.randomUUID(), task.name, task.tag, session.player.getUUID(),
				task.salt, task.hash, task.site.island(), spawn);
		data.create(clan, session.player.getGameProfile().getName());
		// The reservation can be dropped here because the stored clan now supplies the island to
		// unavailable().
		reservations.remove(task.site.island());
		admitted(session, clan, "Клан создан. Добро пожаловать на ваш остров!");
	}

	/**
	 * Checks the lockout, parses the clan id (a malformed id is ignored without a reply), then
	 * checks that the clan exists and has room. The password comparison runs on the worker and the
	 * result is applied on the server thread.
	 */
	private void join(Session session, ClanNetwork.Action action) {
		long now = System.currentTimeMillis();
		// The same array is captured by the worker callback: index 0 counts failures and index 1
		// holds the lock-until time in millis.
		long[] failures = passwordFailures.computeIfAbsent(session.player.getUUID(), ignored -> new long[2]);
		if (now < failures[1]) {
			view(session, "Слишком много попыток. Подожди немного.", action.page(), false);
			return;
		}
		ClanData.Clan clan;
		try {
			clan = data.clan(UUID.fromString(action.clan()));
		} catch (IllegalArgumentException exception) {
			return;
		}
		if (clan == null) {
			view(session, "Этот клан больше недоступен", 0, false);
			return;
		}
		if (clan.isFull()) {
			view(session, "Клан заполнен: максимум 5 игроков, включая главу.", action.page(), false);
			return;
		}
		session.busy = true;
		view(session, "Проверяем пароль клана…", action.page(), false);
		// Salt, hash and version are read on the server thread. The version is compared afterwards
		// to detect a password change made during the check.
		byte[] salt = clan.salt;
		byte[] hash = clan.passwordHash;
		long passwordVersion = clan.passwordVersion;
		worker.execute(() -> {
			boolean correct;
			try {
				correct = ClanPasswords.matches(action.password(), salt, hash);
			} catch (RuntimeException exception) {
				LOG.error("Clan password derivation failed", exception);
				server.execute(() -> {
					if (current(session)) {
						session.busy = false;
						view(session, "Проверка пароля временно недоступна. Повтори позже.", 0, false);
					}
				});
				return;
			}
			server.execute(() -> {
				if (!current(session)) return;
				session.busy = false;
				if (!auth.authenticated(session.player)) return;
				// If the player joined a clan while the check ran, the result is dropped.
				if (data.of(session.player.getUUID()) != null) return;
				if (passwordVersion != clan.passwordVersion) {
					view(session, "Глава изменил пароль. Введи новый пароль клана.", action.page(), false);
					return;
				}
				if (!correct) {
					failures[0]++;
					// Failures 1 to 4 each lock for 1 s, and the fifth and later lock for 30 s.
					// Only admitted clears the count.
					failures[1] = System.currentTimeMillis() + (failures[0] >= 5 ? 30_000 : 1_000);
					view(session, "Неверный пароль клана", action.page(), false);
					return;
				}
				// Capacity is checked again, since others may have joined during the check; false
				// is reported as a full clan.
				if (!data.add(clan, session.player.getUUID(), session.player.getGameProfile().getName())) {
					view(session, "Клан заполнен: максимум 5 игроков, включая главу.", action.page(), false);
					return;
				}
				admitted(session, clan, "Ты вступил в клан «" + clan.name + "»");
				broadcast(clan, "В клан вступил " + session.player.getGameProfile().getName());
			});
		});
	}

	/**
	 * Clears busy and the failure record, moves the player to the centre of the home block and
	 * sets a forced respawn there. It then applies the tag, sends the final list view and requests
	 * the clan map.
	 */
	private void admitted(Session session, ClanData.Clan clan, String message) {
		session.busy = false;
		passwordFailures.remove(session.player.getUUID());
		ServerPlayer player = session.player;
		player.stopRiding();
		player.teleportTo(server.overworld(), clan.home.getX() + 0.5, clan.home.getY(),
				clan.home.getZ() + 0.5, player.getYRot(), player.getXRot());
		player.fallDistance = 0;
		player.setRespawnPosition(Level.OVERWORLD, clan.home, 0, true, false);
		applyTag(player, clan);
		view(session, message, 0, true);
		maps.request(clan);
	}

	/**
	 * With done false, a member gets the dashboard instead. With done true, or without a clan, the
	 * sorted clan list is sent, and the own-clan fields are filled only for members.
	 */
	private void view(Session session, String message, int requestedPage, boolean done) {
		ClanData.Clan own = data.of(session.player.getUUID());
		if (own != null && !done) {
			dashboard(session, message, requestedPage, true);
			return;
		}
		session.dashboardOpen = false;
		List<ClanData.Clan> sorted = data.all().stream()
				.sorted(Comparator.comparing(clan -> ClanData.key(clan.name))).toList();
		int pages = Math.max(1, (sorted.size() + PAGE_SIZE - 1) / PAGE_SIZE);
		// The requested page is clamped: with 13 clans, page 5 becomes page 2, which shows entries
		// 12 to 12.
		int page = Math.max(0, Math.min(requestedPage, pages - 1));
		List<ClanNetwork.Entry> entries = sorted.subList(page * PAGE_SIZE,
						Math.min(sorted.size(), (page + 1) * PAGE_SIZE)).stream()
				.map(clan -> new ClanNetwork.Entry(clan.id, clan.name, clan.tag, clan.members.size()))
				.toList();
		BlockPos home = own == null ? BlockPos.ZERO : own.home;
		ClanNetwork.send(session.player, new ClanNetwork.View(own == null, session.busy, done, message,
				page, pages, sorted.size(), own == null ? "" : own.name, own == null ? "" : own.tag,
				home.getX(), home.getY(), home.getZ(), entries));
	}

	/**
	 * Dashboard, refresh and map work for any member; every other action requires the owner. The
	 * clan field carries a task or member UUID, the name field carries task text, and the tag
	 * field carries the toggle state.
	 */
	private void manage(Session session, ClanData.Clan clan, ClanNetwork.Action action) {
		if (action.kind().equals("dashboard") || action.kind().equals("refresh")) {
			dashboard(session, "", action.page(), action.kind().equals("dashboard"));
			return;
		}
		if (action.kind().equals("map")) {
			sendMap(session, clan);
			maps.request(clan);
			return;
		}
		if (!clan.owner.equals(session.player.getUUID())) {
			dashboard(session, "Только глава может менять задачи и состав клана.",
					session.memberPage, false);
			return;
		}
		if (action.kind().equals("password")) {
			changePassword(session, clan, action.password());
			return;
		}
		UUID target = null;
		// An empty id leaves target null; a malformed id drops the whole action.
		if (!action.clan().isEmpty()) {
			try {
				target = UUID.fromString(action.clan());
			} catch (IllegalArgumentException ignored) {
				return;
			}
		}
		if (action.kind().equals("kick")) {
			kick(session, clan, target);
			return;
		}
		String text = action.name().strip();
		if ((action.kind().equals("task_add") || action.kind().equals("task_edit"))
				&& (text.isEmpty() || text.length() > 160 || text.codePoints().anyMatch(Character::isISOControl))) {
			dashboard(session, "Текст задачи должен содержать от 1 до 160 символов.",
					session.memberPage, false);
			return;
		}
		boolean changed;
		switch (action.kind()) {
			case "task_add" -> {
				if (clan.tasks.size() >= 64) {
					dashboard(session, "В списке уже 64 задачи. Удали ненужные.", session.memberPage, false);
					return;
				}
				data.addTask(clan, text);
				changed = true;
			}
			case "task_edit" -> changed = data.updateTask(clan, target, text, null, false);
			// The task is marked done only when tag is "done"; any other value clears it.
			case "task_toggle" -> changed = data.updateTask(clan, target, null, action.tag().equals("done"), false);
			case "task_delete" -> changed = data.updateTask(clan, target, null, null, true);
			default -> {
				return;
			}
		}
		// A change refreshes every member with an open dashboard. A false result means the target
		// task no longer exists.
		if (changed) broadcast(clan, "Список задач обновлён");
		else dashboard(session, "Эта задача уже недоступна.", session.memberPage, false);
	}

	/**
	 * Only length and control characters are checked here. The new hash is computed on the worker
	 * and stored only if the player is still the owner of this same clan object.
	 */
	private void changePassword(Session session, ClanData.Clan clan, String password) {
		if (password.length() < 4 || password.length() > 64
				|| password.codePoints().anyMatch(Character::isISOControl)) {
			dashboard(session, "Пароль должен содержать от 4 до 64 символов.", session.memberPage, false);
			return;
		}
		session.busy = true;
		dashboard(session, "Сохраняем новый пароль…", session.memberPage, false);
		worker.execute(() -> {
			try {
				byte[] salt = ClanPasswords.salt();
				byte[] hash = ClanPasswords.hash(password, salt);
				server.execute(() -> {
					if (!current(session)) return;
					session.busy = false;
					if (!auth.authenticated(session.player) || data.of(session.player.getUUID()) != clan
							|| !clan.owner.equals(session.player.getUUID())) {
						return;
					}
					data.changePassword(clan, salt, hash);
					dashboard(session, "Пароль изменён. Передай его будущим участникам.", session.memberPage, false);
				});
			} catch (RuntimeException exception) {
				LOG.error("Clan password update failed", exception);
				server.execute(() -> {
					if (current(session)) {
						session.busy = false;
						dashboard(session, "Не удалось изменить пароль. Попробуй позже.", session.memberPage, false);
					}
				});
			}
		});
	}

	/**
	 * Removes the member and takes them off the scoreboard team only if it is this clan's team. An
	 * online target is sent to the world spawn, given a new anchor so the freeze holds them there,
	 * and shown the clan list.
	 */
	private void kick(Session actor, ClanData.Clan clan, UUID target) {
		ClanData.Member member = clan.members.get(target);
		if (member == null || target.equals(clan.owner)) {
			dashboard(actor, "Выбери участника клана. Главу исключить нельзя.", actor.memberPage, false);
			return;
		}
		data.remove(clan, target);
		ServerScoreboard scoreboard = server.getScoreboard();
		PlayerTeam team = scoreboard.getPlayersTeam(member.name());
		if (team != null && team.getName().equals(teamId(clan))) {
			scoreboard.removePlayerFromTeam(member.name(), team);
		}
		Session victim = sessions.get(target);
		if (victim != null && current(victim)) {
			ServerPlayer player = victim.player;
			victim.busy = false;
			victim.dashboardOpen = false;
			player.stopRiding();
			BlockPos spawn = server.overworld().getSharedSpawnPos();
			player.teleportTo(server.overworld(), spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5,
					player.getYRot(), player.getXRot());
			player.setRespawnPosition(Level.OVERWORLD, spawn, 0, true, false);
			player.refreshDisplayName();
			player.refreshTabListName();
			victim.anchor = player.position();
			if (victim.ready && auth.authenticated(player)) {
				view(victim, "Глава исключил тебя из клана. Выбери команду.", 0, false);
			}
		}
		broadcast(clan, member.name() + " исключён из клана");
	}

	/**
	 * Members are sorted owner first, then by name key, eight per page. The clamped page is saved
	 * in memberPage so later refreshes stay on it.
	 */
	private void dashboard(Session session, String message, int requestedPage, boolean open) {
		ClanData.Clan clan = data.of(session.player.getUUID());
		if (clan == null) return;
		session.dashboardOpen = true;
		List<ClanData.Member> members = clan.members.values().stream()
				.sorted(Comparator.comparing((ClanData.Member member) -> !member.id().equals(clan.owner))
						.thenComparing(member -> ClanData.key(member.name())))
				.toList();
		// 5 members make 1 page and 9 members make 2.
		int memberPages = Math.max(1, (members.size() + 7) / 8);
		int page = Math.max(0, Math.min(requestedPage, memberPages - 1));
		session.memberPage = page;
		List<ClanNetwork.Member> entries = members.subList(page * 8, Math.min(members.size(), (page + 1) * 8)).stream()
				.map(member -> new ClanNetwork.Member(member.id(), member.name(), member.id().equals(clan.owner),
						online(member.id()), skins.get(member.id(), online(member.id())
						? sessions.get(member.id()).player.getGameProfile() : null)))
				.toList();
		List<ClanNetwork.Task> tasks = clan.tasks.stream()
				.map(task -> new ClanNetwork.Task(task.id(), task.text(), task.done()))
				.toList();
		int online = (int) members.stream().filter(member -> online(member.id())).count();
		PacketDistributor.sendToPlayer(session.player, new ClanNetwork.Dashboard(clan.id, clan.name, clan.tag,
				clan.owner.equals(session.player.getUUID()), session.busy, message, open,
				clan.home.getX(), clan.home.getY(), clan.home.getZ(), page, memberPages, members.size(),
				online, entries, tasks));
		// The map image is sent only when the dashboard is being opened, but a map update is
		// requested on every send.
		if (open) sendMap(session, clan);
		maps.request(clan);
	}

	private boolean online(UUID player) {
		Session session = sessions.get(player);
		return session != null && current(session);
	}

	/**
	 * Only ready, authenticated members whose dashboard is open get the refresh.
	 */
	private void broadcast(ClanData.Clan clan, String message) {
		for (Session session : sessions.values()) {
			if (current(session) && session.ready && session.dashboardOpen
					&& clan.members.containsKey(session.player.getUUID()) && auth.authenticated(session.player)) {
				dashboard(session, message, session.memberPage, false);
			}
		}
	}

	private void sendMap(Session session, ClanData.Clan clan) {
		PacketDistributor.sendToPlayer(session.player,
				new ClanNetwork.MapImage(clan.id, clan.map.clone()));
	}

	private void mapReady(ClanData.Clan clan) {
		for (Session session : sessions.values()) {
			if (current(session) && session.ready && session.dashboardOpen
					&& clan.members.containsKey(session.player.getUUID()) && auth.authenticated(session.player)) {
				sendMap(session, clan);
			}
		}
	}

	private static String teamId(ClanData.Clan clan) {
		// Produces "vs" plus the first 14 hex digits of the undashed UUID, 16 characters in all.
		return "vs" + clan.id.toString().replace("-", "").substring(0, 14);
	}

	/**
	 * Creates the team if it is missing, then on every call rewrites the display name, the aqua
	 * tag prefix and friendly fire before adding the player.
	 */
	private void applyTag(ServerPlayer player, ClanData.Clan clan) {
		ServerScoreboard scoreboard = server.getScoreboard();
		String id = teamId(clan);
		PlayerTeam team = scoreboard.getPlayerTeam(id);
		if (team == null) team = scoreboard.addPlayerTeam(id);
		team.setDisplayName(Component.literal(clan.name));
		team.setPlayerPrefix(Component.literal(clan.tag + " | ").withStyle(ChatFormatting.AQUA));
		team.setAllowFriendlyFire(true);
		scoreboard.addPlayerToTeam(player.getScoreboardName(), team);
		player.refreshDisplayName();
		player.refreshTabListName();
	}

	/**
	 * The respawned player is a new object, so a new Session replaces the old one and resets busy,
	 * the throttle and the dashboard state. Readiness is taken from authentication at once instead
	 * of waiting for the tick poll.
	 */
	void respawn(ServerPlayer player) {
		Session replacement = new Session(player);
		replacement.ready = auth.authenticated(player);
		replacement.anchor = player.position();
		sessions.put(player.getUUID(), replacement);
		ClanData.Clan clan = data.of(player.getUUID());
		if (clan != null) {
			applyTag(player, clan);
		} else if (replacement.ready) {
			view(replacement, "Выбери клан для начала межсезонья", 0, false);
		}
	}

	/**
	 * Per-connection state. anchor is where the freeze holds the player, nextAction is the
	 * throttle deadline in millis, and memberPage is the last dashboard page shown.
	 */
	private static final class Session {
		final ServerPlayer player;
		Vec3 anchor;
		boolean ready;
		boolean busy;
		long nextAction;
		boolean dashboardOpen;
		int memberPage;

		Session(ServerPlayer player) {
			this.player = player;
		}
	}

	/**
	 * One island completion step: cursor indexes site.candidates, and salt and hash are the clan
	 * password computed on the worker.
	 */
	private record Pending(Session session, String name, String tag, byte[] salt, byte[] hash,
			ClanIslands.Site site, int cursor) {
	}
}
