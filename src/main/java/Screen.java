import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

public interface Screen
{
	public static final int ACTIVE_STATE = 1;
	
	public void update();
	public void onShow();
	public void setSize(int width, int height);
	public void paint(Graphics g, boolean fullRedraw);
	public void onPointerPressed(int x, int y);
	public void onPointerDragged(int x, int y);
	public void onPointerReleased(int x, int y);
	public void onCommand(Command command);
}
