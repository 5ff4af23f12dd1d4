/*
 * Keeps the client's shared session and network state in static fields and routes queued packets
 * to game handlers. Packets reach pendingPackets through addMessage, disconnect and resetSession,
 * and processPackets drains a snapshot of that queue. It offers each packet to ScreenManager
 * first, then switches on its type to update Game state, party members, battles and ping data.
 * connect and disconnect manage the single MessageChannel held in connection, which sendPacket
 * writes to. The class also holds the small font and a few drawing and string helpers that use it.
 */
package unnamed;

import com.tordetix.fit.iTimesMIDlet;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameUtil
{


		public static final Font font;
		public static final int fontHeight;
		public static final int lineHeight;
		public static final int wideCharWidth;

		public static Vector pendingPackets;
		public static boolean isReady;
		public static String nextMapName;
		public static MessageChannel connection;
		public static int serverTick;
		public static long lastPingTime;
		public static boolean busy;
		public static boolean inWorld;
		public static final String appVersion;
		public static String blankText;
		public static final String platformSuffix;

		static
		{
				// Font.getFont(0, 0, 8) asks for the system face, plain style and small size, and
				// drawShadowedText sets this font before every draw.
				font = Font.getFont(0, 0, 8);
				fontHeight = font.getHeight();
				// Text rows are spaced four pixels more than the font height.
				lineHeight = fontHeight + 4;
				// Width of the single character given here, measured once with the shared font.
				wideCharWidth = font.charWidth('\u767d');

				// Queue that processPackets drains. addMessage, disconnect and resetSession are
				// what add to it here.
				pendingPackets = new Vector();
				// Set true only when a type 10 packet reports result 0, and cleared again by
				// resetSession.
				isReady = false;
				nextMapName = "";
				// While null, sendPacket writes nothing but still returns the packet id.
				connection = null;
				// serverTick and lastPingTime change together when a type 90 packet arrives;
				// lastPingTime starts at class load.
				serverTick = 0;
				lastPingTime = System.currentTimeMillis();
				// True only while resetSession runs, including its pauses.
				busy = false;
				inWorld = false;
				// fall back to a fixed version when the descriptor has none
				appVersion = iTimesMIDlet.instance.getAppProperty("MIDlet-Version") == null ? "5.3"
						: iTimesMIDlet.instance.getAppProperty("MIDlet-Version");
				blankText = "                    ".trim();
				// If the platform property is missing, string concatenation gives "/null" here.
				platformSuffix = "/" + System.getProperty("microedition.platform");
		}


		/**
		 * Tears the session down by disconnecting, closing every screen, clearing the world and
		 * both script references, then emptying the packet queue. The queue is emptied after
		 * disconnect, so the "#" packet that disconnect queues is dropped; when str is not null, a
		 * type -2 packet carrying str is queued in its place. The finally block clears busy and
		 * sets Game.updateEnabled back to true even when reshow was false or a step threw.
		 */
		public static void resetSession(String str, boolean reshow)
		{
				busy = true;
				try
				{
						if (reshow)
						{
								Game.updateEnabled = false;

								try
								{
										Thread.sleep(1000L);
								}
								catch (InterruptedException interruptedexception)
								{
								}
						}
						isReady = false;
						disconnect();
						try
						{
								Thread.sleep(500L);
						}
						catch (InterruptedException interruptedexception1)
						{
						}
						ScreenManager.closeScreens(null, 0);
						Game.clearWorld();
						Game.scriptInterpreter = null;
						Game.battleScript = null;

						pendingPackets.removeAllElements();
						if (str != null)
						{
								Packet packet = new Packet((byte) -2);
								try
								{
										// A failed write is ignored, so the packet is still
										// finished and queued without its text.
										packet.writeString(str);
								}
								catch (Exception exception)
								{
								}
								packet.finish();
								pendingPackets.addElement(packet);
						}
				}
				finally
				{
						busy = false;
						Game.updateEnabled = true;
				}
		}

		/**
		 * Fills the box with colorTable[7] made fully opaque by OR-ing in 0xff000000, then draws
		 * itemName 5 pixels in from the top-left corner. Anchor 20 is TOP|LEFT.
		 */
		public static void drawSelectedLabel(Graphics g, int xpos, int ypos, int width, int height, String itemName, boolean selected)
		{
				UiRenderer.fillDefaultRect(g, xpos, ypos, width, height, 0xff000000 | colorTable[7]);

				int labelY = ypos + 3 + 2;
				int labelX = xpos + 3 + 2;
				// the label is always drawn in the highlight colour
				drawShadowedText(g, itemName, labelX, labelY, 20, 0xffff00);
		}

		/**
		 * Packed RGB values; drawSelectedLabel reads entry 7.
		 */
		private static int[] colorTable =
				{
						0, 13671471, 20060, 12570559, 9083018, 12245403, 12570559, 9083018, 12245403
				};


		/**
		 * Replaces any current channel. disconnect runs first and queues its "#" packet; a url
		 * starting with "socket" gets a DuplexConnection and any other url an HttpChannel. An
		 * IOException from construction or from start reaches the caller, and connection is null
		 * afterwards in both cases.
		 */
		public static void connect(final String url) throws IOException
		{
				disconnect();
				MessageChannel channel = null;
				try
				{
						if (url.startsWith("socket"))
						{
								channel = new DuplexConnection(url);
						}
						else
						{
								channel = new HttpChannel(url);
						}
						// The local is nulled only once the stored channel has started, so the
						// finally block closes, and no longer stores, a channel that was created
						// but failed to start.
						connection = channel;
						connection.start();
						channel = null;
				}
				finally
				{
						if (channel != null)
						{
								connection = null;
								channel.close();
						}
				}
		}

		/**
		 * Clears connection before closing the old channel, so sendPacket stops writing to it,
		 * then queues a local type -2 packet carrying "#" that is never sent to the server. Type
		 * -2 has no case in the processPackets switch, so only screens act on it. Does nothing
		 * when already disconnected.
		 */
		public static void disconnect()
		{
				if (connection != null)
				{
						MessageChannel channel = connection;
						connection = null;

						channel.close();
						try
						{
								Packet packet = new Packet((byte) -2);
								packet.writeString("#");
								packet.finish();
								pendingPackets.addElement(packet);
						}
						catch (IOException ioexception)
						{
						}
				}
		}


		public static void addMessage(Packet packet)
		{
				pendingPackets.addElement(packet);
		}

		/**
		 * A caller gets the id whether or not a channel existed to carry the packet.
		 */
		public static int sendPacket(Packet packet)
		{
				if (connection != null)
				{
						connection.send(packet);
				}
				return packet.packetId;
		}

		/**
		 * Copies the queue and empties it before handling, so packets queued while handling, for
		 * example by disconnect, wait for the next call. Game.currentPacket names the packet being
		 * handled and is reset in finally. An exception from a handler still ends the loop, and
		 * the rest of the snapshot is not handled.
		 */
		public static void processPackets()
		{
				Packet packets[] = new Packet[pendingPackets.size()];
				pendingPackets.copyInto(packets);
				pendingPackets.removeAllElements();

				for (int i = 0; i < packets.length; i++)
				{
						Packet packet = packets[i];
						// skip the packet header before reading the body
						packet.readPos = 6;
						Game.currentPacket = packet;
						try
						{
								// The screens see the packet first. Consumed packets stop here,
								// and every other packet is rewound so the switch below reads it
								// from offset 6 again.
								ScreenManager.dispatchEvent(packet);

								if (!packet.consumed)
								{
										packet.readPos = 6;

										switch (packet.type)
										{

											case -86:
												TextRenderer.handleMessage(packet);
												break;

											case -79:
												byte[] timeBuf = packet.readByteArray();
												// Round-trip delay against the echoed big-endian
												// timestamp. For example, 1500 ms gives networkLevel 1
												// and 5000 ms gives 3.
												long timeDiff = System.currentTimeMillis() - Packet.readBigEndian(timeBuf, 0, timeBuf.length);
												if (timeDiff < 1000L)
												{
														Game.networkLevel = 0;
												}
												else if (timeDiff < 2000L)
												{
														Game.networkLevel = 1;
												}
												else if (timeDiff < 4000L)
												{
														Game.networkLevel = 2;
												}
												else
												{
														Game.networkLevel = 3;
												}
												break;

											// Stores the whole packet under LoginPlayerData before
											// opening the loading screen.
											case 8:
												GameVars.put("LoginPlayerData", packet);
												ScreenManager.open("ui_loading", true);
												break;

											// A result of 0 marks the session ready and sends a
											// type 44 request with the party id, 0 and status 2,
											// the status that case 44 treats as a member leaving.
											// It then clears local party state and calls reloadMap
											// when mapGroup is not negative, ignoring reload
											// errors. Any other result does nothing here.
											case 10:
												byte result = packet.readByte();
												if (result == 0)
												{
														GameUtil.isReady = true;
														Game.resetKeyState();
														Game.sendPacket((byte) 44, new Object[]
																{
																		new Integer(Game.partyId), new Integer(0), new Byte((byte) 2)
																}, false);
														Game.clearPartyState();
														try
														{
																if (Game.mapGroup >= 0)
																{
																		Game.reloadMap(false);
																}
														}
														catch (Exception err)
														{
														}
												}
												break;

											case 11:
											case 12:
											case 80:
												Game.handlePacket(packet);
												break;

											// Party created by the local player, who becomes
											// leader in mode 1 and is added as a new sprite
											// copying its position, pet, name and facing.
											// partyLocked stays set, so a later type 42 list skips
											// the local player's entry.
											case 39:
												Game.partyId = packet.readInt();
												Game.partyActive = true;
												Game.partyLocked = true;
												Game.followMode = 1;
												Game.leaderId = Game.player.playerId;
												NetPlayerSprite player = new NetPlayerSprite();
												player.playerId = Game.leaderId;
												player.following = true;
												player.mode = 1;
												player.mapKey = Game.currentMapKey;
												player.x = Game.player.x;
												player.y = Game.player.y;
												player.pet = Game.player.pet;
												player.setName(Game.player.getName());
												player.faceId = Game.player.direction;
												Game.addOrUpdatePartyMember(player);
												break;

											// Member list layout: party id, a count byte, then per
											// member an int id, a visibility byte and a name. The
											// first entry becomes leader in mode 1 and the rest
											// get mode 2; a zero visibility byte clears following.
											case 42:
												Game.partyId = packet.readInt();
												byte playerCount = packet.readByte();
												for (int f = 0; f < playerCount; f++)
												{
														int memberId = packet.readInt();
														byte visibleFlag = packet.readByte();
														String memberName = packet.readString();
														NetPlayerSprite known = Game.findPartyMember(memberId);
														// A player already seen nearby (packet 12) becomes the party entry itself.
														if (known == null) known = Game.findNearbyPlayer(memberId);
														// The local player's fields have already been read,
														// so skipping here keeps the stream aligned for the
														// next member.
														if (memberId == Game.player.playerId && Game.partyLocked)
														{
																continue;
														}
														NetPlayerSprite member;
														if (known != null)
														{
																member = known;
																known.retain();
														}
														else
														{
																member = new NetPlayerSprite();
																member.playerId = memberId;
																if (memberId == Game.player.playerId)
																{
																		member.mapKey = Game.currentMapKey;
																		member.x = Game.player.x;
																		member.y = Game.player.y;
																		member.pet = Game.player.pet;
																		member.faceId = Game.player.direction;
																}
																else
																{
																		// A remote member not yet seen gets no map (-1) and
																		// a zero position.
																		member.mapKey = -1;
																		member.x = 0;
																		member.y = 0;
																		member.faceId = 0;
																}
														}
														if (f == 0)
														{
																Game.leaderId = memberId;
																member.mode = 1;
														}
														else
														{
																member.mode = 2;
														}
														if (visibleFlag == 0)
														{
																member.following = false;
														}
														else
														{
																member.following = true;
														}
														member.setName(memberName);
														Game.addOrUpdatePartyMember(member);
														// Only newly created remote members are added to
														// nearbyPlayers, so sprites that already exist are not
														// listed twice.
														if (known == null && memberId != Game.player.playerId)
														{
																Game.nearbyPlayers.addElement(member);
														}
												}

												Game.swapPartyOrder();

												// A list that arrives without a preceding type 39
												// activates the party unlocked and with followMode
												// 0.
												if (!Game.partyActive)
												{
														Game.partyActive = true;
														Game.partyLocked = false;
														Game.followMode = 0;
												}
												break;

											// Layout: an unread int, the target id and a status
											// byte. Status 2 removes the member, and when that
											// member is the leader the whole party is cleared. If
											// the local player was following on the same map, it
											// first gets a path point at the leader's last
											// position. The notice text goes out through
											// EtfFile.sendMessageEvent.
											case 44:
												packet.readInt();
												int targetId = packet.readInt();
												byte status = packet.readByte();
												if (status == 2)
												{
														NetPlayerSprite leaving = Game.findPartyMember(targetId);
														if (leaving != null)
														{
																String info = leaving.getName() + "\u5df2\u7ecf\u79bb\u5f00\u961f\u4f0d";
																if (leaving.playerId == Game.leaderId)
																{
																		info += "\uff0c\u60a8\u7684\u961f\u4f0d\u5df2\u89e3\u6563";
																		if (leaving.mapKey == Game.currentMapKey && Game.followMode == 1)
																		{
																				Game.player.addPathPoint(leaving.x, leaving.y);
																		}
																		Game.clearPartyState();
																}
																else
																{
																		Game.removePartyMember(leaving.playerId);
																}
																EtfFile.sendMessageEvent(info, (byte) 0);
														}
												}
												else
												{
														NetPlayerSprite member = Game.findPartyMember(targetId);
														if (member != null)
														{
																// Status 1 means the member follows again and its
																// current path is dropped. Any other value hides it.
																// Only the local player's own status changes
																// followMode.
																if (status == 1)
																{
																		member.following = true;
																		member.path = null;
																}
																else
																{
																		member.following = false;
																}
																// When the change is the local player's own and the
																// leader is on the current map, the player's path
																// restarts toward the leader's position.
																NetPlayerSprite leader = Game.findPartyMember(Game.leaderId);
																if (leader != null && leader.mapKey == Game.currentMapKey && targetId == Game.player.playerId)
																{
																		Game.player.path = null;
																		Game.player.addPathPoint(leader.x, leader.y);
																}
																if (targetId == Game.player.playerId)
																{
																		if (status == 1)
																		{
																				Game.followMode = 1;
																		}
																		else
																		{
																				Game.followMode = 0;
																		}
																}
														}
												}
												Game.swapPartyOrder();
												break;

											case 46:
												Game.enterBattle();
												// enterBattle must run first, because this block
												// locks on battleScript.
												synchronized (Game.battleScript)
												{
														Game.battleScript.callExport("Battle_InitServer", new int[]
																{
																		ScriptInterpreter.toHandle(packet)
																});
												}
												break;

											// A nonzero first byte shows the text, leaves the
											// battle and deactivates the monster stored in
											// Game.battleTargetId. A zero byte ignores the text.
											case 48:
												final byte index = packet.readByte();
												final String szStr = packet.readString();
												if (index != 0)
												{
														EtfFile.sendMessageEvent(szStr, (byte) 0);
														Game.leaveBattle();
														Game.getMonster(Game.battleTargetId).setActive(false);
												}
												break;

											case 61:
												if (Game.mapGroup >= 0)
												{
														Game.reloadMap(false);
												}
												break;

											// Same setup as case 46 with the PK entry point;
											// deathPending is set only after the script call
											// returns.
											case 65:
												Game.enterBattle();
												synchronized (Game.battleScript)
												{
														Game.battleScript.callExport("Battle_InitPK", new int[]
																{
																		ScriptInterpreter.toHandle(packet)
																});
												}
												Game.deathPending = true;
												break;

											case 90:
												GameUtil.serverTick = packet.readInt();
												GameUtil.lastPingTime = System.currentTimeMillis();
												break;

											// Reads a short, skips a second short and reads a
											// flag, then passes them with the packet id to the
											// task manager.
											case 108:
												short packetType = packet.readShort();
												packet.readShort();
												boolean retaliation = packet.readBoolean();
												Game.taskManager.selectAt(packetType, packet.packetId, retaliation);
												break;

											default:
												break;
										}
								}
						}
						finally
						{
								Game.currentPacket = null;
						}
				}
		}

		/**
		 * Reads the player record in a fixed order, so every read, including the ignored ints,
		 * must stay in sequence. The order is id, name, an unread int, map id, x and y, a byte
		 * array for readPlayer, two unread ints and the stats array; the next map name and a camp
		 * byte follow the script call. The first call opens game_main to get the script
		 * interpreter. Battle resources load only while they are not already loaded.
		 */
		public static void handleReadPlayerPacket(Packet p)
		{
				inWorld = false;
				if (Game.scriptInterpreter == null)
				{
						ScreenManager.open("game_main", true);
						Game.scriptInterpreter = ScreenManager.findScreen("game_main").engine;
				}


				UiRenderer.loadBattleResources();
				int id = p.readInt();
				String name = p.readString();
				p.readInt();

				short mapId = p.readShort();
				short x = p.readShort();
				short y = p.readShort();

				// Must run before loadAnimate and the playerId assignment below, which both work
				// on Game.player.
				Game.createPlayer(x, y);

				byte bobData[] = p.readByteArray();

				p.readInt();
				p.readInt();


				byte playerStats[] = p.readByteArray();

				// Both script calls hold the interpreter's lock, as the battle cases in
				// processPackets do for battleScript.
				ScriptInterpreter script = Game.getScriptHandler();
				synchronized (script)
				{
						script.callExport("readPlayer", new int[]
								{
										ScriptInterpreter.toHandle(name), ScriptInterpreter.toHandle(bobData), ScriptInterpreter.toHandle(playerStats)
								});
				}
				Game.player.loadAnimate();
				Game.player.playerId = id;
				nextMapName = p.readString();
				byte camps = p.readByte();

				synchronized (script)
				{
						script.callExport("readPlayerCamp", new int[]
								{
										camps
								});
				}

				GameVars.putInt("NextMapID", mapId);
				GameVars.putInt("NextX", x);
				GameVars.putInt("NextY", y);
				GameVars.putInt("IsMapXY", 0);
		}


		/**
		 * Fixed value, not read from the device.
		 */
		public static String getDeviceModel()
		{
				return "NokiaE62";
		}

		/**
		 * Fixed value, not read from the device.
		 */
		public static String getChannelTag()
		{
				return "pkgem";
		}

		public static long getTimeMillis()
		{
				return System.currentTimeMillis();
		}

		/**
		 * A colour counts as dark when blue and green are at most 80 and red is at most 10; dark
		 * text is drawn once, and any other colour gets a shadow one pixel down and right. For
		 * example, 0x303030 is shadowed because its red of 48 exceeds 10, while 0x000050 is drawn
		 * plain.
		 */
		public static void drawShadowedText(Graphics g, String s, int xpos, int ypos, int anchor, int color)
		{
				g.setFont(font);
				if ((color & 0xff) <= 80 && (color >> 8 & 0xff) <= 80 && (color >> 16 & 0xff) <= 10)
				{
						g.setColor(color);
						g.drawString(s, xpos, ypos, anchor);
				}
				else
				{
						// bright colours get a black drop shadow
						g.setColor(0);
						g.drawString(s, xpos + 1, ypos + 1, anchor);
						g.setColor(color);
						g.drawString(s, xpos, ypos, anchor);
				}
		}

		/**
		 * The separator sits 3 pixels above the button height from the bottom edge.
		 */
		public static void drawPanel(Graphics g, int xpos, int ypos, int panelWidth, int panelHeight, boolean itemLine, int colorOut, int backColor, int itemColor)
		{

				// A null Graphics draws nothing. drawRect covers panelWidth + 1 by panelHeight + 1
				// pixels, and the fill starts one pixel inside it, so the outline shows on all
				// four sides.
				if (g == null)
				{
						return;
				}

				g.setColor(colorOut);
				g.drawRect(xpos, ypos, panelWidth, panelHeight);

				g.setColor(backColor);
				g.fillRect(xpos + 1, ypos + 1, panelWidth - 1, panelHeight - 1);

				if (itemLine)
				{
						g.setColor(itemColor);
						g.drawLine(xpos + 1, ypos + panelHeight - UiRenderer.getButtonHeight(0) - 3, xpos + panelWidth - 1, ypos + panelHeight - UiRenderer.getButtonHeight(0) - 3);
				}
		}

		/**
		 * Returns the first count fields of a '#'-separated string, each field needing a closing
		 * '#'; "a#b#" with count 2 gives {"a", "b"}. With fewer separators, indexOf returns -1 and
		 * substring throws StringIndexOutOfBoundsException. Text after the last separator used is
		 * ignored.
		 */
		public static String[] splitDelimited(int count, String src)
		{
				String[] rtnData = new String[count];

				for (int i = 0; i < count; i++)
				{
						int pos = src.indexOf("#");
						rtnData[i] = src.substring(0, pos);
						src = src.substring(pos + 1);
				}
				return rtnData;
		}
		
}
