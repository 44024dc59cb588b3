// Stand-in for the IDE platform (not the platform): the icons the code names, each drawn as a coloured badge
// with a letter.
package com.intellij.icons;

import javax.swing.Icon;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

public final class AllIcons {
  private AllIcons() {
  }

  public static final class General {
    public static final Icon InspectionsEye = new Badge('D', new Color(0x3574F0));
  }

  public static final class Nodes {
    public static final Icon Record = new Badge('R', new Color(0x8E6FBF));
    public static final Icon Function = new Badge('f', new Color(0xD9822B));
    public static final Icon Variable = new Badge('v', new Color(0x4A9C6D));
  }

  public static final class Actions {
    public static final Icon GroupByModule = new Badge('M', new Color(0x7A7A7A));
    public static final Icon StepOut = new Badge('\u2191', new Color(0x2F8FB5));
    public static final Icon TraceOver = new Badge('\u2192', new Color(0x2F8FB5));
  }

  public static final class Vcs {
    public static final Icon Equal = new Badge('=', new Color(0x5C8A3A));
  }

  public static final class RunConfigurations {
    public static final Icon TestError = new Badge('!', new Color(0xD64545));
  }

  private static final class Badge implements Icon {
    /**
     * Every badge is a fixed 16 pixels, unlike the platform's icons, which are loaded from image
     * resources and scale with the IDE's UI scale setting.
     */
    private static final int SIZE = 16;
    private final char letter;
    private final Color color;

    Badge(char letter, Color color) {
      this.letter = letter;
      this.color = color;
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
      Graphics2D g2 = (Graphics2D)g.create();
      g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      g2.setColor(color);
      g2.fillRoundRect(x + 1, y + 1, SIZE - 2, SIZE - 2, 5, 5);
      g2.setColor(Color.WHITE);
      g2.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 11));
      int width = g2.getFontMetrics().charWidth(letter);
      g2.drawString(String.valueOf(letter), x + (SIZE - width) / 2, y + 12);
      g2.dispose();
    }

    @Override
    public int getIconWidth() {
      return SIZE;
    }

    @Override
    public int getIconHeight() {
      return SIZE;
    }
  }
}
