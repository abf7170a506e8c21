import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/*
 * Root UI controller. Owns the main menu, settings, score list, level selector and modal overlays, and routes
 * lifecycle/input events to the currently active panel or the embedded game session. It persists progress, handles the
 * cheat codes, and provides shared UI-facing utilities such as transitions, random values, streams, and clip
 * stack helpers.
 */
public final class GameCanvas extends Canvas implements GameConfig, Runnable {
   private static Main midlet;
   private static GameCanvas instance;
   private static Graphics screenGraphics;

   private GameScreen gameScene;

   private byte screenState = -1;
   private boolean quit;

   public static Image[] images = new Image[25];

   private static int[] levelScores = new int[GameConfig.levelCount];
   private static int maxLevel = 0;
   private static int savedLevel;
   public static int savedMode;

   private StringBuffer cheatBuffer = new StringBuffer(10);
   private boolean cheatTyping;
   private static boolean cheatEnabled = false;
   protected static boolean musicPlaying;
   private static boolean hintsOn = true;

   ItemList currentPanel;
   private ItemList pendingPanel;
   private ItemList mainMenu;
   private ItemList settingsPanel;
   private ItemList soundPanel;
   private ItemList levelPanel;
   private ItemList pausePanel;
   private ItemList scorePanel;
   private ItemList levelListPanel;
   private ItemList startPanel;

   static int screenWidth;
   static int screenHeight;

   private MenuItem playButton;
   private MenuItem continueButton;
   private MenuItem levelsButton;
   private MenuItem soundButton;
   private MenuItem musicButton;
   private MenuItem scoresButton;
   private MenuItem aboutButton;
   private MenuItem infoButton;
   private MenuItem resetButton;
   private MenuItem backButton;
   private MenuItem headerIcon;
   private MenuItem nextButton;
   private MenuItem prevButton;
   private MenuItem closeButton;
   private MenuItem clearButton;
   private MenuItem volumeSlider;
   private InfoScreen extraScreen;
   private MenuItem adItem;

   private static byte languageIndex = 0;
   public static String[] texts;
   public static String[] footers;
   public static String versionTitle;
   private static String creditsText;

   private AnimationState bottomBar;
   protected AnimationState buttonIcons;


   private int bgOffsetX;
   private int bgOffsetY;
   private int bgSpeedX;
   private int bgSpeedY;
   private int bgTimer;

   private AnimationState topBar;
   private int loadingProgress = 0;
   public static boolean transitioning;
   private static int fadeStep;
   private static boolean drawOverlayFirst;
   private static int[][] fadeBuffers = new int[7][256];
   private boolean skipRequested = false;
   private static final String versionSuffix = new StringBuffer()
   .append("~||No_N70 30-11-2010 16:19".toUpperCase())
   .append("|Robin".toUpperCase())
   .append("|ACME STUDIO")
   .toString();

   private int pendingKey;

   private static long randomSeed = System.currentTimeMillis();

   private static int[] clipXStack = new int[6];
   private static int[] clipYStack = new int[6];
   private static int[] clipWidthStack = new int[6];
   private static int[] clipHeightStack = new int[6];
   private static int clipDepth = -1;
   public GameCanvas(Main app) {
      midlet = app;
      Main.instance = app;
      instance = this;
      setFullScreenMode(true);
      sleep(250L);
   }

