/*
 * Draws the clan dashboard on the client and lets the leader kick members, add, edit, delete and
 * toggle tasks, and change the clan password. The panel is a fixed 720x440-unit layout, scaled to
 * the window and centred. Every button only sends an Action packet. New state arrives later as a
 * Dashboard through accept() or as a MapImage through acceptMap(). updateWidgets() then derives
 * each widget's visibility and enabled state from the current view. init() sets the scale and
 * origin that px, py and size depend on, so it must run before any widget is placed.
 */
package ua.torberia.clans.client;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.network.PacketDistributor;

import ua.torberia.clans.ClanNetwork;

public final class ClanDashboard extends Screen {
    /**
     * Sets how many task rows a page shows; taskRows, doneButtons and openButtons are all sized by
     * it.
     */
    private static final int TASKS_PER_PAGE = 5;
    /**
     * Holds the latest server state, replaced as a whole by accept(); the screen never edits it in
     * place.
     */
    private ClanNetwork.Dashboard view;
    /**
     * The 64×64 survey grid in ARGB, or null until the first map arrives.
     */
    private int[] map;
    /**
     * Player head cache used when member rows draw; accept() hands it each new member list through
     * retain().
     */
    private final ClanHeads heads = new ClanHeads();
    /**
     * Selections are kept by id and looked up again in every update, so they survive refreshes and
     * vanish with their member or task.
     */
    private ClanNetwork.Member selectedMember; private ClanNetwork.Task selectedTask;
    /**
     * Members are paged by the server (8 a page); tasks all arrive at once and are paged here.
     */
    private int taskPage;
    /**
     * One row per member on the current server page; surplus rows are hidden by updateWidgets.
     */
    private final MemberRow[] memberRows = new MemberRow[8];
    private final TaskRow[] taskRows = new TaskRow[TASKS_PER_PAGE];
    /**
     * TaskButton fixes its done state at construction, so each row has one of each and shows the
     * one matching the task.
     */
    private final ClanTheme.TaskButton[] doneButtons = new ClanTheme.TaskButton[TASKS_PER_PAGE], openButtons = new ClanTheme.TaskButton[TASKS_PER_PAGE];
    private ClanScreen.ScaledField taskText, newPassword;
    private Button previous, next, kick, taskUp, taskDown, add, edit, delete, password;
    /**
     * scale, originX and originY are set at the start of init(). init() can run again for the same
     * screen, for example after a window resize, so mapRequested limits the map request to the
     * first run.
     */
    private float scale; private int originX, originY; private boolean mapRequested;

    public ClanDashboard(ClanNetwork.Dashboard view) { super(Component.literal("Панель клана")); this.view = view; }

    /**
     * The stream filters read the old selection before the assignment replaces it. A selection
     * whose id is gone from the new lists becomes null. Otherwise it is swapped for the fresh
     * object, so later sends use current data.
     */
    public void accept(ClanNetwork.Dashboard update) { view = update; heads.retain(update.members()); selectedMember = update.members().stream().filter(member -> selectedMember != null && member.id().equals(selectedMember.id())).findFirst().orElse(null); selectedTask = update.tasks().stream().filter(task -> selectedTask != null && task.id().equals(selectedTask.id())).findFirst().orElse(null); updateWidgets(); }
    /**
     * A map of another clan (a stale reply after a kick or a switch) is dropped.
     */
    public void acceptMap(ClanNetwork.MapImage image) { if (image.clan().equals(view.clan())) map = image.colors(); }

