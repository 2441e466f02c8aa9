// Stand-in for the game client's input loop: the local player's connection, client ticks, and the open screen as text.
package standin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;

public final class Client {
    private static final List<KeyMapping> KEYS = new ArrayList<>();

    public static void postKeyMappings(IEventBus modBus) {
        modBus.post(new RegisterKeyMappingsEvent(KEYS));
    }

    public static void attach(ServerPlayer player) {
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.player = new LocalPlayer(player);
        minecraft.level = new ClientLevel();
        minecraft.connection = new ClientPacketListener(player.server);
        PacketDistributor.client = player;
    }

    public static void detach() {
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.player = null;
        minecraft.level = null;
        minecraft.connection = null;
        PacketDistributor.client = null;
        minecraft.setScreen(null);
    }

    public static void tick() {
        Screen screen = Minecraft.getInstance().screen;
        if (screen != null) screen.tick();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    // Drawn text grouped into rows by screen y (left to right), then the visible widgets; fields are numbered as type() counts them.
    public static String screen() {
        Screen screen = Minecraft.getInstance().screen;
        if (screen == null) return "(no screen)";
        GuiGraphics g = new GuiGraphics();
        screen.render(g, -1, -1, 0);
        StringBuilder out = new StringBuilder("== " + screen.getTitle().getString() + " ==\n");
        Map<Integer, List<GuiGraphics.Text>> rows = new TreeMap<>();
        for (GuiGraphics.Text text : g.drawn) rows.computeIfAbsent(text.y(), y -> new ArrayList<>()).add(text);
        rows.values().forEach(row -> out.append("  ").append(String.join("   ", row.stream()
                .sorted(Comparator.comparingInt(GuiGraphics.Text::x)).map(GuiGraphics.Text::text).toList())).append('\n'));
        int field = 0;
        for (AbstractWidget widget : screen.children()) {
            String label = widget instanceof EditBox box ? "field " + field++ + " " + widget.getMessage().getString() + ": \"" + box.getValue() + "\""
                    : "button " + widget.getMessage().getString();
            if (widget.visible) out.append("  [").append(label).append(widget.active ? "]" : "] (inactive)").append('\n');
        }
        return out.toString();
    }

    public static boolean click(String label) {
        Screen screen = Minecraft.getInstance().screen;
        if (screen == null) return false;
        List<Button> buttons = screen.children().stream().filter(widget -> widget.visible && widget.active)
                .filter(Button.class::isInstance).map(Button.class::cast).toList();
        Button target = buttons.stream().filter(button -> button.getMessage().getString().equals(label)).findFirst()
                .orElse(buttons.stream().filter(button -> button.getMessage().getString().contains(label)).findFirst().orElse(null));
        if (target == null) return false;
        target.onPress();
        return true;
    }

    public static void type(int n, String text) {
        Screen screen = Minecraft.getInstance().screen;
        List<EditBox> fields = screen == null ? List.of() : screen.children().stream()
                .filter(EditBox.class::isInstance).map(EditBox.class::cast).toList();
        if (n < 0 || n >= fields.size()) throw new IllegalArgumentException("No text field " + n);
        fields.get(n).setValue(text);
    }

    // GLFW codes of letters and digits are their upper-case ASCII codes (K = 75).
    public static void key(String name) {
        if (name.length() != 1) throw new IllegalArgumentException("Not a key: " + name);
        int code = Character.toUpperCase(name.charAt(0));
        KEYS.stream().filter(mapping -> mapping.getKey() == code).forEach(KeyMapping::click);
    }

    public static void close() {
        Screen screen = Minecraft.getInstance().screen;
        if (screen != null && screen.shouldCloseOnEsc()) screen.onClose();
    }

    private Client() {}
}
