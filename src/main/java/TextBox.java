/*
 * Wraps a string by character into lines that fit a fixed width, then draws a scrolled window of
 * those lines with a scrollbar and a bevelled frame. The constructor stores each line's start and
 * length once, draw reads them from topLine, and up and down move topLine across the hidden lines.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextBox {
	private String str;

	private short lenList[];

	private short startList[];

	private int nLine;

	private Font font;

	private int topLine;

	private int lineh;

	private int nh;

	private int x;

	private int y;

	private int w;

	private int h;

	public TextBox(Font font, String txt, int x, int y, int w, int h) {
		this.x = x;
		this.y = y;
		// Ten pixels are kept for the 8-pixel scrollbar drawn at x + w + 1, so text must fit the
		// reduced w.
		w -= 10;
		this.w = w;
		this.h = h - 30;
		str = txt;
		this.font = font;
		int defLineLen = w / font.charWidth('\u56fd');
		defLineLen = 1;
		int len = str.length();
		short i = 0;
		lenList = new short[len / defLineLen * 3 / 2];
		startList = new short[len / defLineLen * 3 / 2];
		char c = 0;
		// split the text into lines that fit the width, breaking at line ends
		while (i < len) {
			if (nLine >= lenList.length) {
				short t[] = new short[nLine + 64];
				for (int j = 0; j < nLine; j++)
					t[j] = lenList[j];
				lenList = t;
				t = new short[nLine + 64];
				for (int j = 0; j < nLine; j++)
					t[j] = startList[j];
				startList = t;
			}
			startList[nLine] = i;
			c = 0;
			int l;
			for (l = 1; l <= len - i && font.substringWidth(str, i, l) <= w; l++) {
				c = str.charAt(i + l - 1);
				if (c == '\r' || c == '\n')
					break;
			}
			// Each way out of the loop leaves l one too far: past the last fitting character, past
			// the end of the text, or on the line break, which is then left out of the line.
			l--;
			// the rest of the text fits: it is the last line
			if (l >= len - i) {
				lenList[nLine++] = (short) l;
				break;
			}
			if (c == '\r' || c == '\n') {
				lenList[nLine] = (short) l;
				// skip a "\r\n" or "\n\r" pair as one line end
				if (i + l + 1 >= len || (str.charAt(i + l + 1) != '\r' && str.charAt(i + l + 1) != '\n') || c == str.charAt(i + l + 1)) {
					i += (l + 1);
				}else {
					i += (l + 2);
				}
			}else {
				// a character wider than the box still takes a line of its own
				if (l < 1)
					l = 1;
				i += l;
				lenList[nLine] = (short) l;
			}
			nLine++;
		}
		lineh = font.getHeight() + 2;
		nh = h / lineh;
		if (nh < 1)
			nh = 1;
	}

	public void draw(Graphics g, int color) {
		g.setFont(font);
		int top = y;
		g.setColor(color);
		for (int i = 0; i < nh && i + topLine < nLine; i++) {
			g.drawSubstring(str, startList[topLine + i], lenList[topLine + i], x + 1, top, Graphics.TOP | Graphics.LEFT);
			top += lineh;
		}

		g.setColor(0xd9d9d9);
		g.fillRect(x + w + 1, y, 8, h);
		int na = nLine - nh;

		g.setColor(0xaaaaaa);
		if (na >= 0) {
			// The thumb is the visible share of h; for example, 20 lines with 5 shown, topLine 10
			// and h 100 give ty = y + 50 and th = 25.
			int ty = y + topLine * h / nLine;
			int th = nh * h / nLine;
			g.fillRect(x + w + 1, ty, 8, th);
		}
		g.setColor(0x7f7f7f);
		g.drawLine(x, y, x, y + h);
		g.drawLine(x, y, x + w, y);
		g.setColor(0xffffff);
		g.drawLine(x + w, y + h - 1, x, y + h - 1);
		g.drawLine(x + w, y + h, x + w, y);
	}

	public void up() {
		if (topLine > 0)
			topLine--;
	}

	public void down() {
		// Scrolling stops when the last line reaches the bottom of the window; if nLine is no more
		// than nh, topLine stays 0.
		if (topLine < nLine - nh)
			topLine++;
	}
}
