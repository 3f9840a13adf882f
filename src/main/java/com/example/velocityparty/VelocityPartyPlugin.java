/*
 * Runs a proxy-wide party system in which players create a party, invite others by name, accept or
 * decline, and then leave, kick, list, warp and chat within it. All state lives in four concurrent
 * maps on the plugin instance. The two registered commands, the chat and disconnect listeners, and
 * a repeating expiry task all share those maps. Parties are keyed by owner UUID, and an invite is
 * a pair of entries keyed by the invitee: the inviter in partyInvites and the send time in
 * inviteTimestamps, written and cleared together. getPlayerParty answers which party a player is
 * in by scanning every party's members, so membership, not the map key, decides it.
 */
package com.example.velocityparty;

import com.google.inject.Inject;
import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.command.SimpleCommand;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.DisconnectEvent;
import com.velocitypowered.api.event.player.PlayerChatEvent;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.plugin.Plugin;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.server.RegisteredServer;

import java.nio.file.Path;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.slf4j.Logger;

@Plugin(
        id = "velocityparty",
        name = "VelocityParty",
        version = "1.0.0",
        description = "A party system for Velocity proxy",
        authors = {"ExampleDev"}
)
public class VelocityPartyPlugin {

    // Used for player lookup, command registration and scheduling; the inner classes reach it
    // through the enclosing instance.
    private final ProxyServer server;
    private final Logger logger;
    private final Path dataDirectory;

    // Owner UUID to party. Parties are only put here under the creator's id in createParty, which
    // is also the party's ownerId, so the key always matches getOwnerId.
    private final Map<UUID, Party> parties = new ConcurrentHashMap<>();
    // Invitee UUID to inviter UUID. Only owners get past the checks in invitePlayer, so
    // acceptInvite can use the stored value directly as a key into parties. invitePlayer refuses a
    // second invite, so each invitee has at most one pending.
    private final Map<UUID, UUID> partyInvites = new ConcurrentHashMap<>();
    // Invitee UUID to the System.currentTimeMillis() value at invite time, kept in step with
    // partyInvites and scanned by clearExpiredInvites.
    private final Map<UUID, Long> inviteTimestamps = new ConcurrentHashMap<>();
    // Per-player flag that routes plain chat to the party. A missing entry means off, because
    // every read uses getOrDefault with false.
    private final Map<UUID, Boolean> partyChatToggle = new ConcurrentHashMap<>();

    // 60 * 1000 = 60000 milliseconds, compared against the difference of two
    // System.currentTimeMillis() readings.
    private static final long INVITE_EXPIRY_TIME = 60 * 1000;

    @Inject
    public VelocityPartyPlugin(ProxyServer server, Logger logger, @DataDirectory Path dataDirectory) {
        this.server = server;
        this.logger = logger;
        this.dataDirectory = dataDirectory;
    }

    @Subscribe
    public void onProxyInitialization(ProxyInitializeEvent event) {
        // Both commands are inner classes, so they read and change this instance's maps directly.
        server.getCommandManager().register("p", new PartyCommand());
        server.getCommandManager().register("pc", new PartyChatCommand());

        // Repeats every 30 seconds. With the 60-second lifetime, an invite is dropped at the first
        // run after it is more than 60000 ms old, somewhere between about 60 and 90 seconds after
        // it was sent.
        server.getScheduler().buildTask(this, this::clearExpiredInvites)
                .repeat(30, TimeUnit.SECONDS)
                .schedule();

        logger.info("VelocityParty plugin has been initialized!");
    }

