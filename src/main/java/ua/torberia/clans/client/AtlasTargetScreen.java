/*
 * Shows a client screen where a player picks a clan as the target of an atlas search, or browses
 * the saved results of past searches, built from AtlasMenu snapshots sent by the server. The
 * constructor and accept copy each snapshot into local state (selection, tab, query, page).
 * updateWidgets then pushes that state into the buttons, while the buttons, the search box and
 * tick send AtlasAction packets that carry the snapshot's token. Everything is laid out on a
 * 720×440 canvas that init scales and centres, so init must build the widgets before updateWidgets
 * can run.
 */
package ua.torberia.clans.client;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.network.PacketDistributor;

import ua.torberia.clans.ClanNetwork;

public final class AtlasTargetScreen extends Screen {
    /**
     * Latest server snapshot, replaced whole by accept and read by rendering and by updateWidgets.
     */
    private ClanNetwork.AtlasMenu view;
    /**
     * pending, pendingName and pendingTag hold the clan picked locally; until the server reports
     * it as selected, the confirm button can be enabled. query mirrors the search box, and an
     * empty message means the footer shows its default hint.
     */
    private UUID pending; private String pendingName, pendingTag, query; private String message = "";
    private EditBox search; private Button confirm, previous, next, resultsTab;
    /**
     * True while the Results tab is shown; it picks which list, page count and request action are
     * used.
     */
    private boolean history;
    /**
     * selectedResult is the record shown in the right-hand card; each of the four rows shows
     * either a clan entry or a result, depending on the tab.
     */
    private ClanNetwork.AtlasResult selectedResult; private final TargetButton[] rows = new TargetButton[4];
    /**
     * Times are System.nanoTime values: receivedAt lets countdowns run locally between snapshots,
     * queryAt is the search debounce deadline (0 means none pending), refreshAt is the next
     * automatic re-request and busyAt is when a confirm was sent; page is zero-based.
     */
    private float scale; private int originX, originY, page; private long receivedAt = System.nanoTime(), queryAt, refreshAt, busyAt; private boolean busy;

    /**
     * Page is taken from resultPage or page depending on which tab the snapshot reports.
     */
    public AtlasTargetScreen(ClanNetwork.AtlasMenu view) { super(Component.literal("Поиск клана · Атлас островов")); this.view = view; pending = view.selected(); pendingName = view.selectedName(); pendingTag = view.selectedTag(); history = view.history(); query = view.query(); page = history ? view.resultPage() : view.page(); message = view.message(); }
    /**
     * A menu belongs to this screen only when both atlas and token are equal.
     */
    public boolean matches(ClanNetwork.AtlasMenu other) { return view.atlas().equals(other.atlas()) && view.token().equals(other.token()); }
    // Updates for another query or tab are skipped unless they carry a message
    public void accept(ClanNetwork.AtlasMenu update) { if (!matches(update)) return; if (update.close()) { minecraft.setScreen(null); return; } if ((!query.equals(update.query()) || history != update.history()) && update.message().isEmpty()) return; boolean changed = !view.selected().equals(update.selected()); view = update; receivedAt = System.nanoTime(); history = update.history(); page = history ? update.resultPage() : update.page(); if (!query.equals(update.query())) { query = update.query(); if (search != null) search.setValue(query); queryAt = 0L; } if (!update.message().isEmpty()) { message = update.message(); busy = false; } if (update.history() && !update.message().isEmpty() && !update.results().isEmpty()) selectedResult = update.results().getFirst(); if (changed) { pending = view.selected(); pendingName = view.selectedName(); pendingTag = view.selectedTag(); } updateWidgets(); }

