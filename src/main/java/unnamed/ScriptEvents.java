/*
 * Static bridges from game code to the script interpreter: each method gathers its values from
 * Game, turns objects into int handles with Interpreter.storeHeapObject, and calls a named export
 * with them. Every export call runs while holding the interpreter's monitor. Most methods first
 * close the current script state with code 0, but showResourceConfirm and gotoMap do not, and
 * showDieConfirm also clears the pending event. getEventBlockType skips the interpreter and
 * returns 0 when there is no event block.
 */
package unnamed;

public class ScriptEvents {
    public static void showResourceConfirm(int r) {
        int[] counts = Game.resourceCounts[r];
        int[] resources = Game.resourcesFor(r);
        Interpreter interpreter = Game.getInterpreter();
        // Holding the monitor keeps other code synchronized on the same interpreter from running
        // between storing the arguments and the export call.
        synchronized (interpreter) {
            interpreter.callExport("createResourceConfirmEvent", new int[] {Interpreter.storeHeapObject(counts), Interpreter.storeHeapObject(resources)});
        }
    }

    public static void showDieConfirm(int type, int mapKey, int x, int y, String text) {
        // Unlike the other events, this close passes true and then drops any pending event before
        // the die event is created.
        Game.scriptState.close((byte) 0, true);
        Game.scriptState.pendingEvent = null;
        Interpreter interpreter = Game.getInterpreter();
        synchronized (interpreter) {
            interpreter.callExport("createDieConfirmEvent",
                    new int[] {type, mapKey, x, y, Interpreter.storeHeapObject(text)});
        }
    }

    public static void showNpcConfirm(NpcSprite npc, String title) {
        int[] npcData = Game.npcData(npc);
        // A title set on the NPC replaces the title passed in.
        if (npc.title != null) {
            title = npc.title;
        }
        Interpreter interpreter = Game.getInterpreter();
        synchronized (interpreter) {
            // Plain numbers go in directly, while the title, data and sprite go in as heap
            // handles, in this order.
            interpreter.callExport("createNPCConfirmEvent", new int[] {npc.direction2, npc.npcId, Interpreter.storeHeapObject(title),
                    Interpreter.storeHeapObject(npcData), Interpreter.storeHeapObject(npc.sprite)});
        }
    }

    public static void showTaskConfirm(short taskId) {
        Game.scriptState.close((byte) 0);
        Interpreter interpreter = Game.getInterpreter();
        synchronized (interpreter) {
            interpreter.callExport("createTaskConfirmEvent", new int[] {taskId});
        }
    }


    public static void showChat(int npcId, String text, int mode) {
        Game.scriptState.close((byte) 0);
        Sprite sprite = null;
        int[] npcData = null;
        // npcId 0 means no speaker; an unknown NPC id also leaves sprite and data null and the
        // text unprefixed.
        if (npcId != 0) {
            NpcSprite npc = Game.findNpc(npcId);
            if (npc != null) {
                sprite = npc.sprite;
                // With the name "Guard" and text "Hi", the message becomes "Guard : \nHi".
                text = new StringBuffer().append(npc.getNpcName()).append(" : \n").append(text).toString();
                // NPC data is sent only for mode 0; other modes send a null handle.
                if (mode == 0) {
                    npcData = Game.npcData(npc);
                }
            }
        }
        Interpreter interpreter = Game.getInterpreter();
        synchronized (interpreter) {
            interpreter.callExport("createChatEvent", new int[] {Interpreter.storeHeapObject(text), Interpreter.storeHeapObject(sprite), Interpreter.storeHeapObject(npcData)});
        }

    }

    public static void gotoMap(short mapId, short x, short y, boolean exists) {
        Interpreter interpreter = Game.getInterpreter();
        synchronized (interpreter) {
            // The boolean goes in as 1 or 0.
            interpreter.callExport("createGotoMapEvent", new int[] {mapId,x,y, exists ? 1 : 0});
        }
    }

    public static void showMessage(String text, byte msgType) {
        Game.scriptState.close((byte) 0);
        Interpreter interpreter = Game.getInterpreter();
        synchronized (interpreter) {
            interpreter.callExport("createMessageEvent", new int[] {Interpreter.storeHeapObject(text), msgType});
        }
    }


    public static void showQuestion(String question, int npcId) {
        Game.scriptState.close((byte) 0);
        Interpreter interpreter = Game.getInterpreter();
        synchronized (interpreter) {
            // The third argument is always 1.
            interpreter.callExport("createQuestionEvent", new int[] {Interpreter.storeHeapObject(question), npcId, 1});
        }
    }

    public static byte getEventBlockType() {
        if (Game.eventBlock == null) {
            return 0;
        }
        Interpreter interpreter = Game.getInterpreter();
        synchronized (interpreter) {
            int type = interpreter.callExport("getEventBlockType", new int[0]);
            // The export's int result is cut to its low byte.
            return (byte) type;
        }
    }

}