   public final void run() {
      screenWidth = 176;
      screenHeight = 208;

      try {
         DataInputStream stream = new DataInputStream(Main.openResource(new StringBuffer().append("/l").append(languageIndex).toString()));
         versionTitle = new StringBuffer().append(stream.readUTF()).append(" ").append(midlet.getAppProperty("MIDlet-Version")).toString();
         creditsText = stream.readUTF();
         texts = readStringArray(stream);
         footers = readStringArray(stream);
         stream.close();
      } catch (Exception ignored) {
      }
      TextUtil.init();

      for (int step = 1; step < 8; step++) {
         int shade = 8 - step << 5 << 24;

         for (int pixel = fadeBuffers[step - 1].length - 1; pixel >= 0; pixel--) {
            fadeBuffers[step - 1][pixel] = shade;
         }
      }

      try {
         DataInputStream stream;
         skipImageEntries(stream = new DataInputStream(Main.openResource("/i")), 1, true);
         images[1] = readImage(stream, 0, false);
         stream.close();
      } catch (IOException ignored) {
      }

      InfoScreen.init(midlet);
      DataInputStream imageStream = new DataInputStream(Main.openResource("/i"));
      screenState = -1;

      for (int phase = 0; phase < 5; phase++) {
         screenState++;
         if (screenState != 1 && screenState != 3) {
            if (screenState != 3) {
               images[0] = readImage(imageStream, 0, false);
            }

            refresh();
            long phaseStart = System.currentTimeMillis();
            if (screenState == 2) {
               while (!skipRequested && System.currentTimeMillis() < phaseStart + 3000L) {
                  sleep(100L);
               }
            } else if (screenState < 4) {
               while (System.currentTimeMillis() < phaseStart + 2000L) {
                  sleep(100L);
               }
            }
         }
      }

      long loadStart = System.currentTimeMillis();
      addLoadProgress(1);
      images[1] = readImage(imageStream, 0, false);

      for (int index = 2; index < 25; index++) {
         images[index] = readImage(imageStream, 0, false);
         addLoadProgress(1);
      }

      try {
         imageStream.close();
      } catch (Exception ignored) {
      }
      TileLayer.load();
      addLoadProgress(1);
      SpriteSheet.loadAll();
      addLoadProgress(1);

      Outline.init();
      topBar = new AnimationState(24, '\u0000');
      bottomBar = new AnimationState(3, '\u0000');
      buttonIcons = new AnimationState(2, '\u0000');
      AudioSetup.initSlots();
      TileLayer.refresh();
      addLoadProgress(1);
      SoundPlayer.loadClips();
      addLoadProgress(1);
      if (!hasSavedRecord()) {
         saveProgress();
      } else {
         loadProgress();
      }

      addLoadProgress(2);
      headerIcon = new MenuItem((byte)3, images[3]);
      settingsPanel = new ItemList(0, 12, 0, 37, -1);
      soundPanel = new ItemList(0, 12, 0, 37, -1);
      buildOptionsPanel();
      playButton = new MenuItem(1);
      continueButton = new MenuItem(2);
      levelsButton = new MenuItem(39);
      soundButton = new MenuItem(3);
      musicButton = new MenuItem(3);
      aboutButton = new MenuItem(4);
      infoButton = new MenuItem(5);
      continueButton.visible = savedLevel > 0;
      soundButton.handler = settingsPanel;
      musicButton.handler = soundPanel;
      scoresButton = new MenuItem(23);
      mainMenu = new ItemList(0, 75, 0, 37, 1);
      mainMenu.addItem(continueButton);
      mainMenu.addItem(playButton);
      mainMenu.addItem(levelsButton);
      adItem = new MenuItem();
      if (InfoScreen.adEnabled) {
         mainMenu.addItem(adItem);
      }

      mainMenu.addItem(soundButton);
      mainMenu.addItem(scoresButton);
      mainMenu.addItem(aboutButton);
      mainMenu.addItem(infoButton);
      nextButton = new MenuItem(6);
      mainMenu.addItem(nextButton);
      mainMenu.selected = headerIcon;
      mainMenu.hovered = new MenuItem((byte)3, images[5]);
      mainMenu.anchor = 2;
      mainMenu.listener = this;
      mainMenu.reset();
      mainMenu.scrollable = true;
      backButton = new MenuItem(12);
      resetButton = new MenuItem(32);
      levelPanel = new ItemList(0, 75, 0, 37, 1);
      levelPanel.addItem(backButton);
      levelPanel.addItem(resetButton);
      levelPanel.addItem(musicButton);
      levelPanel.addItem(aboutButton);
      prevButton = new MenuItem(13);
      levelPanel.addItem(prevButton);
      closeButton = new MenuItem(6);
      levelPanel.addItem(closeButton);
      levelPanel.selected = headerIcon;
      levelPanel.anchor = 5;
      levelPanel.listener = this;
      levelPanel.reset();
      levelPanel.scrollable = true;
      int wrapWidth = screenWidth - 30;
      pausePanel = new ItemList(15, 12, 15, 37, -1);
      String[] lines = TextUtil.wrap(texts[30], wrapWidth, 1);
      pausePanel.append((byte)2, lines);
      pausePanel.anchor = 31;
      pausePanel.listener = this;
      pausePanel.hidden = true;
      pausePanel.reset();
      pausePanel.scrollable = true;
      scorePanel = buildScorePanel();
      scoresButton.handler = scorePanel;
      startPanel = buildMenuPanel(38, mainMenu, mainMenu);
      startPanel.selected.padding = 5;
      nextButton.handler = buildMenuPanel(15, mainMenu, mainMenu);
      nextButton.handler.selected.padding = 1;
      prevButton.handler = buildMenuPanel(16, mainMenu, levelPanel);
      prevButton.handler.selected.padding = 3;
      closeButton.handler = buildMenuPanel(15, levelPanel, levelPanel);
      closeButton.handler.selected.padding = 1;
      mainMenu.hovered.handler = nextButton.handler;
      buildLevelList();
      addLoadProgress(1);
      long elapsed;
      if ((elapsed = System.currentTimeMillis() - loadStart) < 2000L) {
         sleep(2000L - elapsed);
      }

      ItemList musicPrompt;
      (musicPrompt = new ItemList(0, 12, 0, 37, -1)).addItem(new MenuItem(7));
      musicPrompt.selected = new MenuItem(8);
      musicPrompt.hovered = new MenuItem(9);
      musicPrompt.selected.handler = mainMenu;
      musicPrompt.hovered.handler = mainMenu;
      musicPrompt.wrapAround = false;
      musicPrompt.anchor = 1;
      musicPrompt.listener = this;
      musicPrompt.reset();
      musicPrompt.scrollable = true;
      currentPanel = musicPrompt;
      screenState = 6;
      images[0] = null;
      gameLoop();
      midlet.destroyApp(true);
      midlet.notifyDestroyed();
   }

   // cap and repaint
   private void addLoadProgress(int amount) {
      loadingProgress += amount;
      if (loadingProgress > 32) {
         loadingProgress = 32;
      }
      refresh();
   }
   public static void refresh() {
      instance.repaint();
      instance.serviceRepaints();
   }

   // validate a checksummed string list from an opened stream
   private static String[] readStringArray(DataInputStream stream) {
      String[] strings = null;

      try {
         short count;
         strings = new String[count = stream.readShort()];
         short checksum = 0;

         for (int index = 0; index < count; index++) {
            strings[index] = stream.readUTF();
            if (strings[index].length() > 0) {
               checksum += strings[index].charAt(0);
            }
         }

         if (checksum != stream.readShort()) {
            strings = null;
         }
      } catch (Exception ignored) {
      }

      return strings;
   }

   // builds the list of best scores per level
   private ItemList buildScorePanel() {
      String prefix = new StringBuffer().append(texts[35]).append(" ").toString();
      ItemList panel = new ItemList(20, 75, 20, 37, 1);

      for (int level = 0; level < levelScores.length; level++) {
         String[] parts;
         (parts = new String[2])[0] = new StringBuffer().append(prefix).append(level + 1 < 10 ? " " : "").append(Integer.toString(level + 1)).append(" ").toString();
         parts[1] = Integer.toString(levelScores[level]);
         panel.addItem(new MenuItem((byte)7, 0, parts));
      }

      panel.hovered = new MenuItem((byte)3, images[5]);
      panel.hovered.handler = mainMenu;
      panel.anchor = 7;
      panel.listener = this;
      panel.layoutMode = 2;
      panel.hidden = false;
      panel.reset();
      return panel;
   }

