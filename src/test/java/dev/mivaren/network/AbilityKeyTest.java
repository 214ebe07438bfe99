/*
 * Checks that one press of the ability key sends exactly one ActivateGravityPayload to the server.
 * The armor worn decides which set's ability answers, in a fixed priority. The server drops a
 * press whose sequence number is not above the last one it accepted.
 */
package dev.mivaren.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.mivaren.TestGame;
import dev.mivaren.backport.network.PacketDistributor;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import org.junit.jupiter.api.Test;
import standin.Game;

class AbilityKeyTest {
    /** Presses the ability key once and returns the messages it gave. */
    private static List<String> press(Game game) {
        game.player.messages.clear();
        // One tick after the press and one after the release let the payload arrive and the reply
        // be recorded.
        TestGame.run("press activate", "tick", "release activate", "tick");
        return List.copyOf(game.player.messages);
    }

    @Test
    void onePressSendsOnePayloadAndTheServerPicksOneSetInOrder() {
        Game game = TestGame.reset();
        int sent = NetworkRegistry.SENT.size();
        assertEquals(List.of("[action bar] Wear the full set to use this ability"), press(game));
        // Exactly one PLAY_TO_SERVER ActivateGravityPayload per press, even with no set worn.
        assertEquals(1, NetworkRegistry.SENT.subList(sent, NetworkRegistry.SENT.size()).stream()
                .filter(m -> m.direction() == NetworkDirection.PLAY_TO_SERVER && m.message().toString().contains("ActivateGravityPayload"))
                .count());

        // Any Marshal piece wins over a Faceless Broadcaster piece, which wins over a full Steamworks set.
        TestGame.run("equip commander_helmet faceless_broadcaster_chestplate mechanical_exoskeleton_leggings mechanical_exoskeleton_boots");
        assertEquals(List.of("[action bar] Wear the full Marshal set"), press(game));
        // Once the commander helmet is replaced, no Marshal piece remains, so the Faceless helmet
        // decides.
        TestGame.run("equip faceless_broadcaster_helmet mechanical_exoskeleton_chestplate");
        assertEquals(List.of("[action bar] Wear the full Faceless Broadcaster set"), press(game));
        TestGame.run("equip mechanical_exoskeleton_helmet");
        // All four mechanical exoskeleton pieces give the pressure readout.
        assertEquals(List.of("[action bar] Pressure 0/100"), press(game));
    }

    @Test
    void aRepeatedOrOlderPressSequenceIsDropped() {
        Game game = TestGame.reset();
        TestGame.run("equip mechanical_exoskeleton");
        int sent = NetworkRegistry.SENT.size();
        assertEquals(List.of("[action bar] Pressure 0/100"), press(game));
        // Reads the sequence number from the text of messages sent since the recorded size, taking
        // the first match.
        Matcher sequence = Pattern.compile("pressSequence=(\\d+)").matcher(NetworkRegistry.SENT.subList(sent, NetworkRegistry.SENT.size()).toString());
        assertTrue(sequence.find());
        int last = Integer.parseInt(sequence.group(1));

        game.player.messages.clear();
        PacketDistributor.sendToServer(new ActivateGravityPayload(last));
        // Sending the last accepted number again, and then an older one, produces no message.
        PacketDistributor.sendToServer(new ActivateGravityPayload(last - 1));
        TestGame.run("tick");
        assertEquals(List.of(), game.player.messages);
        // One above the last is accepted and answered like a normal press.
        PacketDistributor.sendToServer(new ActivateGravityPayload(last + 1));
        TestGame.run("tick");
        assertEquals(List.of("[action bar] Pressure 0/100"), game.player.messages);
    }
}