    @Override protected void init() {
        // Example: a 1080-wide window at scale 1.0 gives originX = round((1080 - 720) / 2) = 180.
        scale = ClanTheme.menuScale(width, height, 720, 440); originX = Math.round((width - 720f * scale) / 2f); originY = Math.round((height - 440f * scale) / 2f);
        addRenderableWidget(new TabButton(24, 104, 180, "Выбор клана", false));
        resultsTab = addRenderableWidget(new TabButton(210, 104, 228, "Результаты", true));
        // Each keystroke moves the deadline 300 ms ahead, so tick requests page 0 only after
        // typing pauses.
        search = addRenderableWidget(new ClanScreen.ScaledField(font, px(24), py(137), 414, scale, Component.literal("Название или тег клана"), false)); search.setMaxLength(32); search.setValue(query); search.setHint(Component.literal("Введи название или тег…")); search.setTextColor(ClanTheme.TEXT); search.setResponder(value -> { query = value; queryAt = System.nanoTime() + 300_000_000L; });
        // Rows are 38 high and 43 apart, so the four rows span canvas y 174 to 341.
        for (int i = 0; i < 4; i++) rows[i] = addRenderableWidget(new TargetButton(px(24), py(174 + i * 43), size(414), size(38)));
        // These only ask for the neighbouring page; page itself changes when the reply reaches
        // accept.
        previous = button(24, 354, 46, 23, "←", false, () -> request(page - 1)); next = button(392, 354, 46, 23, "→", false, () -> request(page + 1));
        // busy locks the rows and paging until a reply with a message arrives or tick's 5 s
        // timeout clears it.
        confirm = button(466, 329, 218, 34, "Подтвердить цель", true, () -> { busy = true; busyAt = System.nanoTime(); updateWidgets(); send(new ClanNetwork.AtlasAction(view.token(), "choose", pending, query, page)); });
        // updateWidgets goes last because it touches every widget built above.
        button(602, 397, 94, 25, "Закрыть", false, this::onClose); updateWidgets(); refreshAt = System.nanoTime() + 2_000_000_000L;
    }

    /**
     * The confirm null check makes this a no-op before init, since every other widget is built
     * before confirm. Confirm is enabled only when the view is editable, nothing is in flight, and
     * the pending clan is real and differs from the saved target. next needs page + 1 below the
     * tab's page count: with 3 pages, index 1 allows it and index 2 does not.
     */
    private void updateWidgets() { if (confirm == null) return; if (history && selectedResult == null && !view.results().isEmpty()) selectedResult = view.results().getFirst(); resultsTab.setMessage(Component.literal("Результаты · " + view.savedResults())); for (int i = 0; i < rows.length; i++) { rows[i].entry = !history && i < view.clans().size() ? view.clans().get(i) : null; rows[i].result = history && i < view.results().size() ? view.results().get(i) : null; rows[i].visible = rows[i].entry != null || rows[i].result != null; rows[i].active = !busy; if (rows[i].entry != null) rows[i].setMessage(Component.literal(rows[i].entry.tag() + " | " + rows[i].entry.name())); if (rows[i].result != null) rows[i].setMessage(Component.literal("Результат " + rows[i].result.tag() + " | " + rows[i].result.name())); } confirm.visible = !history; confirm.active = view.editable() && !busy && !pending.equals(ClanNetwork.NONE) && !pending.equals(view.selected()); confirm.setMessage(Component.literal(!view.editable() ? "Настройка у рамки" : busy ? "Сохранение…" : pending.equals(view.selected()) && !pending.equals(ClanNetwork.NONE) ? "Цель установлена" : "Подтвердить цель")); previous.active = !busy && page > 0; next.active = !busy && page + 1 < (history ? view.resultPages() : view.pages()); }
    /**
     * Clears the debounce and pushes the automatic refresh 2 s out; the clan id is NONE because
     * this only asks for a list page.
     */
    private void request(int requestedPage) { queryAt = 0L; refreshAt = System.nanoTime() + 2_000_000_000L; send(new ClanNetwork.AtlasAction(view.token(), history ? "history" : "list", ClanNetwork.NONE, query, requestedPage)); }
    /**
     * Without a server connection the packet is dropped.
     */
    private void send(ClanNetwork.AtlasAction action) { if (minecraft.getConnection() != null) PacketDistributor.sendToServer(action); }
    /**
     * A pending search deadline takes priority over the refresh. Because request resets both
     * timers, the open screen re-requests its page about every 2 s. A confirm that gets no reply
     * within 5 s unlocks the controls and asks the player to retry.
     */
    @Override public void tick() { super.tick(); long now = System.nanoTime(); if (queryAt > 0L && now >= queryAt) request(0); else if (queryAt == 0L && now >= refreshAt) request(page); if (busy && now - busyAt > 5_000_000_000L) { busy = false; message = "Нет ответа. Повтори подтверждение."; updateWidgets(); } }

