package info.velvara.mc.paper;

import info.velvara.mc.common.ChatDecision;
import info.velvara.mc.common.Settings;

import io.papermc.paper.event.player.AsyncChatEvent;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

/**
 * Moderates chat through the gatekeeper. Runs only in standalone mode.
 */
public final class PaperChatListener implements Listener {

    private final VelvaraPaperPlugin plugin;

    public PaperChatListener(VelvaraPaperPlugin plugin) {
        this.plugin = plugin;
    }

    // LOWEST: run before plugins that format/redirect chat, so we see the player's raw message.
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onChat(AsyncChatEvent event) {
        // Settings and mode are looked up on every message instead of being kept from the
        // constructor, so a reload applies from the next chat line on.
        Settings settings = plugin.settings();
        if (!settings.chatModeration()) {
            return;
        }
        if (!plugin.mode().equals("standalone")) {
            return;
        }
        Player player = event.getPlayer();
        if (player.hasPermission("velvara.bypass")) {
            return;
        }
        // Only the plain text is moderated. Colour, hover and click parts of the component are
        // dropped before the text goes to the gatekeeper.
        String message = PlainTextComponentSerializer.plainText().serialize(event.message());
        // Blank or whitespace-only messages skip the gatekeeper call entirely.
        if (message.trim().isEmpty()) {
            return;
        }
        ChatDecision decision = plugin.gatekeeper().moderateChat(player.getName(), message);
        if (!decision.allowed()) {
            // Cancelling stops delivery to everyone, and only the sender gets the explanation.
            event.setCancelled(true);
            // An empty decision message counts as absent and falls back to the configured block
            // text.
            String text = decision.message() != null && !decision.message().isEmpty()
                    ? decision.message() : settings.chatBlockMessage();
            // sendMessage isn't async-safe; hop back to the main thread.
            plugin.getServer().getScheduler().runTask(plugin,
                    () -> player.sendMessage(Component.text(text, NamedTextColor.RED)));
            return;
        }
        // Allowed, but the decision may carry a reply; broadcast it on the main thread.
        String reply = decision.reply();
        if (reply != null && !reply.isEmpty()) {
            plugin.getServer().getScheduler().runTask(plugin,
                    () -> Bukkit.broadcast(Component.text(reply, NamedTextColor.AQUA)));
        }
    }
}
