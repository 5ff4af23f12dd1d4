/*
 * Lays out and draws text with inline markup: "<cHEX>" colours with "</" resets, "#NN" icon codes,
 * "$N body" number tags, "#f...#" sprites, "/s" tags and '|' or '&' markers. layoutMarkupText
 * turns a string into segments of line index, colour, text and x; drawMarkupText,
 * drawMarkupTextLines and wrapMarkupText consume those segments, and parseDollarTag and
 * parseHashTag split a segment's text into alternating text and tag values. The tag draw helpers
 * only measure when given a null Graphics, which is how layout gets tag widths before anything is
 * drawn. The class also holds separate utilities: key mapping, rectangle union, plain line
 * wrapping, an integer square root, payload splitting, an XOR checksum, packet sending and
 * handling, callout registration in Game tables, and nearest-neighbour image scaling.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// ============================================================================
// 文字渲染
// ============================================================================

public final class TextRenderer {

    /**
     * System face (0), plain style (0), small size; drawMarkupSegment uses its metrics to place
     * the underline, while widths elsewhere come from GameUtil.font.
     */
    public static final Font smallFont = Font.getFont(0, 0, Font.SIZE_SMALL);
    public static int fontHeight = smallFont.getHeight();
    static {
        // Measures one CJK character once when the class loads; the width is discarded.
        smallFont.stringWidth("国");
    }

    /**
     * Maps a key code to a symbol index, or -1 when unlisted; each index from 11 to 22 is reached
     * by one keypad key (a digit, '*' or '#') and one other code, e.g. '7' (55) and 118 both give
     * 18, while the soft-key codes -7 and -6 give 10 and 9.
     */
    public static int mapKeyToSymbol(int key) {
		switch (key) {
			case 55: // '7'
			case 118:
				return 18;
			case 56: // '8'
			case 98:
				return 19;
			case 52: // '4'
			case 102:
				return 15;
			case 53: // '5'
			case 103:
				return 16;
			case 54: // '6'
			case 104:
				return 17;
			case 42: // '*'
			case 117:
				return 22;
			case 109:
				return 11;
			case 110:
				return 20;
			case 35: // '#'
			case 106:
				return 21;
			case 114:
				return 12;
			case 116:
				return 13;
			case 121:
				return 14;
			case -7: // '\uFFF9'
				return 10;
			case -6: // '\uFFFA'
				return 9;
		}
		// Only '0' to '3' and '9' reach here, since the other digits return above; '0' gives 11
		// and '2' (50) gives 50 - 48 + 11 = 13, matching 109 and 116 above.
		if (key >= 48 && key <= 57) {
			return key - 48 + 11;
		}
		return -1;
	}

    /**
     * Gives 0 up, 1 down, 2 left, 3 right, 4 fire and 5 to 8 for the four game keys, or -1; keypad
     * '2', '8', '4', '6' and '5' and their paired codes are matched directly before the device is
     * asked.
     */
    public static int keyToDirection(int key) {
        if (key == 50 || key == 116) {
            return 0;
        }
        if (key == 56 || key == 98) {
            return 1;
        }
        if (key == 52 || key == 102) {
            return 2;
        }
        if (key == 54 || key == 104) {
            return 3;
        }
        if (key == 53 || key == 103) {
            return 4;
        }
        // -6 and -7 are answered before getGameAction, so those codes never yield a direction
        // whatever game action the device assigns them.
        if (key == -6 || key == -7) {
            return -1;
        }
        // Remaining keys fall back to the device's game action; 1, 6, 2, 5 and 8 are the Canvas
        // UP, DOWN, LEFT, RIGHT and FIRE constants and 9 to 12 are GAME_A to GAME_D, giving 0 to 8
        // in that order.
        switch (Game.instance.getGameAction(key)) {
            case 1: // '\001'
                return 0; // '\0'

            case 6: // '\006'
                return 1; // '\001'

            case 2: // '\002'
                return 2; // '\002'

            case 5: // '\005'
                return 3; // '\003'

            case 8: // '\b'
                return 4; // '\004'

            case 9: // '\t'
                return 5; // '\005'

            case 10: // '\n'
                return 6; // '\006'

            case 11: // '\013'
                return 7; // '\007'

            case 12: // '\f'
                return 8; // '\b'
        }
        return -1; // '\uFFFF'
    }

	/**
	 * Splits text holding "$N body" tags into plain text at even indices and number bodies at odd
	 * indices, or returns null when the text has no valid tag.
	 */
	private static String[] parseDollarTag(String s) {
		int len = s.length();
		int tagIdx = s.indexOf("$");
		// Only the first '$' is examined, so a valid tag after an invalid one is not found and the
		// whole string counts as plain.
		if (tagIdx == -1 || (tagIdx != -1 && !isValidDollarTag(s, tagIdx + 1))) {
			return null;
		}
		Vector parts = new Vector();
		String prefix = "";
		if (tagIdx > 0) {
			prefix = s.substring(0, tagIdx);
		}
		int spaceIdx = s.indexOf(" ", tagIdx);
		if (spaceIdx - tagIdx == 1) {
			if (spaceIdx + 1 < len) {
				char sign = s.charAt(spaceIdx + 1);
				if (sign == '-' || sign == '+') {
					prefix = prefix + sign;
					spaceIdx++;
				}
			}
			parts.addElement(prefix);
			int end = spaceIdx + 1;
			while (end < s.length()) {
				char ch = s.charAt(end);
				if (ch < '0' || ch > '9') {
					break;
				}
				end++;
			}
			parts.addElement(s.substring(spaceIdx + 1, end));
			if (end < s.length()) {
				parts.addElement(s.substring(end + 1, s.length()));
			}
		} else {
			parts.addElement(prefix);
			// Reads the length field between '$' and the space, then takes exactly that many
			// characters after the space as the body; for "ab$2 15cd" that is length 2, body "15",
			// and "cd" as trailing text.
			int digits = Integer.parseInt(s.substring(tagIdx + 1, spaceIdx));
			parts.addElement(s.substring(spaceIdx + 1, spaceIdx + 1 + digits));
			String rest = s.substring(spaceIdx + 1 + digits);
			if (rest.length() > 0) {
				parts.addElement(rest);
			}
		}
		String[] result = new String[parts.size()];
		parts.copyInto(result);
		// The trailing text is parsed again; when it holds a further tag its result replaces the
		// last slot, so ["ab","15","cd$1 7"] becomes ["ab","15","cd","7"], keeping text at even
		// and numbers at odd indices.
		String[] deeper = parseDollarTag(result[result.length - 1]);
		if (deeper == null) {
			return result;
		}
		String[] merged = new String[result.length + deeper.length - 1];
		System.arraycopy(result, 0, merged, 0, result.length);
		System.arraycopy(deeper, 0, merged, result.length - 1, deeper.length);
		return merged;
	}

    /**
     * True when the text from startIndex is a decimal length, a space, then that many characters
     * Integer.parseInt accepts; "3 120" passes, while "3 12" (body too short), "x 1" or no space
     * all fail, since any exception becomes false.
     */
    private static boolean isValidDollarTag(String s, int startIndex) {
        int i = s.substring(startIndex).indexOf(" ");
        if (i == -1) {
            return false;
        }
        try {
            int bodyLen = Integer.parseInt(s.substring(startIndex, startIndex + i));
            int startPos = startIndex + i + 1;
            Integer.parseInt(s.substring(startPos, startPos + bodyLen));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

	/**
	 * Splits at the first "#NN" icon code into the text before it and the code as a number without
	 * its leading zero, so "#07" gives ["", "7"]; characters after the two digits are not part of
	 * the result. layoutMarkupText emits icon segments holding exactly those three characters, so
	 * the prefix is empty there.
	 */
	private static String[] parseHashTag(String s) {
		int len = s.length();
		int tagIdx = s.indexOf("#");
		if (tagIdx == -1 || (tagIdx != -1 && !isHashIconCode(s, tagIdx))) {
			return null;
		}
		Vector parts = new Vector();
		String prefix = "";
		if (tagIdx > 0) {
			prefix = s.substring(0, tagIdx);
		}
		parts.addElement(prefix);
		parts.addElement(new StringBuffer().append(Integer.parseInt(s.substring(tagIdx + 1, tagIdx + 3))).toString());
		String[] result = new String[parts.size()];
		parts.copyInto(result);
		String[] deeper = parseHashTag(result[result.length - 1]);
		if (deeper == null) {
			return result;
		}
		String[] merged = new String[result.length + deeper.length - 1];
		System.arraycopy(result, 0, merged, 0, result.length);
		System.arraycopy(deeper, 0, merged, result.length - 1, deeper.length);
		return merged;
	}

    /**
     * Accepts only the twelve codes "01" to "12" right after the '#'; a string too short to hold
     * two digits throws inside substring and yields false.
     */
    private static boolean isHashIconCode(String s, int startIndex) {
        try {
            String code = s.substring(startIndex + 1, startIndex + 3);
            if (code.equals("01") || code.equals("02")
                    || code.equals("03") || code.equals("04")
                    || code.equals("05") || code.equals("06")
                    || code.equals("07") || code.equals("08")
                    || code.equals("09") || code.equals("10")
                    || code.equals("11") || code.equals("12")) {
                return true;
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

	/**
	 * Grows accumulator, an {x, y, width, height} array, to cover rect too; an x of 0x7FFFFFFF
	 * marks an empty rectangle, so an empty rect changes nothing and an empty accumulator takes
	 * rect's values. Example: {0,0,10,10} with {5,5,10,10} becomes {0,0,15,15}.
	 */
	public static void unionRect(int[] accumulator, int[] rect) {
		if (rect[0] == 0x7FFFFFFF) {
			return;
		}
		if (accumulator[0] == 0x7FFFFFFF) {
			accumulator[0] = rect[0];
			accumulator[1] = rect[1];
			accumulator[2] = rect[2];
			accumulator[3] = rect[3];
			return;
		}
		// The old origin is saved because accumulator[0] and [1] are overwritten before the old
		// right and bottom edges are computed from them.
		int oldX = accumulator[0];
		int oldY = accumulator[1];
		accumulator[0] = Math.min(accumulator[0], rect[0]);
		accumulator[1] = Math.min(accumulator[1], rect[1]);
		accumulator[2] = Math.max(oldX + accumulator[2], rect[0] + rect[2])
				- accumulator[0];
		accumulator[3] = Math.max(oldY + accumulator[3], rect[1] + rect[3])
				- accumulator[1];
	}

	/**
	 * Draws markup on one row and returns the x after the last piece; with a null Graphics nothing
	 * is drawn and the return is the measured end. Layout runs at width 100000 so nothing wraps,
	 * and the line index and x stored in each segment are ignored in favour of advancing x by
	 * measured widths.
	 */
	public static int drawMarkupText(Graphics g, String text, int x,
			int y, int defaultColor, int shadowColor) {
		Vector segments = layoutMarkupText(text, 100000, GameUtil.font);
		int segCount = segments.size();
		// A shadow is wanted only when the caller passed different text and shadow colours; equal
		// colours mean plain drawString.
		boolean hasShadow = (defaultColor != shadowColor);
		for (int i = 0; i < segCount; i++) {
			Object[] seg = (Object[]) segments.elementAt(i);
			int curColor = defaultColor;
			int curShadow = shadowColor;
			if (seg[1] != null) {
				curColor = ((Integer) seg[1]).intValue();
				// A segment with its own <c> colour gets a black shadow when the caller asked for
				// one or the colour is white, and otherwise a shadow equal to its colour, which
				// selects the plain drawing path below.
				if (hasShadow || curColor == 0xFFFFFF) {
					curShadow = 0;
				} else {
					curShadow = curColor;
				}
			}
			String segText = (String) seg[2];
			String[] dollarParts = parseDollarTag(segText);
			if (dollarParts == null) {
				if (g != null) {
					if (curColor != curShadow) {
						Game.drawTextStyled(g, segText, x, y,
								Graphics.LEFT | Graphics.TOP, curColor,
								curShadow, true);
					} else {
						g.setColor(curColor);
						g.drawString(segText, x, y, Graphics.LEFT | Graphics.TOP);
					}
				}
				// Plain segments advance by their width alone, while the pieces of a segment with
				// "$" tags each add a 2-pixel gap.
				x += GameUtil.font.stringWidth(segText);
				continue;
			}
			// Even indices are text and odd ones number bodies, which drawNumberTag renders
			// vertically centred on half the line height.
			for (int p = 0; p < dollarParts.length; p++) {
				if (p % 2 == 0) {
					if (g != null) {
						if (curColor != curShadow) {
							Game.drawTextStyled(g, dollarParts[p], x, y,
									Graphics.LEFT | Graphics.TOP, curColor,
									curShadow, true);
						} else {
							g.setColor(curColor);
							g.drawString(dollarParts[p], x, y,
									Graphics.LEFT | Graphics.TOP);
						}
					}
					x += GameUtil.font.stringWidth(dollarParts[p]) + 2;
				} else {
					int symbolW = drawNumberTag(g,
							Integer.parseInt(dollarParts[p]), x,
							y + GameUtil.lineHeight / 2,
							Graphics.LEFT, Graphics.VCENTER);
					x += symbolW + 2;
				}
			}
		}
		return x;
	}

    /**
     * Draws every segment on the row at y from startX, each through drawMarkupSegment so "#NN"
     * icons inside it are rendered, and returns the final x.
     */
    public static int drawMarkupTextLines(Graphics g, String text, int startX,
            int y, int defaultColor) {
        int x = startX;
        Vector segments = layoutMarkupText(text, 100000, GameUtil.font);
        int segCount = segments.size();
        for (int i = 0; i < segCount; i++) {
            Object[] seg = (Object[]) segments.elementAt(i);
            int curColor = defaultColor;
            if (seg[1] != null) {
                curColor = ((Integer) seg[1]).intValue();
            }
            String segText = (String) seg[2];
			// A "/s " tag whose character four places in is '#' and that leaves more than seven
			// characters is handled here: after other text the segment is cut off before the tag,
			// and at the segment start x resets to 0 and nothing is drawn for that segment.
			int slashTagIdx = segText.indexOf("/s ");
		if (slashTagIdx > 0 && segText.length() > slashTagIdx + 7
				&& segText.substring(slashTagIdx + 4, slashTagIdx + 5).equals("#")) {
			segText = segText.substring(0, slashTagIdx);
		} else if (slashTagIdx == 0 && segText.length() > slashTagIdx + 7
				&& segText.substring(slashTagIdx + 4, slashTagIdx + 5).equals("#")) {
			x = 0;
			continue;
		}
            x = drawMarkupSegment(g, segText, x, y, Graphics.LEFT | Graphics.TOP, curColor);
        }
        return x;
    }

	/**
	 * Draws one segment at x and returns the x after it. Without an icon code the text is drawn
	 * once; with one, text and icon pieces alternate, each followed by a 2-pixel gap.
	 */
	private static int drawMarkupSegment(Graphics g, String segText, int x, int y,
			int anchor, int color) {
		String[] tagParts = parseHashTag(segText);
		if (tagParts == null) {
			if (g != null) {
				// special colour codes are drawn underlined in a mapped colour
				boolean shadowed = false;
				int drawColor = 0;
				// Only these six values change rendering; any other colour, 0x6A5AD0 included, is
				// drawn plainly in itself.
				switch (color) {
				case 0x6A5ACD:
					drawColor = 0xFFFFFF;
					shadowed = true;
					break;
				case 0x6A5ACE:
					drawColor = 0x70E970;
					shadowed = true;
					break;
				case 0x6A5ACF:
					drawColor = 0x6FBBF9;
					shadowed = true;
					break;
				case 0x6A5AD1:
					drawColor = 0xC73FFF;
					shadowed = true;
					break;
				case 0x6A5AD2:
					drawColor = 0xFFA800;
					shadowed = true;
					break;
				case 0x6A5AD3:
					drawColor = 0xFFFF00;
					shadowed = true;
					break;
				}
				if (shadowed == true) {
					Game.drawTextStyled(g, segText, x, y,
							Graphics.LEFT | Graphics.TOP, drawColor, 0x000000,
							true);
					// The underline sits two pixels above the bottom of smallFont's line and spans
					// the segment's smallFont width, though the returned advance uses
					// GameUtil.font.
					g.drawLine(x, y + smallFont.getHeight() - 2,
							x + smallFont.stringWidth(segText),
							y + smallFont.getHeight() - 2);
				} else {
					g.setColor(color);
					g.drawString(segText, x, y, Graphics.LEFT | Graphics.TOP);
				}
			}
			return x + GameUtil.font.stringWidth(segText);
		}
		for (int i = 0; i < tagParts.length; i++) {
			// Odd indices hold icon ids, drawn vertically centred a third of the line height below
			// y.
			if (i % 2 != 0) {
				int iconW = drawIconTag(g,
						Integer.parseInt(tagParts[i]),
						x, y + GameUtil.lineHeight / 3,
						Graphics.LEFT, Graphics.VCENTER);
				x += iconW + 2;
			} else {
				if (g != null) {
					g.setColor(color);
					g.drawString(tagParts[i], x, y, Graphics.LEFT | Graphics.TOP);
				}
				x += GameUtil.font.stringWidth(tagParts[i]) + 2;
			}
		}
		return x;
	}

	/**
	 * Hands drawing to the script's DrawMessageTips export, passing handles for g and msgLines,
	 * the position, a null handle in the sprite's slot, and style. The call runs while holding the
	 * interpreter's lock, so it cannot interleave with other code synchronized on the same
	 * interpreter.
	 */
	public static void postDrawMessageTips(Graphics g, int x, int y, Object[] msgLines,
			SpriteFrames sprite, int style) {
		ScriptInterpreter si = Game.getScriptHandler();
		synchronized (si) {
			si.callExport("DrawMessageTips",
					new int[] {
							ScriptInterpreter.toHandle(g),
							ScriptInterpreter.toHandle(msgLines),
							x, y,
							ScriptInterpreter.toHandle(null),
							style });
		}
	}

	/**
	 * Renders the number with a trailing "J" through drawSymbolText and numberImage and returns
	 * its width. The first call, with a null Graphics, only measures so the anchor shifts can be
	 * applied before drawing; RIGHT moves x left by the full width and HCENTER by half. The
	 * vertical shift uses frame 0's getFrameWidth.
	 */
	private static int drawNumberTag(Graphics g, int number, int x, int y,
			int anchor, int valign) {
		String numStr = new StringBuffer().append(number).append("J")
				.toString();
		int width = UiRenderer.drawSymbolText(numStr, null, 0, 0, UiRenderer.numberImage);
		if (anchor == Graphics.RIGHT) {
			x -= width;
		} else if (anchor == Graphics.HCENTER) {
			x -= width / 2;
		}
		if (valign == Graphics.BOTTOM) {
			y -= UiRenderer.numberImage.getFrameWidth(0);
		} else if (valign == Graphics.VCENTER) {
			y -= UiRenderer.numberImage.getFrameWidth(0) / 2;
		}
		if (g != null) {
			UiRenderer.drawSymbolText(numStr, g, x, y, UiRenderer.numberImage);
		}
		return width;
	}

	/**
	 * Rebuilds the "#NN" text for ids 1 to 12 and renders it through drawIndexedText and
	 * emotionImage with the same measure, shift, then draw steps as drawNumberTag; any other id
	 * leaves the text empty.
	 */
	private static int drawIconTag(Graphics g, int iconId, int x, int y,
			int anchor, int valign) {
		String iconStr = "";
		switch (iconId) {
		case 1:
			iconStr = "#01";
			break;
		case 2:
			iconStr = "#02";
			break;
		case 3:
			iconStr = "#03";
			break;
		case 4:
			iconStr = "#04";
			break;
		case 5:
			iconStr = "#05";
			break;
		case 6:
			iconStr = "#06";
			break;
		case 7:
			iconStr = "#07";
			break;
		case 8:
			iconStr = "#08";
			break;
		case 9:
			iconStr = "#09";
			break;
		case 10:
			iconStr = "#10";
			break;
		case 11:
			iconStr = "#11";
			break;
		case 12:
			iconStr = "#12";
			break;
		}
		int width = UiRenderer.drawIndexedText(iconStr, null, 0, 0, UiRenderer.emotionImage);
		if (anchor == Graphics.RIGHT) {
			x -= width;
		} else if (anchor == Graphics.HCENTER) {
			x -= width / 2;
		}
		if (valign == Graphics.BOTTOM) {
			y -= UiRenderer.emotionImage.getFrameWidth(0);
		} else if (valign == Graphics.VCENTER) {
			y -= UiRenderer.emotionImage.getFrameWidth(0) / 2;
		}
		if (g != null) {
			UiRenderer.drawIndexedText(iconStr, g, x, y, UiRenderer.emotionImage);
		}
		return width;
	}

	public static String[] splitLines(String text) {
		return splitByChar(text, '\n');
	}

	/**
	 * Consecutive delimiters give empty strings, but a trailing delimiter adds no empty last
	 * element and empty text gives an empty array; "a\n\nb\n" splits into ["a", "", "b"].
	 */
	public static String[] splitByChar(String text, char delimiter) {
		Vector lines = new Vector();
		int start = 0;
		while (start < text.length()) {
			int idx = text.indexOf(delimiter, start);
			if (idx != -1) {
				lines.addElement(text.substring(start, idx));
				start = idx + 1;
			} else {
				lines.addElement(text.substring(start));
				break;
			}
		}
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	/**
	 * Turns markup into segments, each an Object[] of {line index, colour Integer or null for
	 * default, text, x}; sprite tags add a 9-slot entry with the sprite, whether it was loaded
	 * now, frame, and frame width and height. outputBuffer holds plain text since the last flush,
	 * pendingWidth its width and xPos where it starts; each tag first flushes pending text as a
	 * segment and moves xPos past it, then records itself at xPos, moving to a new line when it
	 * would pass maxWidth.
	 */
	public static Vector layoutMarkupText(String text, int maxWidth, Font font) {
		Vector result = new Vector();
		int textLen = text.length();
		Integer currentColor = null;
		int lineIndex = 0;
		int xPos = 0;
		String outputBuffer = "";
		int pendingWidth = 0;
		for (int i = 0; i < textLen; i++) {
			char ch = text.charAt(i);
			if (ch == '#') {
				try {
					// Sprite tag "#fname,frame,flag#", split on commas. A name ending ".pip" comes
					// from the image cache and is loaded and cached only when flag is "1"; other
					// names are looked up in GameVars. Any exception here, such as a missing
					// closing '#' or a bad frame number, is swallowed and the '#' falls through to
					// the icon-code check.
					if (text.charAt(i + 1) == 'f') {
						int start = i + 2, end = start;
						while (text.charAt(end) != '#') {
							end++;
						}
						String fontDesc = text.substring(start, end);
						String[] fontParts = wrapTextWithBreaks(fontDesc, 10000, font, ",");
						if (fontParts != null && fontParts.length == 3) {
							boolean needLoad = false;
							SpriteFrames sprite = null;
							if (fontParts[0].endsWith(".pip")) {
								sprite = (SpriteFrames) UiRenderer.imageCache.get(fontParts[0]);
								if (sprite == null && fontParts[2].equals("1")) {
									sprite = SpriteFrames.load(fontParts[0], false);
									needLoad = true;
									UiRenderer.imageCache.put(fontParts[0], sprite);
								}
							} else {
								sprite = (SpriteFrames) GameVars.getObject(fontParts[0]);
							}
							if (sprite != null) {
								if (pendingWidth > 0) {
									result.addElement(new Object[] {
										new Integer(lineIndex), currentColor,
										outputBuffer, new Integer(xPos) });
									xPos += pendingWidth;
									outputBuffer = "";
								}
								int frameNum = Integer.parseInt(fontParts[1]);
								// The horizontal advance is taken from getFrameHeight of the
								// frame.
								pendingWidth = sprite.getFrameHeight(frameNum);
								Object[] entry = new Object[9];
								entry[1] = currentColor;
								entry[2] = fontDesc;
								if (xPos + pendingWidth > maxWidth) {
									xPos = 0;
									lineIndex++;
								}
								entry[0] = new Integer(lineIndex);
								entry[3] = new Integer(xPos);
								entry[4] = sprite;
								entry[5] = new Boolean(needLoad);
								entry[6] = new Integer(frameNum);
								entry[7] = new Integer(sprite.getFrameWidth(frameNum));
								entry[8] = new Integer(sprite.getFrameHeight(frameNum));
								xPos += pendingWidth;
								result.addElement(entry);
								i = end;
								pendingWidth = 0;
								continue;
							}
							// When no sprite is found the whole tag is skipped and produces no
							// segment.
							i = end;
							continue;
						}
					}
				} catch (Exception ex) {
				}
				int emotionId = -1;
				try {
					// An icon code is two decimal digits after '#' with value 1 to 12; anything
					// else leaves emotionId at -1 and the '#' continues as ordinary text.
					emotionId = Integer.parseInt(text.substring(i + 1, i + 3));
				} catch (Exception ex2) {
				}
				if (emotionId > 0 && emotionId < 13) {
					if (pendingWidth > 0) {
						result.addElement(new Object[] {
							new Integer(lineIndex), currentColor,
							outputBuffer, new Integer(xPos) });
						xPos += pendingWidth;
						outputBuffer = "";
					}
					// Measures only: with a null Graphics drawIconTag draws nothing, and the
					// anchor values passed trigger none of its shifts.
					int iconW = drawIconTag(null, emotionId, 0, 0, 16, 4);
					Object[] entry = new Object[4];
					entry[1] = currentColor;
					entry[2] = text.substring(i, i + 3);
					if (xPos + iconW > maxWidth) {
						xPos = 0;
						lineIndex++;
					}
					entry[0] = new Integer(lineIndex);
					entry[3] = new Integer(xPos);
					// The 2-pixel gap matches the one drawMarkupSegment adds after each icon.
					xPos += iconW + 2;
					result.addElement(entry);
					i += 2;
					pendingWidth = 0;
					continue;
				}
			}
			// check for "/s NN"
			if (ch == '/') {
				// For "/s" the digit at i+5 is the body length and the segment runs to
				// spaceIdx+5+bodyLen; with the space at i+2 and length 3 that is ten characters,
				// and i stops one before the next unread character. The tag is placed at xPos with
				// no wrap check and takes no width.
				int spaceIdx = text.indexOf(' ', i + 1);
				if (spaceIdx != -1 && spaceIdx <= i + 7) {
					String tag = text.substring(i + 1, spaceIdx);
					if (tag.equals("s")) {
						int bodyLen = -1;
						try {
							bodyLen = Integer.parseInt(text.substring(i + 5, i + 6));
						} catch (Exception ex3) {
						}
						if (bodyLen != -1) {
							if (pendingWidth > 0) {
								result.addElement(new Object[] {
									new Integer(lineIndex), currentColor,
									outputBuffer, new Integer(xPos) });
								xPos += pendingWidth;
								outputBuffer = "";
								pendingWidth = 0;
							}
							Object[] entry = new Object[4];
							entry[1] = currentColor;
							entry[2] = text.substring(i, spaceIdx + 5 + bodyLen);
							entry[0] = new Integer(lineIndex);
							entry[3] = new Integer(xPos);
							xPos += pendingWidth;
							result.addElement(entry);
							i = spaceIdx + bodyLen + 4;
							pendingWidth = 0;
							continue;
						}
					}
				}
			}
			// check for "$NN"
			if (ch == '$') {
				// For "$N body" the length field must end at a space within three characters of
				// '$' and pass isValidDollarTag. For "$2 15x" the segment text is "$2 15" and i is
				// set to 4, so the loop resumes at 'x'.
				int spaceIdx = text.indexOf(' ', i + 1);
				if (spaceIdx != -1 && spaceIdx <= i + 3) {
					int numVal = -1;
					try {
						numVal = Integer.parseInt(text.substring(i + 1, spaceIdx));
					} catch (Exception ex4) {
					}
					if (numVal != -1 && isValidDollarTag(text, i + 1)) {
						if (pendingWidth > 0) {
							result.addElement(new Object[] {
								new Integer(lineIndex), currentColor,
								outputBuffer, new Integer(xPos) });
							xPos += pendingWidth;
							outputBuffer = "";
						}
						// The body is measured as a number here; a tag whose body is not one is
						// left as plain text above.
						int numW = drawNumberTag(null,
								Integer.parseInt(text.substring(spaceIdx + 1,
										spaceIdx + 1 + numVal)),
								0, 0, 16, 4);
						Object[] entry = new Object[4];
						entry[1] = currentColor;
						entry[2] = text.substring(i, spaceIdx + 1 + numVal);
						if (xPos + numW > maxWidth) {
							xPos = 0;
							lineIndex++;
						}
						entry[0] = new Integer(lineIndex);
						entry[3] = new Integer(xPos);
						// Unlike drawMarkupText, no 2-pixel gap is added to the number's width
						// here.
						xPos += numW;
						result.addElement(entry);
						i = spaceIdx + numVal;
						pendingWidth = 0;
						continue;
					}
				}
			}
			// check for "<c" color tag
			if (ch == '<' && text.length() > i + 1) {
				boolean colorTag = false;
				try {
					// Parses from i+2 up to the next '>' as hexadecimal before checking the 'c',
					// so "<cff0000>" sets 0xFF0000 for the following text until a "</" reset.
					Integer.parseInt(text.substring(i + 2, text.indexOf('>', i + 2)), 16);
					colorTag = true;
				} catch (Exception ex5) {
				}
				if (text.charAt(i + 1) == 'c' && colorTag) {
					i += 2;
					String colorStr = "";
					// The colour is hexadecimal, read up to '>'. A tag without '>' or with no
					// hexadecimal colour is left as plain text.
					while (text.charAt(i) != '>') {
						colorStr = colorStr + text.charAt(i);
						i++;
					}
					// Pending text is flushed under the old colour before currentColor changes.
					if (pendingWidth > 0) {
						result.addElement(new Object[] {
							new Integer(lineIndex), currentColor,
							outputBuffer, new Integer(xPos) });
						xPos += pendingWidth;
					}
					currentColor = new Integer(Integer.parseInt(colorStr, 16));
					outputBuffer = "";
					pendingWidth = 0;
					continue;
				}
			}
			// check for "</" color reset
			if (ch == '<' && text.length() > i + 1) {
				// With the loop's own increment four characters are consumed, so "</c>"
				// disappears, and later text returns to the default colour (null).
				if (text.charAt(i + 1) == '/') {
					i += 3;
					if (pendingWidth > 0) {
						result.addElement(new Object[] {
							new Integer(lineIndex), currentColor,
							outputBuffer, new Integer(xPos) });
						xPos += pendingWidth;
						outputBuffer = "";
						pendingWidth = 0;
					}
					currentColor = null;
					continue;
				}
			}
			// a leading '|' or '&' becomes its own segment
			if (ch == '|' || ch == '&') {
				// The marker segment has no colour and does not advance xPos; when it sits two
				// entries back it stops the overflow step below from wrapping.
				if (outputBuffer.length() == 0) {
					result.addElement(new Object[] {
						new Integer(lineIndex), null,
						new StringBuffer().append(ch).toString(),
						new Integer(xPos) });
					continue;
				}
			}
			char cur = text.charAt(i);
			// Carriage returns are dropped.
			if (cur == '\r') {
				continue;
			}
			// A newline always ends the line, emitting the buffer even when it is empty.
			if (cur == '\n') {
				result.addElement(new Object[] {
					new Integer(lineIndex), currentColor,
					outputBuffer, new Integer(xPos) });
				xPos = 0;
				outputBuffer = "";
				pendingWidth = 0;
				lineIndex++;
			} else {
				// regular character - word-wrap if needed
				int charW = font.charWidth(cur);
				// On overflow the buffered text becomes a segment and the overflowing character
				// starts the next line at x 0. If the entry two back is a '&' or '|' marker, the
				// character is appended without wrapping and its width is not added.
				if (xPos + pendingWidth + charW > maxWidth) {
					if (result.size() > 2) {
						Object[] prev = (Object[]) result.elementAt(result.size() - 2);
						if (prev[2].equals("&") || prev[2].equals("|")) {
							outputBuffer = new StringBuffer().append(outputBuffer).append(cur).toString();
							continue;
						}
					}
					result.addElement(new Object[] {
						new Integer(lineIndex), currentColor,
						outputBuffer, new Integer(xPos) });
					xPos = 0;
					outputBuffer = new StringBuffer().append(cur).toString();
					pendingWidth = charW;
					lineIndex++;
				} else {
					outputBuffer = new StringBuffer().append(outputBuffer).append(cur).toString();
					pendingWidth += charW;
				}
			}
			// At the last character the remaining buffer is emitted, since no later tag or newline
			// will flush it.
			if (i == text.length() - 1) {
				result.addElement(new Object[] {
					new Integer(lineIndex), currentColor,
					outputBuffer, new Integer(xPos) });
				xPos = 0;
				outputBuffer = "";
				pendingWidth = 0;
				lineIndex++;
			}
		}
		return result;
	}

    /**
     * Lays the text out at maxWidth and joins segments sharing a line index into one string per
     * line, so the output is still markup. Coloured segments are rewrapped as "<c", lowercase hex
     * without leading zeros, ">" ... "</c>", e.g. 0x00FF00 gives "<cff00>", which parses back to
     * the same value; tag segments keep their raw tag text.
     */
    public static String[] wrapMarkupText(String text, int maxWidth, Font font) {
        Vector lines = new Vector();
        Vector segments = layoutMarkupText(text, maxWidth, font);
        Vector tmpLines = new Vector();
        int segCount = segments.size();
        int lastLineIdx = 0;
        String segStr = "";
        for (int i = 0; i < segCount; i++) {
            Object[] seg = (Object[]) segments.elementAt(i);
            int lineIdx = ((Integer) seg[0]).intValue();
            String contentStr;
            if (seg[1] == null) {
                contentStr = (String) seg[2];
            } else {
                int colorVal = ((Integer) seg[1]).intValue();
                contentStr = new StringBuffer("<c").append(Integer.toHexString(colorVal)).append(">").append(seg[2]).append("</c>").toString();
            }
            // A change of line index closes the line built so far; if the first segment is already
            // on a later line, an empty first string is added.
            if (lineIdx != lastLineIdx) {
                tmpLines.addElement(segStr);
                segStr = contentStr;
                lastLineIdx = lineIdx;
            } else {
                segStr = new StringBuffer().append(segStr).append(contentStr).toString();
            }
        }
        // The last line is added only when non-empty.
        if (segStr.length() > 0) {
            tmpLines.addElement(segStr);
        }
        String[] result = new String[tmpLines.size()];
        tmpLines.copyInto(result);
        return result;
    }

    /**
     * Greedy per-character wrap: a character that would pass maxWidth starts a new line, but the
     * xPos != 0 check places a character wider than maxWidth rather than looping on it. LF and
     * CRLF end lines and are removed; a trailing newline adds no empty last line.
     */
    public static String[] wrapPlainText(String text, int maxWidth, Font font) {
        Vector lines = new Vector();
        int startIdx = 0;
        int xPos = 0;
        int len = text.length();
        for (int i = 0; i < len; i++) {
            char ch = text.charAt(i);
            if (ch == '\n') {
                if (i > 0 && text.charAt(i - 1) == '\r') {
                    lines.addElement(text.substring(startIdx, i - 1));
                } else {
                    lines.addElement(text.substring(startIdx, i));
                }
                startIdx = i + 1;
                xPos = 0;
            } else {
                int charW = font.charWidth(ch);
                if (xPos != 0 && xPos + charW > maxWidth) {
                    // When the overflowing character is punctuation from this list, the line is
                    // cut one character earlier so the preceding character moves down with it and
                    // the new line does not open with punctuation.
                    String punct = ",.?:\"!;，。？：“”！；";
                    if (punct.indexOf(ch) >= 0) {
                        i--;
                        charW += font.charWidth(text.charAt(i));
                    }
                    lines.addElement(text.substring(startIdx, i));
                    startIdx = i;
                    xPos = charW;
                } else {
                    xPos += charW;
                }
            }
        }
        if (xPos > 0) {
            lines.addElement(text.substring(startIdx));
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * Like wrapPlainText, but every character in breakChars also ends a line and is dropped.
     * layoutMarkupText uses it with "," and width 10000 as a field splitter: "a.pip,3,1" gives
     * ["a.pip", "3", "1"]; a trailing empty field is not returned.
     */
    public static String[] wrapTextWithBreaks(String text, int maxWidth,
            Font font, String breakChars) {
        Vector lines = new Vector();
        int startIdx = 0;
        int xPos = 0;
        int len = text.length();
        for (int i = 0; i < len; i++) {
            char ch = text.charAt(i);
            if (ch == '\n' || breakChars.indexOf(ch) != -1) {
                if (i > 0 && text.charAt(i - 1) == '\r') {
                    lines.addElement(text.substring(startIdx, i - 1));
                } else {
                    lines.addElement(text.substring(startIdx, i));
                }
                startIdx = i + 1;
                xPos = 0;
            } else {
                int charW = font.charWidth(ch);
                if (xPos != 0 && xPos + charW > maxWidth) {
                    if (breakChars.indexOf(ch) >= 0) {
                        i--;
                        charW += font.charWidth(text.charAt(i));
                    }
                    lines.addElement(text.substring(startIdx, i));
                    startIdx = i;
                    xPos = charW;
                } else {
                    xPos += charW;
                }
            }
        }
        if (xPos > 0) {
            lines.addElement(text.substring(startIdx));
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * Returns floor(sqrt(n)) by the bitwise digit-by-digit method, or 0 for negative n. bit starts
     * at the largest power of four a long holds and drops by a factor of four each step; for n =
     * 10, root becomes 4 at bit 4 (n becomes 6), then 3 at bit 1, giving 3.
     */
    public static final long isqrt(long n) {
        if (n < 0L) {
            return 0L;
        }
        long root = 0L;
        long bit = 0x4000000000000000L;
        while (bit > 0L) {
            if (n >= root + bit) {
                n -= root + bit;
                root = (root >> 1) + bit;
            } else {
                root >>= 1;
            }
            bit >>= 2;
        }
        return root;
    }

    /**
     * Treats the array as a header length read by EtfFile.readInt at offset 0, then the header,
     * then the body filling the rest. With 20 bytes and a header length of 6, the header is bytes
     * 4 to 9 and the body bytes 10 to 19; a length larger than the data allows makes bodyLen
     * negative and the allocation throws.
     */
    public static byte[][] splitPayload(byte[] data) {
        byte[][] parts = new byte[2][];
        int headerLen = EtfFile.readInt(data, 0);
        int bodyLen = data.length - headerLen - 4;
        parts[0] = new byte[headerLen];
        parts[1] = new byte[bodyLen];
        System.arraycopy(data, 4, parts[0], 0, headerLen);
        System.arraycopy(data, headerLen + 4, parts[1], 0, bodyLen);
        return parts;
    }

    /**
     * XOR of every byte, seeded with the first; {1, 2, 3} gives 0, and an empty array throws on
     * data[0].
     */
    public static byte xorChecksum(byte[] data) {
        byte checksum = data[0];
        int end = data.length;
        for (int i = 1; i < end; i++) {
            checksum = (byte) (checksum ^ data[i]);
        }
        return checksum;
    }

    /**
     * Sends msg in a Packet built with 0xAA, preceded by the app version and two device model
     * strings, with needsAck cleared. Any exception while building or sending is swallowed, so
     * callers never see a failure.
     */
    public static void sendStringMessage(String msg) {
        try {
            Packet pkt = new Packet((byte) 0xAA);
            pkt.writeString(GameUtil.appVersion);
            pkt.writeString(GameUtil.getDeviceModel());
            pkt.writeString(ScreenManager.deviceModel);
            pkt.writeString(msg);
            pkt.finish();
            pkt.needsAck = false;
            GameUtil.sendPacket(pkt);
        } catch (Exception ex) {
        }
    }

    /**
     * Reads tag, size, version and a flag byte in that order, which must match how the packet was
     * written; the extra byte array is read only when the flag is 1, otherwise null is stored.
     */
    public static void handleMessage(Packet packet) {
        String tag = packet.readString();
        int size = packet.readInt();
        int version = packet.readInt();
        byte flag = packet.readByte();
        byte[] extra = null;
        if (flag == 1) {
            extra = packet.readByteArray();
        }
        Game.resourceCache.store(tag, size, version, extra);
    }

    /**
     * Types 0 and 1 keep separate tables keyed by persistentId. A lifetime of 0 removes the entry
     * after applying an empty config under its server name, and returns false if there was none.
     * Any other lifetime adds or replaces the entry. Other types return false.
     */
    public static boolean registerItem(byte itemType, int persistentId,
            int lifetime, String text, int x,
            int y, int maxWidth, boolean tailUp,
            int tipX, int tipY, int textColor, int fillColor,
            int borderColor, int padding, int radius) {
        // Both cases run the same steps and differ only in the table: Game.npcEffects for type 0
        // and Game.screenEffects for type 1.
        switch (itemType) {
            case 0:
                if (lifetime == 0) {
                    GameConfig existing = (GameConfig) Game.npcEffects.get(new Integer(persistentId));
                    if (existing == null) {
                        return false;
                    }
                    Game.drawCallout(null, existing.text,
                            0, 0, 0, true, 0, 0, 0, 0, 0, 0, 0);
                    Game.npcEffects.remove(new Integer(persistentId));
                } else {
                    GameConfig cfg = new GameConfig(itemType, persistentId, lifetime, text,
                            x, y, maxWidth, tailUp, tipX, tipY,
                            textColor, fillColor, borderColor, padding, radius);
                    Game.npcEffects.put(new Integer(persistentId), cfg);
                }
                return true;
            case 1:
                if (lifetime == 0) {
                    GameConfig existing = (GameConfig) Game.screenEffects.get(new Integer(persistentId));
                    if (existing == null) {
                        return false;
                    }
                    Game.drawCallout(null, existing.text,
                            0, 0, 0, true, 0, 0, 0, 0, 0, 0, 0);
                    Game.screenEffects.remove(new Integer(persistentId));
                } else {
                    GameConfig cfg = new GameConfig(itemType, persistentId, lifetime, text,
                            x, y, maxWidth, tailUp, tipX, tipY,
                            textColor, fillColor, borderColor, padding, radius);
                    Game.screenEffects.put(new Integer(persistentId), cfg);
                }
                return true;
        }
        return false;
    }

    /**
     * Nearest-neighbour scale by a percentage, keeping alpha. vMap and hMap give the source row
     * for each destination row and the source column for each destination column, built by
     * stepping two accumulators against the larger of the source and destination sizes; for a
     * height of 4 at 50 percent, dstH is 2 and vMap ends as {1, 3}. A percentage that rounds a
     * side to zero makes the first map write throw.
     */
    public static Image scaleImage(Image src, int scalePercent) {
        int dstW = src.getWidth() * scalePercent / 100;
        int dstH = src.getHeight() * scalePercent / 100;
        int srcW = src.getWidth();
        int srcH = src.getHeight();
        int[] srcPixels = new int[srcW * srcH];
        src.getRGB(srcPixels, 0, srcW, 0, 0, srcW, srcH);
        int[] vMap = new int[dstH];
        int[] hMap = new int[dstW];
        int sIdx = 0, dIdx = 0, acc = 0, threshAcc = 0;
        int threshold = srcH > dstH ? srcH : dstH;
        int step = srcH;
        for (int i = 0; i <= threshold; i++) {
            vMap[dIdx] = (short) sIdx;
            acc += step;
            threshAcc += dstH;
            if (acc > threshold) {
                acc -= threshold;
                sIdx++;
            }
            if (threshAcc > threshold) {
                threshAcc -= threshold;
                dIdx++;
            }
        }
        sIdx = 0;
        dIdx = 0;
        acc = 0;
        threshAcc = 0;
        threshold = srcW > dstW ? srcW : dstW;
        step = srcW;
        for (int i = 0; i <= threshold; i++) {
            hMap[dIdx] = (short) sIdx;
            acc += step;
            threshAcc += dstW;
            if (acc > threshold) {
                acc -= threshold;
                sIdx++;
            }
            if (threshAcc > threshold) {
                threshAcc -= threshold;
                dIdx++;
            }
        }
        int[] dstPixels = new int[dstW * dstH];
        // srcOffset starts one row above the image with lastVRow -1, so the first step of (vMap[0]
        // + 1) * srcW lands on row vMap[0].
        int dstRow = 0, srcRow = 0, srcOffset = -srcW, lastVRow = -1;
        for (int y = 0; y < dstH; y++) {
            // A destination row mapped to the same source row as the previous one is copied from
            // the row just written instead of sampled again.
            if (lastVRow == vMap[y]) {
                System.arraycopy(dstPixels, dstRow - dstW, dstPixels, dstRow, dstW);
            } else {
                srcOffset += (vMap[y] - lastVRow) * srcW;
                int d = dstRow;
                for (int x = 0; x < dstW; x++) {
                    dstPixels[d] = srcPixels[srcOffset + hMap[x]];
                    d++;
                }
            }
            lastVRow = vMap[y];
            dstRow += dstW;
        }
        return Image.createRGBImage(dstPixels, dstW, dstH, true);
    }
}