    private Button button(int x, int y, int w, int h, String label, boolean primary, Runnable action) { return addRenderableWidget(new ClanTheme.ActionButton(px(x), py(y), size(w), size(h), label, scale, primary, false, action)); }
    /**
     * size scales a canvas length; px and py also add the centring offset.
     */
    private int size(int x) { return Math.round(x * scale); } private int px(int x) { return originX + size(x); } private int py(int y) { return originY + size(y); }
    private void text(GuiGraphics g, String value, int x, int y, int color) { ClanTheme.label(g, value, x, y, color); }
    private void wrapped(GuiGraphics g, String value, int x, int y, int w, int maxLines, int color) { List<FormattedCharSequence> lines = font.split(Component.literal(value), w); for (int i = 0; i < Math.min(maxLines, lines.size()); i++) g.drawString(font, lines.get(i), x, y + i * 12, color, false); }
    /**
     * remaining turns a millisecond countdown from the snapshot into what is left now, floored at
     * zero. clock rounds up to whole seconds: 1 ms shows 00:00:01 and 3 700 000 ms shows 01:01:40.
     */
    private long remaining(long original) { return Math.max(0L, original - (System.nanoTime() - receivedAt) / 1_000_000L); } private String clock(long ms) { long sec = (ms + 999L) / 1000L; return String.format(Locale.ROOT, "%02d:%02d:%02d", sec / 3600, sec / 60 % 60, sec % 60); }
    /**
     * Epoch milliseconds rendered as day.month hour:minute in the local time zone.
     */
    private String stamp(long at) { return DateTimeFormatter.ofPattern("dd.MM HH:mm").withZone(ZoneId.systemDefault()).format(Instant.ofEpochMilli(at)); }
    /**
     * Drops everything up to and including the first ": ", so "Scan: north" becomes "north";
     * messages without it stay whole.
     */
    private String resultText(ClanNetwork.AtlasResult item) { int separator = item.message().indexOf(": "); return separator < 0 ? item.message() : item.message().substring(separator + 2); }

