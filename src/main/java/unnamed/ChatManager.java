/*
 * Holds the client's shared static state and routes server messages into game logic. Incoming
 * Packet objects are queued in messages by addMessage, disconnect and showGameMenu.
 * dispatchMessages drains that queue, offers each packet to ScreenManager first, then passes any
 * packet still not marked done to handlePacket, which switches on the packet type to update
 * GameState. connect and disconnect own the single PacketQueue in connection, and sendPacket goes
 * through it. The class also parses slash commands typed as chat and supplies small-font drawing
 * helpers for buttons, outlined text and panels.
 */
package unnamed;

import com.tordetix.fit.iTimesMIDlet;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class ChatManager {
    
    /**
     * Small plain system font; every drawing helper below sets it before drawing, so the metrics
     * derived from it in the static block match what is drawn.
     */
    public static final Font defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static final int fontHeight;
    public static final int lineHeight;
    public static final int wideCharWidth;
    /**
     * Palette read by index; drawButton uses entry 7 with its alpha byte forced to opaque.
     */
    public static final int[] colors;
    /**
     * FIFO of Packet objects waiting for dispatchMessages; filled from addMessage, disconnect and
     * showGameMenu.
     */
    public static Vector messages;
    public static boolean paused;
    public static String mapName;
    /**
     * Null whenever no session is open; sendPacket silently does nothing in that state.
     */
    public static PacketQueue connection;
    /**
     * Set together with lastPingTime by packet type 90, so elapsed local milliseconds since that
     * packet can be measured from lastPingTime.
     */
    public static int serverTime;
    public static long lastPingTime;
    /**
     * True only while showGameMenu is running; its finally block resets it.
     */
    public static boolean switching;
    public static boolean mapLoaded;
    public static final String clientVersion;
    public static String blankText;
    public static final String platformPath;
    
    static {
        fontHeight = defaultFont.getHeight();
        // Adds 4 pixels of spacing to the font height, e.g. a 12-pixel font gives 16-pixel lines.
        lineHeight = fontHeight + 4;
        // Width in pixels of the one wide character passed here.
        wideCharWidth = defaultFont.charWidth('\u767d');
        colors = new int[] {0, 13671471, 20060, 12570559, 9083018, 12245403, 12570559, 9083018, 12245403};
        messages = new Vector();
        paused = false;
        mapName = "";
        connection = null;
        serverTime = 0;
        lastPingTime = System.currentTimeMillis();
        switching = false;
        mapLoaded = false;
        // Falls back to "4.0" when the descriptor has no MIDlet-Version property; needs
        // iTimesMIDlet.instance to exist before this class is first loaded.
        clientVersion = iTimesMIDlet.instance.getAppProperty("MIDlet-Version") == null?"4.0":iTimesMIDlet.instance.getAppProperty("MIDlet-Version");
        blankText = "                    ".trim();
        String platformStr = System.getProperty("microedition.platform");
        // String concatenation turns a missing platform property into "/null" rather than
        // throwing.
        platformStr = "/" + platformStr;
        platformPath = platformStr;
    }
    
    /**
     * Takes exactly count fields, each ending in '#', and drops whatever follows the last one:
     * "a#b#c" with count 2 gives {"a","b"}. If a '#' is missing, indexOf returns -1 and substring
     * throws StringIndexOutOfBoundsException.
     */
    public static String[] splitFields(int count, String str) {
        String[] result = new String[count];
        for (int i = 0; i < count; i++) {
            int pos = str.indexOf("#");
            result[i] = str.substring(0, pos);
            str = str.substring(pos + 1);
        }
        return result;
    }
    
    /**
     * Tears down the session and returns to the game menu in a fixed order: optionally pause and
     * wait a second, disconnect, wait, resume, close every scene, drop the main bridge and battle
     * script, clear queued messages, then load "ui_gamemenu". Clearing messages also throws away
     * the "#" notice that disconnect just queued. With mainBridge null, a later onEnterMap
     * rebuilds "game_main". The finally block clears switching and calls finishSwitch even when a
     * step throws.
     */
    public static void showGameMenu(String arg, boolean pause) {
        switching = true;
        try {
            if (pause) {
                GameState.pauseGame(true);
                try { Thread.sleep(1000L); } catch (InterruptedException e) {}
            }
            paused = false;
            disconnect();

            try { Thread.sleep(500); } catch (InterruptedException e) {}
            GameState.resumeGame();

            ScreenManager.closeScenesAbove((Screen)null, 0);

            GameState.mainBridge = null;
            GameState.battleScript = null;
            messages.removeAllElements();
            ScreenManager.requestLoad("ui_gamemenu", true);

            // A non-null arg is queued as a type -2 packet after the clear, so it is the first
            // thing dispatchMessages sees on the menu.
            if (arg != null) {
                Packet packet = new Packet((byte)-2);
                // A failed write is ignored; the packet is still finished and queued.
                try { packet.write(arg); } catch (Exception e) {}
                packet.finish();
                messages.addElement(packet);
            }
        } finally {
            switching = false;
            GameState.finishSwitch();
        }
    }
    
    public static void drawButton(Graphics g, int x, int y, int w, int h, String label, boolean selected) {
        // Draws the frame, then the label inset 5 pixels (3 plus 2) from the frame's top-left
        // corner.
        UiAssets.drawDefaultFrame(g, x, y, w, h, colors[7] | 0xFF000000);
        drawHighlightText(g, label, x + 3 + 2, y + 3 + 2, selected);
    }
    
    /**
     * Splits on every occurrence of sep and keeps empty pieces: "/go 1 2" gives {"/go","1","2"},
     * "a  b" gives {"a","","b"}, and "a " gives {"a",""}. An empty string never enters the loop
     * and yields an empty array.
     */
    public static String[] splitByChar(String str, char sep) {
        Vector result = new Vector();
        int start = 0;
        for (int i = 0; i < str.length(); i++) {
            if (str.charAt(i) == sep) {
                result.addElement(str.substring(start, i));
                start = i + 1;
            }
            // The final piece is added when the last character is reached, because the loop has no
            // step after it.
            if (i == str.length() - 1) {
                result.addElement(str.substring(start, i + 1));
            }
        }
        String[] parts = new String[result.size()];
        result.copyInto(parts);
        return parts;
    }
    
    public static boolean runCommand(String cmd) {
        return handleCommand(splitByChar(cmd, ' '));
    }
    
    /**
     * Matches the first token case-insensitively. It returns true when a known command ran, false
     * for an empty array or an unknown command. Non-numeric arguments make the parse calls throw
     * NumberFormatException, which is not caught here.
     */
    public static boolean handleCommand(String[] parts) {
        boolean handled = false;
        if (parts.length == 0) {
            return false;
        }
        if (parts[0].toLowerCase().equals("/go")) {
            // With three numbers it goes to a map position and stops the player sprite; with two
            // it only teleports. Any other count is still reported as handled but does nothing.
            if (parts.length == 4) {
                ChatLog.gotoMap(Short.parseShort(parts[1]), Short.parseShort(parts[2]), Short.parseShort(parts[3]), true);
                GameState.playerSprite.stop((byte)0);
            } else if (parts.length == 3) {
                GameState.teleport(Short.parseShort(parts[1]), Short.parseShort(parts[2]));
            }
            handled = true;
        } else if (parts[0].toLowerCase().equals("/renew")) {
            GameState.sendCommand((byte)81, new Object[]{"property renew " + GameState.playerName}, false);
            handled = true;
        } else if (parts[0].toLowerCase().equals("/battle")) {
            // "/battle" alone sends one request against team member 0's sprite type; "/battle 3"
            // sends three; "/battle 3 7" sends three against enemy 7. A repeat of 0 sends nothing
            // and leaves handled false.
            int repeat = 1;
            int enemy = 0;
            if (parts.length > 2) {
                repeat = Integer.parseInt(parts[1]);
                enemy = Integer.parseInt(parts[2]);
            } else if (parts.length > 1) {
                repeat = Integer.parseInt(parts[1]);
            }
            for (int i = 0; i < repeat; i++) {
                // Request layout: byte 1, two player stats (17 and 18), the same two stats of the
                // mount or two zeros, the enemy value, then a count byte followed by that many (0,
                // 1) byte pairs.
                Packet packet = new Packet((byte)34);
                try {
                    packet.write((byte)1);
                    packet.write(GameState.playerSprite.getStat(17));
                    packet.write(GameState.playerSprite.getStat(18));
                    if (GameState.playerSprite.mount != null) {
                        packet.write(GameState.playerSprite.mount.getStat(17));
                        packet.write(GameState.playerSprite.mount.getStat(18));
                    } else {
                        packet.write(0);
                        packet.write(0);
                    }
                    if (enemy != 0) {
                        packet.write(enemy);
                    } else {
                        packet.write(GameState.getTeamMember(0).spriteType);
                    }
                    byte loop = 1;
                    packet.write(loop);
                    // Post-decrement means the loop body runs exactly loop times: with loop = 1
                    // one pair is written.
                    while ((loop--) > 0) {
                        packet.write((byte)0);
                        packet.write((byte)1);
                    }
                    packet.finish();
                    sendPacket(packet);
                    // Set only after a packet has been sent, so an IOException on every repeat
                    // leaves the command unhandled.
                    handled = true;
                } catch (IOException e) {}
            }
        } else if (parts[0].toLowerCase().equals("/task") && parts.length > 2) {
            short start = Short.parseShort(parts[1]);
            short end = Short.parseShort(parts[2]);
            for (short task = start; task <= end; task++) {
                GameState.questState.setTask(task, (byte)0);
            }
            handled = true;
        }
        return handled;
    }
    
    /**
     * Always closes any existing session first. An address starting with "socket" gets a
     * PacketLink, anything else a SyncSession.
     */
    public static void connect(String address) throws Exception {
        disconnect();
        PacketQueue queue = null;
        try {
            if (address.startsWith("socket")) {
                queue = new PacketLink(address);
            } else {
                queue = new SyncSession(address);
            }
            connection = queue;
            connection.start();
            // Clearing the local variable after a successful start is what stops the finally block
            // from closing the new session. If construction or start throws, connection is reset
            // to null and the half-open queue is closed before the exception propagates.
            queue = null;
        } catch (Exception e) {
            throw e;
        } finally {
            if (queue != null) {
                connection = null;
                queue.close();
            }
        }
    }
    
    /**
     * Does nothing when no session is open. The field is cleared before close so that sendPacket
     * stops using the closing queue. The queued type -2 "#" packet tells the dispatch path the
     * session ended.
     */
    public static void disconnect() {
        if (connection != null) {
            PacketQueue queue = connection;
            connection = null;
            queue.close();
            try {
                Packet packet = new Packet((byte)-2);
                packet.write("#");
                packet.finish();
                messages.addElement(packet);
            } catch (IOException e) {}
        }
    }
    
    public static void addMessage(Packet packet) {
        messages.addElement(packet);
    }
    
    /**
     * Returns the packet's param whether or not a connection existed to send it.
     */
    public static int sendPacket(Packet packet) {
        if (connection != null) {
            connection.sendPacket(packet);
        }
        return packet.param;
    }
    
    public static void dispatchMessages() {
        // Snapshots and empties the queue first, so packets queued while handling (for example by
        // disconnect) wait for the next call.
        Packet[] queued = new Packet[messages.size()];
        messages.copyInto(queued);
        messages.removeAllElements();
        for (int i = 0; i < queued.length; i++) {
            Packet packet = queued[i];
            // Rewinds the packet before screens read it, and again before handlePacket, so each
            // consumer starts at its first field. A screen that sets done stops handlePacket from
            // seeing the packet.
            packet.reset();
            GameState.currentPacket = packet;
            try {
                ScreenManager.dispatchInput(packet);
                if (!packet.done) {
                    packet.reset();
                    handlePacket(packet);
                }
            } finally {
                // Cleared even when handling throws. The exception then propagates, and the rest
                // of this snapshot is not handled because the queue was already emptied.
                GameState.currentPacket = null;
            }
        }
    }
    
    /**
     * Fields must be read in this exact wire order: an int id, the player ini string, a skipped
     * int, next map id, x and y, player bytes, two skipped ints, extra bytes, then the map name.
     * The three values are handed to the script's "readPlayer" export as heap handles while
     * holding the script's lock. Afterwards the player sprite is reset and takes the first int as
     * its ownerId, and the next-map position is saved to Settings with IsMapXY set to 0.
     */
    public static void onEnterMap(Packet packet) {
        mapLoaded = false;
        // Loads the main scene only when showGameMenu or startup left mainBridge null.
        if (GameState.mainBridge == null) {
            ScreenManager.requestLoad("game_main", true);
            GameState.mainBridge = ScreenManager.findScene("game_main").bridge;
        }
        UiAssets.loadMenu();

        int mapId = packet.readInt();
        String playerIni = packet.readString();
        packet.readInt();
        short nextMapId = packet.readShort();
        short nextX = packet.readShort();
        short nextY = packet.readShort();
        GameState.teleport((int) nextX, (int) nextY);
        byte[] playerPacket = packet.readBytes();
        packet.readInt();
        packet.readInt();
        byte[] extraData = packet.readBytes();
        ScriptEngine script = GameState.getScript();
        synchronized (script) {
            script.callExport("readPlayer", new int[] {
                ScriptEngine.storeHeapObject(playerIni), ScriptEngine.storeHeapObject((Object) playerPacket), ScriptEngine.storeHeapObject((Object) extraData)
            });
        }
        GameState.playerSprite.resetState();
        GameState.playerSprite.ownerId = mapId;
        mapName = packet.readString();
        Settings.putInt("NextMapID", nextMapId);
        Settings.putInt("NextX", nextX);
        Settings.putInt("NextY", nextY);
        Settings.putInt("IsMapXY", 0);
    }
    
    public static void handlePacket(Packet packet) {
        Integer packetParam = new Integer(packet.param);
        switch (packet.packetType) {
            // Hands the packet to TextUtil to parse and show a text message.
            case -86:
                TextUtil.readMessage(packet);
                break;
            // The server echoes a timestamp; the local clock minus it rates lag from 0 to 3. For
            // example, 2500 ms maps to level 2, and any gap of 4000 ms or more to level 3.
            case -79:
                byte[] timestamp = packet.readBytes();
                long delta = System.currentTimeMillis() - Packet.bytesToLong(timestamp, 0, timestamp.length);
                if (delta < 1000) {
                    GameState.lagLevel = 0;
                } else if (delta < 2000) {
                    GameState.lagLevel = 1;
                } else if (delta < 4000) {
                    GameState.lagLevel = 2;
                } else {
                    GameState.lagLevel = 3;
                }
                break;
            case 8:
                // The whole login packet is stored for the loading screen, which is requested
                // next.
                Settings.putObject("LoginPlayerData", packet);
                ScreenManager.requestLoad("ui_loading", true);
                break;
            case 10:
                // On status 0 the team is cleared, a leave command (44 with the team id, 0 and
                // byte 2) is sent, and any pending map is reloaded with its exceptions ignored.
                if (packet.readByte() == 0) {
                    paused = true;
                    GameState.clearTeam();
                    GameState.sendCommand((byte)44, new Object[] {new Integer(GameState.teamId), new Integer(0), new Byte((byte)2)}, false);
                    GameState.refreshTeamView();
                    try {
                        if (GameState.pendingMapIndex >= 0) {
                            GameState.reloadMap();
                        }
                    } catch (Exception e) {}
                }
                break;
            case 11:
            case 12:
            case 80:
                GameState.handleTeamPacket(packet);
                break;
            case 39:
                // The team was just created with the player as leader, so a member is built from
                // the player sprite and added as visible flag 1.
                GameState.teamId = packet.readInt();
                GameState.teamReady = true;
                GameState.teamLocked = true;
                GameState.teamStatus = 1;
                GameState.leaderId = GameState.playerSprite.ownerId;
                TeamMember selfMember = new TeamMember();
                selfMember.ownerId = GameState.leaderId;
                selfMember.moving = true;
                selfMember.visibleFlag = 1;
                selfMember.spriteType = GameState.playerName;
                selfMember.x = GameState.playerSprite.x;
                selfMember.y = GameState.playerSprite.y;
                selfMember.attachment = GameState.playerSprite.mount;
                selfMember.setName(GameState.playerSprite.getName());
                selfMember.spriteFlags = GameState.playerSprite.spriteFlags;
                GameState.addMember(selfMember);
                break;
            case 42:
                // Team roster: team id, member count, then id, moving byte and name per member.
                // The first entry becomes leader with visible flag 1, and the others get flag 2.
                // The player's own entry is skipped while teamLocked is set.
                GameState.teamId = packet.readInt();
                byte count = packet.readByte();
                for (int index = 0; index < count; index++) {
                    int memberId = packet.readInt();
                    byte moving = packet.readByte();
                    String statusText = packet.readString();
                    TeamMember existing = GameState.findMember(memberId);
                    if (memberId != GameState.playerSprite.ownerId || !GameState.teamLocked) {
                        TeamMember member;
                        // Known members are reset and reused. A new entry for the player copies
                        // the sprite's position, mount and flags, while others start at 0,0 with
                        // sprite type -1 until later packets fill them in.
                        if (existing != null) {
                            member = existing;
                            member.reset();
                        } else {
                            member = new TeamMember();
                            member.ownerId = memberId;
                            if (memberId == GameState.playerSprite.ownerId) {
                                member.spriteType = GameState.playerName;
                                member.x = GameState.playerSprite.x;
                                member.y = GameState.playerSprite.y;
                                member.attachment = GameState.playerSprite.mount;
                                member.spriteFlags = GameState.playerSprite.spriteFlags;
                            } else {
                                member.spriteType = -1;
                                member.x = 0;
                                member.y = 0;
                                member.spriteFlags = 0;
                            }
                        }
                        if (index == 0) {
                            GameState.leaderId = memberId;
                            member.visibleFlag = 1;
                        } else {
                            member.visibleFlag = 2;
                        }
                        if (moving == 0) {
                            member.moving = false;
                        } else {
                            member.moving = true;
                        }
                        member.setName(statusText);
                        GameState.addMember(member);
                        // Only members that are newly created and are not the player go into
                        // teamList, so repeated rosters add no duplicates.
                        if (existing == null && memberId != GameState.playerSprite.ownerId) {
                            GameState.teamList.addElement(member);
                        }
                    }
                }
                GameState.updateTeam();
                // When the roster arrives before team creation was confirmed, the team is marked
                // ready but unlocked, with status 0.
                if (!GameState.teamReady) {
                    GameState.teamReady = true;
                    GameState.teamLocked = false;
                    GameState.teamStatus = 0;
                }
                break;
            case 44:
                packet.readInt();
                int roleId = packet.readInt();
                byte code = packet.readByte();
                // Code 2 means a member left. If that member was the leader, the team-dissolved
                // text is appended, the player may be placed at that member's position, and the
                // team view refreshes; otherwise only that member is removed.
                if (code == 2) {
                    TeamMember member = GameState.getMemberById(roleId);
                    if (member != null) {
                        String msg = "" + member.getName() + "已经离开队伍";
                        if (member.ownerId == GameState.leaderId) {
                            msg = msg + "，您的队伍已解散";
                            if (member.spriteType == GameState.playerName && GameState.teamStatus == 1) {
                                GameState.playerSprite.setPosition(member.x, member.y);
                            }
                            GameState.refreshTeamView();
                        } else {
                            GameState.removeMember(member.ownerId);
                        }
                        ChatLog.showMessage(msg, (byte)0);
                    }
                } else {
                    TeamMember member = GameState.getMemberById(roleId);
                    if (member != null) {
                        // Code 1 marks the member as following and clears its pending icon; any
                        // other code marks it as not following. When it concerns the player and
                        // the leader entry matches playerName, the player's path is dropped and it
                        // snaps to the leader.
                        if (code == 1) {
                            member.moving = true;
                            member.pendingIcon = null;
                        } else {
                            member.moving = false;
                        }
                        TeamMember leader = GameState.getMemberById(GameState.leaderId);
                        if (leader != null && leader.spriteType == GameState.playerName && roleId == GameState.playerSprite.ownerId) {
                            GameState.playerSprite.pathNode = null;
                            GameState.playerSprite.setPosition(leader.x, leader.y);
                        }
                        if (roleId == GameState.playerSprite.ownerId) {
                            if (code == 1) {
                                GameState.teamStatus = 1;
                            } else {
                                GameState.teamStatus = 0;
                            }
                        }
                    }
                }
                GameState.updateTeam();
                break;
            case 46:
                GameState.closeBattle();
                // Locks the battle script, which must be non-null here, while the packet is passed
                // to its server-battle initialiser.
                synchronized (GameState.battleScript) {
                    GameState.battleScript.callExport("Battle_InitServer", new int[] {
                        ScriptEngine.storeHeapObject(packet)
                    });
                }
                break;
            case 48:
                byte resultCode = packet.readByte();
                String resultText = packet.readString();
                // Nonzero codes show the text, end the battle turn and reset the selected team
                // member's state.
                if (resultCode != 0) {
                    ChatLog.showMessage(resultText, (byte)0);
                    GameState.endBattleTurn();
                    GameState.getTeamMember(GameState.selectedIndex).setState(false);
                }
                break;
            case 61:
                if (GameState.pendingMapIndex >= 0) {
                    GameState.reloadMap();
                }
                break;
            case 65:
                GameState.closeBattle();
                // Same as case 46 but uses the PK initialiser and sets pkMode.
                synchronized (GameState.battleScript) {
                    GameState.battleScript.callExport("Battle_InitPK", new int[] {
                        ScriptEngine.storeHeapObject(packet)
                    });
                }
                GameState.pkMode = true;
                break;
            case 90:
                serverTime = packet.readInt();
                lastPingTime = System.currentTimeMillis();
                break;
            case 108:
                // The second short is read only to move past it to the boolean; the flag is keyed
                // by the first short and the packet's param.
                short questA = packet.readShort();
                short questB = packet.readShort();
                boolean value = packet.readBoolean();
                GameState.questState.setFlag(questA, packet.param, value);
                break;
            default:
                break;
        }
    }
    
    public static String getTitle() {
        return "Midp2Touch";
    }
    
    /**
     * Yellow text when selected, white otherwise.
     */
    public static void drawHighlightText(Graphics g, String text, int x, int y, boolean selected) {
        int color = selected ? 0xFFFF00 : 0xFFFFFF;
        drawText(g, text, x, y, color);
    }
    
    public static void drawText(Graphics g, String text, int x, int y, int color) {
        // Anchor 20 is Graphics.TOP | Graphics.LEFT.
        drawShadowText(g, text, x, y, 20, color);
    }
    
    public static void drawShadowText(Graphics g, String text, int x, int y, int anchor, int color) {
        g.setFont(defaultFont);
        // A black shadow one pixel down-right is drawn unless the colour is very dark: blue or
        // green above 80, or red above 10, triggers it. 0xFFFFFF gets a shadow and 0x000050 does
        // not.
        if ((color & 0xFF) > 80 || ((color >> 8) & 0xFF) > 80 || ((color >> 16) & 0xFF) > 10) {
            g.setColor(0);
            g.drawString(text, x + 1, y + 1, anchor);
        }
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }
    
    public static void drawPanel(Graphics g, int x, int y, int width, int height, boolean hasFooter, int borderColor, int fillColor, int lineColor) {
        if (g == null) {
            return;
        }
        g.setColor(borderColor);
        // drawRect covers width+1 by height+1 pixels, so the fill starting one pixel in with
        // width-1 by height-1 exactly fills the inside.
        g.drawRect(x, y, width, height);
        g.setColor(fillColor);
        g.fillRect(x + 1, y + 1, width - 1, height - 1);
        // The footer line sits 3 pixels above a button-height strip at the bottom of the panel.
        if (hasFooter) {
            g.setColor(lineColor);
            g.drawLine(x + 1, y + height - UiAssets.getButtonHeight(0) - 3, x + width - 1, y + height - UiAssets.getButtonHeight(0) - 3);
        }
    }
}
