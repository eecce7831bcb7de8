package utils;

import javax.microedition.lcdui.Font;

/**
 * The fonts every screen draws with, and their heights. The menu font is the bold one.
 */
public class Collections {

    public static final Font txtFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static final Font menuFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    public static final Font ttlFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

    public static final int txtFontHgt = txtFont.getHeight();
    public static final int menuFontHgt = menuFont.getHeight();
    public static final int ttlFontHgt = ttlFont.getHeight();
}
