/*
 * Runs the VelocityParty plugin end to end inside StandInProxy, with Alice on survival, Bob and
 * Carol on lobby, and Alice owning a party at the start of every test. Each test types lines and
 * compares what the receivers were sent. All printing goes to one in-memory stream. type and
 * output clear that stream, run the action and return its lines sorted, so the expected lists
 * follow sort order, not send order. The proxy's print is overridden to keep each Component as
 * well, for checks on click events that plain text drops. Timed behaviour is driven through
 * runTasks, and one test sleeps past the invite's lifetime.
 */
package com.example.velocityparty;

import com.example.standin.StandInProxy;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

// Loads the plugin through the stand-in proxy as the start does, then types as players would.
class VelocityPartyPluginTest {
    /**
     * Collects what the proxy prints, and during load what goes to System.err too; output resets
     * it before each action, so it only ever holds the latest action's text.
     */
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private final List<Component> received = new ArrayList<>();
    private final StandInProxy proxy = new StandInProxy(new PrintStream(bytes, true, UTF_8)) {
        @Override
        protected void print(String receiver, Component message) {
            received.add(message);
            super.print(receiver, message);
        }
    };
    private List<String> log;

    @BeforeEach
    void start() throws Exception {
        // System.err is swapped for the shared stream only around load, so the plugin's logger
        // line lands in log, and the finally block restores it even if load throws.
        PrintStream err = System.err;
        System.setErr(new PrintStream(bytes, true, UTF_8));
        try {
            log = output(() -> {
                try {
                    proxy.load();
                } catch (Exception e) {
                    // Runnable cannot throw checked exceptions, so a failure of load is rethrown
                    // unchecked and fails the setup.
                    throw new IllegalStateException(e);
                }
            });
        } finally {
            System.setErr(err);
        }
        type("join Alice survival", "join Bob", "join Carol", "Alice /p create");
    }

    // What the lines make the proxy print, sorted, as members are reached in no fixed order.
    private List<String> type(String... lines) {
        return output(() -> Arrays.stream(lines).forEach(proxy::type));
    }

    private List<String> output(Runnable action) {
        bytes.reset();
        action.run();
        return bytes.toString(UTF_8).lines().sorted().toList();
    }

    private void bobJoinsAlice() {
        type("Alice /p invite Bob", "Bob /p accept");
    }

    /**
     * Collects click values depth first, a component's own before its children's, so buttons come
     * back in reading order.
     */
    private static Stream<String> clicks(Component component) {
        return Stream.concat(Stream.ofNullable(component.clickEvent()).map(ClickEvent::value),
                component.children().stream().flatMap(VelocityPartyPluginTest::clicks));
    }

    @Test
    void startLogsRegistersCommandsAndSchedulesTheSweep() {
        assertTrue(log.get(0).endsWith("INFO velocityparty - VelocityParty plugin has been initialized!"), log::toString);
        // Values in tasks are repeat periods in milliseconds, so this finds a task repeating every
        // 30 seconds; a one-shot task would show 0.
        assertTrue(proxy.tasks.containsValue(30_000L));
        assertEquals(List.of("[Bob] You are not in a party!"), type("Bob /pc hi"));
    }

    @Test
    void helpListsCommandsWithNoOrAnUnknownSubcommand() {
        List<String> help = type("Bob /p");
        assertEquals(11, help.size());
        assertTrue(help.contains("[Bob] /pc <message> - Send a message in party chat"));
        assertEquals(help, type("Bob /p dance"));
    }

    @Test
    void consoleIsRefused() {
        String refused = "[console] This command can only be used by players!";
        assertEquals(List.of(refused, refused), type("console /p create", "console /pc hi"));
    }

    @Test
    void createMakesAPartyOnlyOutsideOne() {
        assertEquals(List.of("[Bob] You have created a new party!"), type("Bob /p create"));
        assertEquals(List.of("[Alice] You are already in a party! Leave it first."), type("Alice /p create"));
    }

