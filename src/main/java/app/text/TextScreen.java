package app.text;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextScreen {
    public int result = 0;

    public GameCanvas canvas;
    public int mode = 0;

    public static int screenType = 0;

    public TextLayout bodyLayout;
    public TextLayout titleLayout;
    public char[] bodyChars = new char[0];
    public short[][] lines;
    public char[] titleChars = new char[0];

    public int sideMargin = 0;
    public int titleHeight = 40;

    public int textWidth = 0;
    public int contentHeight = 0;

    public int contentTop = 0;
    public int bottomY = 0;

    public int scrollTrack = 0;
    public int scrollbarWidth = 0;

    public int textLeft = 0;
    public int textTop = 0;

    public int clipWidth = 0;
    public int clipHeight = 0;

    public int footerY = 0;

    public int pendingScroll = -1;
    public boolean scrollable = false;

    public int scrollOffset = 0;
    public int visibleLines = 0;

    public int keyMask;

    public Image icon;

    public int[] frameBuffer = null;

    private boolean running;

    private TextScreen(
        int mode, int screenType,
        char[] body, char[] title,
        TextLayout bodyLayout,
        TextLayout titleLayout,
        GameCanvas canvas, int keyMask
    ) {
        this.mode = mode;
        TextScreen.screenType = screenType;
        this.bodyChars = body;
        this.titleChars = title;
        this.keyMask = (byte)keyMask;

        this.bodyLayout = bodyLayout;
        this.titleLayout = titleLayout;

        this.canvas = canvas;

        switch (screenType) {
            case 0: {
                this.sideMargin = 0;
                this.titleHeight = 40;
                break;
            }

            case 1:
            case 2:
            case 4:
            case  5: {
                this.sideMargin = 0;
                this.titleHeight = 70;
            }

        }

        this.textWidth = 240 - this.sideMargin * 2;

        this.contentHeight = 320 - this.titleHeight - 20 - 40;
        this.contentTop = this.titleHeight + 2;

        this.bottomY = this.titleHeight + this.contentHeight - 2;

        this.scrollbarWidth = 5;
        this.scrollTrack = this.scrollbarWidth * 2;

        this.textLeft = this.sideMargin + 2;

        this.textTop = this.contentTop + this.scrollbarWidth + 2;

        this.clipWidth = this.textWidth - 4;
        this.clipHeight = this.contentHeight - 4 - this.scrollbarWidth * 2 - 4;

        int bottomReserved = GameCanvas.headerImage != null
            ? 320 - GameCanvas.headerImage.getHeight() * 2
            : 160 - GameCanvas.menuPositions[2] / 4;

        this.lines = bodyLayout.wrap(body, this.clipWidth);

        int totalHeight = this.lines.length * (bodyLayout.charHeight + bodyLayout.lineGap)
            - bodyLayout.lineGap;

        this.pendingScroll = -1;

        if (totalHeight > bottomReserved) {
            this.scrollable = true;
        }

        this.visibleLines = this.clipHeight / (bodyLayout.charHeight + bodyLayout.lineGap);

        switch (screenType) {
            case 4:
                if (GameCanvas.headerImage == null) {
                    this.textTop = 80;
                    this.footerY = this.textTop + totalHeight + 8;
                    this.visibleLines = 160 / (bodyLayout.charHeight + bodyLayout.lineGap);
                    break;
                }

                this.textTop = 30;
                this.footerY = this.textTop + totalHeight + 8;
                this.visibleLines = (320 - GameCanvas.headerImage.getHeight() * 2)
                    / (bodyLayout.charHeight + bodyLayout.lineGap);
                break;

            case 1:
            case 2:
            case 5: {
                this.textTop = GameCanvas.headerImage.getHeight();
                this.footerY = this.textTop + totalHeight + 8;
                this.visibleLines = (320 - GameCanvas.headerImage.getHeight() * 2)
                    / (bodyLayout.charHeight + bodyLayout.lineGap);
            }
        }

    }

    private TextScreen(
        int mode, int screenType,
        char[] body, char[] title,
        TextLayout bodyLayout,
        TextLayout titleLayout,
        GameCanvas canvas, int keyMask, Image image
    ) {
        this.mode = mode;
        TextScreen.screenType = screenType;
        this.bodyChars = body;
        this.titleChars = title;
        this.keyMask = (byte)keyMask;

        this.bodyLayout = bodyLayout;
        this.titleLayout = titleLayout;

        this.canvas = canvas;
        this.icon = image;

        switch (screenType) {
            case 0: {
                this.sideMargin = 0;
                this.titleHeight = 40;
                break;
            }

            case 1:
            case 2:
            case 4:
            case 5: {
                this.sideMargin = 0;
                this.titleHeight = 70;
            }

        }

        this.textWidth = 240 - this.sideMargin * 2;

        this.contentHeight = 320 - this.titleHeight - 20 - 40;
        this.contentTop = this.titleHeight + 2;

        this.bottomY = this.titleHeight + this.contentHeight - 2;

        this.scrollbarWidth = 5;
        this.scrollTrack = this.scrollbarWidth * 2;

        this.textLeft = this.sideMargin + 2;

        this.textTop = this.contentTop + this.scrollbarWidth + 2;

        this.clipWidth = this.textWidth - 4;
        this.clipHeight = this.contentHeight - 4 - this.scrollbarWidth * 2 - 4;

        int availableHeight = GameCanvas.headerImage != null
            ? 320 - GameCanvas.headerImage.getHeight() * 2
            : 160 - GameCanvas.menuPositions[2] / 4;

        this.lines = bodyLayout.wrap(body, this.clipWidth);

        int totalHeight = this.lines.length * (bodyLayout.charHeight + bodyLayout.lineGap)
            - bodyLayout.lineGap;

        this.pendingScroll = -1;

        if (totalHeight > availableHeight) {
            this.scrollable = true;

        } else if (this.lines.length > 9) {
            this.clipHeight = availableHeight;
        }

        this.visibleLines = this.clipHeight / (bodyLayout.charHeight + bodyLayout.lineGap);
    }

    public final void paint(Graphics gfx) {
        gfx.setClip(0, 0, 240, 320);

        if (GameCanvas.state != 3) {
            if (screenType == 0) {
                gfx.setColor(-16777216);
                gfx.fillRect(0, 0, 240, 320);

            } else {
                gfx.setColor(255, 255, 255);
                gfx.fillRect(0, 0, 240, 320);

                if (GameCanvas.headerImage != null) {
                    GameCanvas.drawHeaderFooter(gfx);
                }
            }

            if (this.titleChars != null && this.titleChars.length != 0) {
                if (this.titleLayout != null) {
                    this.titleLayout.drawTextLines(gfx, this.titleChars, 10, 10, 240, 20, 20);
                }

                gfx.setColor(255, 162, 52);
                gfx.fillRoundRect(0, 26, 240, 2, 5, 5);

                if (this.icon != null) {
                    gfx.drawImage(this.icon, 240 - this.icon.getWidth(), 10, 17);
                }
            }

        } else {
            int boxTop = 160 - GameCanvas.menuPositions[2] / 4;

            // semi-transparent white backdrop behind the text box
            if (this.frameBuffer == null) {
                this.frameBuffer = new int[9600];

                for(int index = 0; index < this.frameBuffer.length; ++index) {
                    this.frameBuffer[index] = Integer.MAX_VALUE;
                }
            }

            gfx.setColor(255, 162, 52);
            gfx.fillRoundRect(0, boxTop, 240, 2, 5, 5);
            gfx.fillRoundRect(0, boxTop + 106, 240, 2, 5, 5);
            gfx.drawRGB(this.frameBuffer, 0, 40, 0,
                boxTop, 240, 106, true);

            this.clipHeight = 106 - 20;
            this.textTop = boxTop + 15;
        }

        gfx.setClip(this.textLeft, this.textTop, this.clipWidth, this.clipHeight);

        switch (this.mode) {
            case 0:
            case 1:
            case 2:
                if (this.scrollable) {
                    this.bodyLayout.drawLines(
                        gfx, this.bodyChars, this.lines,
                        this.textLeft, this.textTop - this.scrollOffset
                            % (this.bodyLayout.charHeight + this.bodyLayout.lineGap),
                        this.clipWidth, 1,
                        this.scrollOffset
                            / (this.bodyLayout.charHeight + this.bodyLayout.lineGap),
                        this.visibleLines + 1
                    );
                } else {
                    this.bodyLayout.drawTextLines(
                        gfx, this.bodyChars,
                        this.textLeft, this.textTop,
                        this.clipWidth, this.clipHeight, 3
                    );
                }
                break;

            case 3: {
                this.bodyLayout.drawTextLines(
                    gfx, this.bodyChars,
                    this.textLeft, this.textTop,
                    this.clipWidth, this.clipHeight, 17
                );
            }
        }

        gfx.setClip(0, 0, 240, 320);

        switch (this.mode) {
            case 3:
                gfx.drawRect(4, this.footerY, 231, 15);
                this.bodyLayout.drawText(gfx,
                    GameCanvas.keyHandler.inputBuffer.toString(),
                    4, this.footerY, 232, 16, 3);
        }

        if (this.scrollable) {
            gfx.setColor(-16777216);

            // scroll arrows drawn as stacked lines of shrinking width
            for(int i = 0; i < this.scrollbarWidth; ++i) {
                int width = this.scrollTrack - 2 * i;
                int left = 240 - width >> 1;

                if (GameCanvas.state != 3) {
                    gfx.drawLine(left, this.contentTop
                            + this.scrollbarWidth - i - 1,
                        left + width - 1, this.contentTop
                            + this.scrollbarWidth - i - 1);

                    gfx.drawLine(left, this.bottomY
                            - this.scrollbarWidth + i,
                        left + width - 1, this.bottomY - this.scrollbarWidth + i);

                } else {
                    gfx.drawLine(left, this.textTop,
                        left + width - 1, this.textTop);

                    gfx.drawLine(left, this.textTop + this.clipHeight,
                        left + width - 1, this.textTop + this.clipHeight);
                }
            }
        }

        if (this.mode != 2) {
            GameCanvas.drawSoftKeys(gfx, this.keyMask);
        }
    }

    public static int showScreen(
        int mode, int screenType, char[] body, char[] title,
        TextLayout bodyLayout, TextLayout titleLayout,
        GameCanvas canvas, int keyMask
    ) {
        canvas.menu = new TextScreen(mode, screenType, body, title,
            bodyLayout, titleLayout, canvas, keyMask);

        canvas.menu.runLoop();
        int value = canvas.menu.result;
        canvas.menu = null;

        System.gc();

        return value;
    }

    public static int showScreenImage(
        int mode, int screenType,
        char[] body, char[] title,
        TextLayout bodyLayout, TextLayout titleLayout,
        GameCanvas canvas, int keyMask, Image image
    ) {
        canvas.menu = new TextScreen(mode, screenType, body, title,
            bodyLayout, titleLayout, canvas, keyMask, image);

        canvas.menu.runLoop();
        int value = canvas.menu.result;
        canvas.menu = null;

        System.gc();

        return value;
    }

    public static String runInput(
        char[] body, char[] title,
        TextLayout bodyLayout, TextLayout titleLayout,
        GameCanvas canvas, int minLength, int maxLength
    ) {
        GameCanvas.keyHandler.setInputMode(true, maxLength);

        if (GameCanvas.keyHandler.inputBuffer.length() > 0) {
            GameCanvas.keyHandler.inputBuffer.delete(0, GameCanvas.keyHandler.inputBuffer.length());
        }

        canvas.menu = new TextScreen(3, 2, body, title,
            bodyLayout, titleLayout, canvas, 4);

        canvas.menu.runLoop();
        GameCanvas.keyHandler.setInputMode(false, 0);
        canvas.menu = null;

        System.gc();

        return GameCanvas.keyHandler.inputBuffer.toString();
    }

    public static void showAndWait(
        char[] body, char[] title,
        TextLayout bodyLayout, TextLayout titleLayout,
        Thread thread, GameCanvas canvas
    ) throws Exception {
        canvas.menu = new TextScreen(2, 4, body, title,
            bodyLayout, titleLayout, canvas, -1);

        canvas.repaint();
        canvas.serviceRepaints();

        thread.join();
        canvas.menu = null;

        System.gc();
    }

    private void updateState() {
        if (this.scrollable) {
            if (this.pendingScroll == 1) {
                this.scrollUp();

            } else if (this.pendingScroll == 2) {
                this.scrollDown();
            }
        }

        switch (this.mode) {
            case 3: {
                if (GameCanvas.keyHandler.inputBuffer.length() == 0) {
                    this.keyMask = 4;

                } else if (GameCanvas.keyHandler.inputBuffer.length() < 3) {
                    this.keyMask = 8;

                } else if (GameCanvas.keyHandler.inputBuffer.length() >= 3) {
                    this.keyMask = 9;
                }
            }
        }
    }

    private void pollKeys() {
        if (GameCanvas.keyHandler == null) {
            return;
        }

        while(GameCanvas.keyHandler.hasEvents) {
            this.pendingScroll = -1;
            char key = GameCanvas.keyHandler.nextKey();

            switch (GameCanvas.keyHandler.eventType) {
                case 0:
                    switch (key) {
                        case '\u0001':
                            switch (this.mode) {
                                case 0:
                                    if ((this.keyMask & 4) == 4) {
                                        this.running = false;
                                    }
                                    break;

                                case 1:
                                    this.result = 2;
                                    this.running = false;
                                    break;

                                case 3:
                                    this.deleteChar();
                            }
                            break;

                        case '\0':
                        case '\u0002':
                        case '5':
                            switch (this.mode) {
                                case 3:
                                case 0:
                                    if ((this.keyMask & 1) == 1) {
                                        this.running = false;
                                    }
                                    break;

                                case 1:
                                    this.result = 1;
                                    this.running = false;
                            }
                            break;

                        case '\u0005':
                        case '2':
                            if (this.scrollable) {
                                this.pendingScroll = 1;
                                this.scrollUp();
                            }
                            break;

                        case '\u0006':
                        case '8':
                            if (this.scrollable) {
                                this.pendingScroll = 2;
                                this.scrollDown();
                            }
                            break;

                        case '\t':
                            this.deleteChar();
                    }
                    break;

                case 1:
                    this.pendingScroll = -1;
            }
        }

        GameCanvas.keyHandler.eventType = -100;
    }

    private void deleteChar() {
        if (GameCanvas.keyHandler.inputBuffer.length() > 0) {
            GameCanvas.keyHandler.inputBuffer
                .deleteCharAt(GameCanvas.keyHandler.inputBuffer.length() - 1);

        } else {
            this.running = false;
        }
    }

    private void scrollDown() {
        this.scrollOffset += 2;

        if (this.scrollOffset >= (this.lines.length - this.visibleLines)
                * (this.bodyLayout.charHeight + this.bodyLayout.lineGap)) {
            this.scrollOffset = (this.lines.length - this.visibleLines)
                * (this.bodyLayout.charHeight + this.bodyLayout.lineGap);
        }
    }

    private void scrollUp() {
        this.scrollOffset -= 2;

        if (this.scrollOffset < 0) {
            this.scrollOffset = 0;
        }
    }

    private void runLoop() {
        GameCanvas.keyHandler.clearKeys();

        GameCanvas.lastTickTime = System.currentTimeMillis();
        GameCanvas.accumulator = 0;

        this.running = true;

        while(this.running) {
            if (!GameCanvas.running) {
                break;
            }

            GameCanvas.frameDirty = false;

            // run one update per 40 ms of accumulated time
            for(GameCanvas.accumulator = (int)(GameCanvas.accumulator + GameCanvas.computeFrameDelta());
                    GameCanvas.accumulator > 40L;
                    GameCanvas.accumulator -= 40) {

                if (!this.running) {
                    break;
                }

                GameCanvas.frameDirty = true;

                this.updateState();
            }

            if (GameCanvas.frameDirty) {
                this.canvas.repaint();
                this.canvas.serviceRepaints();
            }

            try {
                Thread.sleep(5L);

            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            this.pollKeys();
        }

        GameCanvas.keyHandler.clearKeys();
    }
}