    @Override protected void init() {
        // For example, if menuScale returns 1.0 in a 960x540 window, originX = round((960 - 720) /
        // 2) = 120 and originY = round((540 - 440) / 2) = 50.
        scale = ClanTheme.menuScale(width, height, 720, 440); originX = Math.round((width - 720f * scale) / 2f); originY = Math.round((height - 440f * scale) / 2f);
        // Rows sit 28 units apart from y 114, so the eighth ends at 114 + 7 * 28 + 25 = 335, above
        // the paging buttons at 345.
        for (int i = 0; i < memberRows.length; i++) memberRows[i] = addRenderableWidget(new MemberRow(px(24), py(114 + i * 28), size(232), size(25)));
        // Asks the server for the neighbouring page; updateWidgets enables each arrow only when
        // that page exists.
        previous = button(24, 345, 40, 22, "←", false, false, () -> send("refresh", "", "", "", view.memberPage() - 1));
        // This callback reads selectedMember without a check. updateWidgets keeps the button
        // inactive unless a non-leader member is selected.
        kick = button(70, 345, 140, 22, "Исключить", false, true, () -> send("kick", "", "", selectedMember.id().toString(), view.memberPage()));
        next = button(216, 345, 40, 22, "→", false, false, () -> send("refresh", "", "", "", view.memberPage() + 1));
        for (int i = 0; i < TASKS_PER_PAGE; i++) {
            // row is a per-iteration copy of i, so each lambda below captures its own row index.
            int row = i; taskRows[i] = addRenderableWidget(new TaskRow(px(272), py(114 + i * 32), size(212), size(28)));
            // Toggling sends tag "done" to mark the task done and "" to clear it; the server checks leadership.
            doneButtons[i] = addRenderableWidget(new ClanTheme.TaskButton(px(488), py(114 + i * 32), size(32), size(28), scale, true, () -> send("task_toggle", "", "", taskRows[row].task.id().toString(), view.memberPage())));
            // Both toggle buttons share one position, and updateWidgets shows at most one of them
            // per row. The callbacks read taskRows[row].task at press time, so they act on
            // whatever task the row shows then.
            openButtons[i] = addRenderableWidget(new ClanTheme.TaskButton(px(488), py(114 + i * 32), size(32), size(28), scale, false, () -> send("task_toggle", "", "done", taskRows[row].task.id().toString(), view.memberPage())));
        }
        // Task paging never contacts the server; it only moves taskPage, and updateWidgets clamps
        // the result into range.
        taskUp = button(272, 276, 30, 20, "▲", false, false, () -> { taskPage--; updateWidgets(); }); taskDown = button(490, 276, 30, 20, "▼", false, false, () -> { taskPage++; updateWidgets(); });
        // Each edit re-runs updateWidgets, so add and save follow whether the text is blank.
        taskText = addRenderableWidget(new ClanScreen.ScaledField(font, px(272), py(302), 248, scale, Component.literal("Текст задачи"), false)); taskText.setMaxLength(160); taskText.setHint(Component.literal("Новая задача…")); taskText.setTextColor(ClanTheme.TEXT); taskText.setResponder(value -> updateWidgets());
        // Sending clears the selection and the text; the server's broadcast brings the new list.
        add = button(272, 332, 80, 24, "Добавить", true, false, () -> { send("task_add", taskText.getValue(), "", "", view.memberPage()); clearTask(); });
        // Saves the field text onto the selected task. Like add, it clears the selection and the
        // field at once.
        edit = button(356, 332, 80, 24, "Сохранить", false, false, () -> { send("task_edit", taskText.getValue(), "", selectedTask.id().toString(), view.memberPage()); clearTask(); });
        delete = button(440, 332, 80, 24, "Удалить", false, true, () -> { send("task_delete", "", "", selectedTask.id().toString(), view.memberPage()); clearTask(); });
        // Shown as dots because the field is secret. This screen only checks that the value is
        // non-empty, so the length range in the hint is not enforced here.
        newPassword = addRenderableWidget(new ClanScreen.ScaledField(font, px(536), py(290), 160, scale, Component.literal("Новый пароль"), true)); newPassword.setMaxLength(64); newPassword.setHint(Component.literal("Новый пароль (4–64)")); newPassword.setTextColor(ClanTheme.TEXT); newPassword.setResponder(value -> updateWidgets());
        // The field is emptied right after sending, so the typed secret does not stay in the
        // widget.
        password = button(536, 320, 160, 24, "Сменить пароль", false, false, () -> { sendPassword(newPassword.getValue()); newPassword.setValue(""); });
        button(602, 397, 94, 25, "Закрыть", false, false, this::onClose);
        // Applies at once any dashboard that accept() stored before the widgets existed.
        updateWidgets();
        // The map is asked for once when the dashboard opens.
        if (!mapRequested) { mapRequested = true; send("map", "", "", "", 0); }
    }

    /**
     * After add, edit or delete, the next typing starts a fresh task instead of editing the old
     * one.
     */
    private void clearTask() { selectedTask = null; taskText.setValue(""); }