    @Test
    void inviteIsClickableAndRemindedWhilePending() {
        List<String> out = type("Alice /p invite Bob");
        assertTrue(out.containsAll(List.of("[Alice] You invited Bob to your party!",
                "[Bob] Alice has invited you to join their party!", "[Bob] [ACCEPT]   [DECLINE]")), out::toString);
        // The last message received is Bob's button line, whose children carry the two click
        // commands.
        assertEquals(List.of("/p accept", "/p decline"), clicks(received.get(received.size() - 1)).toList());
        type("Alice /p invite Carol", "Carol /p decline");
        // After Carol declined hers, only Bob's invite is still pending, so running the tasks at
        // once yields Bob's reminder alone.
        assertEquals(List.of("[Bob] This party invite will expire in 30 seconds."), output(proxy::runTasks));
    }

    @Test
    void inviteRefusals() {
        type("Carol /p create", "Alice /p invite Bob");
        // Sorted by receiver and then text, so the list does not follow the typing order: Bob's
        // invite is already pending, Carol owns a party, Dave never joined, and the fourth line
        // names nobody.
        assertEquals(List.of("[Alice] Bob already has a pending party invite!", "[Alice] Carol is already in a party!",
                        "[Alice] Player not found!", "[Alice] Usage: /p invite <player>",
                        "[Bob] You need to create a party first with /p create"),
                type("Alice /p invite Bob", "Alice /p invite Carol", "Alice /p invite Dave", "Alice /p invite",
                        "Bob /p invite Carol"));
    }

    @Test
    void onlyTheOwnerInvitesKicksAndWarps() {
        bobJoinsAlice();
        assertEquals(List.of("[Bob] Only the party owner can invite players!", "[Bob] Only the party owner can kick players!",
                        "[Bob] Only the party owner can warp the party!"),
                type("Bob /p invite Carol", "Bob /p kick Alice", "Bob /p warp"));
    }

    @Test
    void acceptJoinsAndEveryMemberSeesIt() {
        type("Alice /p invite Bob");
        assertTrue(type("Bob /p accept").containsAll(List.of("[Alice] ✦ Bob has joined the party!",
                "[Bob] ✦ Bob has joined the party!")));
    }

    @Test
    void acceptWithoutAnInviteAfterThePartyIsGoneOrInAnotherParty() {
        assertEquals(List.of("[Bob] You don't have any pending party invites!"), type("Bob /p accept"));
        type("Alice /p invite Bob", "Alice /p leave");
        // Alice leaving as sole owner removes the party while Bob's invite still refers to it.
        assertEquals(List.of("[Bob] The party no longer exists!"), type("Bob /p accept"));
        type("Alice /p create", "Alice /p invite Bob", "Bob /p create");
        assertEquals(List.of("[Bob] You are already in a party! Leave it first."), type("Bob /p accept"));
    }

    @Test
    void declineTellsBothSides() {
        type("Alice /p invite Bob");
        assertEquals(List.of("[Alice] Bob declined your party invite.", "[Bob] You declined the party invite."),
                type("Bob /p decline"));
    }

    @Test
    void aMemberLeavesAndTheOwnerLeavingDisbands() {
        bobJoinsAlice();
        type("Alice /p invite Carol", "Carol /p accept");
        assertEquals(List.of("[Alice] Bob has left the party!", "[Bob] You left the party!", "[Carol] Bob has left the party!"),
                type("Bob /p leave"));
        assertEquals(List.of("[Alice] You disbanded your party!",
                "[Carol] The party has been disbanded because the owner left!"), type("Alice /p leave"));
        assertEquals(List.of("[Carol] You are not in a party!"), type("Carol /p list"));
    }