   private void buildLevelList() {
      levelsButton.visible = maxLevel > 0;
      mainMenu.recalcExtent();
      mainMenu.reset();
      levelListPanel = new ItemList(0, 75, 0, 37, 1);

      for (int level = 0; level < maxLevel; level++) {
         levelListPanel.append((byte)0, new StringBuffer().append(texts[35]).append(" ").append(level + 1).toString());
      }

      levelListPanel.selected = headerIcon;
      levelListPanel.hovered = new MenuItem((byte)3, images[5]);
      levelListPanel.hovered.handler = mainMenu;
      levelListPanel.anchor = 8;
      levelListPanel.listener = this;
      levelListPanel.reset();
      levelListPanel.scrollable = true;
      levelsButton.handler = levelListPanel;
   }

   // wrapped text panel whose confirm and cancel items lead to the given panels
   private ItemList buildMenuPanel(int textIndex, ItemList target, ItemList backTarget) {
      ItemList panel = new ItemList(0, 12, 0, 37, -1);
      String[] parts = TextUtil.wrap(texts[textIndex], screenWidth - 16, 32);

      for (int index = 0; index < parts.length; index++) {
         panel.addItem(new MenuItem((byte)1, 32, parts[index]));
      }

      MenuItem selectedItem = new MenuItem(8);
      MenuItem hoveredItem = new MenuItem(9);
      selectedItem.handler = target;
      hoveredItem.handler = backTarget;
      panel.selected = selectedItem;
      panel.hovered = hoveredItem;
      panel.layoutMode = 1;
      panel.listener = this;
      panel.anchor = -1;
      panel.hidden = true;
      panel.reset();
      panel.scrollable = true;
      return panel;
   }

   private ItemList buildInfoPanel() {
      ItemList panel = new ItemList(15, 19, 15, 48, -1);
      int wrapWidth = screenWidth - 30;
      String text = versionTitle;
      if (cheatEnabled) {
         text = new StringBuffer().append(text).append(versionSuffix).toString();
      }

      panel.append((byte)2, TextUtil.wrap(text, wrapWidth, 1));
      panel.anchor = 4;
      panel.layoutMode = 2;
      panel.wrapAround = false;
      panel.hovered = new MenuItem((byte)3, images[5]);
      panel.hovered.handler = mainMenu;
      panel.listener = this;
      panel.reset();
      return panel;
   }

   private void buildOptionsPanel() {
      int cursorCount = settingsPanel.cursor;
      settingsPanel.clear();
      soundPanel.clear();
      String[] labels;
      (labels = MenuItem.marks)[0] = texts[22];
      volumeSlider = new MenuItem((byte)4, labels);
      volumeSlider.refresh();
      settingsPanel.addItem(volumeSlider);
      soundPanel.addItem(volumeSlider);
      clearButton = new MenuItem(20);
      clearButton.handler = buildMenuPanel(15, settingsPanel, settingsPanel);
      clearButton.handler.selected.padding = 2;
      settingsPanel.addItem(clearButton);
      settingsPanel.selected = headerIcon;
      settingsPanel.hovered = new MenuItem((byte)3, images[5]);
      settingsPanel.anchor = 6;
      settingsPanel.listener = this;
      settingsPanel.reset();
      settingsPanel.scrollable = true;
      soundPanel.selected = headerIcon;
      soundPanel.hovered = settingsPanel.hovered;
      soundPanel.anchor = 6;
      soundPanel.listener = this;
      soundPanel.reset();
      soundPanel.scrollable = true;

      for (int i = 0; i < cursorCount; i++) {
         settingsPanel.keyPressed(0, 32);
      }
   }

   private ItemList buildCreditsPanel() {
      ItemList panel = new ItemList(15, 19, 15, 48, -1);
      int wrapWidth = screenWidth - 30;
      panel.append((byte)2, TextUtil.wrap(creditsText, wrapWidth, 1));
      panel.anchor = 3;
      panel.layoutMode = 2;
      panel.wrapAround = false;
      panel.hovered = new MenuItem((byte)3, images[5]);
      panel.listener = this;
      panel.reset();
      return panel;
   }

   // updates the continue entry and relayouts the main menu when its visibility changed
   private void updateContinueButton() {
      boolean wasVisible = continueButton.visible;
      continueButton.visible = savedLevel > 0;
      mainMenu.recalcExtent();
      int changed = 0;
      if (wasVisible && !continueButton.visible) {
         changed = 1;
      } else if (!wasVisible && continueButton.visible) {
         changed = 1;
      }

      if (changed != 0) {
         mainMenu.reset();
      }
   }

   public static boolean isPausePanelShown() {
      if (instance.currentPanel == instance.pausePanel) {
         return true;
      }
      return false;
   }

