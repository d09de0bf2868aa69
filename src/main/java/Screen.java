/*
 * Contract each game screen implements: a per-frame update, a tick given delta and elapsed time,
 * painting with a full-redraw flag, key and command callbacks, and an onShow hook.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

public interface Screen
{
	public static final int ACTIVE_STATE = 1;
	
	public void update();
	public void onShow();
	public void tick(int delta, int elapsed);
	public void paint(Graphics g, boolean fullRedraw);
	public void onKeyPressed(int keyCode, int gameAction);
	public void onKeyRepeated(int keyCode, int gameAction);
	public void onKeyReleased(int keyCode, int gameAction);
	public void onCommand(Command command);
}
