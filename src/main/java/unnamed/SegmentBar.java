/*
 * A focusable control that draws a label above a row of segments and holds an adjustable value. In
 * segmented mode the value counts lit segments from 0 to segmentCount. In filled mode, set by the
 * short constructor, one segment gets an orange inner fill whose width in pixels is the value,
 * from 0 to segmentWidth. Left and right game actions step the value by one through setValue,
 * which clamps it and, with autoRefresh on, calls refreshDisplay. The segment geometry is computed
 * once in the constructor from the inherited width and padding fields.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class SegmentBar extends ConnectTask {
    private Font font;
    private String label;
    private boolean disabled;
    private boolean vertical;
    private boolean allowZero;
    private boolean filled;
    private boolean autoRefresh;
    private int value;
    private int barHeight;
    private int segmentCount;
    private int labelBlockHeight;
    private int segmentStep;
    private int innerWidth;
    private int segmentWidth;
    private int filledX = 0;

    /**
     * Uses one horizontal segment and switches to filled mode, so the value becomes a pixel width
     * inside that segment.
     */
    public SegmentBar(int x, int anchor, int padTop, int padLeft, int padRight, int padBottom, ListScreen2 owner, Font font, String label, int barHeight) {
        this(x, anchor, padTop, padLeft, padRight, padBottom, owner, font, label, barHeight, 1, false);
        filled = true;
    }
    
    public void setX(int x) {
        this.screenX = x;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    public void setAutoRefresh(boolean autoRefresh) {
        this.autoRefresh = autoRefresh;
    }

    /**
     * Sets the value to the upper bound that setValue applies for the current mode.
     */
    public void setToMax() {
        if (filled) {
            setValue(segmentWidth);
        } else {
            setValue(segmentCount);
        }
    }
    
    public int getTotalWidth() {
        // Each segment takes its width plus a 2-pixel gap.
        return segmentCount * (segmentWidth + 2);
    }

    public int getHeight() {
        return labelBlockHeight + super.padTop + super.width;
    }

    public int getX() {
        return super.screenX;
    }

    public int getBarHeight() {
        return barHeight;
    }

    public int getRightPadding() {
        // contentHeight also serves as the right-hand inset in the width sums in the constructor
        // and in paint.
        return super.contentHeight;
    }

    public int getLeftPadding() {
        return super.padLeft;
    }

    public int getValue() {
        return value;
    }

    public boolean isFocusable() {
        if (!disabled) {
            return true;
        } else {
            return false;
        }
    }
    
    public boolean handleKey(int keyCode, int gameAction) {
        if (!disabled) {
            // Game actions 2 and 5 are LEFT and RIGHT. Key codes 52 and 54 are the number keys 4
            // and 6, which are left out so those digits do not move the value.
            if (gameAction == 2 && keyCode != 52) {
                setValue(value - 1);
                return true;
            }

            if (gameAction == 5 && keyCode != 54) {
                setValue(value + 1);
                return true;
            }
        }
        return false;
    }

    /**
     * With segmentCount 5 in segmented mode, setValue(7) gives 5 and setValue(-1) gives 0. When
     * allowZero is false, an exact 0 is ignored, but negative input still clamps to 0.
     */
    public void setValue(int newValue) {
        int max = segmentCount;
        if (filled) {
            max = segmentWidth;
        }

        if (newValue <= max) {
            if (newValue >= 0) {
                if (!allowZero) {
                    if (newValue != 0) {
                        value = newValue;
                    }
                } else {
                    value = newValue;
                }
            } else {
                value = 0;
            }
        } else {
            value = max;
        }
        
        if (autoRefresh == true) {
            refreshDisplay();
        }
    }

    public void paint(Graphics graphics) {
        int top = this.rowTop;
        if (super.focused) {
            // The focus bar spans the inner width plus 2 pixels, and its height covers the label
            // and bar block plus 4.
            MessageItem.drawFocusBar(graphics, this.screenX + super.padLeft - 1, top + super.padTop - 1, (super.usableWidth - this.screenX - super.padLeft - super.contentHeight) + 2, this.labelBlockHeight + 4);
        }

        if (label != null && label.length() > 0) {
            if (!super.focused) {
                graphics.setColor(0x000000);
            } else {
                graphics.setColor(0xFFFFFF);
            }
            
            graphics.setFont(font);
            graphics.drawString(label, this.screenX + super.padLeft, top + super.padTop, 20);
        }
        
        graphics.setColor(0x000000);
        
        // The segments start below the label: padTop, then the font height, then a 2-pixel gap.
        int barTop = top + (super.padTop + this.font.getHeight() + 2);
        int segmentX = this.screenX + super.padLeft;
        int segmentHeight;
        int segmentY;
        
        // In vertical mode the segments grow taller from left to right
        if (!this.vertical) {
            segmentHeight = this.barHeight;
            segmentY = barTop;
        } else {
            // The segments grow from left to right with their bottoms aligned. With barHeight 20
            // and 4 segments the step is 5, so the heights are 5, 10, 15 and 20, and the first one
            // starts at barTop + 15.
            segmentHeight = this.barHeight - this.segmentStep * (this.segmentCount - 1);
            segmentY = (barTop + this.barHeight) - segmentHeight;
        }
        
        int segment = 0;
        this.filledX = 0;
        int fillWidth = this.segmentWidth;
        if (0 < this.segmentCount) {
            do {
                if (this.filled) {
                    graphics.setColor(0xFF6600);
                    fillWidth = this.value;
                    this.filledX += segmentX;
                } else {
                    // Segment i is lit when i + 1 <= value, so a value of 3 lights the first three
                    // segments orange and leaves the rest white.
                    if (segment + 1 <= this.value) {
                        graphics.setColor(0xFF6600);
                        this.filledX = segmentX;
                    } else {
                        graphics.setColor(0xFFFFFF);
                    }
                }
                
                if (this.filled) {
                    graphics.setColor(0xCECECE);
                    graphics.fillRect(segmentX, segmentY, this.segmentWidth, segmentHeight);
                    graphics.setColor(0xFF9900);
                    // Filled mode draws a grey segment and then an orange rectangle inset by 2
                    // pixels, whose width is the value less 3.
                    graphics.fillRect(segmentX + 2, segmentY + 2, fillWidth - 3, segmentHeight - 3);
                } else {
                    graphics.fillRect(segmentX, segmentY, fillWidth, segmentHeight);
                }
                
                graphics.setColor(0x000000);
                
                // The black outline is drawn last so that it stays on top of the fill.
                graphics.drawRect(segmentX, segmentY, this.segmentWidth, segmentHeight);
                segmentX += (this.segmentWidth + 2);
                if (this.vertical) {
                    segmentHeight += this.segmentStep;
                    segmentY -= this.segmentStep;
                }
                
                ++segment;
            } while (segment < this.segmentCount);
        }
    }

    public SegmentBar(int x, int anchor, int padTop, int padLeft, int padRight, int padBottom, ListScreen2 owner, Font font, String label, int barHeight, int segmentCount, boolean vertical) {
        super(x, anchor, padTop, padLeft, padRight, padBottom, owner);
        allowZero = true;
        disabled = false;
        filled = false;
        autoRefresh = true;
        value = 0;
        // A null font falls back to MessageItem.defaultFont, which the height and layout sums
        // below then use.
        if (font == null) {
            this.font = MessageItem.defaultFont;
        } else {
            this.font = font;
        }

        this.label = label;
        this.barHeight = barHeight;
        this.segmentCount = segmentCount;
        this.vertical = vertical;
        innerWidth = super.usableWidth - super.screenX - super.padLeft - super.contentHeight;
        // segmentCount must be positive, or this division throws ArithmeticException. With an
        // inner width of 200 and 5 segments each is 38 pixels wide, and 5 × (38 + 2) fills the
        // 200.
        segmentWidth = ((innerWidth - 2 * this.segmentCount) / this.segmentCount);
        labelBlockHeight = this.font.getHeight() + 2 + this.barHeight;
        if (this.vertical) {
            // Integer division, so any remainder of barHeight is left out of the growth from one
            // segment to the next.
            segmentStep = this.barHeight / this.segmentCount;
        }
    }
}