   // handles keys queued by keyPressed, then updates and repaints at a fixed frame time
   private void gameLoop() {
      while (!this.quit) {
         long frameStart = System.currentTimeMillis();
         if (this.pendingKey != 0) {
            int key = pendingKey;
            pendingKey = 0;
            int action = getActionMask(key);
            int flag = keyToFlag(key);
            if (screenState == 6 && currentPanel != null) {
               if (currentPanel.anchor == 31 && (action == 8 || flag == 8192)) {
                  if (pendingPanel != null) {
                     currentPanel = pendingPanel;
                     if (currentPanel != null && currentPanel != levelPanel) {
                        GameScreen.resumeMusic();
                     }
                  } else if (extraScreen != null) {
                     screenState = 8;
                  } else {
                     screenState = 7;
                     currentPanel = null;
                     GameScreen.resumeMusic();
                  }
               } else {
                  currentPanel.keyPressed(flag, action);
               }
            } else if (screenState == 7) {
               if (gameScene.isActive() && flag == 4) {
                  currentPanel = levelPanel;
                  screenState = 6;
                  GameScreen.stopSound();
                  gameScene.clearInput();
                  levelPanel.reset();
               }
            } else if (screenState == 8) {
               extraScreen.keyPressed(flag, action);
            }
         }
         switch (screenState) {
            case 6:
               if (currentPanel.anchor != 0) {
                  updateBackground();
               }
               currentPanel.tick();
               break;
            case 7:
               gameScene.update();
               break;
         }


         refresh();
         int sleepTime;
         if ((sleepTime = (int)(55L - (System.currentTimeMillis() - frameStart))) > 0) {
            sleep(sleepTime);
         }
      }
   }

   protected final void showNotify() {
   }

   protected final void hideNotify() {
      if (screenState >= 4 && currentPanel != pausePanel) {
         if (musicPlaying) {
            GameScreen.stopSound();
         }

         if (extraScreen != null) {
            currentPanel = pausePanel;
            screenState = 6;
            pendingPanel = null;
         } else {
            if (gameScene != null) {
               if (!gameScene.isActive()) {
                  currentPanel = pausePanel;
                  screenState = 6;
                  pendingPanel = null;
                  return;
               }

               gameScene.clearInput();
               currentPanel = levelPanel;
               screenState = 6;
            }

            if (currentPanel != null && currentPanel.anchor != 0) {
               currentPanel.pageUpRequested = false;
               currentPanel.pageDownRequested = false;
               if (!currentPanel.equals(pausePanel)) {
                  pendingPanel = currentPanel;
                  currentPanel = pausePanel;
               }
            }

         }
      }
   }

   public final void paint(Graphics graphics) {
      screenGraphics = graphics;
      TextUtil.graphics = graphics;
      screenGraphics.translate(-screenGraphics.getTranslateX(), -screenGraphics.getTranslateY());
      screenGraphics.setClip(0, 0, 176, 208);
      int width = getWidth();
      int height = getHeight();
      if (screenState != 7 && screenState != 6) {
         screenGraphics.setClip(0, 0, width, height);
      }

      switch (screenState) {
         case -1:
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, width, height);
            return;
         case 0:
            screenGraphics.setColor(16777215);
            screenGraphics.fillRect(0, 0, width, height);
            if (images[0] != null) {
               screenGraphics.drawImage(images[0], width / 2, height / 2, 3);
               return;
            }
            break;
         case 2:
            screenGraphics.setColor(16777215);
            screenGraphics.fillRect(0, 0, width, height);
            if (images[0] != null) {
               screenGraphics.drawImage(images[0], width / 2, height / 2, 3);
               return;
            }
            break;
         case 4:
            screenGraphics.setColor(4495583);
            screenGraphics.fillRect(0, 0, width, height);
            int top = (height - (images[0].getHeight() + images[1].getHeight() - 20)) / 2;
            screenGraphics.drawImage(images[0], width / 2, top + images[1].getHeight() - 20, 17);
            screenGraphics.drawImage(images[1], width / 2, top, 17);
            if (loadingProgress < 32) {
               int barWidth = screenWidth - screenHeight / 6;
               int barX = (width - barWidth) / 2;
               int barY = height - 10 - 5;
               int barRight = barX + barWidth - 1;
               int barBottom = barY + 5 - 1;
               int fill;
               if ((fill = loadingProgress * (barWidth - 3) / 32) > 0) {
                  screenGraphics.setColor(16777215);
                  screenGraphics.fillRect(barX + 1, barY + 1, fill, 2);
               }

               screenGraphics.setColor(6789545);
               screenGraphics.drawLine(barX, barY, barRight, barY);
               screenGraphics.drawLine(barX, barBottom, barRight, barBottom);
               screenGraphics.setColor(0);
               screenGraphics.drawLine(barX + 1, barY, barRight - 1, barY);
               screenGraphics.drawLine(barX + 1, barBottom, barRight - 1, barBottom);
               screenGraphics.drawLine(barX + 1, barBottom - 1, barRight - 1, barBottom - 1);
               screenGraphics.drawLine(barX, barY + 1, barX, barBottom - 1);
               screenGraphics.drawLine(barRight, barY + 1, barRight, barBottom - 1);
               if (loadingProgress > 0 && loadingProgress < 32) {
                  screenGraphics.drawLine(barX + 1 + fill, barY + 1, barX + 1 + fill, barBottom - 2);
               }

               return;
            }
            break;
         case 5:
            return;
         case 6:
            if (currentPanel.anchor != 0) {
               currentPanel.layout();
               paintBackground(screenGraphics);
               if (currentPanel.flags != -1 && screenWidth <= screenHeight) {
                  screenGraphics.drawImage(images[currentPanel.flags], screenWidth / 2, 6, 17);
               }

               if (currentPanel.anchor != 3 && currentPanel.anchor != 4) {
                  if (currentPanel.anchor == 31 || currentPanel.anchor == 64) {
                     GameScreen.drawDialogFrame(screenGraphics, (screenWidth - currentPanel.contentWidth) / 2, currentPanel.getTop() + currentPanel.scrollY, currentPanel.contentWidth, currentPanel.totalHeight, -1);
                  }
               } else {
                  GameScreen.drawDialogFrame(screenGraphics, currentPanel.left, currentPanel.getTop(), currentPanel.getAvailableWidth(), currentPanel.getAvailableHeight(), -1);
               }

               currentPanel.paint(screenGraphics);
               if (!drawOverlayFirst) {
                  drawFade(screenGraphics);
               }

               paintButtonIcons(screenGraphics);
               currentPanel.paintScrollButtons(screenGraphics);
               if (drawOverlayFirst) {
                  drawFade(screenGraphics);
                  return;
               }
               break;
            }

            currentPanel.layout();
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, width, height);
            screenGraphics.setColor(5234244);
            screenGraphics.fillRect(0, currentPanel.scrollY + currentPanel.cursor * 14, width, 14);
            screenGraphics.setColor(10682010);

