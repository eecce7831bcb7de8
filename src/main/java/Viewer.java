/*
 * Lays out and paints a small HTML-like markup string word by word, wrapping at maxX and handling
 * the tags a, img, p, div, br, b, ul and li. Each draw pass renumbers links from 0 and records
 * every link's URL and y in linkUrls and linkY. It underlines the link numbered linkIndex and
 * updates nearEnd. visitUrl acts on the URL of linkIndex. A "#" target is located by findAnchor,
 * which repeats the layout without painting and stores the negated position in scroll. Both passes
 * skip tag bodies by advancing until the index reaches the shared tagEnd.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

import utils.Collections;

public class Viewer {
	private String text, tag;
	private ImageManager images;
	private Font font;
	private int maxX, indent, viewHeight;
	private boolean seeking;
	private int tagEnd, lastY;
	/**
	 * linkIndex is the chosen link number, set from outside or by seeking. linkCount is the number
	 * of links met in the last pass.
	 */
	int linkIndex, linkCount;
	/**
	 * Keyed by Integer link number and overwritten on each draw. Entries whose numbers are not
	 * reached in a later pass keep their old values.
	 */
	private Hashtable linkUrls = new Hashtable(), linkY = new Hashtable();
	/**
	 * nearEnd reports whether the final characters were laid out above the menu bar. anchorJump is
	 * set when visitUrl handled a "#" link.
	 */
	boolean nearEnd, anchorJump;
	int scroll;
	
	/**
	 * maxX leaves 18 px of the width unused, matching the 9-pixel indent on the left.
	 */
	public Viewer(String text, GameCanvas view) {
		images = ImageManager.getInstance();
		this.text = text;
		maxX = view.getWidth() - 18;
		viewHeight = view.getHeight();
		tag = "";
		font = Collections.txtFont;
		String[] labels = { "", "", "Back" };
		new Menu(view, labels);
	}

	public void refresh(int screenWidth, int screenHeight) {
		maxX = screenWidth - 18;
		viewHeight = screenHeight;
	}

	/**
	 * Characters collect in word, which is painted when a space or tag flushes it, and x advances
	 * by its width. Empty text paints nothing. Text starts 5 px below y.
	 */
	public void draw(Graphics g, int y) {
		if (text.length() == 0) return;
		g.setGrayScale(0);
		indent = 9;
		int x = indent;
		linkCount = 0;
		y += 5;
		String word = "";
		boolean inTag = false;
		int linkStartX = -1;

		for (int i = 0; i < text.length(); i++) {
			if (inTag) {
				// Characters up to and including the tag's '>' index (tagEnd, set below) are
				// skipped.
				if (i == tagEnd) {
					inTag = false;
				}
			} else {
				if (text.charAt(i) == '\n' || text.charAt(i) == '\r') {
					// line breaks in the markup are not rendered
				} else if (text.charAt(i) == '<') {
					g.drawString(word, x, y, Graphics.LEFT | Graphics.TOP);
					x += font.stringWidth(word);
					word = "";
					inTag = true;
					int end = text.indexOf('>', i);
					String tag = text.substring(i + 1, end).trim();
					// Closing tags do the following: </a> ends the underline and restores black,
					// </p> and </div> break the line only if it isn't empty, </ul> breaks the line
					// and outdents by 10, and </b> returns to txtFont.
					if (text.charAt(i + 1) == '/') {
						tag = tag.substring(1);
						if (tag.equals("a")) {
							if (linkStartX != -1) {
								g.drawLine(linkStartX, y + font.getHeight(), x,
										y + font.getHeight());
								linkStartX = -1;
							}
							g.setGrayScale(0);
						} else if (tag.equals("p") || tag.equals("div")) {
							if (x != indent) {
								y += font.getHeight();
								x = indent;
							}
						} else if (tag.equals("ul")) {
							y += font.getHeight();
							indent -= 10;
							x = indent;
						} else if (tag.equals("b")) {
							 font = Collections.txtFont;
							 g.setFont(font);
						}
					} else {
						int space = tag.indexOf(' ');
						if (space == -1)
							space = tag.length();
						this.tag = tag.substring(0, space);
						// When the character before '<' is a space and the line isn't at the
						// indent, x advances by one more space width.
						if (i > 0 && text.charAt(i - 1) == ' ' && x != indent)
						x += font.charWidth(' ');
						// The URL follows href= and may be quoted. For example, href="#top" leaves
						// #top", the quote becomes the terminator, and the result is #top. An
						// unquoted value ends at the next space or at the end of the tag.
						if (this.tag.equals("a")) {
							int start = tag.indexOf("href=");
							if (start != -1) {
								g.setColor(0x335599);
								if (linkCount == linkIndex)
									linkStartX = x;
								tag = tag.substring(start + 5);
								char terminator = ' ';
								if (tag.startsWith("\"")) {
									terminator = '"';
								} else if (tag.startsWith("'")) {
									terminator = '\'';
								}
								if (terminator != ' ')
									tag = tag.substring(1);
								String linkUrl = tag.indexOf(terminator) == -1 ? tag
										: tag.substring(0, tag.indexOf(terminator));
								linkUrls.put(new Integer(linkCount), linkUrl);
								linkY.put(new Integer(linkCount), new Integer(
										y));
								// During a seek started by findAnchor, the first link found inside
								// the visible band becomes linkIndex.
								if (seeking && inView(linkCount)) {
									linkIndex = linkCount;
									seeking = false;
								}
								linkCount++;
							}
						} else if (this.tag.equals("img")) {
							// Images are drawn only when y lies strictly inside the band that
							// inView also uses. The source must start with "http", and
							// ImageManager must return an image.
							if (y > (Collections.menuFontHgt << 1) + 20
									&& y < viewHeight
											- Collections.menuFontHgt - 11) {
								String src = "";
								int start = tag.indexOf("src=");
								if (start != -1) {
									tag = tag.substring(start + 4);
									char terminator = ' ';
									if (tag.startsWith("\"")) {
										terminator = '"';
									} else if (tag.startsWith("'")) {
										terminator = '\'';
									}
									if (terminator != ' ')
										tag = tag.substring(1);
									src = tag.indexOf(terminator) == -1 ? tag
											: tag.substring(0, tag.indexOf(terminator));
								}
								Image image;
								if (src.startsWith("http")
										&& (image = images.getImage(src)) != null) {
									g.drawImage(image, x, y, Graphics.LEFT
											| Graphics.TOP);
									// A taller image advances y by whole text lines; for example,
									// 40 px with a 14 px font gives 2 lines, so y grows by 28.
									// Images no taller than one line leave x and y unchanged.
									if (image.getHeight() > font.getHeight()) {
										int linesAvailable = image.getHeight()
												/ font.getHeight();
										y += font.getHeight()
												* linesAvailable;
										x = indent;
									}
								}
							}
						} else if (this.tag.equals("p") || this.tag.equals("div")
								|| this.tag.equals("br")) {
							y += font.getHeight();
							x = indent;
						} else if (this.tag.equals("b")) {
							font = Collections.menuFont;
							g.setFont(font);
						} else if (this.tag.equals("ul")) {
							indent += 10;
							x = indent;
						} else if (this.tag.equals("li")) {
							// Each li starts a new line and paints a dash to the left of the
							// indent, with a 3-pixel gap.
							y += font.getHeight();
							x = indent;
							g.drawString("-", indent - font.charWidth('-') - 3,
									y, Graphics.LEFT | Graphics.TOP);
						}
					}
					tagEnd = end;
				} else {
					// After flushing word, the next word is looked ahead to the nearest space or
					// '<'. For example, space 5 and tagStart 3 give 3, and a -1 from either search
					// selects the other. If that word would reach maxX, the line wraps first.
					if (text.charAt(i) == ' ') {
						g.drawString(word, x, y, Graphics.LEFT | Graphics.TOP);
						x += font.stringWidth(word);
						word = "";
						String remaining = text.substring(i + 1);
						int space = remaining.indexOf(" ");
						int tagStart = remaining.indexOf("<");
						int wordEnd = (space > tagStart) ? tagStart : space;
						if (space == -1)
							wordEnd = tagStart;
						else if (tagStart == -1)
							wordEnd = space;
						String nextWord = null;
						if (wordEnd != -1) {
							nextWord = remaining.substring(0, wordEnd);
						} else {
							nextWord = remaining.substring(0, remaining.length());
						}

						if (x + font.stringWidth(nextWord) >= maxX) {
							// An underline in progress ends at the wrap and resumes from the
							// indent on the next line.
							if (linkStartX != -1) {
								g.drawLine(linkStartX, y + font.getHeight(), x,
										y + font.getHeight());
								linkStartX = indent;
							}
							y += font.getHeight();
							// The space being read becomes the first character of the next word,
							// so starting one space width left puts the word's text at the indent.
							x = indent - font.charWidth(' ');
						}
					}
					// A word that alone reaches maxX is painted as far as it goes and then
					// continued on a new line, which splits it mid-word.
					if (x + font.stringWidth(word) >= maxX) {
						g.drawString(word, x, y, Graphics.LEFT | Graphics.TOP);
						x += font.stringWidth(word);
						word = "";
						if (linkStartX != -1) {
							g.drawLine(linkStartX, y + font.getHeight(), x, y
									+ font.getHeight());
							linkStartX = indent;
						}
						y += font.getHeight();
						x = indent;
					}
					word += "" + text.charAt(i);
				}
				// Recomputed for every character outside a tag. It ends true when one of the last
				// 9 indices is reached above the menu bar.
				if (i > text.length()-10 && y < viewHeight - Collections.menuFontHgt - 11) {
					nearEnd = true;
				} else {
					nearEnd = false;
				}
			}
		}
		// Paints the last pending word. lastY keeps the top of the final line for getY.
		g.drawString(word, x, y, Graphics.LEFT | Graphics.TOP);
		lastY = y;
	}

	public int getY() {
		return lastY;
	}

	/**
	 * Repeats draw's layout without painting, starting at y 5, and measures words in txtFont. On
	 * the first <a> that has name= and contains name anywhere in its tag text, it returns that y
	 * minus the top band, putting the anchor at the band's edge. It returns 0 if no match is
	 * found. seeking stays set so that the next draw selects the first visible link.
	 */
	private int findAnchor(String name) {
		int x, y;

		boolean inTag = false;
		y = 5;
		indent = 9;
		x = indent;
		seeking = true;
		linkCount = 0;
		String word = "";

		for (int i = 0; i < text.length(); i++) {
			if (inTag) {
				if (i == tagEnd) {
					inTag = false;
				}
			} else {
				if (text.charAt(i) == '\n' || text.charAt(i) == '\r') {
					// line breaks in the markup are not rendered
				} else if (text.charAt(i) == '<') {
					x += font.stringWidth(word);
					word = "";

					inTag = true;
					int end = text.indexOf('>', i);
					String tag = text.substring(i + 1, end).trim();
					if (text.charAt(i + 1) == '/') {
						tag = tag.substring(1);
						if (tag.equals("a")) {
						} else if (tag.equals("p") || tag.equals("div")) {
							if (x != indent) {
								y += font.getHeight();
								x = indent;
							}
						} else if (tag.equals("ul")) {
							y += font.getHeight();
							indent -= 10;
							x = indent;
						}
					} else {
						int space = tag.indexOf(' ');
						if (space == -1)
							space = tag.length();
						this.tag = tag.substring(0, space);
						if (i > 0 && text.charAt(i - 1) == ' ' && x != indent) {
							x += Collections.txtFont.charWidth(' ');
						}
						if (this.tag.equals("a")) {
							int start = tag.indexOf("name=");
							if (start != -1 && tag.indexOf(name) != -1) {
								return y
										- (Collections.menuFontHgt << 1)
										- 20;
							}
						} else if (this.tag.equals("p") || this.tag.equals("div")
								|| this.tag.equals("br")) {
							y += font.getHeight();
							x = indent;
						} else if (this.tag.equals("ul")) {
							indent += 10;
							x = indent;
						} else if (this.tag.equals("li")) {
							y += font.getHeight();
							x = indent;
						}
					}
					tagEnd = end;
				} else {
					if (text.charAt(i) == ' ') {
						x += Collections.txtFont.stringWidth(word);
						word = "";
						String remaining = text.substring(i + 1);
						int space = remaining.indexOf(" ");
						int tagStart = remaining.indexOf("<");
						int wordEnd = (space > tagStart) ? tagStart : space;
						if (space == -1)
							wordEnd = tagStart;
						else if (tagStart == -1)
							wordEnd = space;
						String nextWord = null;
						if (wordEnd != -1) {
							nextWord = remaining.substring(0, wordEnd);
						} else {
							nextWord = remaining.substring(0, remaining.length());
						}

						if (x + Collections.txtFont.stringWidth(nextWord) >= maxX) {
							y += font.getHeight();
							x = indent - Collections.txtFont.charWidth(' ');
						}
					}
					word += "" + text.charAt(i);
				}
			}
		}
		return 0;
	}

	/**
	 * Only the "http:" prefix reaches platformRequest; a URL matching none of the prefixes does
	 * nothing. If linkIndex has no recorded URL, the resulting exception is caught and its message
	 * printed.
	 */
	public void visitUrl() {
		anchorJump = false;
		try {
			String url = (String) linkUrls.get(new Integer(linkIndex));
			if (url.startsWith("app:")) {
				return;
			} else if (url.startsWith("http:")) {
				Login.main.platformRequest(url);
				return;
			} else if (url.startsWith("#")) {
				anchorJump = true;
				url = url.substring(1);
				scroll = 0 - findAnchor(url);
			}
		} catch (Exception e) {
			System.out.println(e.getMessage());
		}
		return;
	}

	/**
	 * True only when the link was recorded and its y lies strictly between the top band
	 * (menuFontHgt*2+20) and viewHeight-menuFontHgt-11.
	 */
	public boolean inView(int linkIndex) {
		if (!linkY.containsKey(new Integer(linkIndex)))
			return false;

		Integer y = (Integer) linkY.get(new Integer(linkIndex));
		if (y.intValue() > (Collections.menuFontHgt << 1) + 20
				&& y.intValue() < viewHeight - Collections.menuFontHgt - 11)
			return true;
		return false;
	}

	/**
	 * Replaces every occurrence, resuming the search after the inserted text so it isn't
	 * rescanned. For example, replace("aa","a","ab") gives "abab". A null text or repl returns
	 * text unchanged, and a null with counts as "".
	 */
	public String replace(String text, String repl, String with) {
		if (text == null) {
			return text;
		}
		if (repl == null) {
			return text;
		}
		if (with == null) {
			with = "";
		}
		int i = text.indexOf(repl);
		while (i != -1) {
			text = text.substring(0, i) + with
					+ text.substring(i + repl.length());
			i = text.indexOf(repl, i + with.length());
		}
		return text;
	}
}