    @Subscribe
    public void onPlayerChat(PlayerChatEvent event) {
        Player player = event.getPlayer();
        UUID playerId = player.getUniqueId();

        // Only players who switched on /p chat reach this block; everyone else's chat passes
        // through untouched.
        if (partyChatToggle.getOrDefault(playerId, false)) {
            // The result is denied before the party lookup, so in both branches below the message
            // does not reach normal chat.
            event.setResult(PlayerChatEvent.ChatResult.denied());

            Party party = getPlayerParty(playerId);
            if (party != null) {
                Component partyMessage = Component.text("[", NamedTextColor.GRAY)
                        .append(Component.text("PartyChat", NamedTextColor.AQUA, TextDecoration.BOLD))
                        .append(Component.text("] ", NamedTextColor.GRAY))
                        .append(Component.text(player.getUsername(), NamedTextColor.YELLOW))
                        .append(Component.text(": ", NamedTextColor.GRAY))
                        .append(Component.text(event.getMessage(), NamedTextColor.WHITE));
                // Reaches every online member, the sender included.
                party.broadcastMessage(partyMessage);
            } else {
                player.sendMessage(Component.text("You are not in a party! Party chat has been disabled.", NamedTextColor.RED));
                // Switches the flag off so the player's later messages are no longer intercepted
                // here.
                partyChatToggle.put(playerId, false);
            }
        }
    }

    @Subscribe
    public void onPlayerDisconnect(DisconnectEvent event) {
        Player player = event.getPlayer();
        UUID playerId = player.getUniqueId();

        // Only invites addressed to this player are cleared. Invites this player sent stay until
        // expiry, and accepting one then reports that the party no longer exists, since the
        // owner's party is removed below.
        partyInvites.remove(playerId);
        inviteTimestamps.remove(playerId);
        partyChatToggle.remove(playerId);

        Party party = getPlayerParty(playerId);
        if (party != null) {
            // When the owner leaves, the whole party is disbanded; when a member leaves, only that
            // member is removed.
            if (party.isOwner(playerId)) {

                // Offline members get no notice, but the party is dropped below either way.
                for (UUID memberId : party.getMembers()) {
                    if (!memberId.equals(playerId)) {
                        server.getPlayer(memberId).ifPresent(member -> {
                            member.sendMessage(Component.text("The party has been disbanded because the owner disconnected!",
                                    NamedTextColor.YELLOW));

                            partyChatToggle.remove(memberId);
                        });
                    }
                }

                // Removing the map entry is enough to disband: getPlayerParty scans only parties
                // still in the map, so every former member counts as partyless afterward.
                parties.remove(party.getOwnerId());
            } else {

                // Removed before the broadcast, so the notice reaches only the members who remain.
                party.removeMember(playerId);

                party.broadcastMessage(Component.text(player.getUsername() + " has left the party (disconnected)!",
                        NamedTextColor.YELLOW));
            }
        }
    }