    /**
     * All drawing below uses canvas coordinates through this translate and scale, which is popped
     * before the widgets render themselves.
     */
    @Override public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) { ClanTheme.background(g, width, height); g.pose().pushPose(); g.pose().translate(originX, originY, 0); g.pose().scale(scale, scale, 1); ClanTheme.panel(g, 0, 0, 720, 440, ClanTheme.PANEL); g.fill(2, 0, 718, 2, ClanTheme.GOLD); g.fill(24, 45, 696, 46, ClanTheme.LINE); text(g, "TORBERIA / АТЛАС ОСТРОВОВ", 24, 24, ClanTheme.TEAL); text(g, "ПОИСК КЛАНА · УРОВЕНЬ " + view.level(), 482, 24, ClanTheme.MUTED);
        // The heading is drawn at 1.35× inside its own nested pose.
        g.pose().pushPose(); g.pose().translate(24, 62, 0); g.pose().scale(1.35f, 1.35f, 1); text(g, history ? "Разведданные твоего клана" : "Какой клан будем искать?", 0, 0, ClanTheme.TEXT); g.pose().popPose(); text(g, history ? "Здесь сохраняются результаты всех завершённых поисков." : "Выбери цель. Атлас сообщит направление и примерное расстояние.", 24, 85, ClanTheme.MUTED);
        // For an empty list, a blank query means nothing exists yet, while a typed query means no
        // matches.
        if (history ? view.results().isEmpty() : view.clans().isEmpty()) { ClanTheme.outlinedPanel(g, 24, 174, 414, 171, ClanTheme.CARD, ClanTheme.LINE); ClanTheme.icon(g, Items.COMPASS, 199, 192, 2); text(g, query.isBlank() ? history ? "Результатов пока нет" : "Других кланов пока нет" : "Ничего не найдено", 138, 247, ClanTheme.TEXT); text(g, query.isBlank() ? history ? "Записи появятся после завершения поиска." : "Они появятся в этом списке автоматически." : "Попробуй другое название или тег.", 57, 270, ClanTheme.MUTED); }
        // x 231 is the middle of the 414-wide list column that starts at 24.
        String pages = "Страница " + (page + 1) + " / " + (history ? view.resultPages() : view.pages()) + "  ·  Найдено: " + (history ? view.resultTotal() : view.total()); text(g, pages, 231 - font.width(pages) / 2, 362, ClanTheme.MUTED);
        // The card shows selectedResult on the Results tab and the pending clan otherwise.
        ClanTheme.outlinedPanel(g, 454, 109, 242, 268, ClanTheme.CARD, ClanTheme.LINE); text(g, history ? "РЕЗУЛЬТАТ ПОИСКА" : "ВЫБРАННАЯ ЦЕЛЬ", 466, 122, ClanTheme.MUTED); ClanTheme.photo(g, ClanTheme.FORT, 466, 140, 218, 56); ClanTheme.icon(g, Items.WHITE_BANNER, 476, 154, 1.65f); text(g, history ? selectedResult == null ? "Нет записей" : "[ " + selectedResult.tag() + " ]" : pending.equals(ClanNetwork.NONE) ? "Нет цели" : "[ " + pendingTag + " ]", 514, 164, ClanTheme.GOLD); wrapped(g, history ? selectedResult == null ? "Выбери результат из списка" : selectedResult.name() : pending.equals(ClanNetwork.NONE) ? "Выбери клан из списка слева" : pendingName, 466, 207, 218, 2, ClanTheme.TEXT); g.fill(466, 237, 684, 238, ClanTheme.LINE);
        // The bar fill is 218 * percent / 100 in integer maths, so 50 gives 109. While scanning, a
        // 4-wide highlight moves one unit every 15 ms and wraps after 218, clipped at the bar's
        // end. The atlas line shows the first 8 characters of its UUID.
        long cooldown = remaining(view.cooldown()); if (history) { if (selectedResult != null) { wrapped(g, resultText(selectedResult), 466, 247, 218, 3, ClanTheme.TEAL); text(g, "Получено " + stamp(selectedResult.at()), 466, 292, ClanTheme.MUTED); text(g, "Атлас " + selectedResult.atlas().toString().substring(0, 8), 466, 313, ClanTheme.MUTED); text(g, "Центр: X " + selectedResult.x() + "  Z " + selectedResult.z(), 466, 329, ClanTheme.MUTED); } text(g, "Новый поиск: " + clock(cooldown), 466, 357, ClanTheme.GOLD); } else { text(g, "СЛЕДУЮЩИЙ ПОИСК", 466, 247, ClanTheme.MUTED); text(g, cooldown > 0L ? clock(cooldown) : view.ready() ? "Готов к поиску" : "Ожидает сканирования", 466, 263, cooldown > 0L ? ClanTheme.GOLD : ClanTheme.TEAL); String scan = view.ready() ? "Территория изучена" : view.scanRemaining() == 0L ? "Завершение обработки…" : "Сканирование · " + clock(remaining(view.scanRemaining())); text(g, scan, 466, 286, ClanTheme.MUTED); g.fill(466, 302, 684, 307, ClanTheme.LINE); g.fill(466, 302, 466 + 218 * view.percent() / 100, 307, ClanTheme.TEAL); if (!view.ready()) { int sweep = (int) ((System.currentTimeMillis() / 15L) % 218L); g.fill(466 + sweep, 301, Math.min(684, 470 + sweep), 308, 0xFFD2FFF1); } }
        // The footer uses the message in teal when there is one, otherwise a tab-specific muted
        // hint.
        g.fill(24, 387, 696, 388, ClanTheme.LINE); wrapped(g, message.isEmpty() ? history ? "Это сохранённые сведения на момент поиска. Новая цель не удаляет историю." : "Общее ожидание для клана — 3 часа. Смена цели его не сокращает." : message, 24, 399, 557, 2, message.isEmpty() ? ClanTheme.MUTED : ClanTheme.TEAL); g.pose().popPose(); super.render(g, mouseX, mouseY, partialTick); }
    /**
     * Left empty because render paints its own background.
     */
    @Override public void renderBackground(GuiGraphics g, int x, int y, float partialTick) { }
    @Override public boolean isPauseScreen() { return false; }
    /**
     * Tells the server before closing; a close flag arriving in accept shuts the screen without
     * sending this packet.
     */
    @Override public void onClose() { send(new ClanNetwork.AtlasAction(view.token(), "close", ClanNetwork.NONE, "", 0)); minecraft.setScreen(null); }
    /**
     * Pressing the inactive tab switches locally, clears the query and message and requests page
     * 0; pressing the active tab does nothing. The active tab gets a teal outline.
     */
    private final class TabButton extends ClanTheme.ActionButton { private final boolean results; TabButton(int x, int y, int w, String title, boolean results) { super(px(x), py(y), size(w), size(23), title, AtlasTargetScreen.this.scale, false, false, () -> {}); this.results = results; } @Override public void onPress() { if (history == results) return; history = results; query = ""; search.setValue(""); AtlasTargetScreen.this.message = ""; request(0); updateWidgets(); } @Override protected void drawContent(GuiGraphics g, int w, int h) { if (history == results) ClanTheme.outlinedPanel(g, 1, 1, w - 2, h - 2, 0xFF285457, ClanTheme.TEAL); super.drawContent(g, w, h); } }
    /**
     * A result row only changes which record is shown. A clan row only sets the pending choice and
     * hint, so saving still needs the confirm button.
     */
    private final class TargetButton extends ClanTheme.ActionButton { ClanNetwork.Entry entry; ClanNetwork.AtlasResult result; TargetButton(int x, int y, int w, int h) { super(x, y, w, h, "Клан", AtlasTargetScreen.this.scale, false, false, () -> {}); } @Override public void onPress() { if (result != null) { selectedResult = result; AtlasTargetScreen.this.message = ""; updateWidgets(); return; } if (entry == null) return; pending = entry.id(); pendingName = entry.name(); pendingTag = entry.tag(); AtlasTargetScreen.this.message = "Нажми «Подтвердить цель», чтобы сохранить выбор."; updateWidgets(); }
        @Override protected void drawContent(GuiGraphics g, int w, int h) {
            // Highlighted when its id matches selectedResult; the title and text are trimmed to
            // fit the row.
            if (result != null) { boolean chosen = selectedResult != null && selectedResult.id().equals(result.id()); ClanTheme.outlinedPanel(g, 1, 1, w - 2, h - 2, ClanTheme.blend(chosen ? 0xFF234B4C : 0xFF1C3041, 0xFF34566D, hover), chosen ? ClanTheme.TEAL : ClanTheme.LINE); ClanTheme.icon(g, Items.FILLED_MAP, 10, 10, 1.2f); text(g, font.plainSubstrByWidth("[" + result.tag() + "] " + result.name(), 250), 39, 7, ClanTheme.GOLD); text(g, stamp(result.at()), w - 99, 7, ClanTheme.MUTED); text(g, font.plainSubstrByWidth(resultText(result), w - 52), 39, 23, ClanTheme.TEXT); return; }
            // Highlighted when the clan is the pending choice, which swaps the arrow for a status
            // mark.
            boolean chosen = entry.id().equals(pending); ClanTheme.outlinedPanel(g, 1, 1, w - 2, h - 2, ClanTheme.blend(chosen ? 0xFF234B4C : 0xFF1C3041, chosen ? 0xFF356568 : 0xFF34566D, hover), chosen ? ClanTheme.TEAL : ClanTheme.blend(ClanTheme.LINE, ClanTheme.GOLD, hover)); ClanTheme.panel(g, 9, 8, 26, 25, 0xFF102030); ClanTheme.icon(g, Items.WHITE_BANNER, 13, 10, 1.2f); text(g, "[" + entry.tag() + "]", 45, 9, ClanTheme.GOLD); text(g, font.plainSubstrByWidth(entry.name(), 276), 45, 24, ClanTheme.TEXT); String count = entry.members() + " уч."; text(g, count, w - font.width(count) - 38, 9, ClanTheme.MUTED); if (chosen) ClanTheme.status(g, w - 20, 21, true, ClanTheme.TEAL); else text(g, "→", w - 24, 18, ClanTheme.MUTED); } }
}
