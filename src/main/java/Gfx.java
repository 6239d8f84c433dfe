/*
 * Static drawing and math helpers for a fixed 128 by 160 pixel screen. They cover random integers
 * from GameCanvas.random, a box overlap test, outlined text, a centred message panel, and a wipe
 * made of vertical bars.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class Gfx 
{
	

	/**
	 * The result is 0 to |bound|-1, because Math.abs is applied to the remainder. A zero bound
	 * returns 0 instead of dividing by zero.
	 */
	public static int randomInt(int bound)
	{
		return bound == 0 ? 0 : Math.abs(GameCanvas.random.nextInt() % bound);
	}
	
    /**
     * Each axis compares the doubled distance between centres with the summed sizes. The test is
     * strict, so {0,0,16,8} against {16,0,16,8} gives 32 < 32, which is false, and boxes that only
     * touch return 0.
     */
    public static byte collides(int[] first, int[] second)
	{
		//boxes are {x, y, width, height}
		return Math.abs((first[0] - second[0] << 1) + first[2] - second[2]) < first[2] + second[2] && Math.abs((first[1] - second[1] << 1) + first[3] - second[3]) < first[3] + second[3] ? (byte) 1 : (byte) 0;
	}
	
	public static void drawOutlinedText(Graphics g, String text, int x, int y, int anchor, int color, int outlineColor)
	{
		g.setColor(outlineColor);
		g.drawString(text, x - 1, y, anchor);
		g.drawString(text, x + 1, y, anchor);
		g.drawString(text, x, y - 1, anchor);
		g.drawString(text, x, y + 1, anchor);
		g.setColor(color);
		g.drawString(text, x, y, anchor);
	}
	
	//for menuFont
	public static void drawMessageBox(Graphics g, String text, Font font)
	{
		// The layout is measured with GameCanvas.menuFont whatever font is passed, which centres
		// the text with an 8-pixel panel margin.
		drawPanel(g, (128 - GameCanvas.menuFont.stringWidth(text) >> 1) - 8, (160 - GameCanvas.menuFont.getHeight() >> 1) - 8, GameCanvas.menuFont.stringWidth(text) + 16, GameCanvas.menuFont.getHeight() + 16);
		g.setColor(9457704);
		g.setFont(font);
		g.drawString(text, 128 - GameCanvas.menuFont.stringWidth(text) >> 1, 160 - GameCanvas.menuFont.getHeight() >> 1, 20);
	}
	
	/**
	 * Each unit of progress moves all bars 16 pixels. At progress 1 the 128-wide block spans 0 to
	 * 128 and fills the screen. The clip set here is left in place.
	 */
	public static void drawWipe(Graphics g, int clipX, int clipY, int clipWidth, int clipHeight, int color, int progress)
	{
		g.setClip(clipX, clipY, clipWidth, clipHeight);
		g.setColor(color);
		if(progress > 0)
		{
			g.fillRect((11 - progress) * 16 + 6, 0, 4, 160);
			g.fillRect((10 - progress) * 16 + 4, 0, 8, 160);
			g.fillRect((9 - progress) * 16 + 2, 0, 12, 160);
			g.fillRect((9 - progress) * 16 - 128, 0, 128, 160);
		}
		else if(progress == 0)
		{
			g.fillRect(0, 0, 128, 160);
		}
		else if(progress < 0)
		{
			g.fillRect((progress + 8) * 16, 0, 2, 160);
			g.fillRect((progress + 9) * 16 - 2, 0, 6, 160);
			g.fillRect((progress + 10) * 16 - 4, 0, 10, 160);
			g.fillRect((progress + 11) * 16 - 6, 0, 134, 160);
		}

	}
	
	public static void drawPanel(Graphics g, int x, int y, int width, int height)
	{
		g.setColor(16777215);
		g.fillRect(x, y, width, height);
		g.setColor(9457704);
		g.drawRect(x, y, width - 1, height - 1);
	}
}