    // Drops invites older than INVITE_EXPIRY_TIME and notifies both sides.
    private void clearExpiredInvites() {
        long currentTime = System.currentTimeMillis();

        // Removing through the iterator is allowed on a ConcurrentHashMap entry view, and the scan
        // continues over the remaining entries.
        Iterator<Map.Entry<UUID, Long>> iterator = inviteTimestamps.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, Long> entry = iterator.next();
            UUID playerId = entry.getKey();
            long inviteTime = entry.getValue();

            // The comparison is strictly greater. Example: an invite sent at 1000 and checked at
            // 61500 gives 60500 > 60000, so it is dropped; one exactly 60000 ms old survives until
            // the next run.
            if (currentTime - inviteTime > INVITE_EXPIRY_TIME) {
                // remove returns the inviter so both sides can be told. It returns null if the
                // pair was already cleared by accept, decline or disconnect.
                UUID inviterId = partyInvites.remove(playerId);
                iterator.remove();

                server.getPlayer(playerId).ifPresent(player -> {
                    player.sendMessage(Component.text("Your party invite has expired.", NamedTextColor.YELLOW));
                });

                if (inviterId != null) {
                    // The invitee's name falls back to "a player" when getPlayer finds no
                    // connected player with that UUID.
                    server.getPlayer(inviterId).ifPresent(inviter -> {
                        inviter.sendMessage(Component.text("Your party invite to " +
                                        server.getPlayer(playerId).map(Player::getUsername).orElse("a player") +
                                        " has expired.",
                                NamedTextColor.YELLOW));
                    });
                }
            }
        }
    }

    // An inner class, so broadcastMessage and warpToServer can use the plugin's server. The
    // constructor adds the owner to the member set, and no path removes the owner's own id:
    // kickPlayer refuses self-kicks, and leaving as owner removes the whole party instead.
    public class Party {
        private UUID ownerId;
        private Set<UUID> members;

        public Party(UUID ownerId) {
            this.ownerId = ownerId;
            // A concurrent key set, so the iteration in broadcast and warp tolerates joins and
            // leaves from other threads.
            this.members = ConcurrentHashMap.newKeySet();
            members.add(ownerId);
        }

        public UUID getOwnerId() {
            return ownerId;
        }

        /**
         * Returns a read-only view of the live set, so callers see later changes and must use
         * addMember or removeMember to make them.
         */
        public Set<UUID> getMembers() {
            return Collections.unmodifiableSet(members);
        }

        /**
         * Returns false if the id was already a member.
         */
        public boolean addMember(UUID playerId) {
            return members.add(playerId);
        }

        /**
         * Returns false if the id was not a member.
         */
        public boolean removeMember(UUID playerId) {
            return members.remove(playerId);
        }

        public boolean isOwner(UUID playerId) {
            return ownerId.equals(playerId);
        }

        public boolean isMember(UUID playerId) {
            return members.contains(playerId);
        }

        /**
         * Members who are not connected are skipped without notice.
         */
        public void broadcastMessage(Component message) {
            for (UUID memberId : members) {
                server.getPlayer(memberId).ifPresent(player -> player.sendMessage(message));
            }
        }

        /**
         * Issues one connection request per online member, the caller included, without waiting
         * for any to finish or checking whether it succeeded.
         */
        public void warpToServer(RegisteredServer targetServer) {
            for (UUID memberId : members) {
                server.getPlayer(memberId).ifPresent(player -> {
                    player.createConnectionRequest(targetServer).fireAndForget();
                });
            }
        }
    }

    // Sends one message to the party without touching the chat toggle.
    class PartyChatCommand implements SimpleCommand {
        @Override
        public void execute(Invocation invocation) {
            CommandSource source = invocation.source();
            String[] args = invocation.arguments();

            if (!(source instanceof Player)) {
                source.sendMessage(Component.text("This command can only be used by players!", NamedTextColor.RED));
                return;
            }

            Player player = (Player) source;
            UUID playerId = player.getUniqueId();
            Party party = getPlayerParty(playerId);

            if (party == null) {
                player.sendMessage(Component.text("You are not in a party!", NamedTextColor.RED));
                return;
            }

            if (args.length == 0) {
                player.sendMessage(Component.text("Usage: /pc <message>", NamedTextColor.RED));
                return;
            }

            // Rejoins the words with single spaces; for example, /pc hi all gives arguments [hi,
            // all] and the message "hi all".
            String message = String.join(" ", args);
            // Same layout as the toggled chat in onPlayerChat; change both to keep them matching.
            Component partyMessage = Component.text("[", NamedTextColor.GRAY)
                    .append(Component.text("PartyChat", NamedTextColor.AQUA, TextDecoration.BOLD))
                    .append(Component.text("] ", NamedTextColor.GRAY))
                    .append(Component.text(player.getUsername(), NamedTextColor.YELLOW))
                    .append(Component.text(": ", NamedTextColor.GRAY))
                    .append(Component.text(message, NamedTextColor.WHITE));

            party.broadcastMessage(partyMessage);
        }
    }

    // Dispatches /p subcommands for players; console senders are refused and an empty or unknown
    // subcommand shows the help.
    class PartyCommand implements SimpleCommand {
        @Override
        public void execute(Invocation invocation) {
            CommandSource source = invocation.source();
            String[] args = invocation.arguments();

            if (!(source instanceof Player)) {
                source.sendMessage(Component.text("This command can only be used by players!", NamedTextColor.RED));
                return;
            }

            Player player = (Player) source;
            UUID playerId = player.getUniqueId();

            if (args.length == 0) {
                sendHelpMessage(player);
                return;
            }

            // Lowercased, so /p ACCEPT matches "accept".
            String subCommand = args[0].toLowerCase();
            switch (subCommand) {
                case "create":
                    createParty(player);
                    break;
                case "invite":
                    // args[1] is the target name; any further words are ignored.
                    if (args.length < 2) {
                        player.sendMessage(Component.text("Usage: /p invite <player>", NamedTextColor.RED));
                        return;
                    }
                    invitePlayer(player, args[1]);
                    break;
                case "accept":
                    acceptInvite(player);
                    break;
                case "decline":
                    declineInvite(player);
                    break;
                case "leave":
                    leaveParty(player);
                    break;
                case "kick":
                    if (args.length < 2) {
                        player.sendMessage(Component.text("Usage: /p kick <player>", NamedTextColor.RED));
                        return;
                    }
                    kickPlayer(player, args[1]);
                    break;
                case "list":
                    listPartyMembers(player);
                    break;
                case "warp":
                    warpParty(player);
                    break;
                case "chat":
                    togglePartyChat(player);
                    break;
                default:
                    sendHelpMessage(player);
                    break;
            }
        }

        private void sendHelpMessage(Player player) {
            player.sendMessage(Component.text("----- Party Commands -----", NamedTextColor.GOLD));
            player.sendMessage(Component.text("/p create - Create a new party", NamedTextColor.YELLOW));
            player.sendMessage(Component.text("/p invite <player> - Invite a player to your party", NamedTextColor.YELLOW));
            player.sendMessage(Component.text("/p accept - Accept a party invitation", NamedTextColor.YELLOW));
            player.sendMessage(Component.text("/p decline - Decline a party invitation", NamedTextColor.YELLOW));
            player.sendMessage(Component.text("/p leave - Leave your current party", NamedTextColor.YELLOW));
            player.sendMessage(Component.text("/p kick <player> - Kick a player from your party", NamedTextColor.YELLOW));
            player.sendMessage(Component.text("/p list - List all party members", NamedTextColor.YELLOW));
            player.sendMessage(Component.text("/p warp - Warp your party to your current server", NamedTextColor.YELLOW));
            player.sendMessage(Component.text("/p chat - Toggle party chat mode", NamedTextColor.YELLOW));
            player.sendMessage(Component.text("/pc <message> - Send a message in party chat", NamedTextColor.YELLOW));
        }

        private void createParty(Player player) {
            UUID playerId = player.getUniqueId();

            // Works like getPlayerParty(playerId) != null. With the same check in acceptInvite, this
            // keeps a player in at most one party.
            for (Party party : parties.values()) {
                if (party.isMember(playerId)) {
                    player.sendMessage(Component.text("You are already in a party! Leave it first.", NamedTextColor.RED));
                    return;
                }
            }

            // Stored under the creator's id, which is the key acceptInvite later looks up through
            // the inviter.
            Party party = new Party(playerId);
            parties.put(playerId, party);
            player.sendMessage(Component.text("You have created a new party!", NamedTextColor.GREEN));
        }

        private void invitePlayer(Player player, String targetName) {
            UUID playerId = player.getUniqueId();
            // The caller must be in a party and be its owner before any invite is recorded.
            Party party = getPlayerParty(playerId);

            if (party == null) {
                player.sendMessage(Component.text("You need to create a party first with /p create", NamedTextColor.RED));
                return;
            }

            if (!party.isOwner(playerId)) {
                player.sendMessage(Component.text("Only the party owner can invite players!", NamedTextColor.RED));
                return;
            }

            // Looked up by name among connected players; messages echo the name as typed.
            Optional<Player> optionalTarget = server.getPlayer(targetName);
            if (!optionalTarget.isPresent()) {
                player.sendMessage(Component.text("Player not found!", NamedTextColor.RED));
                return;
            }

            Player target = optionalTarget.get();
            UUID targetId = target.getUniqueId();

            // The invitee must be partyless now, and acceptInvite checks again because the invitee
            // may join or create a party in the meantime.
            Party targetParty = getPlayerParty(targetId);
            if (targetParty != null) {
                player.sendMessage(Component.text(targetName + " is already in a party!", NamedTextColor.RED));
                return;
            }

            // A second inviter is refused until the first invite is accepted, declined or expired.
            if (partyInvites.containsKey(targetId)) {
                player.sendMessage(Component.text(targetName + " already has a pending party invite!", NamedTextColor.RED));
                return;
            }

            // Both entries are written together, and every later removal path clears both.
            partyInvites.put(targetId, playerId);
            inviteTimestamps.put(targetId, System.currentTimeMillis());

            player.sendMessage(Component.text("You invited " + targetName + " to your party!", NamedTextColor.GREEN));

            // The buttons run /p accept and /p decline as the invitee, leading into acceptInvite
            // and declineInvite.
            TextComponent inviteMessage = Component.text()
                    .append(Component.text("\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac", NamedTextColor.AQUA))
                    .append(Component.newline())
                    .append(Component.text("Party Invitation", NamedTextColor.GOLD, TextDecoration.BOLD))
                    .append(Component.newline())
                    .append(Component.text(player.getUsername(), NamedTextColor.YELLOW))
                    .append(Component.text(" has invited you to join their party!", NamedTextColor.WHITE))
                    .append(Component.newline())
                    .append(Component.newline())
                    .append(Component.text("[", NamedTextColor.DARK_GRAY))
                    .append(Component.text("ACCEPT", NamedTextColor.GREEN, TextDecoration.BOLD)
                            .clickEvent(ClickEvent.runCommand("/p accept"))
                            .hoverEvent(HoverEvent.showText(Component.text("Click to accept invitation", NamedTextColor.GREEN))))
                    .append(Component.text("]", NamedTextColor.DARK_GRAY))
                    .append(Component.text("   "))
                    .append(Component.text("[", NamedTextColor.DARK_GRAY))
                    .append(Component.text("DECLINE", NamedTextColor.RED, TextDecoration.BOLD)
                            .clickEvent(ClickEvent.runCommand("/p decline"))
                            .hoverEvent(HoverEvent.showText(Component.text("Click to decline invitation", NamedTextColor.RED))))
                    .append(Component.text("]", NamedTextColor.DARK_GRAY))
                    .append(Component.newline())
                    .append(Component.text("\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac", NamedTextColor.AQUA))
                    .build();

            target.sendMessage(inviteMessage);

            // Reminder halfway through the 60 seconds. The equality check skips it if the invite
            // was accepted, declined or expired, or if another inviter's invite has since replaced
            // it.
            server.getScheduler().buildTask(VelocityPartyPlugin.this, () -> {
                if (partyInvites.containsKey(targetId) && partyInvites.get(targetId).equals(playerId)) {
                    target.sendMessage(Component.text("This party invite will expire in 30 seconds.", NamedTextColor.GRAY));
                }
            }).delay(30, TimeUnit.SECONDS).schedule();
        }

        private void acceptInvite(Player player) {
            UUID playerId = player.getUniqueId();

            if (!partyInvites.containsKey(playerId)) {
                player.sendMessage(Component.text("You don't have any pending party invites!", NamedTextColor.RED));
                return;
            }

            // The invite is used up before the checks below, so a failed accept still removes it
            // and the player must be invited again.
            UUID inviterId = partyInvites.get(playerId);
            partyInvites.remove(playerId);
            inviteTimestamps.remove(playerId);

            // Repeats the one-party check, since the player may have created a party after being
            // invited.
            if (getPlayerParty(playerId) != null) {
                player.sendMessage(Component.text("You are already in a party! Leave it first.", NamedTextColor.RED));
                return;
            }

            // The lookup works because only owners can invite, so the inviter id is the parties
            // key. It is null once that owner has left or disconnected.
            Party party = parties.get(inviterId);
            if (party == null) {
                player.sendMessage(Component.text("The party no longer exists!", NamedTextColor.RED));
                return;
            }

            // Added before the broadcast, so the new member also sees the join notice.
            party.addMember(playerId);

            Component joinMessage = Component.text()
                    .append(Component.text("\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac", NamedTextColor.AQUA))
                    .append(Component.newline())
                    .append(Component.text("✦ ", NamedTextColor.YELLOW))
                    .append(Component.text(player.getUsername(), NamedTextColor.YELLOW, TextDecoration.BOLD))
                    .append(Component.text(" has joined the party!", NamedTextColor.GREEN))
                    .append(Component.newline())
                    .append(Component.text("\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac", NamedTextColor.AQUA))
                    .build();

            party.broadcastMessage(joinMessage);
        }

        private void declineInvite(Player player) {
            UUID playerId = player.getUniqueId();

            if (!partyInvites.containsKey(playerId)) {
                player.sendMessage(Component.text("You don't have any pending party invites!", NamedTextColor.RED));
                return;
            }

            // The inviter is read before removal so they can be told below, but only if still
            // online.
            UUID inviterId = partyInvites.get(playerId);
            partyInvites.remove(playerId);
            inviteTimestamps.remove(playerId);

            player.sendMessage(Component.text("You declined the party invite.", NamedTextColor.YELLOW));

            server.getPlayer(inviterId).ifPresent(inviter -> {
                inviter.sendMessage(Component.text(player.getUsername() + " declined your party invite.", NamedTextColor.YELLOW));
            });
        }

        private void leaveParty(Player player) {
            UUID playerId = player.getUniqueId();
            Party party = getPlayerParty(playerId);

            if (party == null) {
                player.sendMessage(Component.text("You are not in a party!", NamedTextColor.RED));
                return;
            }

            // The leaver's toggle is switched off in both branches.
            partyChatToggle.put(playerId, false);

            if (party.isOwner(playerId)) {

                // Members are not removed one by one; taking the party out of the map ends
                // everyone's membership at once.
                for (UUID memberId : party.getMembers()) {
                    if (!memberId.equals(playerId)) {
                        server.getPlayer(memberId).ifPresent(member -> {
                            member.sendMessage(Component.text("The party has been disbanded because the owner left!",
                                    NamedTextColor.YELLOW));

                            // Only online members' toggles are reset; a member's entry is removed
                            // when that member disconnects.
                            partyChatToggle.put(memberId, false);
                        });
                    }
                }

                parties.remove(party.getOwnerId());
                player.sendMessage(Component.text("You disbanded your party!", NamedTextColor.YELLOW));
            } else {

                // Removed before the broadcast, so the leaver gets only the direct message.
                party.removeMember(playerId);
                player.sendMessage(Component.text("You left the party!", NamedTextColor.YELLOW));

                party.broadcastMessage(Component.text(player.getUsername() + " has left the party!",
                        NamedTextColor.YELLOW));
            }
        }

        private void kickPlayer(Player player, String targetName) {
            UUID playerId = player.getUniqueId();
            Party party = getPlayerParty(playerId);

            if (party == null) {
                player.sendMessage(Component.text("You are not in a party!", NamedTextColor.RED));
                return;
            }

            if (!party.isOwner(playerId)) {
                player.sendMessage(Component.text("Only the party owner can kick players!", NamedTextColor.RED));
                return;
            }

            Optional<Player> optionalTarget = server.getPlayer(targetName);
            if (!optionalTarget.isPresent()) {
                player.sendMessage(Component.text("Player not found!", NamedTextColor.RED));
                return;
            }

            Player target = optionalTarget.get();
            UUID targetId = target.getUniqueId();

            // Membership is checked before the self-check. The owner is a member, so naming
            // oneself passes this test and gets the leave hint below.
            if (!party.isMember(targetId)) {
                player.sendMessage(Component.text(targetName + " is not in your party!", NamedTextColor.RED));
                return;
            }

            if (targetId.equals(playerId)) {
                player.sendMessage(Component.text("You cannot kick yourself! Use /p leave to leave the party.",
                        NamedTextColor.RED));
                return;
            }

            party.removeMember(targetId);
            // Switched off so the kicked player's chat is not intercepted for a party any more.
            partyChatToggle.put(targetId, false);

            player.sendMessage(Component.text("You kicked " + targetName + " from the party!", NamedTextColor.GREEN));
            target.sendMessage(Component.text("You have been kicked from the party!", NamedTextColor.RED));

            // Sent after removal, so the kicked player gets only the direct message above.
            party.broadcastMessage(Component.text(targetName + " has been kicked from the party!",
                    NamedTextColor.YELLOW));
        }

        private void listPartyMembers(Player player) {
            UUID playerId = player.getUniqueId();
            Party party = getPlayerParty(playerId);

            if (party == null) {
                player.sendMessage(Component.text("You are not in a party!", NamedTextColor.RED));
                return;
            }

            player.sendMessage(Component.text("----- Party Members -----", NamedTextColor.GOLD));

            // Offline members are left out, so the list can be shorter than the member set.
            for (UUID memberId : party.getMembers()) {
                Optional<Player> optionalMember = server.getPlayer(memberId);
                if (optionalMember.isPresent()) {
                    Player member = optionalMember.get();
                    // The owner is shown with a star in yellow, everyone else with a bullet in
                    // white.
                    String prefix = party.isOwner(memberId) ? "★ " : "• ";
                    NamedTextColor color = party.isOwner(memberId) ? NamedTextColor.YELLOW : NamedTextColor.WHITE;

                    player.sendMessage(Component.text(prefix + member.getUsername(), color));
                }
            }
        }

        private void warpParty(Player player) {
            UUID playerId = player.getUniqueId();
            Party party = getPlayerParty(playerId);

            if (party == null) {
                player.sendMessage(Component.text("You are not in a party!", NamedTextColor.RED));
                return;
            }

            if (!party.isOwner(playerId)) {
                player.sendMessage(Component.text("Only the party owner can warp the party!", NamedTextColor.RED));
                return;
            }

            // Empty when the player is connected to the proxy but not to any backend server.
            Optional<RegisteredServer> currentServer = player.getCurrentServer()
                    .map(serverConnection -> serverConnection.getServer());

            if (!currentServer.isPresent()) {
                player.sendMessage(Component.text("Could not determine your current server!", NamedTextColor.RED));
                return;
            }

            // The connection requests run asynchronously, so this message can arrive before
            // members have actually switched servers.
            party.warpToServer(currentServer.get());
            party.broadcastMessage(Component.text("The party has been warped to " +
                    currentServer.get().getServerInfo().getName() + "!", NamedTextColor.GREEN));
        }

        private void togglePartyChat(Player player) {
            UUID playerId = player.getUniqueId();
            Party party = getPlayerParty(playerId);

            if (party == null) {
                player.sendMessage(Component.text("You are not in a party!", NamedTextColor.RED));
                return;
            }

            // Flips the flag. A missing entry counts as off, so the first use switches it on.
            boolean currentState = partyChatToggle.getOrDefault(playerId, false);
            partyChatToggle.put(playerId, !currentState);

            if (!currentState) {
                player.sendMessage(Component.text("Party chat enabled! All your messages will be sent to party members.", NamedTextColor.GREEN));
            } else {
                player.sendMessage(Component.text("Party chat disabled! Your messages will be sent to all players.", NamedTextColor.YELLOW));
            }
        }
    }

    // Linear in the number of parties. Returns the first party whose members contain the id, which
    // is the only one as long as createParty and acceptInvite keep the one-party rule, or null if
    // no party does.
    private Party getPlayerParty(UUID playerId) {
        for (Party party : parties.values()) {
            if (party.isMember(playerId)) {
                return party;
            }
        }
        return null;
    }
}
