/*
 * Lets the player choose a clan on the client. The screen shows the server's current page of
 * clans. The player can join a picked clan with its password or create one from a name, tag and
 * password. After success a completion view shows the clan's tag, name and home. Drawing happens
 * in 720x440 layout units under a scaled transform, while widgets are placed in pixels through px,
 * py and size. Buttons only send Action packets; the server answers with a new View through
 * accept(). updateWidgets() derives visibility and enabled state from that view plus the typed
 * field values.
 */
package ua.torberia.clans.client;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.network.PacketDistributor;

import ua.torberia.clans.ClanNetwork;

public final class ClanScreen extends Screen {
    /**
     * Holds the server's latest state; accept() swaps it in and never touches the typed fields.
     */
    private ClanNetwork.View view;
    /**
     * The clan picked for joining. It is kept while paging, so a choice on another page still
     * counts.
     */
    private ClanNetwork.Entry chosen;
    /**
     * One row per clan on the server's current page.
     */
    private final ClanRow[] rows = new ClanRow[6];
    private ScaledField joinPassword, name, tag, password;
    private Button previous, next, join, create, dashboard, close;
    /**
     * Set at the start of init() and read by size, px and py.
     */
    private float scale; private int originX, originY;

    public ClanScreen(ClanNetwork.View view) { super(Component.literal("Кланы TorbeRia")); this.view = view; }

    /**
     * Updates in place, so typed values and the chosen clan survive a server reply.
     */
    public void accept(ClanNetwork.View update) { view = update; updateWidgets(); }

    @Override protected void init() {
        // The layout is authored at 720x440 units, then scaled to fit and centred, as in AtlasTargetScreen.
        scale = ClanTheme.menuScale(width, height, 720, 440); originX = Math.round((width - 720f * scale) / 2f); originY = Math.round((height - 440f * scale) / 2f);
        // Rows are 38 units apart from y 118, so the sixth ends at 118 + 5 * 38 + 34 = 342, above
        // the paging arrows at 350.
        for (int i = 0; i < rows.length; i++) rows[i] = addRenderableWidget(new ClanRow(px(24), py(118 + i * 38), size(330), size(34)));
        // Sends the neighbouring page number; updateWidgets enables each arrow only when that page
        // exists.
        previous = button(24, 350, 46, 23, "←", false, () -> send("list", "", "", "", "", view.page() - 1));
        next = button(308, 350, 46, 23, "→", false, () -> send("list", "", "", "", "", view.page() + 1));
        joinPassword = field(382, 160, 200, "Пароль клана", true, 64);
        // This callback reads chosen without a check. join is active only while chosen is non-null
        // and a password is typed.
        join = button(590, 160, 94, 24, "Вступить", true, () -> send("join", "", "", joinPassword.getValue(), chosen.id().toString(), view.page()));
        // Name allows up to 32 characters and the tag up to 8. This screen only checks that they
        // are not blank, so the minimums in the hints are not enforced here.
        name = field(382, 262, 302, "Название клана (3–32)", false, 32);
        tag = field(382, 292, 120, "Тег (2–8)", false, 8);
        password = field(510, 292, 174, "Пароль (4–64)", true, 64);
        // Creation sends page 0 and no clan id. Its password field is separate from the join
        // form's.
        create = button(382, 326, 302, 26, "Создать клан", true, () -> send("create", name.getValue(), tag.getValue(), password.getValue(), "", 0));
        // Shown only in the completion view, where it asks the server for the dashboard.
        dashboard = button(24, 330, 260, 30, "Открыть панель клана", true, () -> send("dashboard", "", "", "", "", 0));
        // Kept in a field so updateWidgets can hide it in a mandatory view.
        close = button(602, 397, 94, 25, "Закрыть", false, this::onClose);
        // Applies at once any view that accept() stored before the widgets existed.
        updateWidgets();
    }