    /**
     * accept() can run before init() has built the widgets, hence the null check. Member rows
     * select a kick target, task rows pick a task to edit and their buttons toggle it, all for the leader only.
     */
    private void updateWidgets() {
        // password is assigned after every other field this method touches, so once it is set all
        // of them exist.
        if (password == null) return;
        // free is false while the view is busy; nearly every control below is disabled then.
        boolean leader = view.leader(), free = !view.busy();
        // The view holds only the current member page, so row i maps straight to members().get(i).
        // Rows beyond the list get a null member and are hidden.
        for (int i = 0; i < memberRows.length; i++) { MemberRow row = memberRows[i]; row.member = i < view.members().size() ? view.members().get(i) : null; row.visible = row.member != null; row.active = leader && free && row.member != null && !row.member.leader(); if (row.member != null) row.setMessage(Component.literal(row.member.name())); }
        // next needs memberPage + 1 < memberPages; for example, page 1 of 2 gives 2 < 2, so next
        // is disabled.
        previous.active = free && view.memberPage() > 0; next.active = free && view.memberPage() + 1 < view.memberPages();
        // Visibility depends on leadership alone. Being active also needs a free view and a
        // non-leader selection. The label appends the selected member's name.
        kick.visible = leader; kick.active = free && selectedMember != null && !selectedMember.leader(); kick.setMessage(Component.literal(selectedMember == null ? "Исключить" : "Исключить " + selectedMember.name()));
        // taskPages is at least 1, so the clamp range is never empty. It pulls taskPage back when
        // tasks shrink; for example, 12 tasks give 3 pages, and a taskPage of 5 becomes 2.
        int pages = taskPages(); taskPage = Math.clamp(taskPage, 0, pages - 1);
        for (int i = 0; i < TASKS_PER_PAGE; i++) {
            // index is the position in the whole task list; page 1, row 2 shows task 1 * 5 + 2 =
            // 7.
            int index = taskPage * TASKS_PER_PAGE + i; ClanNetwork.Task task = index < view.tasks().size() ? view.tasks().get(index) : null; taskRows[i].task = task;
            // For a task exactly one of the two toggle buttons is visible, and for an empty row
            // neither is.
            taskRows[i].visible = task != null; taskRows[i].active = leader && free; doneButtons[i].visible = task != null && task.done(); openButtons[i].visible = task != null && !task.done(); doneButtons[i].active = openButtons[i].active = leader && free;
            if (task != null) { taskRows[i].setMessage(Component.literal(task.text())); doneButtons[i].setMessage(Component.literal("Задача выполнена: " + task.text())); openButtons[i].setMessage(Component.literal("Задача не выполнена: " + task.text())); }
        }
        // The task arrows ignore busy because they only change the local page.
        taskUp.active = taskPage > 0; taskDown.active = taskPage + 1 < pages;
        boolean text = !taskText.getValue().isBlank();
        // Non-leaders get no task editor and no password controls at all.
        taskText.visible = add.visible = edit.visible = delete.visible = newPassword.visible = password.visible = leader;
        // Adding stops at 64 tasks. Saving needs both text and a selected task; deleting needs
        // only the selection.
        add.active = free && text && view.tasks().size() < 64; edit.active = free && text && selectedTask != null; delete.active = free && selectedTask != null; password.active = free && !newPassword.getValue().isEmpty();
    }

    /**
     * Ceiling division with a floor of 1: 0 tasks give 1 page, 5 give 1, and 6 give 2.
     */
    private int taskPages() { return Math.max(1, (view.tasks().size() + TASKS_PER_PAGE - 1) / TASKS_PER_PAGE); }

    /**
     * Nothing is sent when there is no server connection. Kick and task actions carry their target
     * id in the clan field, and task text goes in name.
     */
    private void send(String kind, String text, String tag, String target, int page) { if (minecraft.getConnection() != null) PacketDistributor.sendToServer(new ClanNetwork.Action(kind, text, tag, "", target, page)); }
    /**
     * The secret travels in its own Action field, and the current member page is passed as in the
     * other actions.
     */
    private void sendPassword(String secret) { if (minecraft.getConnection() != null) PacketDistributor.sendToServer(new ClanNetwork.Action("password", "", "", secret, "", view.memberPage())); }

