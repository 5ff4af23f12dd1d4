package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

public class PartyTest {
    private static final int SEEN = 2001;
    private static final int UNSEEN = 2002;

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
    }

    /**
     * The local player makes a team (39). One member is seen nearby (12) before the team list
     * (42) names both members, hidden: each is then listed once nearby. A script then takes every
     * player off the nearby list, so the members' next 12 finds a party entry with no nearby copy.
     * Each then stands once in the party and once nearby, at the position its 12 gave; the member
     * that leaves (44) is gone from the party and still seen once nearby.
     */
    @Test
    public void partyAndNearbyListsHoldEachPlayerOnce() throws Exception {
        World.loadMap();
        Packet team = new Packet((byte) 39);
        team.writeInt(9);
        World.queue(team);
        World.queue(seen(SEEN, 40, 60));
        Packet list = new Packet((byte) 42);
        list.writeInt(9);
        list.writeByte((byte) 3);
        int[] ids = { World.ID, SEEN, UNSEEN };
        for (int i = 0; i < ids.length; i++) {
            list.writeInt(ids[i]);
            list.writeByte((byte) (i == 0 ? 1 : 0));
            list.writeString("p" + i);
        }
        World.queue(list);
        World.frames(3);
        assertOnce(Game.nearbyPlayers, SEEN, 40, 60);
        assertOnce(Game.nearbyPlayers, UNSEEN, 0, 0);

        // party_clear's update empties the nearby list (hosts 13313 and 150) and closes it.
        World.Module clear = new World.Module();
        clear.function(3, clear.code().host(13313, 0, true).host(150, 1, false).host(4354, 0, false));
        Emulator.openScreen("party_clear", clear.bytes());
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return Game.nearbyPlayers.isEmpty();
            }
        }, 5000));
        World.queue(seen(SEEN, 40, 60));
        World.queue(seen(UNSEEN, 200, 150));
        assertTrue("the unseen member did not reach its place", Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                NetPlayerSprite member = Game.findPartyMember(UNSEEN);
                return member != null && member.x == 200 && member.y == 150;
            }
        }, 10000));
        assertOnce(Game.partyMembers, SEEN, 40, 60);
        assertOnce(Game.nearbyPlayers, SEEN, 40, 60);
        assertOnce(Game.partyMembers, UNSEEN, 200, 150);
        assertOnce(Game.nearbyPlayers, UNSEEN, 200, 150);

        Packet leave = new Packet((byte) 44);
        leave.writeInt(9);
        leave.writeInt(UNSEEN);
        leave.writeByte((byte) 2);
        World.queue(leave);
        World.frames(3);
        assertNull(Game.findPartyMember(UNSEEN));
        assertOnce(Game.nearbyPlayers, UNSEEN, 200, 150);
        assertOnce(Game.partyMembers, SEEN, 40, 60);
    }

    /**
     * In a team list (42) of four whose second member is hidden and third visible, the third
     * moves up to second place and the fourth stays listed.
     */
    @Test
    public void aHiddenSecondMemberSwapsWithTheThirdAndKeepsTheRest() throws Exception {
        World.loadMap();
        Packet leave = new Packet((byte) 44); // a leader that leaves ends any team left before
        leave.writeInt(9);
        leave.writeInt(Game.leaderId);
        leave.writeByte((byte) 2);
        World.queue(leave);
        Packet list = new Packet((byte) 42);
        list.writeInt(9);
        list.writeByte((byte) 4);
        int[] ids = { World.ID, 3001, 3002, 3003 };
        for (int i = 0; i < ids.length; i++) {
            list.writeInt(ids[i]);
            list.writeByte((byte) (i == 1 ? 0 : 1));
            list.writeString("q" + i);
        }
        World.queue(list);
        World.frames(3);
        int[] order = { World.ID, 3002, 3001, 3003 };
        assertEquals(order.length, Game.partyMembers.size());
        for (int i = 0; i < order.length; i++) {
            assertEquals(order[i], ((NetPlayerSprite) Game.partyMembers.elementAt(i)).playerId);
        }
    }

    /** Packet 12 of a player on the loaded map: slot false, id, map key, x, y. */
    private static Packet seen(int id, int x, int y) throws Exception {
        Packet p = new Packet((byte) 12);
        p.writeBoolean(false);
        p.writeInt(id);
        p.writeShort(World.MAP);
        p.writeShort((short) x);
        p.writeShort((short) y);
        return p;
    }

    private static void assertOnce(Vector players, int id, int x, int y) {
        NetPlayerSprite found = null;
        int count = 0;
        for (int i = 0; i < players.size(); i++) {
            NetPlayerSprite p = (NetPlayerSprite) players.elementAt(i);
            if (p.playerId == id) {
                found = p;
                count++;
            }
        }
        assertEquals("player " + id, 1, count);
        assertEquals(x, found.x);
        assertEquals(y, found.y);
    }
}