    /**
     * accept() can run before init() has built the widgets, hence the null check. The completion
     * view hides the list and both forms; a mandatory view hides the close button.
     */
    private void updateWidgets() {
        // close is the last widget init creates, so once it is set every widget here exists.
        if (close == null) return;
        boolean choosing = !view.done(), busy = view.busy();
        // Row i shows clans().get(i) of the current page. Surplus rows get a null entry and stay
        // hidden, and busy only disables rows without hiding them.
        for (int i = 0; i < rows.length; i++) { rows[i].entry = i < view.clans().size() ? view.clans().get(i) : null; rows[i].visible = choosing && rows[i].entry != null; rows[i].active = !busy; if (rows[i].entry != null) rows[i].setMessage(Component.literal(rows[i].entry.tag() + " | " + rows[i].entry.name())); }
        // next needs page + 1 < pages; for example, page 1 of 2 gives 2 < 2, so next is disabled.
        previous.visible = next.visible = choosing; previous.active = !busy && view.page() > 0; next.active = !busy && view.page() + 1 < view.pages();
        joinPassword.visible = join.visible = name.visible = tag.visible = password.visible = create.visible = choosing;
        // The join password only has to be non-empty, so a password of spaces counts. The name and
        // tag below must be non-blank.
        join.active = !busy && chosen != null && !joinPassword.getValue().isEmpty();
        create.active = !busy && !name.getValue().isBlank() && !tag.getValue().isBlank() && !password.getValue().isEmpty();
        // While busy, the create button's label switches to a waiting text.
        create.setMessage(Component.literal(busy ? "Подбираем остров…" : "Создать клан"));
        // The dashboard button appears only once a clan is chosen, and close disappears in a
        // mandatory view.
        dashboard.visible = !choosing; close.visible = !view.mandatory();
    }

    /**
     * Nothing is sent when there is no server connection.
     */
    private void send(String kind, String clanName, String clanTag, String secret, String clan, int page) { if (minecraft.getConnection() != null) PacketDistributor.sendToServer(new ClanNetwork.Action(kind, clanName, clanTag, secret, clan, page)); }

    /**
     * Every button here is a non-danger themed button placed in layout units.
     */
    private Button button(int x, int y, int w, int h, String label, boolean primary, Runnable action) { return addRenderableWidget(new ClanTheme.ActionButton(px(x), py(y), size(w), size(h), label, scale, primary, false, action)); }
    /**
     * Every keystroke re-checks which buttons may be pressed.
     */
    private ScaledField field(int x, int y, int w, String hint, boolean secret, int max) { ScaledField field = addRenderableWidget(new ScaledField(font, px(x), py(y), w, scale, Component.literal(hint), secret)); field.setMaxLength(max); field.setHint(Component.literal(hint)); field.setTextColor(ClanTheme.TEXT); field.setResponder(value -> updateWidgets()); return field; }
    /**
     * Converts layout units to screen pixels, rounding.
     */
    private int size(int x) { return Math.round(x * scale); } private int px(int x) { return originX + size(x); } private int py(int y) { return originY + size(y); }
    private void text(GuiGraphics g, String value, int x, int y, int color) { ClanTheme.label(g, value, x, y, color); }
    /**
     * Lines are 12 units apart. Text beyond maxLines is dropped.
     */
    private void wrapped(GuiGraphics g, String value, int x, int y, int w, int maxLines, int color) { List<FormattedCharSequence> lines = font.split(Component.literal(value), w); for (int i = 0; i < Math.min(maxLines, lines.size()); i++) g.drawString(font, lines.get(i), x, y + i * 12, color, false); }
    /**
     * Scales text about its own top-left corner inside a nested transform, so later drawing is
     * unaffected.
     */
    private void title(GuiGraphics g, String value, int x, int y, float size, int color) { g.pose().pushPose(); g.pose().translate(x, y, 0); g.pose().scale(size, size, 1); text(g, value, 0, 0, color); g.pose().popPose(); }

