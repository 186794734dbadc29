/*
 * Maps script function names to numeric ids and executes them. The constructor registers each name
 * in upper case with a unique id, then binds itself to the engine. lookup turns a name into its
 * id, or -1 if unknown. execute reads arguments from the engine by position; depending on the id,
 * it returns a value through setResult, draws or prints directly, changes quest or save state, or
 * appends a command to the shared ScriptBuilder. Queued commands are built between beginScript and
 * overScript; overScript commits the list for ScriptQueue to run.
 */
package script;

import app.quest.QuestManager;
import app.quest.QuestPanel;
import a.a.c.b.GameCanvas;
import a.a.c.b.ScreenConfig;
import app.shape.Geometry;
import game.MainCanvas;
import game.SaveManager;
import game.actor2.Actor;
import game.battle.ActionData;

import java.util.Hashtable;

public class ScriptCommands {
	/**
	 * Maps each upper-case name to its Integer id; the table is created on the first register
	 * call.
	 */
	private Hashtable methodTable;
	/**
	 * A scratch holder reused by both register and lookup.
	 */
	private Integer lastId;
	protected ScriptEngine context;
	/**
	 * Used only by repaint (id 4); the constructor leaves it unset, so the owner must assign it.
	 */
	public MainCanvas canvas;

	public ScriptCommands(ScriptEngine context) {
		this.methodTable = null;
		this.context = context;
		// One try covers all registrations, so a duplicate name or id skips the ones after it and
		// the error is only printed.
		try {
			this.register("getTime", 1);
			this.register("print", 2);
			this.register("println", 3);
			this.register("repaint", 4);
			this.register("sleep", 5);
			this.register("drawLine", 6);
			this.register("getSystem", 7);
			this.register("drawString", 8);
			this.register("getRandomInt", 9);
			this.register("screenXToWorldX", 10);
			this.register("screenYToWorldY", 11);
			this.register("beginScript", 12);
			this.register("overScript", 13);
			this.register("playerMoveTo", 14);
			this.register("talk", 15);
			this.register("objMoveTo", 16);
			this.register("isTaskOver", 17);
			this.register("addTalk", 18);
			this.register("addFuntion", 19);
			this.register("transport", 20);
			this.register("createNpc", 21);
			this.register("deleteNpc", 22);
			this.register("screenAppear", 23);
			this.register("screenDisappear", 24);
			this.register("focusToObj", 25);
			this.register("focusAtObj", 26);
			this.register("focusToPoint", 27);
			this.register("objSetDir", 28);
			this.register("showFace", 29);
			this.register("deleteFace", 30);
			this.register("isEventOver", 31);
			this.register("overEvent", 32);
			this.register("wait", 33);
			this.register("shanPing", 34);
			this.register("shake", 35);
			this.register("createStaticEffect", 36);
			this.register("setObjUsable", 37);
			this.register("setGameState", 38);
			this.register("enterFight", 39);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The engine is bound even if registration stopped early.
		context.bind(this);
	}

	/**
	 * Names are upper-cased before storing, so getTime and GETTIME would clash. contains checks
	 * values, which catches a reused id.
	 */
	protected void register(String methodName, int methodId) throws Exception {
		if (this.methodTable == null) {
			this.methodTable = new Hashtable();
		}
		methodName = methodName.toUpperCase();
		if (this.methodTable.containsKey(methodName)) {
			throw new Exception(new StringBuffer().append("方法重名").append(methodName).toString());
		} else {
			this.lastId = new Integer(methodId);
			if (this.methodTable.contains(this.lastId)) {
				throw new Exception(new StringBuffer().append("方法重号").append(methodId).toString());
			} else {
				this.methodTable.put(methodName, this.lastId);
			}
		}
	}

	/**
	 * The name is not upper-cased here, so callers must pass it in upper case to match the stored
	 * keys.
	 */
	public int lookup(String methodName) {
		if (this.methodTable != null) {
			this.lastId = (Integer) this.methodTable.get(methodName);
			if (this.lastId != null) {
				return this.lastId.intValue();
			}
		}
		return -1;
	}

	/**
	 * argCount is not read; each case fetches its fixed number of arguments by index.
	 */
	public void execute(int methodId, int argCount) {
		int totalMillis;
		int paramCount1;
		int value;
		String obj;
		String text;
		int x1;
		int y1;
		int dirX;
		int dirY;
		switch (methodId) {
		case 1:
			// The millisecond clock is truncated to int, so the result wraps around.
			totalMillis = (int) System.currentTimeMillis();
			this.context.setResult(totalMillis);
			break;
		case 2:
			obj = this.context.getString(0);
			System.out.print(obj);
			break;
		case 3:
			obj = this.context.getString(0);
			System.out.println(obj);
			break;
		case 4:
			this.canvas.repaint();
			break;
		case 5:
			value = this.context.getInt(0);
			try {
				Thread.sleep((long) value);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case 6:
			x1 = this.context.getInt(0);
			y1 = this.context.getInt(1);
			int x2 = this.context.getInt(2);
			int y2 = this.context.getInt(3);
			int color = this.context.getInt(4);
			GameCanvas.currentGraphics.setColor(color);
			GameCanvas.currentGraphics.drawLine(x1, y1, x2, y2);
			break;
		case 7:
			value = this.context.getInt(0);
			int returnValue = 0;
			// Code 0 returns the screen width and 1 the height; any other code returns 0.
			switch (value) {
			case 0:
				returnValue = ScreenConfig.screenWidth;
				break;
			case 1:
				returnValue = ScreenConfig.screenHeight;
			}
			this.context.setResult(returnValue);
			break;
		case 8:
			text = this.context.getString(0);
			int x = this.context.getInt(1);
			int y = this.context.getInt(2);
			int color2 = this.context.getInt(3);
			GameCanvas.currentGraphics.setColor(color2);
			// In MIDP, an anchor of 0 is treated as top-left.
			GameCanvas.currentGraphics.drawString(text, x, y, 0);
			break;
		case 9:
			value = Geometry.randomInt(this.context.getInt(0), this.context.getInt(1));
			this.context.setResult(value);
			break;
		case 10:
			value = this.context.getInt(0);
			// The screen coordinate is converted through the map tracker's local conversion.
			int worldX = Actor.tileMap.getTracker().toLocalX(value);
			this.context.setResult(worldX);
			break;
		case 11:
			value = this.context.getInt(0);
			int worldY = Actor.tileMap.getTracker().toLocalY(value);
			this.context.setResult(worldY);
			break;
		case 12:
			// beginScript's argument becomes the capacity of the new command list.
			value = this.context.getInt(0);
			ScriptBuilder.getInstance().begin(value);
			break;
		case 13:
			ScriptBuilder.getInstance().commit();
			break;
		case 14:
			// Takes tile coordinates and a speed; appendType109 converts the tiles to pixels.
			x1 = this.context.getInt(0);
			y1 = this.context.getInt(1);
			int speed = this.context.getInt(2);
			ScriptBuilder.getInstance().appendType109(x1, y1, speed);
			break;
		case 15:
			value = this.context.getInt(0);
			ScriptBuilder.getInstance().appendTalk(value);
			break;
		case 16:
			// The first three values select the moving object (index, duration, value), and the
			// last two become its args.
			paramCount1 = this.context.getInt(0);
			x1 = this.context.getInt(1);
			y1 = this.context.getInt(2);
			dirX = this.context.getInt(3);
			dirY = this.context.getInt(4);
			ScriptBuilder.getInstance().appendType133(paramCount1, x1, y1, dirX, dirY);
			break;
		case 17:
			paramCount1 = this.context.getInt(0);
			// The boolean is returned to the script as an int through ActionData.toInt.
			boolean taskOver = QuestManager.getInstance().hasCompleted(paramCount1);
			this.context.setResult(ActionData.toInt(taskOver));
			break;
		case 18:
			text = this.context.getString(0);
			value = this.context.getInt(1);
			// Ids 18 and 19 add entries to the quest panel at once instead of queuing a command.
			QuestPanel.getInstance().addChoiceItem(text, value);
			break;
		case 19:
			text = this.context.getString(0);
			value = this.context.getInt(1);
			QuestPanel.getInstance().addTextItem(text, value);
			break;
		case 20:
			value = this.context.getInt(0);
			ScriptBuilder.getInstance().appendType28(value);
			break;
		case 21:
			paramCount1 = this.context.getInt(0);
			int paramCount2 = this.context.getInt(1);
			x1 = this.context.getInt(2);
			dirX = this.context.getInt(3);
			ScriptBuilder.getInstance().appendType30(paramCount1, paramCount2, x1, dirX);
			break;
		case 22:
			value = this.context.getInt(0);
			ScriptBuilder.getInstance().appendType31(value);
			break;
		case 23:
			paramCount1 = this.context.getInt(0);
			x1 = this.context.getInt(1);
			ScriptBuilder.getInstance().appendScreenAppear(paramCount1, x1);
			break;
		case 24:
			paramCount1 = this.context.getInt(0);
			x1 = this.context.getInt(1);
			ScriptBuilder.getInstance().appendScreenDisappear(paramCount1, x1);
			break;
		case 25:
			paramCount1 = this.context.getInt(0);
			x1 = this.context.getInt(1);
			y1 = this.context.getInt(2);
			int param5 = this.context.getInt(3);
			ScriptBuilder.getInstance().appendFocusToObj(paramCount1, x1, y1, param5);
			break;
		case 26:
			paramCount1 = this.context.getInt(0);
			x1 = this.context.getInt(1);
			y1 = this.context.getInt(2);
			ScriptBuilder.getInstance().appendFocusAtObj(paramCount1, x1, y1);
			break;
		case 27:
			paramCount1 = this.context.getInt(0);
			x1 = this.context.getInt(1);
			y1 = this.context.getInt(2);
			ScriptBuilder.getInstance().appendFocusToPoint(paramCount1, x1, y1);
			break;
		case 28:
			value = this.context.getInt(0);
			dirX = this.context.getInt(1);
			dirY = this.context.getInt(2);
			int targetY = this.context.getInt(3);
			// Uses the same object addressing as objMoveTo, with one trailing argument.
			ScriptBuilder.getInstance().appendType134(value, dirX, dirY, targetY);
			break;
		case 29:
			paramCount1 = this.context.getInt(0);
			x1 = this.context.getInt(1);
			y1 = this.context.getInt(2);
			dirX = this.context.getInt(3);
			ScriptBuilder.getInstance().appendType32(paramCount1, x1, y1, dirX);
			break;
		case 30:
			paramCount1 = this.context.getInt(0);
			x1 = this.context.getInt(1);
			y1 = this.context.getInt(2);
			ScriptBuilder.getInstance().appendType33(paramCount1, x1, y1);
			break;
		case 31:
			paramCount1 = this.context.getInt(0);
			// Event flags live in the save data; id 31 reads one and id 32 sets one, both
			// immediately rather than queued.
			value = SaveManager.playerData.isCleared(paramCount1);
			this.context.setResult(value);
			break;
		case 32:
			paramCount1 = this.context.getInt(0);
			SaveManager.playerData.markCleared(paramCount1);
			break;
		case 33:
			paramCount1 = this.context.getInt(0);
			ScriptBuilder.getInstance().appendWait(paramCount1);
			break;
		case 34:
			paramCount1 = this.context.getInt(0);
			ScriptBuilder.getInstance().appendFlashScreen(paramCount1);
			break;
		case 35:
			ScriptBuilder.getInstance().appendType35();
			break;
		case 36:
			paramCount1 = this.context.getInt(0);
			x1 = this.context.getInt(1);
			y1 = this.context.getInt(2);
			dirX = this.context.getInt(3);
			dirY = this.context.getInt(4);
			int arg5 = this.context.getInt(5);
			ScriptBuilder.getInstance().appendCreateStaticEffect(paramCount1, x1, y1, dirX, dirY, arg5);
			break;
		case 37:
			paramCount1 = this.context.getInt(0);
			x1 = this.context.getInt(1);
			y1 = this.context.getInt(2);
			dirX = this.context.getInt(3);
			ScriptBuilder.getInstance().appendSetObjUsable(paramCount1, x1, y1, dirX);
			break;
		case 38:
			paramCount1 = this.context.getInt(0);
			ScriptBuilder.getInstance().appendSetGameState(paramCount1);
			break;
		// enterFight queues a type 36 command carrying its single argument.
		case 39:
			paramCount1 = this.context.getInt(0);
			ScriptBuilder.getInstance().appendType36(paramCount1);
		}
	}
}