            for (int index = 0; index < 5; index++) {
               screenGraphics.drawLine(7 - index, height - 5 - 3, 7 - index, height - 3 - index);
               screenGraphics.drawLine(index + 7, height - 5 - 3, index + 7, height - 3 - index);
            }

            currentPanel.paint(screenGraphics);
            return;
         case 7:
            gameScene.paint(screenGraphics, screenWidth, screenHeight);
            break;
         case 8:
            extraScreen.paint(screenGraphics, screenWidth, screenHeight);
            drawFade(screenGraphics);
            return;
      }
   }
   protected final void paintFrame(Graphics graphics) {
      pushClip(graphics);
      topBar.paintWithFlags(graphics, 0, 0, 2, (byte)8);
      int x = topBar.readMidUnsignedByte(0, 2);
      int topHeight = topBar.readUnsignedByte(0, 2);
      int startX = x;
      int tileWidth = topBar.readMidUnsignedByte(0, 1);
      int rightX = screenWidth - x;

      while(true) {
         int nextX;
         if ((nextX = x + tileWidth) > rightX) {
            intersectClip(graphics, x, 0, rightX - x, screenHeight);
            topBar.paintWithFlags(graphics, x, 0, 1, (byte)8);
            restoreClip(graphics);
            topBar.paintWithFlags(graphics, screenWidth, 0, 2, (byte)4);
            int y = topHeight;
            int sideTile = topBar.readUnsignedByte(0, 0);
            int bottomY = screenHeight - 33 - topHeight + 1;

            while(true) {
               int nextY;
               if ((nextY = y + sideTile) > bottomY) {
                  intersectClip(graphics, 0, y, screenWidth, bottomY - y);
                  topBar.paintWithFlags(graphics, 0, y, 0, (byte)8);
                  topBar.paintWithFlags(graphics, screenWidth, y, 0, (byte)4);
                  restoreClip(graphics);
                  int bottomRowY = screenHeight - 33 + 1;
                  topBar.paintWithFlags(graphics, 0, bottomRowY, 2, (byte)10);
                  int bx = startX;

                  while(true) {
                     int nextBx;
                     if ((nextBx = bx + tileWidth) > rightX) {
                        intersectClip(graphics, bx, 0, rightX - bx, screenHeight);
                        topBar.paintWithFlags(graphics, bx, bottomRowY, 1, (byte)10);
                        restoreClip(graphics);
                        topBar.paintWithFlags(graphics, screenWidth, bottomRowY, 2, (byte)6);
                        int bottomStart = bottomBar.readMidUnsignedByte(0, 0);
                        int bottomEnd = screenWidth - bottomBar.readMidUnsignedByte(0, 2);
                        int bottomTile = bottomBar.readMidUnsignedByte(0, 1);
                        bottomBar.paintWithFlags(graphics, 0, screenHeight, 0, (byte)8);

                        while(true) {
                           int nextBottom;
                           if ((nextBottom = bottomStart + bottomTile) > bottomEnd) {
                              intersectClip(graphics, bottomStart, 0, bottomEnd - bottomStart, screenHeight);
                              bottomBar.paintWithFlags(graphics, bottomStart, screenHeight, 1, (byte)8);
                              restoreClip(graphics);
                              bottomBar.paintWithFlags(graphics, screenWidth - bottomBar.readHighByte(0, 2) - bottomBar.readMidUnsignedByte(0, 2), screenHeight, 2, (byte)8);
                              popClip(graphics);
                              return;
                           }

                           bottomBar.paintWithFlags(graphics, bottomStart, screenHeight, 1, (byte)8);
                           bottomStart = nextBottom;
                        }
                     }

                     topBar.paintWithFlags(graphics, bx, bottomRowY, 1, (byte)10);
                     bx = nextBx;
                  }
               }

               topBar.paintWithFlags(graphics, 0, y, 0, (byte)8);
               topBar.paintWithFlags(graphics, screenWidth, y, 0, (byte)4);
               y = nextY;
            }
         }

         topBar.paintWithFlags(graphics, x, 0, 1, (byte)8);
         x = nextX;
      }
   }
   protected final void paintBackground(Graphics graphics) {
      Image image;
      int width = (image = images[11]).getWidth();
      int height = image.getHeight();
      int right = screenWidth;
      int bottom = screenHeight - 33;

      for(int x = bgOffsetX; x < right; x += width) {
         for(int y = bgOffsetY; y < bottom; y += height) {
            graphics.drawImage(image, x, y, 20);
         }
      }

   }

   protected final void paintButtonIcons(Graphics graphics) {
      paintFrame(graphics);
      int x = 32;
      int y = screenHeight - 16;

      for(int i = 0; i < 5; ++i) {
         buttonIcons.setFrameSub(i * 3 + 2, 0);
         buttonIcons.paint(graphics, x, y);
         x += 24 + (screenWidth - 176) / 4;
      }

   }
   public final void updateBackground() {
      if (bgTimer == 0) {
         bgTimer = 50;
         bgSpeedX = nextRandom(31) % 2 == 0 ? -1 : 1;
         bgSpeedY = nextRandom(31) % 2 == 0 ? -1 : 1;
      }

      --bgTimer;
      Image image;
      int width = (image = images[11]).getWidth();
      int height = image.getHeight();
      bgOffsetX += bgSpeedX;
      bgOffsetY += bgSpeedY;
      if (bgOffsetX <= -width) {
         bgOffsetX += width;
      } else if (bgOffsetX > 0) {
         bgOffsetX -= width;
      }

      if (bgOffsetY <= -height) {
         bgOffsetY += height;
      } else if (bgOffsetY > 0) {
         bgOffsetY -= height;
      }

   }

   public final void keyPressed(int keyCode) {
      if (transitioning) {
         return;
      }
      if (screenState == 2) {
         if (getGameAction(keyCode) == FIRE) {
            skipRequested = true;
         }
      } else if (screenState < 6) {
         return;
      }
      if (keyCode == KEY_STAR && cheatTyping) {
         String typed;
         if ((typed = cheatBuffer.toString()).equals("28453")) {
            cheatEnabled = !cheatEnabled;
            if (screenState == 6 && currentPanel.anchor == 4) {
               currentPanel = buildInfoPanel();
            }
         } else if (typed.equals("946") && gameScene != null) {
            gameScene.levelDone = true;
         } else if (typed.equals("9464") && gameScene != null) {
            gameScene.gameOver = true;
         } else if (typed.equals("255")) {
            maxLevel = GameConfig.levelCount;
            buildLevelList();
         }

         cheatTyping = false;
         cheatBuffer.setLength(0);
      } else if (cheatTyping) {
         cheatBuffer.append((char)keyCode);
      } else if (keyCode == KEY_POUND && !cheatTyping) {
         cheatTyping = true;
      }

      int action = getActionMask(keyCode);
      int flag = keyToFlag(keyCode);
      if (screenState == 6 && currentPanel != null) {
         if (currentPanel.anchor == 31 && (action == 8 || flag == 8192)) {
            pendingKey = keyCode;
            return;
         }

         if (currentPanel.layoutMode == 2) {
            currentPanel.keyPressed(flag, action);
            return;
         }

         pendingKey = keyCode;
      } else {
         if (screenState == 7) {
            if (gameScene.isActive() && flag == 4) {
               pendingKey = keyCode;
               return;
            }

            gameScene.keyPressed(flag, action);
            return;
         }

         if (screenState == 8) {
            pendingKey = keyCode;
         }
      }

   }
   public final void keyReleased(int keyCode) {
      if (screenState == 7) {
         gameScene.keyReleased(keyToFlag(keyCode), getActionMask(keyCode));
      } else {
         if (screenState == 6 && this.currentPanel != null) {
            ItemList panel = this.currentPanel;
            int flag = keyToFlag(keyCode);
            int action = getActionMask(keyCode);
            if (panel.layoutMode == 2) {
               if (flag == 65536 || action == 32) {
                  panel.pageUpRequested = false;
                  return;
               }

               if (flag == 1024 || action == 16) {
                  panel.pageDownRequested = false;
                  return;
               }
            }

            return;
         }

      }
   }

   public final void handleAction(ItemList panel, MenuItem item) {
      switch (panel.anchor) {
         case 1:
            if (item.equals(panel.selected)) {
               musicPlaying = true;
               GameScreen.playMusic(0, -1);
               volumeSlider.selectedIndex = (byte)(SoundPlayer.getVolume() / 25);
            } else if (item.equals(panel.hovered)) {
               musicPlaying = false;
            }
            break;
         case 2:
            if (item.equals(playButton)) {
               if (savedLevel > 0) {
                  currentPanel = startPanel;
                  break;
               }

               gameScene = new GameScreen(this);
               gameScene.start(0, false);
               fadeTransition(false);
               screenState = 7;
               currentPanel = null;
               break;
            }

            if (item.equals(continueButton)) {
               gameScene = new GameScreen(this);
               gameScene.start(savedLevel, false);
               fadeTransition(false);
               screenState = 7;
               currentPanel = null;
               break;
            }
            if (item.equals(adItem)) {
               extraScreen = new InfoScreen();
               extraScreen.open();
            } else {
               if (item.equals(infoButton)) {
                  currentPanel = buildInfoPanel();
                  break;
               }

               if (item.equals(aboutButton)) {
                  currentPanel = buildCreditsPanel();
               }
            }
            break;
         case 3:
            if (item.equals(panel.hovered)) {
               currentPanel = gameScene == null ? mainMenu : levelPanel;
            } else if (item.equals(panel.selected)) {
               panel.selected.handler.reset();
            }
            break;
         case 5:
            if (item.equals(backButton)) {
               screenState = 7;
               currentPanel = null;
               GameScreen.resumeMusic();
            } else if (item.equals(resetButton)) {
               fadeTransition(false);
               gameScene.begin();
               screenState = 7;
               currentPanel = null;
               fadeTransition(true);
            } else if (item.equals(aboutButton)) {
               currentPanel = buildCreditsPanel();
            }
            break;
         case 6:
            if (item.equals(settingsPanel.hovered)) {
               saveProgress();
               currentPanel = gameScene == null ? mainMenu : levelPanel;
            } else {
               MenuItem cursorItem;
               (cursorItem = panel.getCursorItem()).cycleOption(16384);
               onSliderChanged(cursorItem, cursorItem.selectedIndex);
            }
            break;
         case 8:
            if (!item.equals(levelListPanel.hovered)) {
               gameScene = new GameScreen(this);
               gameScene.start(levelListPanel.cursor, true);
               fadeTransition(false);
               screenState = 7;
               currentPanel = null;
            }
      }

      switch (item.padding) {
         case 1:
            quit = true;
            return;
         case 2:
            if (gameScene != null) {
               returnToMenu();
            }

            applyProgress(true, 0);
            updateContinueButton();
            return;
         case 3:
            returnToMenu();
            break;
         case 5:
            applyProgress(false, maxLevel);
            gameScene = new GameScreen(this);
            gameScene.start(0, false);
            currentPanel = startPanel;
            fadeTransition(false);
            screenState = 7;
            currentPanel = null;
            return;
      }
   }

   protected final void returnToMenu() {
      if (musicPlaying) {
         GameScreen.resetMusicCache();
         GameScreen.playMusic(0, -1);
      }
      updateContinueButton();
      currentPanel = mainMenu;
      screenState = 6;
      gameScene.dispose();
      gameScene = null;
   }

   private void refreshScores() {
      scorePanel = buildScorePanel();
      scoresButton.handler = scorePanel;
   }

   public final void onSliderChanged(MenuItem item, int value) {
      if (item.equals(volumeSlider)) {
         boolean wasMusic = musicPlaying;
         if (value > 0) {
            SoundPlayer.setVolume(value * 25);
            musicPlaying = true;
         } else {
            musicPlaying = false;
         }

         if (gameScene == null && musicPlaying != wasMusic) {
            if (musicPlaying) {
               GameScreen.resetMusicCache();
               GameScreen.playMusic(0, -1);
            } else {
               GameScreen.stopAllSound();
            }
         }
      }

   }

   public final void setSavedLevel(int level, int mode) {
      savedLevel = level;
      savedMode = mode;
      if (level > maxLevel) {
         maxLevel = level;
         buildLevelList();
      }
   }

   public final boolean updateScore(int level, int score) {
      boolean changed = false;
      if (levelScores[level] < score) {
         levelScores[level] = score;
         refreshScores();
         changed = true;
      }
      return changed;
   }

   private static boolean hasSavedRecord() {
      boolean found = false;
      try {
         RecordStore store;
         if ((store = RecordStore.openRecordStore("COMMON", true)).getNumRecords() > 0) {
            found = true;
         }
         store.closeRecordStore();
         return found;
      } catch (Exception ex) {
         return false;
      }
   }

   public final void applyProgress(boolean reset, int level) {
      if (reset) {
         for (int index = 0; index < levelScores.length; index++) {
            levelScores[index] = 0;
         }
         refreshScores();
      }

      if (maxLevel != level) {
         maxLevel = level;
         buildLevelList();
      }

      savedMode = 0;
      savedLevel = 0;
      saveProgress();
   }

   public static void saveProgress() {
      byte[] data = null;
      try {
         ByteArrayOutputStream buffer = new ByteArrayOutputStream(1000);
         DataOutputStream out;
         (out = new DataOutputStream(buffer)).writeByte(languageIndex);
         out.writeByte(SoundPlayer.getVolume());
         out.writeBoolean(hintsOn);
         out.writeInt(maxLevel);
         out.writeInt(levelScores.length);
         for (int index = 0; index < levelScores.length; index++) {
            out.writeInt(levelScores[index]);
         }
         out.writeInt(savedMode);
         out.writeInt(savedLevel);
         out.close();
         buffer.close();
         data = buffer.toByteArray();
      } catch (Exception ex) {
      }
      if (data != null) {
         try {
            RecordStore store;
            if ((store = RecordStore.openRecordStore("COMMON", true)).getNumRecords() == 0) {
               store.addRecord(data, 0, data.length);
            } else {
               store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
         } catch (Exception ex) {
         }
      }
   }

   private static void loadProgress() {
      byte[] data = new byte[1000];
      try {
         RecordStore store;
         (store = RecordStore.openRecordStore("COMMON", true)).getRecord(1, data, 0);
         store.closeRecordStore();
      } catch (Exception ex) {
      }
      try {
         DataInputStream in;
         languageIndex = (in = new DataInputStream(new ByteArrayInputStream(data))).readByte();
         SoundPlayer.setVolume(in.readByte());
         hintsOn = in.readBoolean();
         maxLevel = in.readInt();
         int count = in.readInt();
         for (int index = 0; index < count; index++) {
            int value = in.readInt();
            if (index < levelScores.length) {
               levelScores[index] = value;
            }
         }
         savedMode = in.readInt();
         savedLevel = in.readInt();
      } catch (Exception ex) {
      }
   }

   private int getActionMask(int keyCode) {
      switch (keyCode) {
         case -7:
         case -6:
            return 0;
      }
      int gameAction;
      try {
         gameAction = getGameAction(keyCode);
      } catch (Exception ex) {
         return 0;
      }
      switch (gameAction) {
      case UP:
         return 16;
      case LEFT:
         return 64;
      case RIGHT:
         return 128;
      case DOWN:
         return 32;
      case FIRE:
         return 8;
      default:
         return 0;
      }
   }

   public static void fadeTransition(boolean fadeIn) {
      transitioning = true;
      for (int step = 0; step < 8; step++) {
         if (fadeIn) {
            fadeStep = step;
         } else {
            fadeStep = 8 - step - 1;
         }
         long stepStart = System.currentTimeMillis();
         refresh();
         sleep(30L - (System.currentTimeMillis() - stepStart));
      }
      transitioning = false;
      if (fadeIn) {
         refresh();
      }
   }

   public static void drawFade(Graphics graphics) {
      if (transitioning) {
         if (fadeStep == 0) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            return;
         }
         for (int y = screenHeight - 16; y > -16; y -= 16) {
            for (int x = screenWidth - 16; x > -16; x -= 16) {
               graphics.drawRGB(fadeBuffers[fadeStep - 1], 0, 16, x, y, 16, 16, true);
            }
         }
      }
   }

   // maps soft keys, '#', '*' and the digit keys to single-bit flags
   private static int keyToFlag(int keyCode) {
      switch (keyCode) {
         case -7:
            return 4;
         case -6:
            return 2;
         case KEY_POUND:
            return 262144;
         case KEY_STAR:
            return 524288;
         case KEY_NUM0:
            return 256;
         case KEY_NUM1:
            return 512;
         case KEY_NUM2:
            return 1024;
         case KEY_NUM3:
            return 2048;
         case KEY_NUM4:
            return 4096;
         case KEY_NUM5:
            return 8192;
         case KEY_NUM6:
            return 16384;
         case KEY_NUM7:
            return 32768;
         case KEY_NUM8:
            return 65536;
         case KEY_NUM9:
            return 131072;
         default:
            return 0;
      }
   }
   public static void sleep(long millis) {
      long until = System.currentTimeMillis() + millis;

      while(System.currentTimeMillis() < until) {
         Thread.yield();
      }

   }
   public static int nextRandom(int bits) {
      return (int)((randomSeed = randomSeed * 25214903917L + 11L & 281474976710655L) >>> 48 - bits);
   }

   public static int randomThird(int unused) {
      return nextRandom(31) % 3;
   }

   public static int randomRange(int min, int max) {
      return min + (int)((randomSeed = randomSeed * 25214903917L + 11L & 281474976710655L) >>> 17) % (max - min + 1);
   }

   public static final void skipBytes(DataInputStream stream, int count) {
      try {
         for(; count > 0; count -= (int)stream.skip(count)) {
            ;
         }

      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   public static final void readFully(DataInputStream stream, byte[] buffer) {
      try {
         int remaining = buffer.length;
         int offset = 0;

         while (remaining > 0) {
            int read = stream.read(buffer, offset, remaining);
            remaining -= read;
            offset += read;
         }

      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }
   public static Image readImage(DataInputStream stream, int wantedIndex, boolean decode) {
      byte count = 0;

      try {
         byte flags;
         if(((flags = stream.readByte()) & 128) != 0) {
            return null;
         } else {
            if((flags & 2) != 0) {
               count = stream.readByte();
            }

            if((flags & 1) != 0 && !decode) {
               skipBytes(stream, stream.readUnsignedShort());

               for(int index = 0; index < count; ++index) {
                  skipBytes(stream, stream.readUnsignedShort());
               }

               return null;
            } else {
               byte[] data = new byte[stream.readShort()];
               readFully(stream, data);

               for(int index = 0; index < count; ++index) {
                  if(index + 1 == wantedIndex) {
                     int remaining = stream.readUnsignedShort();
                     int offset = 41;

                     while(remaining > 0) {
                        int read = stream.read(data, offset, remaining);
                        remaining -= read;
                        offset += read;
                     }
                  } else {
                     skipBytes(stream, stream.readUnsignedShort());
                  }
               }

               return Image.createImage(data, 0, data.length);
            }
         }
      } catch (Exception ex) {
         return null;
      }
   }

   public static void skipImageEntries(DataInputStream stream, int wantedIndex, boolean extra) {
      int entries = 0;
      if(extra) {
         ++entries;
         ++entries;
      }

      ++entries;

      for(int entry = 0; entry < entries; ++entry) {
         byte count = 0;

         try {
            byte flags;
            if(((flags = stream.readByte()) & 128) == 0) {
               if((flags & 2) != 0) {
                  count = stream.readByte();
               }

               skipBytes(stream, stream.readUnsignedShort());

               for(int index = 0; index < count; ++index) {
                  skipBytes(stream, stream.readUnsignedShort());
               }
            }
         } catch (Exception ignored) {
            ;
         }
      }

   }

   // saves the current clip on a small fixed-size stack
   public static void pushClip(Graphics graphics) {
      if(clipDepth == 5) {
         throw new IllegalStateException("Clip buffer is full");
      } else {
         ++clipDepth;
         clipXStack[clipDepth] = graphics.getClipX();
         clipYStack[clipDepth] = graphics.getClipY();
         clipWidthStack[clipDepth] = graphics.getClipWidth();
         clipHeightStack[clipDepth] = graphics.getClipHeight();
      }
   }

   public static void intersectClip(Graphics graphics, int x, int y, int width, int height) {
      int clipX = graphics.getClipX();
      int clipY = graphics.getClipY();
      int clipRight = clipX + graphics.getClipWidth();
      int clipBottom = clipY + graphics.getClipHeight();
      int right = x + width;
      int bottom = y + height;
      if(x > clipX) {
         clipX = x;
      }

      if(y > clipY) {
         clipY = y;
      }

      if(right < clipRight) {
         clipRight = right;
      }

      if(bottom < clipBottom) {
         clipBottom = bottom;
      }

      graphics.setClip(clipX, clipY, clipRight - clipX, clipBottom - clipY);
   }

   public static void popClip(Graphics graphics) {
      restoreClip(graphics);
      --clipDepth;
   }

   private static void restoreClip(Graphics graphics) {
      if(clipDepth == -1) {
         throw new IllegalStateException("No clip saved - cannot restore.");
      } else {
         graphics.setClip(clipXStack[clipDepth], clipYStack[clipDepth], clipWidthStack[clipDepth], clipHeightStack[clipDepth]);
      }
   }

   public static void showExtraScreen() {
      drawOverlayFirst = true;
      fadeTransition(false);
      instance.screenState = 8;
      drawOverlayFirst = false;
      fadeTransition(true);
   }
   public static void closeExtraScreen() {
      fadeTransition(false);
      drawOverlayFirst = true;
      instance.currentPanel = instance.mainMenu;
      instance.screenState = 6;
      fadeTransition(true);
      drawOverlayFirst = false;
      InfoScreen.release();
      instance.extraScreen = null;
   }
   public static void openLink(String url, boolean exit) {
      if(!exit) {
         instance.hideNotify();
      }

      try {
         midlet.platformRequest(url);
      } catch (Exception ex) {
         ex.printStackTrace();
      }
      if(exit) {
         instance.quit = true;
      }
   }

   private static <T extends Throwable>  RuntimeException rethrow(Throwable thrown) throws T {
      throw (T)thrown;
   }
}