    @Test
    void kickRemovesAMemberButNotYourselfOrAStranger() {
        bobJoinsAlice();
        assertEquals(List.of("[Alice] Carol is not in your party!", "[Alice] Player not found!",
                        "[Alice] Usage: /p kick <player>", "[Alice] You cannot kick yourself! Use /p leave to leave the party."),
                type("Alice /p kick Carol", "Alice /p kick Dave", "Alice /p kick", "Alice /p kick Alice"));
        assertEquals(List.of("[Alice] Bob has been kicked from the party!", "[Alice] You kicked Bob from the party!",
                "[Bob] You have been kicked from the party!"), type("Alice /p kick Bob"));
        assertEquals(List.of("[Bob] You are not in a party!"), type("Bob /p list"));
    }

    @Test
    void listStarsTheOwner() {
        bobJoinsAlice();
        // Sorting puts • (U+2022) before ★ (U+2605), so Bob above Alice says nothing about the
        // order the plugin lists them in.
        assertEquals(List.of("[Alice] ----- Party Members -----", "[Alice] • Bob", "[Alice] ★ Alice"), type("Alice /p list"));
    }

    @Test
    void warpSendsEveryMemberToTheOwnersServer() {
        bobJoinsAlice();
        assertEquals(List.of("* Alice connected to survival", "* Bob connected to survival",
                "[Alice] The party has been warped to survival!", "[Bob] The party has been warped to survival!"),
                type("Alice /p warp"));
    }

    @Test
    void partyChatReachesEachMemberOnceAndStaysOutOfNormalChat() {
        bobJoinsAlice();
        assertEquals(List.of("[Carol] You are not in a party!"), type("Carol /p chat"));
        type("Bob /p chat");
        // With the toggle on, plain chat reaches only party members and the normal broadcast is
        // withheld; after toggling off, it reaches Bob and Carol on lobby but not Alice on
        // survival.
        assertEquals(List.of("[Alice] [PartyChat] Bob: hello", "[Bob] [PartyChat] Bob: hello"), type("Bob hello"));
        type("Bob /p chat");
        assertEquals(List.of("[Bob] <Bob> hello", "[Carol] <Bob> hello"), type("Bob hello"));
    }

    @Test
    void partyChatCommandSendsOneMessage() {
        bobJoinsAlice();
        assertEquals(List.of("[Alice] [PartyChat] Bob: hi all", "[Bob] [PartyChat] Bob: hi all"), type("Bob /pc hi all"));
        assertEquals(List.of("[Bob] Usage: /pc <message>"), type("Bob /pc"));
    }

    @Test
    void disconnectLeavesOrDisbandsAndDropsTheInviteAndToggle() {
        bobJoinsAlice();
        type("Alice /p invite Carol", "Bob /p chat");
        // Only Alice is told, as Carol is not in the party and Bob is already gone.
        assertEquals(List.of("[Alice] Bob has left the party (disconnected)!"), type("quit Bob"));
        type("quit Carol", "join Carol", "join Bob");
        assertEquals(List.of("[Carol] You don't have any pending party invites!"), type("Carol /p accept"));
        bobJoinsAlice();
        // Bob is back in Alice's party, yet his plain chat goes to lobby, so his party chat toggle
        // did not survive the quit.
        assertEquals(List.of("[Bob] <Bob> hi", "[Carol] <Bob> hi"), type("Bob hi"));
        assertEquals(List.of("[Bob] The party has been disbanded because the owner disconnected!"), type("quit Alice"));
    }

    @Test
    void anUnansweredInviteExpiresAfterSixtySeconds() throws InterruptedException {
        type("Alice /p invite Bob");
        // Real time must pass: right after an invite, runTasks only reminds, as the
        // clickable-invite test shows, so the invite has to be over sixty seconds old before the
        // tasks expire it. This test therefore takes a minute.
        Thread.sleep(60_001);
        assertTrue(output(proxy::runTasks).containsAll(List.of("[Alice] Your party invite to Bob has expired.",
                "[Bob] Your party invite has expired.")));
        assertEquals(List.of("[Bob] You don't have any pending party invites!"), type("Bob /p accept"));
    }
}