    private Button button(int x, int y, int w, int h, String label, boolean primary, boolean danger, Runnable action) { return addRenderableWidget(new ClanTheme.ActionButton(px(x), py(y), size(w), size(h), label, scale, primary, danger, action)); }
    /**
     * size scales a layout length to pixels, and px and py also add the origin. For example, with
     * scale 1.5 and originX 60, px(24) = 60 + 36 = 96.
     */
    private int size(int x) { return Math.round(x * scale); } private int px(int x) { return originX + size(x); } private int py(int y) { return originY + size(y); }
    private void text(GuiGraphics g, String value, int x, int y, int color) { ClanTheme.label(g, value, x, y, color); }
    /**
     * Splits the text to width w and draws at most maxLines lines, 12 units apart; the rest is
     * dropped.
     */
    private void wrapped(GuiGraphics g, String value, int x, int y, int w, int maxLines, int color) { List<FormattedCharSequence> lines = font.split(Component.literal(value), w); for (int i = 0; i < Math.min(maxLines, lines.size()); i++) g.drawString(font, lines.get(i), x, y + i * 12, color, false); }

    @Override public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Everything up to the matching popPose is drawn in layout units. super.render runs after
        // the pop because widget positions are already in pixels.
        ClanTheme.background(g, width, height); g.pose().pushPose(); g.pose().translate(originX, originY, 0); g.pose().scale(scale, scale, 1);
        ClanTheme.panel(g, 0, 0, 720, 440, ClanTheme.PANEL); g.fill(2, 0, 718, 2, ClanTheme.GOLD); g.fill(24, 45, 696, 46, ClanTheme.LINE);
        text(g, "TORBERIA / ПАНЕЛЬ КЛАНА", 24, 24, ClanTheme.TEAL); String role = view.leader() ? "ТЫ ГЛАВА КЛАНА" : "УЧАСТНИК КЛАНА"; text(g, role, 696 - font.width(role), 24, ClanTheme.MUTED);
        // The clan title is drawn 1.35 times larger inside its own nested transform.
        g.pose().pushPose(); g.pose().translate(24, 58, 0); g.pose().scale(1.35f, 1.35f, 1); text(g, "[" + view.tag() + "] " + view.name(), 0, 0, ClanTheme.TEXT); g.pose().popPose();
        text(g, "Участников: " + view.memberCount() + " / 5  ·  В сети: " + view.onlineCount(), 24, 80, ClanTheme.MUTED);
        // memberPage() + 1 is added as numbers before the concatenation, because evaluation runs
        // left to right, so page 0 of 3 reads 1 / 3.
        String memberPages = view.memberPage() + 1 + " / " + view.memberPages(); text(g, "УЧАСТНИКИ", 24, 100, ClanTheme.MUTED); text(g, memberPages, 256 - font.width(memberPages), 100, ClanTheme.MUTED);
        // The heading counts done tasks across the whole list, not just the current page.
        long done = view.tasks().stream().filter(ClanNetwork.Task::done).count(); text(g, "ЗАДАЧИ · " + done + " / " + view.tasks().size(), 272, 100, ClanTheme.MUTED);
        if (view.tasks().isEmpty()) { ClanTheme.outlinedPanel(g, 272, 114, 248, 156, ClanTheme.CARD, ClanTheme.LINE); text(g, "Задач пока нет", 396 - font.width("Задач пока нет") / 2, 180, ClanTheme.MUTED); }
        String taskPages = taskPage + 1 + " / " + taskPages(); text(g, taskPages, 396 - font.width(taskPages) / 2, 282, ClanTheme.MUTED);
        if (!view.leader()) wrapped(g, "Задачи и состав клана меняет глава. Отметить задачу тоже может только он.", 272, 306, 248, 3, ClanTheme.MUTED);
        text(g, "ДОМ КЛАНА", 536, 100, ClanTheme.MUTED); text(g, "X " + view.homeX() + "  Y " + view.homeY() + "  Z " + view.homeZ(), 536, 114, ClanTheme.TEAL);
        // Wherever drawMap leaves a pixel unfilled, this photo shows through.
        ClanTheme.outlinedPanel(g, 551, 127, 130, 130, ClanTheme.CARD, ClanTheme.LINE); ClanTheme.photo(g, ClanTheme.HALL, 552, 128, 128, 128);
        // The 128x128-unit map starts one unit inside its 130-unit frame.
        if (map != null) drawMap(g, 552, 128); else text(g, "Карта загружается…", 616 - font.width("Карта загружается…") / 2, 188, ClanTheme.MUTED);
        text(g, "Окрестности ±128 блоков", 536, 262, ClanTheme.MUTED); if (view.leader()) text(g, "ПАРОЛЬ КЛАНА", 536, 278, ClanTheme.MUTED);
        g.fill(24, 387, 696, 388, ClanTheme.LINE);
        // A server message replaces the hint and is drawn in teal. Without a message, leaders and
        // members see different hints.
        wrapped(g, view.message().isEmpty() ? view.leader() ? "Выбери участника, чтобы исключить его, или задачу, чтобы изменить её." : "Клавиша K открывает эту панель." : view.message(), 24, 393, 557, 2, view.message().isEmpty() ? ClanTheme.MUTED : ClanTheme.TEAL);
        if (view.busy()) text(g, "Подождите, запрос обрабатывается…", 24, 419, ClanTheme.GOLD);
        g.pose().popPose(); super.render(g, mouseX, mouseY, partialTick);
    }

    /**
     * Two units a map pixel. Runs of one colour in a row are drawn as one fill, and unsampled
     * (zero) pixels are left out so the photo shows through.
     */
    private void drawMap(GuiGraphics g, int x, int y) {
        // Each pass extends end over equal colours, fills that run once and jumps column to end. A
        // row whose first 10 pixels share one colour therefore costs a single fill 20 units wide.
        // The index row * 64 + column needs map to hold at least 4096 entries.
        for (int row = 0; row < 64; row++) for (int column = 0; column < 64; ) { int color = map[row * 64 + column], end = column + 1; while (end < 64 && map[row * 64 + end] == color) end++; if (color != 0) g.fill(x + column * 2, y + row * 2, x + end * 2, y + row * 2 + 2, color); column = end; }
        // Draws a 2x2 gold marker at units 63 to 65, the centre of the 128-unit map.
        g.fill(x + 63, y + 63, x + 65, y + 65, ClanTheme.GOLD);
    }

    /**
     * Left empty because render draws the themed background itself.
     */
    @Override public void renderBackground(GuiGraphics g, int x, int y, float partialTick) { }
    /**
     * Returning false keeps a single-player game from pausing while the panel is open.
     */
    @Override public boolean isPauseScreen() { return false; }
    /**
     * The server is told about the close, so it stops sending dashboard updates.
     */
    @Override public void onClose() { send("close", "", "", "", 0); minecraft.setScreen(null); }

    /**
     * A member row picks the kick target; the leader's own row is never active.
     */
    private final class MemberRow extends ClanTheme.ActionButton { ClanNetwork.Member member; MemberRow(int x, int y, int w, int h) { super(x, y, w, h, "Участник", ClanDashboard.this.scale, false, false, () -> {}); } @Override public void onPress() { if (member == null) return; selectedMember = member; updateWidgets(); }
        /**
         * The highlight matches by id, so it follows the same member across refreshed Member
         * objects.
         */
        @Override protected void drawContent(GuiGraphics g, int w, int h) {
            boolean picked = selectedMember != null && selectedMember.id().equals(member.id()); if (picked) ClanTheme.outlinedPanel(g, 1, 1, w - 2, h - 2, 0xFF234B4C, ClanTheme.TEAL);
            // Names are cut to 96 units, and the leader's name is drawn in gold.
            heads.draw(g, member, 5, 4, 17); text(g, font.plainSubstrByWidth(member.name(), 96), 28, 8, member.leader() ? ClanTheme.GOLD : ClanTheme.TEXT);
            // The state text is right-aligned 8 units from the row's right edge and is teal only
            // when the member is online.
            String state = (member.leader() ? "глава · " : "") + (member.online() ? "в сети" : "не в сети"); text(g, state, w - font.width(state) - 8, 8, member.online() ? ClanTheme.TEAL : ClanTheme.MUTED); } }

    /**
     * A task row picks the task and copies its text into the edit field.
     */
    private final class TaskRow extends ClanTheme.ActionButton { ClanNetwork.Task task; TaskRow(int x, int y, int w, int h) { super(x, y, w, h, "Задача", ClanDashboard.this.scale, false, false, () -> {}); } @Override public void onPress() { if (task == null) return; selectedTask = task; taskText.setValue(task.text()); updateWidgets(); }
        @Override protected void drawContent(GuiGraphics g, int w, int h) {
            // Matched by id like member rows. Done tasks are drawn muted, and the text wraps to
            // two lines inside 8-unit margins.
            boolean picked = selectedTask != null && selectedTask.id().equals(task.id()); if (picked) ClanTheme.outlinedPanel(g, 1, 1, w - 2, h - 2, 0xFF234B4C, ClanTheme.TEAL);
            wrapped(g, task.text(), 8, 4, w - 16, 2, task.done() ? ClanTheme.MUTED : ClanTheme.TEXT); } }
}