    /**
     * Panels are drawn in layout units under this transform, which is popped before super.render
     * because the widgets already have scaled screen positions.
     */
    @Override public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // The background covers the whole window before the panel transform is pushed.
        ClanTheme.background(g, width, height); g.pose().pushPose(); g.pose().translate(originX, originY, 0); g.pose().scale(scale, scale, 1);
        ClanTheme.panel(g, 0, 0, 720, 440, ClanTheme.PANEL); g.fill(2, 0, 718, 2, ClanTheme.GOLD); g.fill(24, 45, 696, 46, ClanTheme.LINE);
        // done takes precedence over mandatory when picking the mode label.
        text(g, "TORBERIA / КЛАНЫ", 24, 24, ClanTheme.TEAL); String mode = view.done() ? "КЛАН ВЫБРАН" : view.mandatory() ? "ВЫБОР ОБЯЗАТЕЛЕН" : "СПИСОК КЛАНОВ"; text(g, mode, 696 - font.width(mode), 24, ClanTheme.MUTED);
        if (view.done()) renderDone(g); else renderChoice(g);
        g.fill(24, 387, 696, 388, ClanTheme.LINE);
        // With no server message, the hint depends on mandatory. A message is shown instead, in
        // teal.
        wrapped(g, view.message().isEmpty() ? view.mandatory() ? "Пока ты не в клане, мир недоступен: выбери клан или создай свой." : "Кланы объединяют до 5 игроков на своём острове." : view.message(), 24, 393, 557, 2, view.message().isEmpty() ? ClanTheme.MUTED : ClanTheme.TEAL);
        if (view.busy()) text(g, "Подождите, запрос обрабатывается…", 24, 419, ClanTheme.GOLD);
        g.pose().popPose(); super.render(g, mouseX, mouseY, partialTick);
    }

    private void renderChoice(GuiGraphics g) {
        title(g, view.mandatory() ? "Выбери клан, чтобы начать" : "Кланы TorbeRia", 24, 58, 1.35f, ClanTheme.TEXT); text(g, "Вступи в клан по паролю или создай свой на свободном острове.", 24, 80, ClanTheme.MUTED);
        text(g, "КЛАНЫ", 24, 102, ClanTheme.MUTED);
        // With no clans, a placeholder covers the 330x224 list area the six rows would fill.
        if (view.clans().isEmpty()) { ClanTheme.outlinedPanel(g, 24, 118, 330, 224, ClanTheme.CARD, ClanTheme.LINE); ClanTheme.icon(g, Items.WHITE_BANNER, 173, 170, 2); text(g, "Кланов пока нет", 189 - font.width("Кланов пока нет") / 2, 216, ClanTheme.TEXT); text(g, "Создай первый клан справа.", 189 - font.width("Создай первый клан справа.") / 2, 236, ClanTheme.MUTED); }
        // Centred on x = 189, the middle of the list column (24 + 330 / 2).
        String pages = "Страница " + (view.page() + 1) + " / " + view.pages() + "  ·  Кланов: " + view.total(); text(g, pages, 189 - font.width(pages) / 2, 357, ClanTheme.MUTED);
        ClanTheme.outlinedPanel(g, 370, 104, 326, 96, ClanTheme.CARD, ClanTheme.LINE); ClanTheme.photo(g, ClanTheme.FORT, 371, 105, 324, 30); text(g, "ВСТУПИТЬ В КЛАН", 382, 116, ClanTheme.GOLD);
        // The chosen clan's label is cut to 260 units before the member count is appended.
        text(g, chosen == null ? "Выбери клан в списке слева" : font.plainSubstrByWidth("[" + chosen.tag() + "] " + chosen.name(), 260) + "  ·  " + chosen.members() + " / 5", 382, 142, chosen == null ? ClanTheme.MUTED : ClanTheme.TEXT);
        ClanTheme.outlinedPanel(g, 370, 214, 326, 150, ClanTheme.CARD, ClanTheme.LINE); ClanTheme.photo(g, ClanTheme.FORGE, 371, 215, 324, 36); text(g, "СОЗДАТЬ КЛАН", 382, 228, ClanTheme.GOLD); text(g, "Остров в радиусе 5000 блоков", 520, 228, ClanTheme.MUTED);
    }

    /**
     * Draws from the view's own tag, name and home. updateWidgets hides the list and both forms in
     * this state.
     */
    private void renderDone(GuiGraphics g) {
        title(g, "Добро пожаловать в клан", 24, 58, 1.35f, ClanTheme.TEXT); text(g, "Твой остров готов. Дом клана стал точкой возрождения.", 24, 80, ClanTheme.MUTED);
        ClanTheme.outlinedPanel(g, 24, 104, 672, 212, ClanTheme.CARD, ClanTheme.LINE); ClanTheme.photo(g, ClanTheme.SKY, 25, 105, 670, 210); ClanTheme.icon(g, Items.WHITE_BANNER, 48, 130, 2.5f);
        title(g, "[ " + view.ownTag() + " ]", 104, 132, 1.6f, ClanTheme.GOLD); title(g, view.ownName(), 104, 158, 1.35f, ClanTheme.TEXT);
        text(g, "ДОМ КЛАНА", 48, 214, ClanTheme.MUTED); text(g, "X " + view.homeX() + "   Y " + view.homeY() + "   Z " + view.homeZ(), 48, 230, ClanTheme.TEAL);
        text(g, "Участники, задачи и карта острова — в панели клана (клавиша K).", 48, 262, ClanTheme.MUTED);
    }

    /**
     * render() draws the themed background itself.
     */
    @Override public void renderBackground(GuiGraphics g, int x, int y, float partialTick) { }
    /**
     * Returning false keeps a single-player game from pausing while the screen is open.
     */
    @Override public boolean isPauseScreen() { return false; }
    /**
     * A mandatory view stays until the player has a clan.
     */
    @Override public boolean shouldCloseOnEsc() { return !view.mandatory(); }
    /**
     * The server is told about the close before the screen is dismissed.
     */
    @Override public void onClose() { if (view.mandatory()) return; send("close", "", "", "", "", 0); minecraft.setScreen(null); }

    /**
     * A clan row only picks the clan for the join form.
     */
    private final class ClanRow extends ClanTheme.ActionButton { ClanNetwork.Entry entry; ClanRow(int x, int y, int w, int h) { super(x, y, w, h, "Клан", ClanScreen.this.scale, false, false, () -> {}); } @Override public void onPress() { if (entry == null) return; chosen = entry; updateWidgets(); }
        @Override protected void drawContent(GuiGraphics g, int w, int h) {
            // Selection is matched by id, so the highlight survives a refreshed page.
            boolean picked = chosen != null && chosen.id().equals(entry.id()); ClanTheme.outlinedPanel(g, 1, 1, w - 2, h - 2, ClanTheme.blend(picked ? 0xFF234B4C : 0xFF1C3041, picked ? 0xFF356568 : 0xFF34566D, hover), picked ? ClanTheme.TEAL : ClanTheme.blend(ClanTheme.LINE, ClanTheme.GOLD, hover)); ClanTheme.panel(g, 8, 5, 24, 24, 0xFF102030); ClanTheme.icon(g, Items.WHITE_BANNER, 12, 8, 1f);
            // The name is cut to w - 110 units to leave room for the count and marker. The count
            // switches to a warning colour at 5 or more members.
            text(g, "[" + entry.tag() + "]", 42, 6, ClanTheme.GOLD); text(g, font.plainSubstrByWidth(entry.name(), w - 110), 42, 20, ClanTheme.TEXT); String count = entry.members() + " / 5"; text(g, count, w - font.width(count) - 30, 6, entry.members() >= 5 ? 0xFFF2A4AD : ClanTheme.MUTED); if (picked) ClanTheme.status(g, w - 16, 18, true, ClanTheme.TEAL); else text(g, "→", w - 20, 14, ClanTheme.MUTED); } }

    /**
     * A text field laid out in unscaled units: width is given in units and the height is 24 units.
     * A secret field shows one dot per character.
     */
    static class ScaledField extends EditBox {
        /**
         * font, hint and color are kept in this subclass so renderWidget can draw without reading
         * EditBox's own state.
         */
        private final Font font; private final float scale; private final boolean secret; private Component hint = Component.literal(""); private int color = ClanTheme.TEXT;
        /**
         * Only the width and the fixed 24-unit height are scaled here; x and y arrive already in
         * pixels.
         */
        ScaledField(Font font, int x, int y, int width, float scale, Component message, boolean secret) { super(font, x, y, Math.round(width * scale), Math.round(24 * scale), message); this.font = font; this.scale = scale; this.secret = secret; }
        /**
         * Overridden to keep a copy of the hint for renderWidget.
         */
        @Override public void setHint(Component hint) { super.setHint(hint); this.hint = hint; }
        /**
         * Overridden to keep a copy of the colour for renderWidget.
         */
        @Override public void setTextColor(int color) { super.setTextColor(color); this.color = color; }
        /**
         * Text that does not fit is cut from the left, so the end being typed stays visible.
         */
        @Override public void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
            // super.renderWidget is never called, so this drawing fully replaces the box's own,
            // including its cursor.
            ClanTheme.outlinedPanel(g, getX(), getY(), width, height, 0xFF0C1824, isHoveredOrFocused() ? ClanTheme.TEAL : ClanTheme.LINE);
            // Dots are counted by code points, so a character outside the basic plane shows one
            // dot, not two. available is the inner width in units minus 14, the 7-unit padding on
            // each side; a 200-unit field leaves 186.
            String value = getValue(), shown = secret ? "•".repeat(value.codePointCount(0, value.length())) : value; int available = Math.round(width / scale) - 14;
            while (font.width(shown) > available) shown = shown.substring(shown.offsetByCodePoints(0, 1));
            // Text is positioned in layout units inside the field, so the scale is applied again
            // here.
            g.pose().pushPose(); g.pose().translate(getX(), getY(), 0); g.pose().scale(scale, scale, 1);
            // An empty value shows the hint in the muted colour instead of the text.
            g.drawString(font, value.isEmpty() ? hint.getString() : shown, 7, 8, value.isEmpty() ? ClanTheme.MUTED : color, false); g.pose().popPose();
        }
    }
}
