/*
 * Runs the turn-based battle screen: it draws the fighter rows, status rows, menus and event
 * overlays, steps a per-frame state machine keyed on game.phase, and turns player and enemy
 * choices into AttackRecords on game.actionQueue. Player input goes from onKeyBattle to
 * openActionMenu or startCommand and onKeyTargetPicker; finishAction or queueSkillUse then file a
 * PendingAction, which processNextAction expands into records. Enemy moves and turn ends come from
 * processTurnQueue. updateScene plays the queue in phase 2, one record at a time once the fighters
 * are idle, and sets turnResult from refillSide. Shared state lives on the GameState object, and
 * scripted events arrive as Packets that advanceEvent pulls and handleEventKey gates through
 * game.waiting.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleScreen {

    /**
     * Shared battle state that these methods read and write: the ally and enemy rows, the phase
     * number, the selection indices, actor and target, the action and packet queues and the bottom
     * panel height.
     */
    private GameState game;

    /**
     * Canvas that supplies the screen size for layout and acts as the frame-drawing context;
     * onKeyItem_x also clears its lastKey.
     */
    private Ui canvas;

    /**
     * Steps left in the rect animation run for packet type 4. updateScene moves rect[0..3] a
     * 1/lerpSteps share of the way to rect[4..7] each frame, snaps at 1 and advances the event at
     * 0. Starting from 5, a coordinate going from 0 to 100 reads 20, 40, 60, 80 and then 100.
     */
    int lerpSteps = 5;

    /**
     * Eight ints. Indices 0 to 3 hold the x, y, width and height of the red frame drawn for packet
     * type 4, and indices 4 to 7 hold the values they move toward.
     */
    int[] rect;

    /**
     * Countdown read by packet type 5, which holds its event until the value is zero or less. In
     * this class it drops by one each time the phase-8 panel slide completes, and it stops at -10.
     */
    int timer = 0;

    /**
     * Highlighted row of the two-row attack-style menu; onKeyTargetPicker starts the key sequence
     * when it is 0. It is copied into AttackRecord.position, and updateScene sets it to -1 or to
     * the position of the attack record being played.
     */
    public byte attackIndex = 0;

    /**
     * Set true when a key sequence ends in success. processTurnQueue also sets it at random for
     * enemy normal attacks whose position roll is 0.
     */
    public boolean victory;

    /**
     * Outward shift of the arrows beside the highlighted menu button; drawActionMenu steps it
     * through 0 to 5.
     */
    private int shakeOffset;

    /**
     * Frames counted by tickTimer in victory phase 100 and during the kill-all effect; when it
     * reaches 30 the ally animations are pinned to their last frame.
     */
    private int frameCount;

    /**
     * Button frame indices in display order. In the action menu, slot 1 is the highlighted button
     * and the key handlers rotate the array; in the attack-style menu it holds {6, 7}.
     */
    private int[] menuOrder;

    /**
     * True while the key-sequence mini-game replaces the fighter panel; paintScene turns it off
     * once the result banner finishes.
     */
    private boolean pressMode;

    /**
     * Blade-light animation that triggerMercyKill creates and tickKillAll releases when the effect
     * leaves the screen.
     */
    private Animation effect;

    /**
     * Frame of sequence 0 of effect. tickKillAll runs it past the last frame, then resets it to 0
     * and moves effectX.
     */
    private int effectFrame = 0;

    /**
     * Left x of the blade-light streaks. It starts at half the canvas width and grows by 40 after
     * each completed sweep.
     */
    private int effectX;

    /**
     * Enemy states stored by triggerMercyKill and restored by tickKillAll.
     */
    private int[] savedStates;

    /**
     * Six digits from 0 to 3 that the player must enter in order; onKeyTargetPicker fills them.
     * Key 2 or code -1 enters 0, key 4 or -3 enters 1, key 6 or -4 enters 2, and key 8 or -2
     * enters 3.
     */
    private int[] pressNumbers;

    /**
     * Per-digit result, parallel to pressNumbers: 0 means not yet entered, 1 entered correctly and
     * -1 entered wrongly. The value picks the image frame drawn for that digit.
     */
    private int[] pressStates;

    /**
     * Digit strip for the key sequence, loaded the first time paintScene draws press mode.
     */
    private Image pressDigitsImage;

    /**
     * Flash animation played over the digit at pressIndex, loaded on first use.
     */
    private Animation pressEffect;

    /**
     * Key-sequence result. It is 0 while the bar slides and keys count, 1 after the last digit is
     * entered correctly, and 2 after a wrong digit or a timeout. Any nonzero value shows the
     * banner and makes onKeyBattle drop keys.
     */
    private int pressState;

    /**
     * Number of mapped keys pressed in this sequence, minus one; it is the digit under the flash.
     * At -1 nothing has been pressed yet, so no flash is drawn.
     */
    private int pressIndex;

    /**
     * Frame of pressEffect. Each mapped key resets it to 0, so the flash restarts on the new
     * digit.
     */
    private int pressTick;

    /**
     * X of the bar fill image. updateScene adds slideSpeed on even frames and declares a timeout
     * when the fill reaches 10 pixels before the bar's right end.
     */
    private int slideX;

    /**
     * Pixels added to slideX on each move.
     */
    private int slideSpeed;

    /**
     * X that drives both pieces of the result banner. paintScene adds 10 on even frames until it
     * rests at half the width plus 29.
     */
    private int bannerX;

    /**
     * Top of the result banner, 90 pixels above the bottom of the canvas.
     */
    private int bannerY;

    /**
     * Success banner image, loaded the first time a sequence succeeds.
     */
    private Image successImage;

    /**
     * Failure banner image, loaded the first time a sequence fails or times out.
     */
    private Image failImage;

    /**
     * Even frames counted after the banner comes to rest; the sequence closes when the count
     * reaches 10.
     */
    private int bannerCount;

    /**
     * Full-width translucent strip, 20 pixels high, drawn behind tutorial tips and built on first
     * use.
     */
    private Image tipBanner;

    /**
     * X of the scrolling tip text. paintScene lowers it by 2 on each paint and resets it to
     * Ui.textStartX when the tip changes or has scrolled out to the left.
     */
    private int tipScroll;

    /**
     * Tip drawn on the previous paint, compared with the new tip to detect a change.
     */
    private String tipText;

    /**
     * Sets starting values only; images and animations are created lazily the first time they are
     * drawn. pressIndex starts at -1 so no flash appears before the first key.
     */
    public BattleScreen(GameState game, Ui canvas) {
        pressState = 0;
        pressIndex = -1;
        slideSpeed = 2;
        tipScroll = Ui.textStartX;
        tipText = "";

        this.game = game;
        this.canvas = canvas;
    }

    /**
     * Ends the running scripted event and starts the next one from the head of game.packetQueue.
     * If the queue is null or empty, currentPacket stays null, which the paint and key code treat
     * as no event in progress.
     */
    final void advanceEvent() {
        game.currentPacket = null;
        game.waiting = false;
        if (game.packetQueue != null && game.packetQueue.size() > 0) {
            game.currentPacket = (Packet) game.packetQueue.elementAt(0);
            game.packetQueue.removeElementAt(0);
            game.startPacket(game.currentPacket);
        }
    }

    /** Draws the battle screen: background, status rows, fighters, cursor, menus and hints. */
    final void paintScene(Graphics g) {
        // Saved so the frame drawn at the end of phase 1 uses the caller's color, since the fills
        // and images below change it.
        int savedColor = g.getColor();
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, GameState.display.getWidth(), GameState.display.getHeight());
        // ty is the vertical room for the fighter rows: 135, or 260 on screens taller than 300.
        // Outside phase 1, a short screen uses its full height, minus panelHeight in phases 8 and
        // 9 so the rows stay above the sliding panel.
        int ty = 135;
        if (GameState.display.getHeight() > 300) {
            ty = 260;
        }
        if (game.phase != 1) {
            if (GameState.display.getHeight() < 300) {
                ty = GameState.display.getHeight();
                if (game.phase == 8 || game.phase == 9) {
                    ty = GameState.display.getHeight() - game.panelHeight;
                }
            } else {
                ty = 260;
            }
        }
        // Allies are drawn at allyX minus their slide-in offset and enemies at enemyX plus theirs,
        // so nonzero offsets push allies left and enemies right, toward the screen edges.
        int allyX = game.rightMargin;
        int rowTop = 30;
        if (GameState.display.getHeight() > 300) {
            // On tall screens the first row starts lower: with ty at 260 it starts at 55 + 52 =
            // 107.
            rowTop = 55 + ty / 5;
        }
        int rowSpacing;
        // Row spacing splits ty among partySize rows, less 10, capped at 45. ty 135 with 3 rows
        // gives 35; with 2 rows it gives 57, capped to 45.
        if ((rowSpacing = ty / GameState.partySize - 10) > 45) {
            rowSpacing = 45;
        }
        // Parties of two or fewer start 30 pixels lower.
        if (GameState.partySize <= 2) {
            rowTop += 30;
        }
        int enemyX = GameState.display.getWidth() - game.rightMargin;
        int allyRowY = rowTop + game.allyRowOffset;
        int enemyRowY = rowTop + game.enemyRowOffset;

        // The background is centred horizontally at the top of the screen.
        if (ResourceHolder.cache == null) {
            if (game.backgroundImage != null) {
                g.drawImage(game.backgroundImage, (GameState.display.getWidth() - game.backgroundImage.getWidth()) / 2, 0, 0);
            }
        } else if (game.backgroundImage != null) {
            g.drawImage(game.backgroundImage, (GameState.display.getWidth() - game.backgroundImage.getWidth()) / 2, 0, 0);
        }

        // In phase 1, selectedIndex spans both rows. Below partySize it is an ally slot; from
        // partySize up it is an enemy slot offset by partySize, so with 3 per side index 4 is
        // enemies[1].
        Fighter selected = null;
        if (game.phase == 1) {
            if (game.selectedIndex < GameState.partySize) {
                selected = game.allies[game.selectedIndex];
            } else {
                selected = game.enemies[game.selectedIndex - GameState.partySize];
            }
        }

        // 画人物状态框
        int row = 0;
        // One status row per ally with statusShown above zero. Rows are placed by a counter of
        // drawn rows rather than by slot, so hidden allies leave no gap; row n sits at y = n *
        // (rowImage height + 5) + 10.
        for (int i = 0; i < game.allies.length; i++) {
            if (game.allies[i] != null && game.allies[i].statusShown > 0) {
                g.setClip(10, row * (game.rowImage.getHeight() + 5) + 10 + 3, 26, 11);
                g.drawImage(game.rowImage, 10, row * (game.rowImage.getHeight() + 5) + 10 + 3, 0);
                // 两位数字
                int number = game.allies[i].displayNumber;
                ImageUtil.drawFrame(canvas, g, game.digitImage, 43, row * (game.rowImage.getHeight() + 5) + 10, 13, 18, number / 10);
                ImageUtil.drawFrame(canvas, g, game.digitImage, 56, row * (game.rowImage.getHeight() + 5) + 10, 13, 18, number % 10);
                g.drawImage(game.levelImage, 72, row * (game.rowImage.getHeight() + 5) + 12, 0);
                // typeId 0 to 2 picks a slice of statusImage. The clip starts at x 95 and the
                // image is drawn at 95, 57 or 19, so image columns from 0, 38 or 76 show through;
                // other typeIds get no status label.
                switch (game.allies[i].typeId) {
                    case 0:
                        g.setClip(95, 13 + (game.rowImage.getHeight() + 5) * row, 25, 13);
                        g.drawImage(game.statusImage, 95, 13 + (game.rowImage.getHeight() + 5) * row, 0);
                        break;
                    case 1:
                        g.setClip(95, 13 + (game.rowImage.getHeight() + 5) * row, 25, 13);
                        g.drawImage(game.statusImage, 57, 13 + (game.rowImage.getHeight() + 5) * row, 0);
                        break;
                    case 2:
                        g.setClip(95, 13 + (game.rowImage.getHeight() + 5) * row, 42, 13);
                        g.drawImage(game.statusImage, 19, 13 + (game.rowImage.getHeight() + 5) * row, 0);
                        break;
                    default:
                        break;
                }
                row++;
            }
        }

        // Restores the full clip so the status-row clipping does not cut off the fighters.
        g.setClip(0, 0, canvas.getWidth(), canvas.getHeight());

        // Draw order decides overlap: while the actor is in state 1 or 6, enemies go first and
        // allies on top; otherwise the reverse. Painting also writes x, y, hpBarX, hpBarY and the
        // actor and target positions, so these fields follow the last paint.
        if (game.actor != null && (game.actor.state == 1 || game.actor.state == 6)) {
            // 战斗时：先画敌人再画我方
            for (int i = 0; i < game.enemies.length; i++) {
                if (game.enemies[i] != null) {
                    if (game.enemies[i] == selected) {
                        // Enemies stand at enemyX plus their slide offset minus the extra offset,
                        // with the sprite anchored 50 pixels below the row top and facing 1.
                        Fighter.drawFighter(game.enemies[i], g, Fighter.getAnimation(game.enemies[i].typeId, game), enemyX + game.enemyOffset[i] - game.enemyOffsetExtra[i], enemyRowY + rowSpacing * i + 50, 1);
                    } else {
                        Fighter.drawFighter(game.enemies[i], g, Fighter.getAnimation(game.enemies[i].typeId, game), enemyX + game.enemyOffset[i] - game.enemyOffsetExtra[i], enemyRowY + rowSpacing * i + 50, 1);
                    }
                    // hpBarX and hpBarY take the first two entries of the current frame's box from
                    // the fighter's animation.
                    game.enemies[i].hpBarX = Animation.getFrameBox(Fighter.getAnimation(game.enemies[i].typeId, game), game.enemies[i].animSeq, game.enemies[i].animFrame)[0];
                    game.enemies[i].hpBarY = Animation.getFrameBox(Fighter.getAnimation(game.enemies[i].typeId, game), game.enemies[i].animSeq, game.enemies[i].animFrame)[1];
                    // The stored x leaves out enemyOffsetExtra, and the stored y sits 5 pixels
                    // above the drawing anchor.
                    game.enemies[i].x = enemyX + game.enemyOffset[i];
                    game.enemies[i].y = enemyRowY + rowSpacing * i + 45;
                    // Records where the current target is drawn, including the extra offset, in
                    // targetX and targetY.
                    if (game.enemies[i] == game.target) {
                        game.targetX = enemyX + game.enemyOffset[i] - game.enemyOffsetExtra[i];
                        game.targetY = enemyRowY + rowSpacing * i + 50;
                    }
                }
            }
            // Allies mirror the enemy layout: allyX minus the slide offset plus the extra offset,
            // drawn facing -1. The actor's drawn position goes to actorX and actorY.
            for (int i = 0; i < game.allies.length; i++) {
                if (game.allies[i] != null) {
                    if (game.allies[i] == selected) {
                        Fighter.drawFighter(game.allies[i], g, Fighter.getAnimation(game.allies[i].typeId, game), allyX - game.allyOffset[i] + game.allyOffsetExtra[i], allyRowY + rowSpacing * i + 50, -1);
                    } else {
                        Fighter.drawFighter(game.allies[i], g, Fighter.getAnimation(game.allies[i].typeId, game), allyX - game.allyOffset[i] + game.allyOffsetExtra[i], allyRowY + rowSpacing * i + 50, -1);
                    }
                    game.allies[i].hpBarX = Animation.getFrameBox(Fighter.getAnimation(game.allies[i].typeId, game), game.allies[i].animSeq, game.allies[i].animFrame)[0];
                    game.allies[i].hpBarY = Animation.getFrameBox(Fighter.getAnimation(game.allies[i].typeId, game), game.allies[i].animSeq, game.allies[i].animFrame)[1];
                    game.allies[i].x = allyX - game.allyOffset[i];
                    game.allies[i].y = allyRowY + rowSpacing * i + 45;
                    if (game.allies[i] == game.actor) {
                        game.actorX = allyX - game.allyOffset[i] + game.allyOffsetExtra[i];
                        game.actorY = allyRowY + rowSpacing * i + 50;
                    }
                }
            }
            // 画动画效果
            if (game.actor != null && game.actor.state == 6 && game.actor.effect != null) {
                // The actor's and target's effects in state 6 are drawn after both rows so they
                // appear above the fighters.
                game.actor.effect.drawEffect(g);
            }
            if (game.target != null && game.target.state == 6 && game.target.effect != null) {
                game.target.effect.drawEffect(g);
            }
        } else {
            // 常规状态时：先画我方再画敌人
            for (int i = 0; i < game.allies.length; i++) {
                if (game.allies[i] != null) {
                    if (game.allies[i] == selected) {
                        Fighter.drawFighter(game.allies[i], g, Fighter.getAnimation(game.allies[i].typeId, game), allyX - game.allyOffset[i] + game.allyOffsetExtra[i], allyRowY + rowSpacing * i + 50, -1);
                    } else {
                        Fighter.drawFighter(game.allies[i], g, Fighter.getAnimation(game.allies[i].typeId, game), allyX - game.allyOffset[i] + game.allyOffsetExtra[i], allyRowY + rowSpacing * i + 50, -1);
                    }
                    game.allies[i].hpBarX = Animation.getFrameBox(Fighter.getAnimation(game.allies[i].typeId, game), game.allies[i].animSeq, game.allies[i].animFrame)[0];
                    game.allies[i].hpBarY = Animation.getFrameBox(Fighter.getAnimation(game.allies[i].typeId, game), game.allies[i].animSeq, game.allies[i].animFrame)[1];
                    game.allies[i].x = allyX - game.allyOffset[i];
                    game.allies[i].y = allyRowY + rowSpacing * i + 45;
                    if (game.allies[i] == game.actor) {
                        game.actorX = allyX - game.allyOffset[i] + game.allyOffsetExtra[i];
                        game.actorY = allyRowY + rowSpacing * i + 50;
                    }
                }
            }
            for (int i = 0; i < game.enemies.length; i++) {
                if (game.enemies[i] != null) {
                    if (game.enemies[i] == selected) {
                        Fighter.drawFighter(game.enemies[i], g, Fighter.getAnimation(game.enemies[i].typeId, game), enemyX + game.enemyOffset[i] - game.enemyOffsetExtra[i], enemyRowY + rowSpacing * i + 50, 1);
                    } else {
                        Fighter.drawFighter(game.enemies[i], g, Fighter.getAnimation(game.enemies[i].typeId, game), enemyX + game.enemyOffset[i] - game.enemyOffsetExtra[i], enemyRowY + rowSpacing * i + 50, 1);
                    }
                    game.enemies[i].hpBarX = Animation.getFrameBox(Fighter.getAnimation(game.enemies[i].typeId, game), game.enemies[i].animSeq, game.enemies[i].animFrame)[0];
                    game.enemies[i].hpBarY = Animation.getFrameBox(Fighter.getAnimation(game.enemies[i].typeId, game), game.enemies[i].animSeq, game.enemies[i].animFrame)[1];
                    game.enemies[i].x = enemyX + game.enemyOffset[i];
                    game.enemies[i].y = enemyRowY + rowSpacing * i + 45;
                    if (game.enemies[i] == game.target) {
                        game.targetX = enemyX + game.enemyOffset[i] - game.enemyOffsetExtra[i];
                        game.targetY = enemyRowY + rowSpacing * i + 50;
                    }
                }
            }
            if (game.actor != null && game.actor.state == 6 && game.actor.effect != null) {
                game.actor.effect.drawEffect(g);
            }
            if (game.target != null && game.target.state == 6 && game.target.effect != null) {
                game.target.effect.drawEffect(g);
            }
        }

        // Draw the selection cursor, the action menus and the fighter panel
        if (game.phase == 1) {
            // Phase 1 draws the cursor, menus, key-sequence display or fighter panel. Screen 88 is
            // the target picker opened by startCommand: the cursor marks selectedUnit on the
            // chosen side and the method returns, so this call draws no tips, overlay or event
            // frames.
            if (GameState.screenId == 88) {
                if (!game.targetEnemies) {
                    Animation ani = Fighter.getAnimation(game.allies[game.selectedUnit].typeId, game);
                    int[] box = Animation.getFrameBox(ani, game.allies[game.selectedUnit].animSeq, game.allies[game.selectedUnit].animFrame);
                    int cursorX = allyX + 15;
                    // The cursor sits 10 pixels above the middle of the fighter's frame. With a
                    // row top of 60, unit 1, spacing 35 and box[1] of 40, it lands at 60 + 35 + 50
                    // - 20 - 10 = 115.
                    int cursorY = allyRowY + game.selectedUnit * rowSpacing + 50 - box[1] / 2 - 10;
                    // 画角色选择光标
                    ImageUtil.drawRegion(g, GameState.cursorImage, 0, 0, GameState.cursorImage.getWidth(), GameState.cursorImage.getHeight(), 2, cursorX, cursorY, 0);
                    return;
                }
                Animation ani = Fighter.getAnimation(game.enemies[game.selectedUnit].typeId, game);
                int[] box = Animation.getFrameBox(ani, game.enemies[game.selectedUnit].animSeq, game.enemies[game.selectedUnit].animFrame);
                // The enemy cursor subtracts frameTick / 6 % 2 << 1, which is 0 or 2 and switches
                // every six frames, so it bobs by two pixels.
                int cursorX = enemyX - 15 - 20;
                int cursorY = enemyRowY + game.selectedUnit * rowSpacing + 50 - box[1] / 2 - 10;
                // 画敌人选择光标
                ImageUtil.drawRegion(g, GameState.cursorImage, 0, 0, GameState.cursorImage.getWidth(), GameState.cursorImage.getHeight(), 0, cursorX - (GameState.frameTick / 6 % 2 << 1), cursorY, 0);
                return;
            }
            // This cursor tracks selectedIndex on either row, using the same row-to-y rule as the
            // target cursor.
            Fighter current;
            int[] box;
            if (game.selectedIndex < GameState.partySize) {
                Animation ani = Fighter.getAnimation(game.allies[game.selectedIndex].typeId, game);
                current = game.allies[game.selectedIndex];
                box = Animation.getFrameBox(ani, current.animSeq, current.animFrame);
            } else {
                Animation ani = Fighter.getAnimation(game.enemies[game.selectedIndex - GameState.partySize].typeId, game);
                current = game.enemies[game.selectedIndex - GameState.partySize];
                box = Animation.getFrameBox(ani, current.animSeq, current.animFrame);
            }
            int cursorX;
            int cursorY;
            int transform;
            if (game.selectedIndex < GameState.partySize) {
                // The ally cursor sits right of allyX with transform 2 and bobs only while no menu
                // is open. The enemy cursor sits left of enemyX with transform 0.
                cursorX = allyX + 10 + (!game.subMenuOpen && !game.pickingTarget ? GameState.frameTick / 6 % 2 << 1 : 0);
                cursorY = allyRowY + game.selectedIndex * rowSpacing + 50 - box[1] / 2 - 10;
                transform = 2;
            } else {
                cursorX = enemyX - 15 - 10 - (!game.subMenuOpen && !game.pickingTarget ? GameState.frameTick / 6 % 2 << 1 : 0);
                cursorY = enemyRowY + (game.selectedIndex - GameState.partySize) * rowSpacing + 50 - box[1] / 2 - 10;
                transform = 0;
            }

            // The cursor is hidden while a menu is open or the key sequence is running.
            if (!game.subMenuOpen && !game.pickingTarget && !pressMode) {
                ImageUtil.drawRegion(g, GameState.cursorImage, 0, 0, GameState.cursorImage.getWidth(), GameState.cursorImage.getHeight(), transform, cursorX, cursorY, 0);
            }

            // The action menu opens 40 pixels above the cursor and the attack-style menu 20 above.
            // Screen 103, the kill-all effect, shows neither.
            if (game.selectedIndex < GameState.partySize && game.subMenuOpen && GameState.screenId != 103) {
                // 画角色菜单框
                drawActionMenu(g, cursorX + 20, cursorY - 40);
            }

            if (game.pickingTarget && GameState.screenId != 103) {
                // 画战斗选项菜单框
                drawActionMenu(g, cursorX + 20, cursorY - 20);
            }

            // 平a按圈模式
            if (pressMode) {
                // The key-sequence display shows the digits along the bottom, a flash on the last
                // pressed digit, the time bar while running and the result banner afterward.
                if (pressDigitsImage == null) {
                    pressDigitsImage = ImageUtil.loadImage(pressDigitsImage, "/attack/shuzi2.png");
                }
                if (pressEffect == null) {
                    pressEffect = new Animation("/attack/pressEffect.ani");
                }

                // 画底部数字
                int totalDigit = pressNumbers.length;
                int digitWidth = 13, digitHeight = 18, spacing = 8;
                // Digits are 13 wide with 8-pixel gaps and centred: on a 240-wide canvas six
                // digits take 78 + 40 = 118, so startX is 61. The draw x below, j * 13 + (j << 3),
                // uses the same 21-pixel pitch.
                int startX = (canvas.getWidth() - totalDigit * digitWidth - spacing * (totalDigit - 1)) / 2;
                int startY = canvas.getHeight() - digitHeight - 30;

                for (int j = 0; j < totalDigit; j++) {
                    // Shift binds looser than +, so this is (number + 1) * 2. Pending digits use
                    // frames 2, 4, 6 or 8, correct ones frames 10 to 13, and wrong ones frames 14
                    // to 17.
                    int digitIndex = pressNumbers[j] + 1 << 1;
                    if (pressStates[j] == 0) {// 初始状态
                        ImageUtil.drawFrame(canvas, g, pressDigitsImage, startX + j * digitWidth + (j << 3), startY, digitWidth, digitHeight, digitIndex);
                    } else if (pressStates[j] == 1) {// 正确状态
                        ImageUtil.drawFrame(canvas, g, pressDigitsImage, startX + j * digitWidth + (j << 3), startY, digitWidth, digitHeight, 10 + pressNumbers[j]);
                    } else if (pressStates[j] == -1) {// 错误状态
                        ImageUtil.drawFrame(canvas, g, pressDigitsImage, startX + j * digitWidth + (j << 3), startY, digitWidth, digitHeight, 14 + pressNumbers[j]);
                    }
                }

                // 闪光动画效果
                if (pressState != 2 && pressIndex >= 0) {
                    // The flash advances on two of every four frames and stops after its last
                    // frame. It is hidden once the sequence has failed.
                    if (GameState.frameTick / 2 % 2 == 0) {
                        pressTick++;
                    }
                    if (pressTick < Animation.getFrameLength(pressEffect, 0)) {
                        Animation.drawAnimation(pressEffect, g, startX + pressIndex * digitWidth + (pressIndex << 3) + 7, startY + 15, 0, pressTick, false);
                    }
                }

                // 画滑杆图
                if (pressState == 0) {
                    // The time bar and its fill are drawn only while keys still count.
                    g.drawImage(game.barImage, (canvas.getWidth() - game.barImage.getWidth()) / 2, canvas.getHeight() - game.barImage.getHeight() - 10, 0);
                    g.drawImage(game.barFillImage, slideX, canvas.getHeight() - game.barImage.getHeight() - 10, 0);
                }

                // 画成功与失败图像
                if (pressState != 0) {
                    // bannerX grows by 10 on even frames until it rests at half the width plus 29,
                    // and then ten more even frames pass before the sequence closes. On a 240-wide
                    // canvas the rest point is 149, reached after 15 moves.
                    boolean isSuccess = pressState == 1;
                    bannerY = canvas.getHeight() - 90;
                    boolean isEnd = false;
                    if (GameState.frameTick % 2 == 0) {
                        bannerX += 10;
                        if (bannerX >= canvas.getWidth() / 2 + 29) {
                            bannerX = canvas.getWidth() / 2 + 29;
                            bannerCount++;
                            if (bannerCount >= 10) {
                                isEnd = true;
                            }
                        }
                    }

                    // 成功
                    if (isSuccess) {
                        if (successImage == null) {
                            successImage = ImageUtil.loadImage(successImage, "/attack/chenggong.png");
                        }
                        // Two clipped copies form the banner. Columns from 29 onward slide in from
                        // the left and end at bannerX, while the first 29 columns slide in from
                        // the right, starting at width minus bannerX.
                        g.setClip(bannerX - (successImage.getWidth() - 29), bannerY, successImage.getWidth() - 29, successImage.getHeight());
                        g.drawImage(successImage, bannerX - successImage.getWidth(), bannerY, 0);
                        g.setClip(canvas.getWidth() - bannerX, bannerY, 29, successImage.getHeight());
                        g.drawImage(successImage, canvas.getWidth() - bannerX, bannerY, 0);
                    }
                    // 失败
                    else {
                        if (failImage == null) {
                            failImage = ImageUtil.loadImage(failImage, "/attack/shibai.png");
                        }
                        g.setClip(bannerX - (failImage.getWidth() - 29), bannerY, failImage.getWidth() - 29, failImage.getHeight());
                        g.drawImage(failImage, bannerX - failImage.getWidth(), bannerY, 0);
                        g.setClip(canvas.getWidth() - bannerX, bannerY, 29, failImage.getHeight());
                        g.drawImage(failImage, canvas.getWidth() - bannerX, bannerY, 0);
                    }

                    // 结束按键模式，提交普通攻击
                    if (isEnd) {
                        // Closing the banner submits the normal attack through finishAction
                        // whether or not the sequence succeeded; only success sets victory.
                        pressMode = false;
                        if (pressState == 1) {
                            victory = true;
                        }
                        finishAction(0, game.targetEnemies);
                        pressState = 0;
                    }
                }
            } else {
                // Outside press mode, the highlighted fighter's panel is shown.
                game.drawFighterPanel(g, current);
            }

            g.setColor(savedColor);
            // The frame is drawn while the action menu is open and no key sequence is running.
            if (!pressMode && game.subMenuOpen) {
                GameState.drawFrame(g, true, true);
            }

        } else if (game.phase == 8 || game.phase == 9) {
            // Phases 8 and 9 show only the dark panel at its current slide height.
            GameState.drawDarkPanel(g, 0, GameState.display.getHeight() - game.panelHeight, GameState.display.getWidth(), game.panelHeight, true);
        } else if (game.phase == 2 && game.actor != null) {
            if (game.actor.state != 1) {
                game.panelHeight -= 6;
                if (game.panelHeight <= 0) {
                    game.panelHeight = 0;
                }
            } else {
                game.panelHeight += 6;
                if (game.panelHeight >= game.panelMaxHeight) {
                    game.panelHeight = game.panelMaxHeight;
                }
            }
            if (game.panelHeight != 0 || game.actor.state == 1) {
                GameState.drawPanel(g, 0, GameState.display.getHeight() - game.panelHeight,
                        GameState.display.getWidth(), game.panelHeight, true);
                if (game.panelHeight == game.panelMaxHeight) {
                    game.drawFighterPanel(g, game.actor);
                }
            }
        }

        // 教学模式提示
        if (GameState.introStep == 0) {
            // Tutorial tips run while introStep is 0, and tipScroll moves 2 pixels per paint even
            // when no tip is drawn.
            tipScroll -= 2;
            if (game.phase == 1 && game.playerTurn) {
                if (tipBanner == null) {
                    tipBanner = ImageUtil.createTranslucentImage(canvas.getWidth(), 20, 0x88);
                }

                String text = "";
                // Tip priority: the attack-style menu first, then a running key sequence, then
                // ally selection with no menu open, then the highlighted action-menu button.
                if (game.pickingTarget) {
                    text = "\u8bf7\u9009\u62e9\u653b\u51fb\u65b9\u5f0f\u5bf9\u654c\u4eba\u8fdb\u884c\u653b\u51fb\uff01";
                } else if (pressMode && pressState == 0) {
                    text = "\u8bf7\u4f9d\u6b21\u6309\u7167\u5c4f\u5e55\u6240\u51fa\u6570\u5b57\uff0c\u8fdb\u884c\u6309\u952e\uff0c\u89c4\u5b9a\u65f6\u95f4\u5b8c\u6210\u6240\u6709\u6570\u5b57\u6309\u952e\uff0c\u4fbf\u53ef\u5bf9\u654c\u4eba\u8fdb\u884c\u6301\u7eed\u653b\u51fb\uff01";
                } else if (!game.subMenuOpen) {
                    if (game.selectedIndex < GameState.partySize) {
                        text = "\u8bf7\u9009\u62e9\u6240\u8981\u653b\u51fb\u7684\u89d2\u8272\uff01";
                    }
                } else {
                    // menuOrder[1] is the highlighted action; these case values follow the label
                    // order set in openActionMenu.
                    switch (menuOrder[1]) {
                        case 0:
                            text = "\u8bf7\u8fdb\u884c\u9009\u62e9\u5bf9\u654c\u4eba\u53d1\u52a8\u666e\u901a\u653b\u51fb\uff01";
                            break;
                        case 1:
                            text = "\u8bf7\u8fdb\u884c\u9009\u62e9\u5bf9\u654c\u4eba\u53d1\u52a8\u9b54\u6cd5\u653b\u51fb\uff01";
                            break;
                        case 2:
                            text = "\u8bf7\u8fdb\u884c\u9009\u62e9\u6765\u4f7f\u7528\u9053\u5177\uff01";
                            break;
                        case 3:
                            text = "\u8bf7\u8fdb\u884c\u9009\u62e9\u6765\u67e5\u770b\u89d2\u8272\u5f53\u524d\u72b6\u6001\uff01";
                            break;
                        case 4:
                            text = "\u654c\u4eba\u7b49\u7ea7\u8fc7\u9ad8\uff0c\u6218\u6597\u56f0\u96be\uff0c\u53ef\u9009\u62e9\u5149\u73af\u5bf9\u6240\u6709\u654c\u4eba\u8fdb\u884c\u706d\u7edd\uff01";
                            break;
                        case 5:
                            text = "\u82e5\u60f3\u9000\u51fa\u8be5\u573a\u6218\u6597\uff0c\u53ef\u9009\u62e9\u9003\u8dd1\u8131\u79bb\u8be5\u573a\u6218\u6597\uff01";
                            break;
                        default:
                            break;
                    }
                }

                // A changed tip restarts from Ui.textStartX instead of continuing the old scroll.
                if (!tipText.equals(text)) {
                    tipScroll = Ui.textStartX;
                }
                tipText = text;

                if (text != "") {
                    // Once the text has scrolled fully past the left edge, it starts over.
                    if (tipScroll < -Ui.font.stringWidth(text)) {
                        tipScroll = Ui.textStartX;
                    }

                    // The text scrolls right to left over the strip at y 20, drawn with colours
                    // 0xffffff and 0xff0404.
                    g.drawImage(tipBanner, 0, 20, 0);

                    GameState.drawText(g, text, tipScroll, 22, 0xffffff, 0xff0404);
                }
            }
        }

        // The global overlay goes above the scene but beneath the event overlays.
        if (GameState.overlay != null) {
            game.drawOverlay(g);
        }

        // Draw the notice, confirm label or highlight frame of the running event
        if (game.currentPacket != null) {
            // The drawing functions may alter the color
            int prevColor = g.getColor();
            switch (game.currentPacket.type) {
                // Type 1 shows game.notice centred in a dark box at y 70 with 20 pixels of padding
                // each side. The text blinks, visible for 6 of every 12 frames; with no notice the
                // method returns here.
                case 1: {
                    if (game.notice != null) {
                        int boxLeft = (canvas.getWidth() - Ui.font.stringWidth(game.notice) - 40) / 2;
                        GameState.drawDarkPanel(g, boxLeft, 70, Ui.font.stringWidth(game.notice) + 40, Ui.font.getHeight() + 20, true);
                        g.setColor(0xffff00);
                        if (GameState.frameTick % 12 < 6) {
                            g.drawString(game.notice, boxLeft + 20, 80, 0);
                        }
                        break;
                    }
                    return;
                }

                // Type 2 shows confirmLabel centred in a dark bar at y 50.
                case 2: {
                    g.setColor(0xffff00);
                    GameState.drawDarkPanel(g, 50, 50, canvas.getWidth() - 100, Ui.font.getHeight() + 10, true);
                    g.drawString(game.confirmLabel, (canvas.getWidth() - Ui.font.stringWidth(game.confirmLabel)) / 2, 55, 0);
                    break;
                }

                // Type 4 draws three nested rounded rectangles, each inset by one pixel, giving a
                // 3-pixel red frame at the animated rect.
                case 4:
                    g.setColor(0xff0000);
                    g.drawRoundRect(rect[0], rect[1], rect[2], rect[3], 5, 5);
                    g.drawRoundRect(rect[0] + 1, rect[1] + 1, rect[2] - 2, rect[3] - 2, 5, 5);
                    g.drawRoundRect(rect[0] + 2, rect[1] + 2, rect[2] - 4, rect[3] - 4, 5, 5);
                    break;

                default:
                    break;
            }
            g.setColor(prevColor);
        }
    }

    // 处理脚本执行进度
    private void handleEventKey(int key) {
        // Lets the running event see the key first; each case decides whether game.waiting stays
        // set. Types 0, 4, 5 and 6 reach the dispatchKey call at the end, types 1 and 2 dispatch
        // on their own, and other types return without dispatching.
        switch (game.currentPacket.type) {
            case 0:
                // Type 0 skips the message text, and the key is still dispatched.
                game.skipMessage();
                break;

            case 1: {
                // Type 1 ends the wait on its expected key, on key 5 or on code -6. The second
                // test also accepts keys 2, 4, 8 and 6 for expected codes -1, -3, -2 and -4.
                // Setting expectedKey to 0 lets onKeyBattle and onKeyTargetPicker finish the
                // event.
                if (key == game.expectedKey || key == Canvas.KEY_NUM5 || key == -6) {
                    game.expectedKey = 0;
                    game.waiting = false;
                }
                if (game.expectedKey == -1 && key == Canvas.KEY_NUM2 || game.expectedKey == -3 && key == Canvas.KEY_NUM4
                        || game.expectedKey == -2 && key == Canvas.KEY_NUM8 || game.expectedKey == -4 && key == Canvas.KEY_NUM6) {
                    game.expectedKey = 0;
                    game.waiting = false;
                }
                game.dispatchKey(key);
                return;
            }

            case 2: { // 退出战斗询问！
                // In phase 8, type 2 passes keys straight through.
                if (game.phase == 8) {
                    game.dispatchKey(key);
                    return;
                }

                game.waiting = false;
                // Otherwise the wait clears, but codes -6, -5 and key 5 keep it while menuLabels
                // is null or the highlighted label differs from confirmLabel. The event therefore
                // ends on a confirm only when the named choice is highlighted.
                if ((key == -6 || key == -5 || key == Canvas.KEY_NUM5)
                        && (game.menuLabels == null || !game.menuLabels[menuOrder[1]].equals(game.confirmLabel))) {
                    game.waiting = true;
                }
                game.dispatchKey(key);
                return;
            }

            case 4: {
                // Type 4 keeps waiting; updateScene ends it once rect has finished moving.
                game.waiting = true;
                break;
            }

            case 5: {
                // Type 5 keeps waiting while timer is zero or less.
                game.waiting = false;
                if (timer <= 0) {
                    game.waiting = true;
                }
                break;
            }

            case 6: {
                // Type 6 releases the wait.
                game.waiting = false;
                break;
            }

            default:
                return;
        }

        game.dispatchKey(key);
    }

    /** Event record type for attack actions. */
    private static final int EVENT_ATTACK = 1;

    /** Whether a fighter is able to act this round (accounts for ailments). */
    private static boolean canActNow(Fighter f) {
        // A fighter with no ailment can act. allActed, onKeyBattle, processTurnQueue and the idle
        // animation all use this test.
        if (f.ailment == null) {
            return true;
        }
        // Ailment types 2 and 4 block taking an action
        return f.ailment.type != 2 && f.ailment.type != 4;
    }

    /** Whether every living unit in a battle row has already acted. */
    private boolean allActed(Fighter[] battleRow) {
        // A row counts as done when no slot holds a fighter that is alive, has not acted and can
        // act. Fighters blocked by ailments 2 and 4 therefore do not hold the turn open, and an
        // empty row counts as done.
        for (int i = 0; i < battleRow.length; i++) {
            if (battleRow[i] != null
                    && battleRow[i].alive
                    && !battleRow[i].acted
                    && canActNow(battleRow[i])) {
                return false;
            }
        }
        return true;
    }

    private void drawActionMenu(Graphics g, int x, int y) {
        // shakeOffset rises on two of every four frames and wraps from 6 to 0, so the arrows drift
        // outward by up to 5 pixels.
        if (GameState.frameTick / 2 % 2 == 0) {
            shakeOffset++;
        }
        if (shakeOffset > 5) {
            shakeOffset = 0;
        }

        int ty = y;
        // On the target-picker screen 88, no buttons are drawn.
        if (GameState.screenId != 88) {
            // The action menu shows menuOrder slots 0 to 2 with slot 1 highlighted. The
            // attack-style menu shows its two rows with row attackIndex highlighted.
            int itemCount = 3;
            if (game.pickingTarget) {
                itemCount = 2;
            }

            // Highlighted rows are 60 by 26 and start 4 pixels to the left; plain rows are 56 by
            // 24. ty grows by each drawn height, so from y 100 the action menu rows start at 100,
            // 124 and 150.
            for (int i = 0; i < itemCount; i++) {
                // 选择攻击方式是平A
                if (game.pickingTarget) {
                    if (attackIndex == i) {
                        // Arrows flank the highlighted button, centred on its 26-pixel height,
                        // with the left one drawn with transform 2.
                        ImageUtil.drawRegion(
                                g, game.cursorArrow, 0, 0, game.cursorArrow.getWidth(), game.cursorArrow.getHeight(),
                                2, x - 4 - game.cursorArrow.getWidth() + 2 - shakeOffset, ty + (26 - game.cursorArrow.getHeight()) / 2, 0);
                        ImageUtil.drawRegion(
                                g, game.cursorArrow, 0, 0, game.cursorArrow.getWidth(), game.cursorArrow.getHeight(),
                                0, x + 55 + shakeOffset, ty + (26 - game.cursorArrow.getHeight()) / 2, 0);

                        ImageUtil.drawFrame(canvas, g, game.menuButtonSelected, x - 4, ty, 60, 26, menuOrder[i]);
                        ty += 26;
                    } else {
                        ImageUtil.drawFrame(canvas, g, game.menuButton, x, ty, 56, 24, menuOrder[i]);
                        // 其他行高
                        ty += 24;
                    }
                } else if (i == 1) {
                    ImageUtil.drawFrame(canvas, g, game.menuButtonSelected, x - 4, ty, 60, 26, menuOrder[i]);

                    ImageUtil.drawRegion(
                            g, game.cursorArrow, 0, 0, game.cursorArrow.getWidth(), game.cursorArrow.getHeight(),
                            2, x - 4 - game.cursorArrow.getWidth() + 2 - shakeOffset, ty + (26 - game.cursorArrow.getHeight()) / 2, 0);

                    ImageUtil.drawRegion(
                            g, game.cursorArrow, 0, 0, game.cursorArrow.getWidth(), game.cursorArrow.getHeight(),
                            0, x + 55 + shakeOffset, ty + (26 - game.cursorArrow.getHeight()) / 2, 0);

                    ty += 26;
                } else {
                    ImageUtil.drawFrame(canvas, g, game.menuButton, x, ty, 56, 24, menuOrder[i]);
                    // 其他行高
                    ty += 24;
                }
            }
        }
        // Clears the button clipping before later drawing.
        ImageUtil.resetClip(g);
    }

    /** Renders the target-selection title bar and the picked fighter's panel. */
    final void paintTargetPicker(Graphics g) {
        // The scene draws the cursor for screen 88 and returns; the title bar and the picked
        // fighter's panel then go on top.
        paintScene(g);
        int savedColor = g.getColor();
        int w = canvas.getWidth();
        int fh = Ui.font.getHeight();
        GameState.drawHeaderPanel(g, 0, 0, w, fh + 10);
        g.setColor(255, 255, 255);
        String title = "\u8bf7\u9009\u62e9\u76ee\u6807";
        g.drawString(title, (w - Ui.font.stringWidth(title)) / 2, 5, 0);
        g.setColor(savedColor);

        // selectedUnit indexes the enemy row or the ally row, depending on targetEnemies.
        if (game.targetEnemies) {
            game.drawFighterPanel(g, game.enemies[game.selectedUnit]);
            return;
        }
        game.drawFighterPanel(g, game.allies[game.selectedUnit]);
    }

    /** Starts sliding the panel up (phase 8). */
    private void beginPanelSlide() {
        // updateScene grows the panel by 6 per frame and calls selectFirstAlly when it reaches
        // panelMaxHeight.
        game.phase = 8;
        game.panelHeight = 0;
    }

    /** Leaves the selection phase through phase 9, otherwise switches to the fight phase. */
    final void enterFightPhase(int next) {
        // From phase 1 the switch goes through phase 9 with the panel at full height. On the next
        // frame, updateScene turns phase 9 into afterSlideState, here 2.
        if (game.phase == 1) {
            game.phase = 9;
            game.panelHeight = game.panelMaxHeight;
            game.afterSlideState = 2;
            return;
        }
        game.phase = 2;
    }

    /** Advances the story counter after a won battle and hands out its rewards. */
    private void playStoryStep() {
        // Each call raises introStep. At the steps below it shows talk[1] entries k and k + 1,
        // sets entry k + 3 to true, adds gold or points and queues spawn events. The first win
        // moves the step from 0 to 1, which ends the tutorial tips.
        String[][] talk = game.introTexts;

        if (++GameState.introStep == 1) {
            GameState.showIntro(talk[1][0], talk[1][1], null);
            talk[1][3] = "true";
            GameState.gold += 500L;
        } else if (GameState.introStep == 5) {
            GameState.showIntro(talk[1][4], talk[1][5], null);
            talk[1][7] = "true";
            SpawnEvent spawn = new SpawnEvent(game, 2, 60);
            game.queueSpawn(spawn);
            // The same SpawnEvent object is queued five times.
            SpawnEvent spawn1 = new SpawnEvent(game, 400, 1);
            game.queueSpawn(spawn1);
            game.queueSpawn(spawn1);
            game.queueSpawn(spawn1);
            game.queueSpawn(spawn1);
            game.queueSpawn(spawn1);
        } else if (GameState.introStep == 10) {
            GameState.showIntro(talk[1][8], talk[1][9], null);
            talk[1][11] = "true";
            GameState.gold += 800L;
            SpawnEvent spawn = new SpawnEvent(game, 502, 60);
            game.queueSpawn(spawn);
        } else if (GameState.introStep == 20) {
            GameState.showIntro(talk[1][12], talk[1][13], null);
            talk[1][15] = "true";
            GameState.gold += 1000L;
            SpawnEvent spawn = new SpawnEvent(game, 603, 60);
            game.queueSpawn(spawn);
            SpawnEvent spawn1 = new SpawnEvent(game, 704, 60);
            game.queueSpawn(spawn1);
        } else if (GameState.introStep == 30) {
            GameState.showIntro(talk[1][16], talk[1][17], null);
            talk[1][19] = "true";
            GameState.gold += 1500L;
            SpawnEvent spawn = new SpawnEvent(game, 206, 60);
            game.queueSpawn(spawn);
            SpawnEvent spawn1 = new SpawnEvent(game, 408, 1);
            game.queueSpawn(spawn1);
            game.queueSpawn(spawn1);
            game.queueSpawn(spawn1);
            game.queueSpawn(spawn1);
            game.queueSpawn(spawn1);
        } else if (GameState.introStep == 45) {
            GameState.showIntro(talk[1][20], talk[1][21], null);
            talk[1][23] = "true";
            GameState.gold += 1800L;
            SpawnEvent spawn = new SpawnEvent(game, 106, 60);
            game.queueSpawn(spawn);
            SpawnEvent spawn1 = new SpawnEvent(game, 6, 60);
            game.queueSpawn(spawn1);
        } else if (GameState.introStep == 55) {
            GameState.showIntro(talk[1][24], talk[1][25], null);
            talk[1][27] = "true";
            GameState.points += 100;
            SpawnEvent spawn = new SpawnEvent(game, 403, 1);
            game.queueSpawn(spawn);
            SpawnEvent spawn1 = new SpawnEvent(game, 409, 1);
            game.queueSpawn(spawn1);
            game.queueSpawn(spawn1);
            game.queueSpawn(spawn1);
            game.queueSpawn(spawn1);
            game.queueSpawn(spawn1);
            SpawnEvent spawn2 = new SpawnEvent(game, 402, 1);
            game.queueSpawn(spawn2);
            game.queueSpawn(spawn2);
            game.queueSpawn(spawn2);
            game.queueSpawn(spawn2);
            game.queueSpawn(spawn2);
        } else if (GameState.introStep == 65) {
            GameState.showIntro(talk[1][28], talk[1][29], null);
            talk[1][31] = "true";
            GameState.points += 200;
            SpawnEvent spawn = new SpawnEvent(game, 214, 60);
            game.queueSpawn(spawn);
            SpawnEvent spawn1 = new SpawnEvent(game, 714, 60);
            game.queueSpawn(spawn1);
        } else if (GameState.introStep == 80) {
            GameState.showIntro(talk[1][32], talk[1][33], null);
            talk[1][35] = "true";
            GameState.points += 400;
            SpawnEvent spawn = new SpawnEvent(game, 114, 60);
            game.queueSpawn(spawn);
            SpawnEvent spawn1 = new SpawnEvent(game, 613, 60);
            game.queueSpawn(spawn1);
        } else if (GameState.introStep == 100) {
            GameState.showIntro(talk[1][36], talk[1][37], null);
            talk[1][39] = "true";
            GameState.points += 800;
            SpawnEvent spawn = new SpawnEvent(game, 14, 60);
            game.queueSpawn(spawn);
            SpawnEvent spawn1 = new SpawnEvent(game, 514, 60);
            game.queueSpawn(spawn1);
        }

        // Phase 100 plays the victory: updateScene runs tickTimer for 30 frames and then calls
        // beginRound.
        game.phase = 100;

        // Living allies switch to the last sequence of their animation.
        for (int i = 0; i < game.allies.length; i++) {
            // 设置胜利动画
            if (game.allies[i] != null && game.allies[i].alive) {
                game.allies[i].animSeq = Animation.getSequenceCount(Fighter.getAnimation(game.allies[i].typeId, game)) - 1;
            }
        }

        // A bonus of randomInt(random, 5) + 1 is kept in Fighter.lastRoll and added to points.
        Fighter.lastRoll = ImageUtil.randomInt(GameState.random, 5) + 1;

        GameState.points += Fighter.lastRoll;
    }

    private void tickTimer() {
        // Every sixth frame, each living ally steps one frame forward in its current sequence,
        // then holds on the last frame.
        frameCount++;

        for (int i = 0; i < game.allies.length; i++) {
            if (game.allies[i] != null && game.allies[i].alive) {
                int len = Fighter.getAnimation(game.allies[i].typeId, game).frames[game.allies[i].animSeq].length;
                if (frameCount % 6 == 0 && game.allies[i].animFrame < len - 1) {
                    game.allies[i].animFrame++;
                }
            }
        }
    }

    /**
     * Per-frame update. It first advances the running event and stops there while game.waiting is
     * set; otherwise it runs the phase machine and then the idle animations.
     */
    final void updateScene() {
        if (game.currentPacket != null) {
            switch (game.currentPacket.type) {
                case 0:
                    // updateScene steps type 0 messages through finishMessage on each frame.
                    game.finishMessage();
                    break;

                case 4: {
                    if (lerpSteps == 1) {
                        for (byte i = 0; i < 4; i++) {
                            rect[i] = rect[i + 4];
                        }
                    } else {
                        for (byte i = 0; i < 4; i++) {
                            rect[i] += (rect[i + 4] - rect[i]) / lerpSteps;
                        }
                    }

                    // At zero the frame has reached its target and the next event starts.
                    lerpSteps--;
                    if (lerpSteps == 0) {
                        advanceEvent();
                    }
                    break;
                }

                case 5: {
                    // Type 5 ends once timer is zero or less, clamping it to 0.
                    if (timer <= 0) {
                        timer = 0;
                        advanceEvent();
                    }
                    break;
                }

                case 6:
                    // Type 6 ends on the frame after it starts.
                    advanceEvent();
                    break;

                // Builds one tip event per press number, each expecting that number's key: 0
                // expects -1, 1 expects -3, 2 expects -4 and 3 expects -2. This is the same
                // mapping onKeyBattle uses in press mode.
                case 7: {
                    int j = pressNumbers.length;
                    for (byte i = 0; i < j; i++) {
                        int tipKey = -1;
                        if (pressNumbers[j - 1 - i] == 0) {
                            tipKey = -1;
                        } else if (pressNumbers[j - 1 - i] == 1) {
                            tipKey = -3;
                        } else if (pressNumbers[j - 1 - i] == 2) {
                            tipKey = -4;
                        } else if (pressNumbers[j - 1 - i] == 3) {
                            tipKey = -2;
                        }

                        TipEvent temp = new TipEvent(1, "\u8bf7\u6309\u4e0b\u9762\u6570\u5b57\u63d0\u793a\u6309\u952e", tipKey);
                        // Inserting at the front while walking from the last digit back leaves the
                        // tips in pressNumbers order. For digits 2, 0, 3 the queue starts with
                        // tips for -4, -1 and -2, and advanceEvent starts the first.
                        game.packetQueue.insertElementAt(temp, 0);
                    }
                    advanceEvent();
                    break;
                }
                default:
                    break;
            }
        }

        // While an event waits, phases, slides and idle animations stay frozen.
        if (game.waiting) {
            return;
        }

        // startTurn runs once per entry into phase 1, guarded by turnStarted.
        if (game.phase == 1 && !game.turnStarted) {
            game.startTurn();
        }

        // 平A按键模式的滑杆
        if (pressMode && pressState == 0) {
            // The bar moves slideSpeed pixels on even frames. With a 240-wide canvas and a
            // 200-wide bar it starts at 25 and stops at 210, about 93 moves or 185 frames.
            if (GameState.frameTick % 2 == 0) {
                slideX += slideSpeed;
                if (slideX >= (canvas.getWidth() - game.barImage.getWidth()) / 2 + game.barImage.getWidth() - 10) {
                    slideX = (canvas.getWidth() - game.barImage.getWidth()) / 2 + game.barImage.getWidth() - 10;
                    pressState = 2;// 超时，跳出平A按圈模式
                }
            }
        }

        // After 30 counted frames the allies are pinned to their last frame, the counter resets
        // and beginRound starts the next round. Phase 100 skips the rest of the update, idle
        // animations included.
        if (game.phase == 100) {
            tickTimer();
            if (frameCount == 30) {
                for (int i = 0; i < game.allies.length; i++) {
                    if (game.allies[i] != null) {
                        int len = Fighter.getAnimation(game.allies[i].typeId, game).frames[game.allies[i].animSeq].length;
                        game.allies[i].animFrame = len - 1;
                    }
                }
                frameCount = 0;
                game.beginRound();
                return;
            }
            return;
        }

        // Phases 20 and 30 skip the phase machine but still get idle animations.
        if (game.phase != 30 && game.phase != 20) {
            if (game.phase == 0) {
                // Slide the formations in
                boolean done = true;
                for (int i = 0; i < game.enemyOffset.length; i++) {
                    if (game.enemyOffset[i] != 0) {
                        done = false;
                        game.enemyOffset[i] -= 10;
                        if (game.enemyOffset[i] < 0) {
                            game.enemyOffset[i] = 0;
                        }
                        break;
                    }
                }

                if (done) {
                    boolean alliesDone = true;
                    for (int i = 0; i < game.allyOffset.length; i++) {
                        if (game.allyOffset[i] != 0) {
                            alliesDone = false;
                            game.allyOffset[i] -= 10;
                            if (game.allyOffset[i] < 0) {
                                game.allyOffset[i] = 0;
                            }
                            break;
                        }
                    }

                    // With both rows in place, the player's turn starts the panel slide. On the
                    // enemy's turn it goes to the fight phase and processTurnQueue picks an enemy
                    // move.
                    if (alliesDone) {
                        if (game.playerTurn) {
                            beginPanelSlide();
                        } else {
                            enterFightPhase(2);
                            processTurnQueue();
                        }
                    }
                }
            } else if (game.phase == 8) {
                // Slide the panel up before selecting
                game.panelHeight += 6;
                // Reaching full height enters phase 1 through selectFirstAlly. timer is counted
                // down here and stops at -10.
                if (game.panelHeight >= game.panelMaxHeight) {
                    game.panelHeight = game.panelMaxHeight;
                    selectFirstAlly();
                    if (timer > -10) {
                        timer--;
                    }
                }
            } else if (game.phase == 9) {
                // Phase 9 lasts one frame and hands over to afterSlideState.
                game.phase = game.afterSlideState;
            } else if (game.phase == 2) {
                // Play the action queue, one record at a time
                int queued = game.actionQueue.size();
                // Phase 2 plays game.actionQueue. A record is taken only when the actor and target
                // are in state 0 or absent and every acting unit is in state 0 or 8.
                if ((game.actor == null || game.actor.state == 0) && (game.target == null || game.target.state == 0)) {
                    Fighter[] acting;
                    boolean idle;
                    if ((acting = game.actingUnits) != null) {
                        idle = true;
                        for (int k = 0; k < acting.length; k++) {
                            if (acting[k] != null && acting[k].state != 0 && acting[k].state != 8) {
                                idle = false;
                                break;
                            }
                        }
                    } else {
                        idle = true;
                    }

                    if (idle && game.phase == 2) {
                        // actionDelay counts down first and is reset to 15 after each record, so
                        // records play at least 15 idle frames apart.
                        if (queued > 0) {
                            game.actionDelay--;
                            if (game.actionDelay <= 0) {
                                game.actionDelay = 15;
                                AttackRecord ev = (AttackRecord) game.actionQueue.elementAt(0);
                                game.actionQueue.removeElementAt(0);
                                Fighter who = ev.actor;

                                // attackIndex becomes the attack record's position, or -1 for
                                // other records; the two println calls write that state to
                                // standard output.
                                attackIndex = -1;
                                if (ev.actor != null && ev.kind == EVENT_ATTACK) {
                                    attackIndex = ev.position;
                                    System.out.println(new StringBuffer("State: ").append(ev.actor.typeId).append(" , ").append(ev.kind).toString());
                                    System.out.println(new StringBuffer("AttackPostion: ").append(ev.position).toString());
                                }

                                switch (ev.kind) {
                                    case EVENT_ATTACK:
                                        // Attack records apply the signed amount, which is
                                        // negative for damage. Attackers on side 1 get a notice
                                        // with their name and one of two suffixes, chosen by the
                                        // critical flag.
                                        Fighter.applyAttack(who, ev.amount, ev.critical, ev.side);
                                        if (ev.actor.side == 1) {
                                            if (ev.critical) {
                                                game.showNotice(new StringBuffer(String.valueOf(game.nameOf(who))).append(" \u7206\u51fb\uff01").toString());
                                                break;
                                            }
                                            game.showNotice(new StringBuffer(String.valueOf(game.nameOf(who))).append(" \u8fdb\u884c\u653b\u51fb\uff01").toString());
                                        }
                                        break;

                                    case 6:
                                        // Skill records apply to game.actingUnits and announce the
                                        // skill by name.
                                        Fighter.applySkill(who, ev.skillId, ev.effects, ev.skillLevel, game.actingUnits);
                                        game.showNotice(new StringBuffer(String.valueOf(game.nameOf(who))).append(" \u4f7f\u7528\u7279\u6280 ").append(SkillInfo.skillName(ev.skillId, game)).toString());
                                        break;

                                    case 7:
                                        // Swap records clear a pending skip, or give a dead
                                        // fighter its status. Side -1 makes the fallen fighter the
                                        // actor with the replacement in nextActor, and side 1 does
                                        // the same with target and nextTarget; the removal block
                                        // below swaps them once the fallen fighter reaches state
                                        // 8.
                                        if (who.pendingSkip) {
                                            who.pendingSkip = false;
                                        } else if (!who.alive) {
                                            Fighter.setStatus(who, ev.side);
                                        }
                                        if (ev.side == -1) {
                                            game.actor = ev.actor;
                                            game.nextActor = ev.target;
                                            break;
                                        }
                                        if (ev.side == 1) {
                                            game.target = ev.actor;
                                            game.nextTarget = ev.target;
                                        }
                                        break;

                                    default:
                                        break;
                                }
                            }
                        } else if (queued == 0) {
                            // With the queue empty and no result yet, the next pending player
                            // action is expanded. If there is none, processTurnQueue queues an
                            // enemy move or ends a side's turn, and when it returns false the
                            // panel slides up for player selection.
                            if (game.turnResult == 0) {
                                if (game.pendingActions.size() > 0) {
                                    processNextAction();
                                    return;
                                }
                                game.actingUnits = null;
                                if (processTurnQueue()) {
                                    return;
                                }
                                beginPanelSlide();
                                return;
                            }
                            // turnResult 1 plays the story step and the victory; -1 hands over to
                            // handleDefeat.
                            if (game.turnResult == 1) {
                                playStoryStep();
                            } else if (game.turnResult == -1) {
                                game.handleDefeat();
                            }
                        }
                    }
                }

                // The actor, target and other acting units each step their animation once, even
                // when one fighter holds several roles.
                if (game.actor != null) {
                    Fighter.stepAnimation(game.actor);
                }

                if (game.target != null && game.actor != game.target) {
                    Fighter.stepAnimation(game.target);
                }

                if (game.actingUnits != null) {
                    for (int k = 0; k < game.actingUnits.length; k++) {
                        if (game.actingUnits[k] != null && game.actingUnits[k] != game.actor && game.actingUnits[k] != game.target) {
                            Fighter.stepAnimation(game.actingUnits[k]);
                        }
                    }
                }

                // Breaking out of the labelled block also skips the enemy check when the actor has
                // no ally slot.
                removal: {
                    if (game.actor != null && game.actor.state == 8) {
                        // 释放角色资源
                        int id;
                        // A fighter in state 8 is removed from its ally slot. A waiting nextActor
                        // takes the same slot, starts with a slide offset of its frame box's first
                        // entry plus 30, and faces -1.
                        if ((id = GameState.findSlot(game.actor, true)) == -1) {
                            break removal;
                        }

                        Fighter.detach(game.actor.typeId);
                        game.allies[id] = null;

                        boolean joined = false;
                        if (game.nextActor != null) {
                            game.actor = game.nextActor;
                            game.nextActor = null;
                            joined = true;
                        }

                        if (joined) { // 新角色加入
                            game.allies[id] = game.actor;
                            game.allyOffset[id] = Animation.getFrameBox(Fighter.getAnimation(game.actor.typeId, game), game.actor.animSeq, game.actor.animFrame)[0] + 30;
                            Fighter.setFacing(game.actor, -1);
                            game.showNotice(new StringBuffer(String.valueOf(game.nameOf(game.actor))).append(" \u52a0\u5165\u6218\u6597").toString());
                        } else {
                            Fighter.prepareAction(game.actor);
                            // Without a replacement, refillSide(true) returning false marks the
                            // battle as lost.
                            if (!game.refillSide(true)) { // 判断我方是否死光了
                                game.turnResult = -1;
                            }
                        }
                    }
                    int id;
                    // Enemies leave the same way, facing 1, and turnResult becomes 1 when the
                    // enemy side cannot be refilled.
                    if (game.target != null && game.target.state == 8 && (id = GameState.findSlot(game.target, false)) != -1) { // 释放敌人资源
                        Fighter.detach(game.target.typeId);
                        game.enemies[id] = null;
                        boolean joined = false;
                        if (game.nextTarget != null) {
                            game.target = game.nextTarget;
                            game.nextTarget = null;
                            joined = true;
                        }

                        if (joined) { // 新角色加入
                            game.enemies[id] = game.target;
                            game.enemyOffset[id] = Animation.getFrameBox(Fighter.getAnimation(game.target.typeId, game), game.target.animSeq, game.target.animFrame)[0] + 30;
                            Fighter.setFacing(game.target, 1);
                            game.showNotice(new StringBuffer(String.valueOf(game.nameOf(game.target))).append(" \u52a0\u5165\u6218\u6597").toString());
                        } else {
                            Fighter.prepareAction(game.target);
                            if (!game.refillSide(false)) {
                                game.turnResult = 1;
                            }
                        }
                    }
                }

                // Both sides are checked on each phase-2 frame. The enemy check runs last, so if
                // both fail the result is 1.
                if (!game.refillSide(true)) {
                    game.turnResult = -1;
                }
                if (!game.refillSide(false)) {
                    game.turnResult = 1;
                }
            }
        }

        // 人物自动休闲动作
        for (int i = 0; i < game.allies.length; i++) {
            // Fighters that are idle, have not acted and can act loop their current sequence at
            // one frame per 4 ticks: with length 4 at frameTick 22 the frame is 5 % 4 = 1. Others
            // keep their frame.
            if (game.allies[i] != null && game.allies[i].state == 0 && !game.allies[i].acted && game.allies[i].state == 0 && canActNow(game.allies[i])
                    && game.allies[i].animSeq < Fighter.getAnimation(game.allies[i].typeId, game).frames.length) {
                game.allies[i].animFrame = GameState.frameTick / 4 % Fighter.getAnimation(game.allies[i].typeId, game).frames[game.allies[i].animSeq].length;
            }
        }

        // 怪物自动休闲动作
        for (int i = 0; i < game.enemies.length; i++) {
            if (game.enemies[i] != null && game.enemies[i].state == 0 && !game.enemies[i].acted && game.enemies[i].state == 0 && canActNow(game.enemies[i])
                    && game.enemies[i].animSeq < Fighter.getAnimation(game.enemies[i].typeId, game).frames.length) {
                game.enemies[i].animFrame = GameState.frameTick / 4 % Fighter.getAnimation(game.enemies[i].typeId, game).frames[game.enemies[i].animSeq].length;
            }
        }
    }

    /** Enters the selection phase with the cursor on the first ally that can still act. */
    private void selectFirstAlly() {
        // The cursor goes to the first living ally that has not acted, or to slot 0 if there is
        // none, and any half-built attack is cleared.
        game.phase = 1;
        Fighter[] allies = game.allies;
        int first = 0;
        for (int i = 0; i < allies.length; i++) {
            if (allies[i] != null && allies[i].alive && !allies[i].acted) {
                first = i;
                break;
            }
        }
        game.selectedIndex = first;
        clearAttack();
    }

    /** Makes the fighter the actor and opens the action menu. */
    private void openActionMenu(Fighter f) {
        // Slot 1 of menuOrder is highlighted, so {1, 0, 2, ...} starts on label 0. The label index
        // doubles as the button frame index used by drawActionMenu.
        game.actor = f;
        Fighter.prepareAction(game.actor);
        game.subMenuOpen = true;
        game.menuLabels = new String[]{"\u666e\u901a\u653b\u51fb", "\u7279\u6280\u653b\u51fb", "\u7269\u54c1\u884c\u56ca",
                "\u4eba\u7269\u72b6\u6001", "\u706d", "\u9003\u8dd1"};
        menuOrder = new int[]{1, 0, 2, 3, 4, 5};
    }

    /** Aborts the current attack and closes the action menu. */
    private void clearAttack() {
        // With menuLabels null, type 2 events keep waiting on confirm keys.
        game.actor = null;
        game.target = null;
        game.subMenuOpen = false;
        game.menuLabels = null;
        menuOrder = null;
    }

    /** Swaps in the first available enemy reserve after the target dies. */
    final void chooseReplacement() {
        // The dead target's slot is selectedUnit, and pickReplacement looks in enemyReserves. If
        // there is no replacement and refillSide(false) fails, the battle is won through
        // playStoryStep; otherwise screen 16 is shown.
        game.target = null;
        game.enemies[game.selectedUnit] = null;

        game.target = GameState.pickReplacement(game.enemyReserves, game.enemies, game.actionQueue);
        if (game.target == null) {
            if (!game.refillSide(false)) {
                playStoryStep();
                return;
            }
            GameState.screenId = 16;
            return;
        }

        // A replacement enters unacted in phase 2 at the freed slot, offset by its frame box's
        // first entry plus 30 and facing 1.
        game.target.acted = false;
        game.phase = 2;
        game.enemies[game.selectedUnit] = game.target;
        game.enemyOffset[game.selectedUnit] = Animation.getFrameBox(Fighter.getAnimation(game.target.typeId, game), game.target.animSeq, game.target.animFrame)[0] + 30;
        Fighter.setFacing(game.target, 1);
        GameState.screenId = 16;
    }

    /** Handles key presses while the player picks a fighter, an action or plays the key sequence. */
    final void onKeyBattle(int key) {
        // Keys count only in phase 1 on the player's turn. The order matters: a finished sequence
        // banner drops keys, confirm keys are dropped while waiting, a running event sees the key
        // next, and a phase change made by that event stops the normal handling.
        int offset = 0;
        if (game.phase == 1 && game.playerTurn) {
            if (pressMode && pressState != 0) {
                return;
            }
            if (game.waiting && (key == -6 || key == Canvas.KEY_NUM5)) {
                return;
            }

            if (game.currentPacket != null) {
                handleEventKey(key);
            }

            if (game.waiting) {
                return;
            }

            if (game.phase != 1) {
                if (game.currentPacket != null && game.currentPacket.type == 1 && game.expectedKey == 0) {
                    advanceEvent();
                }
                return;
            }

            if (game.pickingTarget) { // 选择攻击方式
                // Attack-style menu: -7 returns to the action menu, confirm opens the enemy target
                // picker for a normal attack, and up and down wrap attackIndex over the rows.
                switch (key) {
                    case -7:
                        game.pickingTarget = false;
                        openActionMenu(game.allies[game.selectedIndex]);
                        break;
                    case -6:
                    case -5:
                    case Canvas.KEY_NUM5:
                        startCommand(0, true);
                        break;
                    case -2:
                    case Canvas.KEY_NUM8:
                        attackIndex++;
                        if (attackIndex > menuOrder.length - 1) {
                            attackIndex = 0;
                        }
                        break;
                    case -1:
                    case Canvas.KEY_NUM2:
                        attackIndex--;
                        if (attackIndex < 0) {
                            attackIndex = (byte) (menuOrder.length - 1);
                        }
                        break;
                    default:
                        break;
                }

            } else if (pressMode && pressState == 0) {
                // Each of the four key pairs restarts the flash on the next digit. Any other key
                // leaves pressed at -1 and is still compared below.
                int pressed = -1;
                switch (key) {
                    case -4:
                    case Canvas.KEY_NUM6:
                        pressTick = 0;
                        pressIndex++;
                        pressed = 2;
                        break;
                    case -3:
                    case Canvas.KEY_NUM4:
                        pressTick = 0;
                        pressIndex++;
                        pressed = 1;
                        break;
                    case -2:
                    case Canvas.KEY_NUM8:
                        pressTick = 0;
                        pressIndex++;
                        pressed = 3;
                        break;
                    case -1:
                    case Canvas.KEY_NUM2:
                        pressTick = 0;
                        pressIndex++;
                        pressed = 0;
                        break;
                    default:
                        break;
                }

                // 找到第一个还未按对的数字
                int length = pressStates.length;
                int next;
                // Skips digits already marked correct. A wrong key ends the run (pressState 2),
                // and onKeyBattle ignores further keys once pressState is not 0.
                for (next = 0; next < length && pressStates[next] == 1; next++) {
                }

                // The press is judged against the first digit not yet correct. A match marks it 1;
                // a mismatch marks it -1 and ends the run with pressState 2.
                if (next < length) {
                    if (pressNumbers[next] == pressed) {
                        pressStates[next] = 1;
                    } else {
                        pressStates[next] = -1;
                        pressState = 2;
                    }
                }

                // Digits are marked in order, so a correct last digit means the whole sequence was
                // entered.
                if (pressStates[length - 1] == 1) {
                    pressState = 1; // 进入结算界面
                }

            } else if (!game.subMenuOpen) { // 选择出手的人物
                // Fighter selection: confirm opens the action menu for an ally that has not acted
                // and can act. Left and right jump between the same row on each side, and up and
                // down cycle within a side, skipping empty slots.
                switch (key) {
                    case -6:
                    case -5:
                    case Canvas.KEY_NUM5:
                        if (game.selectedIndex < GameState.partySize && !game.allies[game.selectedIndex].acted && canActNow(game.allies[game.selectedIndex])) {
                            openActionMenu(game.allies[game.selectedIndex]);
                        }
                        break;
                    case -4:
                    case Canvas.KEY_NUM6:
                        if (game.selectedIndex < GameState.partySize) {
                            game.selectedIndex += GameState.partySize;
                            // Landing on an empty slot moves on through the down-key handler.
                            if (game.enemies[game.selectedIndex - GameState.partySize] == null) {
                                onKeyBattle(-2);
                            }
                        }
                        break;
                    case -3:
                    case Canvas.KEY_NUM4:
                        if (game.selectedIndex >= GameState.partySize) {
                            game.selectedIndex -= GameState.partySize;
                            if (game.allies[game.selectedIndex] == null) {
                                onKeyBattle(-2);
                            }
                        }
                        break;
                    case -2:
                    case Canvas.KEY_NUM8: {
                        // Down works in side-local indices. With 3 per side and selectedIndex 4,
                        // offset 3 gives 1, then 2; if enemies[2] is empty it wraps to 0, and the
                        // result is 3.
                        if (game.selectedIndex >= GameState.partySize) {
                            offset = GameState.partySize;
                        }
                        game.selectedIndex -= offset;
                        game.selectedIndex++;
                        if (game.selectedIndex >= GameState.partySize) {
                            game.selectedIndex = 0;
                        }
                        Fighter[] list;
                        if (offset > 0) {
                            list = game.enemies;
                        } else {
                            list = game.allies;
                        }
                        while (list[game.selectedIndex] == null) {
                            game.selectedIndex++;
                            if (game.selectedIndex >= GameState.partySize) {
                                game.selectedIndex = 0;
                            }
                        }
                        game.selectedIndex += offset;
                        break;
                    }
                    case -1:
                    case Canvas.KEY_NUM2: {
                        if (game.selectedIndex >= GameState.partySize) {
                            offset = GameState.partySize;
                        }
                        game.selectedIndex -= offset;
                        game.selectedIndex--;
                        if (game.selectedIndex < 0) {
                            game.selectedIndex = GameState.partySize - 1;
                        }
                        Fighter[] list;
                        if (offset > 0) {
                            list = game.enemies;
                        } else {
                            list = game.allies;
                        }
                        while (list[game.selectedIndex] == null) {
                            game.selectedIndex--;
                            if (game.selectedIndex < 0) {
                                game.selectedIndex = GameState.partySize - 1;
                            }
                        }
                        game.selectedIndex += offset;
                        break;
                    }
                    default:
                        break;
                }

            } else {
                switch (key) {
                    case -7:
                        clearAttack();
                        break;

                    case -6:
                    case -5:
                    case Canvas.KEY_NUM5: {
                        // The highlighted action is the label at menuOrder[1]. Labels are matched
                        // by text, and the indices below refer to openActionMenu's array.
                        String select = game.menuLabels[menuOrder[1]];
                        // Label 4: if game.noRisk is set, the flag is consumed and the kill-all
                        // effect starts with a dialog; otherwise PaidPromoMenu.offerMysteryRing is
                        // called.
                        if (select.equals("\u706d")) {
                            if (game.noRisk) {
                                game.noRisk = false;
                                triggerMercyKill();
                                GameState.showDialog("\u5fc5\u6740\u7279\u6280\uff0c\u76f4\u63a5\u79d2\u6740\u5168\u90e8\u654c\u4eba\u3002", null);
                                break;
                            }
                            PaidPromoMenu.offerMysteryRing();
                            break;
                        }
                        // Label 0 switches to the two-row attack-style menu with button frames 6
                        // and 7 and row 0 highlighted.
                        if (select.equals("\u666e\u901a\u653b\u51fb")) {
                            attackIndex = 0;
                            game.subMenuOpen = false;
                            game.pickingTarget = true;
                            game.menuLabels = new String[]{"\u5f3a\u88ad", "\u8150\u8680"};
                            menuOrder = new int[]{6, 7};
                            break;
                        }
                        // Label 5 first asks for confirmation. Once GameState.confirmEscape is
                        // set, the screen changes to battleExitScreen and the flag clears. Fixed
                        // battles refuse; otherwise a roll of 50 or less ends the battle, and a
                        // higher roll drops the pending actions, locks the allies and starts the
                        // enemy turn.
                        if (select.equals("\u9003\u8dd1")) {
                            if (!GameState.confirmEscape) {
                                GameState.showConfirm("\u662f\u5426\u786e\u5b9a\u9003\u8dd1\uff1f");
                                break;
                            }

                            GameState.screenId = GameState.battleExitScreen;
                            GameState.confirmEscape = false;
                            int roll = ImageUtil.randomInt(GameState.random, 100);
                            if (game.fixedBattle) {
                                game.showNotice("\u56fa\u5b9a\u6218\u6597\u4e2d\u4e0d\u80fd\u9003\u8131\uff01");
                                game.pendingActions.removeAllElements();
                                enterFightPhase(2);
                                lockUnits(game.allies);
                                processTurnQueue();
                                break;
                            }

                            if (roll <= 50) {
                                // 成功
                                game.endBattle();
                                game.showNotice("\u9003\u8dd1\u6210\u529f");
                                break;
                            }
                            game.showNotice("\u9003\u8dd1\u5931\u8d25!");
                            game.pendingActions.removeAllElements();
                            enterFightPhase(2);
                            lockUnits(game.allies);
                            processTurnQueue();
                            break;
                        }
                        // Label 1 needs at least one skill. It then pushes the current screen and
                        // opens screen 19 with the cursor at 0 and the wrapped text cleared.
                        if (select.equals("\u7279\u6280\u653b\u51fb")) {
                            if (game.actor.skillCount <= 0) {
                                GameState.showDialog("\u76ee\u524d\u6682\u65e0\u7279\u6280", null);
                                break;
                            }
                            game.menuCursor = 0;
                            GameState.screenStack.addElement(GameState.screenId + "@0");
                            MainMenuScreen.wrappedLines = null;
                            GameState.screenId = 19;
                            break;
                        }
                        // Labels 2 and 3 open the item menu and the actor's status.
                        if (select.equals("\u7269\u54c1\u884c\u56ca")) {
                            game.openItemMenu();
                            break;
                        }
                        if (select.equals("\u4eba\u7269\u72b6\u6001")) {
                            game.showStatus(game.actor);
                            break;
                        }
                        // This label opens the reserve list, screen 17, when allyReserves is not
                        // empty.
                        if (select.equals("\u6218\u58eb\u66ff\u6362")) {
                            if (game.allyReserves.size() > 0) {
                                game.menuCursor = 0;
                                GameState.screenStack.addElement(GameState.screenId + "@0");
                                GameState.screenId = 17;
                            }
                            break;
                        }
                        // This label opens the target picker on the enemy side for command 2, the
                        // capture.
                        if (select.equals("\u6536\u670d")) {
                            startCommand(2, true);
                        }
                        break;
                    }

                    case -2:
                    case Canvas.KEY_NUM8: { // 菜单左移
                        // Rotating left brings the next label under the highlight: {1, 0, 2, 3, 4,
                        // 5} becomes {0, 2, 3, 4, 5, 1}, highlighting label 2.
                        int button = menuOrder[0];
                        for (int i = 0; i < menuOrder.length - 1; i++) {
                            menuOrder[i] = menuOrder[i + 1];
                        }
                        menuOrder[menuOrder.length - 1] = button;
                        break;
                    }

                    case -1:
                    case Canvas.KEY_NUM2: { // 菜单右移
                        // Rotating right brings the previous label under the highlight: {1, 0, 2,
                        // 3, 4, 5} becomes {5, 1, 0, 2, 3, 4}, highlighting label 1.
                        int button = menuOrder[menuOrder.length - 1];
                        for (int i = menuOrder.length - 1; i > 0; i--) {
                            menuOrder[i] = menuOrder[i - 1];
                        }
                        menuOrder[0] = button;
                        break;
                    }

                    default:
                        break;
                }
            }
            // After the key, a type 2 event ends, and a type 1 event ends once its expected key
            // has been cleared.
            if (game.currentPacket != null && game.currentPacket.type == 2) {
                advanceEvent();
            }
            if (game.currentPacket != null && game.currentPacket.type == 1 && game.expectedKey == 0) {
                advanceEvent();
            }
        }
    }

    /**
     * Opens the target-selection screen for the given command and walks the
     * cursor to the first target with hp left on the chosen side.
     */
    private void startCommand(int commandKind, boolean enemySide) {
        // onKeyTargetPicker reads pendingActionType: 0 is a normal attack, 1 a skill and 2 a
        // capture. The current screen id is pushed onto screenStack with the suffix @0 before
        // switching to screen 88.
        game.targetEnemies = enemySide;
        game.pendingActionType = commandKind;
        GameState.screenStack.addElement(GameState.screenId + "@0");
        GameState.screenId = 88;
        game.selectedUnit = 0;
        // The cursor starts on the first slot holding a fighter with hp above 0.
        if (game.targetEnemies) {
            while (game.enemies[game.selectedUnit] == null || game.enemies[game.selectedUnit].hp <= 0) {
                game.selectedUnit++;
            }
            return;
        }
        while (game.allies[game.selectedUnit] == null || game.allies[game.selectedUnit].hp <= 0) {
            game.selectedUnit++;
        }
    }

    /** Advances the kill-all blade effect and finishes the battle once it has crossed the screen. */
    final void tickKillAll() {
        // Each frame also runs tickTimer, which pins the ally animations when frameCount reaches
        // 30.
        tickTimer();
        if (frameCount == 30) {
            for (int i = 0; i < game.allies.length; i++) {
                if (game.allies[i] != null) {
                    int len = Fighter.getAnimation(game.allies[i].typeId, game).frames[game.allies[i].animSeq].length;
                    game.allies[i].animFrame = len - 1;
                }
            }
        }

        // effectFrame runs from 0 to the frame count of sequence 0 and then restarts while the
        // streaks move 40 pixels. On a 240-wide canvas they start at 120 and finish after passing
        // 240, at 280.
        if (effectFrame < effect.frames[0].length) {
            effectFrame++;
        } else {
            effectFrame = 0;
            effectX += 40;
        }

        // Past the right edge, the enemies get back the states saved by triggerMercyKill, the
        // animation is released, the screen is closed and a new round begins.
        if (effectX > canvas.getWidth() && effectFrame == 0) {
            for (byte i = 0; i < game.enemies.length; i++) {
                if (game.enemies[i] != null) {
                    game.enemies[i].state = savedStates[i];
                }
            }

            savedStates = null;

            Animation.releaseAnimation(effect);
            effect = null;
            frameCount = 0;

            GameState.closeScreen();
            game.beginRound();
        }
    }

    /** Draws the battle scene with two blade-light streaks over it. */
    final void paintKillAll(Graphics g) {
        // Two copies of the current frame are drawn 40 pixels apart, starting at mid-height.
        paintScene(g);
        for (byte i = 0; i < 2; i++) {
            Animation.drawAnimation(effect, g, effectX, canvas.getHeight() / 2 + i * 40, 0, effectFrame, false);
        }
    }

    /**
     * Starts the kill-all effect: loads the blade-light animation, saves the
     * enemy states and puts every enemy into state 5.
     */
    final void triggerMercyKill() {
        // The current screen id is pushed with @0 before switching to 103, the screen on which
        // paintScene hides the action menus.
        effect = new Animation("/daoguang.ani");
        effectFrame = 0;
        GameState.screenStack.addElement(GameState.screenId + "@0");
        GameState.screenId = 103;
        effectX = canvas.getWidth() / 2;
        savedStates = new int[game.enemies.length];

        // Each present enemy's state is saved and replaced with 5 until tickKillAll restores it.
        for (byte j = 0; j < game.enemies.length; j++) {
            if (game.enemies[j] != null) {
                savedStates[j] = game.enemies[j].state;
                game.enemies[j].state = 5;
            }
        }

        // Living allies switch to the last sequence of their animation, as in playStoryStep.
        for (int i = 0; i < game.allies.length; i++) {
            if (game.allies[i] != null && game.allies[i].alive) {
                game.allies[i].animSeq = Animation.getSequenceCount(Fighter.getAnimation(game.allies[i].typeId, game)) - 1;
            }
        }
    }

    /**
     * Handles key presses on the target-selection screen: up/down move the
     * cursor, fire confirms the pending command, soft key 2 closes the screen.
     */
    final void onKeyTargetPicker(int key) {
        // A running event sees the key first and can hold it back through game.waiting.
        if (game.currentPacket != null) {
            handleEventKey(key);
        }
        if (game.waiting) {
            return;
        }
        Fighter[] list;
        if (game.targetEnemies) {
            list = game.enemies;
        } else {
            list = game.allies;
        }
        switch (key) {
            case -7:
                GameState.closeScreen();
                break;
            case -6:
            case -5:
            case Canvas.KEY_NUM5:
                // Confirm takes the fighter under the cursor as the target, then branches on
                // pendingActionType.
                game.target = list[game.selectedUnit];
                switch (game.pendingActionType) {
                    case 0:
                        GameState.closeScreen();
                        game.pickingTarget = false;
                        // 0 : 按键连击模式
                        if (attackIndex == 0) {
                            // Row 0 of the attack-style menu starts the key sequence: results and
                            // timers reset, the six-slot arrays are created once, each digit comes
                            // from randomInt(random, 4), and the fill starts 5 pixels into the bar
                            // image. Row 1 queues the normal attack at once.
                            pressState = 0;
                            bannerX = 0;
                            slideX = (canvas.getWidth() - game.barImage.getWidth()) / 2 + 5;
                            bannerCount = 0;
                            pressIndex = -1;
                            if (pressNumbers == null) {
                                pressNumbers = new int[6];
                                pressStates = new int[6];
                            }
                            for (int i = 0; i < pressNumbers.length; i++) {
                                pressNumbers[i] = ImageUtil.randomInt(GameState.random, 4);
                                pressStates[i] = 0;
                            }
                            pressMode = true;
                            slideX = (canvas.getWidth() - game.barImage.getWidth()) / 2 + 5;
                            break;
                        }
                        finishAction(0, game.targetEnemies);
                        break;

                    case 1: { // 选定特技对象
                        // If the skill's cost fits the actor's energy, it is queued and both the
                        // picker and the skill list close. Otherwise only the picker closes and a
                        // dialog appears.
                        if (SkillInfo.skillCost(game.actor.skills[game.menuCursor][0], game) <= game.actor.energy) {
                            finishAction(game.pendingActionType, game.targetEnemies);
                            GameState.closeScreen();
                            GameState.closeScreen();
                            break;
                        }
                        GameState.closeScreen();
                        GameState.showDialog("\u6cd5\u529b\u4e0d\u591f!", null);
                        break;
                    }

                    case 2: { // 收服
                        // Capture is refused for typeIds 30 to 36, for typeIds of 37 and up other
                        // than 45 and 46, and for targets at or above 30% of maxHp. With maxHp 250
                        // the limit is 75, so hp 74 passes.
                        if (game.target.typeId >= 30 && game.target.typeId <= 36) {
                            GameState.showDialog("\u5267\u60c5\u89d2\u8272\u65e0\u6cd5\u8bf1\u60d1\uff01", null);
                            break;
                        }
                        if (game.target.typeId >= 37 && game.target.typeId != 45 && game.target.typeId != 46) {
                            GameState.showDialog("\u65e0\u6cd5\u8bf1\u60d1\u8be5\u751f\u7269\uff01", null);
                            break;
                        }
                        if (game.target.hp >= game.target.maxHp * 3 / 10) {
                            GameState.showDialog("\u4f53\u529b\u9ad8\u4e8e30%\u65e0\u6cd5\u8bf1\u60d1", null);
                            break;
                        }
                        // Capture starts at stage 3. A non-empty capture list for that stage sets
                        // mode 1 from tick 0; otherwise the method returns before the event check
                        // below.
                        game.beginCapture();
                        game.captureState.stage = 3;
                        Vector captures;
                        if ((captures = GameState.getCaptureList(game.captureState.typeIds[game.captureState.stage])) != null && captures.size() > 0) {
                            game.captureState.mode = 1;
                            game.captureState.tick = 0;
                            break;
                        }
                        return;
                    }

                    default:
                        break;
                }
                break;
            case -2:
            case Canvas.KEY_NUM8:
                // Up and down wrap over partySize slots, skipping empty slots and fighters with hp
                // of 0 or less.
                game.selectedUnit++;
                if (game.selectedUnit >= GameState.partySize) {
                    game.selectedUnit = 0;
                }
                while (list[game.selectedUnit] == null || list[game.selectedUnit].hp <= 0) {
                    game.selectedUnit++;
                    if (game.selectedUnit >= GameState.partySize) {
                        game.selectedUnit = 0;
                    }
                }
                break;
            case -1:
            case Canvas.KEY_NUM2:
                game.selectedUnit--;
                if (game.selectedUnit < 0) {
                    game.selectedUnit = GameState.partySize - 1;
                }
                while (list[game.selectedUnit] == null || list[game.selectedUnit].hp <= 0) {
                    game.selectedUnit--;
                    if (game.selectedUnit < 0) {
                        game.selectedUnit = GameState.partySize - 1;
                    }
                }
                break;
            default:
                break;
        }
        if (game.currentPacket != null && game.currentPacket.type == 1 && game.expectedKey == 0) {
            advanceEvent();
        }
    }

    /** Queues the pending single-target action and moves on to the next fighter. */
    private void finishAction(int actionType, boolean targetEnemies) {
        // Normal attacks target an enemy slot; skills store the skill cursor, the side and the
        // slot on that side.
        if (actionType == 0) {
            game.pendingAction.targetIndex = GameState.findSlot(game.target, false);
        } else if (actionType == 1) {
            game.pendingAction.skillIndex = game.menuCursor;
            game.pendingAction.targetEnemies = targetEnemies;
            if (targetEnemies) {
                game.pendingAction.targetIndex = GameState.findSlot(game.target, false);
            } else {
                game.pendingAction.targetIndex = GameState.findSlot(game.target, true);
            }
        }

        game.pendingAction.multi = false;
        game.pendingAction.kind = actionType;
        game.pendingAction.actor = game.actor;
        // The actor is marked as acted before queuing, and a fresh PendingAction is created so the
        // queued one is not reused.
        game.actor.acted = true;
        game.target = null;
        game.pendingActions.addElement(game.pendingAction);
        game.pendingAction = new PendingAction();
        // selectFirstAlly resets the phase to 1 and clears actor and target before
        // processNextAction runs. That makes processNextAction's enterFightPhase take the phase-9
        // path, so the panel shows once before phase 2, and actor and target are then rebuilt from
        // the pending action.
        selectFirstAlly();
        processNextAction();
    }

    /** Turns the next pending action (normal attack or skill) into attack records. */
    private void processNextAction() {
        // Takes the head of game.pendingActions; an empty list does nothing.
        if (game.pendingActions.size() <= 0) {
            return;
        }

        PendingAction pa = (PendingAction) game.pendingActions.elementAt(0);
        game.pendingActions.removeElementAt(0);
        // Side-wide skills hit every present fighter on the chosen side, packed by collectUnits.
        if (pa.multi) {
            game.actingUnits = collectUnits(pa.targetEnemies);
            game.targetEnemies = pa.targetEnemies;
            game.actor = pa.actor;
        } else {
            if (pa.kind == 0) {
                game.actor = pa.actor;
                // If the chosen enemy slot has emptied in the meantime, the first occupied enemy
                // slot is used instead.
                if (game.enemies[pa.targetIndex] == null) {
                    for (int k = 0; k < game.enemies.length; k++) {
                        if (game.enemies[k] != null) {
                            pa.targetIndex = k;
                            break;
                        }
                    }
                }
                game.target = game.enemies[pa.targetIndex];
                enterFightPhase(2);

                // Target hp is read before the record plays, to decide below whether this hit
                // needs a swap.
                int targetHp = game.target.hp;
                // After the roll, skill 49 on the target cuts the hit to 1 with no critical when
                // randomInt(random, 100) is below 20, and skill 50 does the same when its roll is
                // below 70.
                int[] roll = computeRoll(game.actor.attack, game.actor.agility, game.actor.luck, Fighter.elementOf(game.actor.typeId),
                        game.target.defense, game.target.agility, game.target.luck, Fighter.elementOf(game.target.typeId));

                // 是否有虚实术特技
                if (Fighter.hasSkill(game.target, 49) && ImageUtil.randomInt(GameState.random, 100) < 20) {
                    roll[1] = 0;
                    roll[0] = 1;
                    game.showNotice(new StringBuffer(String.valueOf(game.nameOf(game.target)))
                            .append("\u4f7f\u7528 \u865a\u5b9e\u672f \u65e0\u89c6\u7269\u7406\u653b\u51fb").toString());
                }

                // 是否有幻体术特技
                if (Fighter.hasSkill(game.target, 50) && ImageUtil.randomInt(GameState.random, 100) < 70) {
                    roll[1] = 0;
                    roll[0] = 1;
                    GameState.showDialog(new StringBuffer(String.valueOf(game.nameOf(game.target)))
                            .append("\u4f7f\u7528 \u5e7b\u4f53\u672f \u65e0\u89c6\u7269\u7406\u653b\u51fb").toString(), null);
                }

                AttackRecord ar = new AttackRecord();
                ar.kind = EVENT_ATTACK;
                ar.critical = roll[1] != 0;
                ar.side = -1;
                ar.position = attackIndex;
                // amount is negative for damage: a roll of {57, 1} gives amount -57 with critical
                // set.
                ar.amount = -1 * roll[0];
                ar.skillId = -1;
                ar.skillLevel = -1;
                ar.actor = game.actor;
                game.actionQueue.addElement(ar);

                // The hit amount from computeHitAmount is added to the damage log under the actor.
                recordDamage(game.actor, GameState.computeHitAmount(game.actor, roll[0], game.target));

                // With hp 50 and amount -57 the total is -7, so a swap record for the enemy side
                // is queued after the attack.
                if (targetHp + ar.amount <= 0) { // 敌人是否死亡
                    queueSwap(1, game.target);
                }
                return;
            }
            if (pa.kind != 1) {
                return;
            }
            // Single-target skills put their one target in actingUnits, falling back to the first
            // occupied slot on the chosen side.
            game.actor = pa.actor;
            game.targetEnemies = pa.targetEnemies;
            game.actingUnits = new Fighter[1];
            if (pa.targetEnemies) {
                if (game.enemies[pa.targetIndex] == null) {
                    for (int k = 0; k < game.enemies.length; k++) {
                        if (game.enemies[k] != null) {
                            pa.targetIndex = k;
                            break;
                        }
                    }
                }
                game.target = game.enemies[pa.targetIndex];
                game.actingUnits[0] = game.enemies[pa.targetIndex];
            } else {
                if (game.allies[pa.targetIndex] == null) {
                    for (int k = 0; k < game.allies.length; k++) {
                        if (game.allies[k] != null) {
                            pa.targetIndex = k;
                            break;
                        }
                    }
                }
                game.target = game.allies[pa.targetIndex];
                game.actingUnits[0] = game.allies[pa.targetIndex];
            }
        }
        // Both skill forms build their records through computeAndQueue; the skill's cost is then
        // taken from energy and the fight phase starts.
        computeAndQueue(pa.actor.skills[pa.skillIndex][0], pa.actor.skills[pa.skillIndex][1], pa.actor, game.actingUnits);

        // 消耗法力
        int cost = SkillInfo.skillCost(pa.actor.skills[pa.skillIndex][0], game);
        spendEnergy(pa.actor, cost);
        enterFightPhase(2);
    }

    // 元素关系 ---> 攻克 | 被克 | 相同
    private static int elementMultiplier(int attackerElement, int targetElement) {
        // Elements beat each other in a cycle: 1 over 3, 3 over 4, 4 over 2 and 2 over 1. The
        // result is 1 when the first argument beats the second, -1 when it is beaten, and 0
        // otherwise, including equal elements.
        if (attackerElement == 1 && targetElement == 3) {
            return 1;
        }
        if (attackerElement == 3 && targetElement == 1) {
            return -1;
        }
        if (attackerElement == 3 && targetElement == 4) {
            return 1;
        }
        if (attackerElement == 4 && targetElement == 3) {
            return -1;
        }
        if (attackerElement == 4 && targetElement == 2) {
            return 1;
        }
        if (attackerElement == 2 && targetElement == 4) {
            return -1;
        }
        if (attackerElement == 2 && targetElement == 1) {
            return 1;
        }
        if (attackerElement == 1 && targetElement == 2) {
            return -1;
        }
        return 0;
    }

    /** Skill damage: magic (or attack for skills 24, 25, 47, 48) against the element-adjusted defense. */
    private int computeDamage(int attack, int magic, int attackerElement, int defense, int targetElement, int skillId, int skillLevel) {
        // Arguments go in as (targetElement, attackerElement), so 1 means the target's element
        // beats the attacker's and defense grows by a third, while -1 shrinks it by a third:
        // defense 90 becomes 120 or 60.
        int elemBonus = elementMultiplier(targetElement, attackerElement);
        int effectiveDefense = defense;
        if (elemBonus == 1) {
            effectiveDefense = defense + defense / 3;
        } else if (elemBonus == -1) {
            effectiveDefense = defense - defense / 3;
        }

        int diff;
        // Skills 24, 25, 47 and 48 use attack; other skills use magic.
        if (skillId != 24 && skillId != 25 && skillId != 47 && skillId != 48) {
            diff = magic - effectiveDefense;
        } else {
            diff = attack - effectiveDefense;
        }

        int damage;
        // Below a 40-point gap the base is 30 plus randomInt(random, 30). Otherwise it is the gap
        // plus randomInt of a third of the gap, so a gap of 60 adds randomInt(random, 20).
        if (diff < 40) {
            damage = 30 + ImageUtil.randomInt(GameState.random, 30);
        } else {
            damage = diff + ImageUtil.randomInt(GameState.random, diff / 3);
        }

        // Power scales with skill level, and the damage grows by power tenths of its own tenth:
        // base 70 with power 20 gives 70 + 7 * 20 / 10 = 84.
        int power = SkillInfo.skillPower(skillId, game) * skillLevel;
        return damage + damage / 10 * power / 10;
    }

    /** Normal attack roll; returns {damage, critical flag}. */
    private int[] computeRoll(int attack, int agility, int luck, int attackerElement,
                              int defense, int targetAgility, int targetLuck, int targetElement) {
        // r[0] is the damage and r[1] is 1 for a critical.
        int[] r = new int[2];

        // 判断是否闪避
        int gap;
        // When the target is faster, the speed gap, capped at 50, is the dodge chance. A dodge
        // returns randomInt(random, 15) or 0, chosen by a coin flip, with no critical.
        int dodge = gap = targetAgility - agility;
        if (gap > 0) {
            if (gap >= 50) {
                dodge = 50;
            }
            if (ImageUtil.randomInt(GameState.random, 100) <= dodge) {
                if (ImageUtil.randomInt(GameState.random, 2) == 0) {
                    r[0] = ImageUtil.randomInt(GameState.random, 15);
                } else {// 闪躲显示
                    r[0] = 0;
                }
                return r;
            }
        }

        // Element adjusts defense the same way as in computeDamage.
        int elemBonus = elementMultiplier(targetElement, attackerElement);
        int effectiveDefense = defense;
        if (elemBonus == 1) {
            effectiveDefense = defense + defense / 3;
        } else if (elemBonus == -1) {
            effectiveDefense = defense - defense / 3;
        }

        int diff;
        // A gap under 20 gives 20 plus randomInt(random, 20), with no critical.
        if ((diff = attack - effectiveDefense) < 20) {
            r[0] = 20 + ImageUtil.randomInt(GameState.random, 20);
            return r;
        }

        // 计算普通攻击
        int amount = diff + ImageUtil.randomInt(GameState.random, diff / 3);

        // 判断是否爆击
        int luckGap = luck - targetLuck;
        // Otherwise attack 120 against defense 60 gives 60 plus randomInt(random, 20). The
        // critical chance is the luck gap held between 10 and 60, and a critical doubles the
        // amount, so 70 becomes 140.
        int critChance = luckGap;
        if (luckGap < 10) {
            critChance = 10;
        } else if (luckGap > 60) {
            critChance = 60;
        }

        if (ImageUtil.randomInt(GameState.random, 100) <= critChance) {
            amount <<= 1;
            r[1] = 1;
        }
        r[0] = amount;
        return r;
    }

    /** Queues the swap record for a fallen fighter; returns whether a reserve can replace it. */
    private boolean queueSwap(int side, Fighter fallen) {
        // Side -1 draws the replacement from allyReserves into the ally row; any other side draws
        // from enemyReserves into the enemy row. The kind 7 record is queued even with no
        // replacement so the fall still plays, and a found replacement becomes the record's
        // target.
        AttackRecord ar = new AttackRecord();
        if (side == -1) {
            Fighter replacement = GameState.pickReplacement(game.allyReserves, game.allies, game.actionQueue);
            ar.kind = 7;
            ar.side = side;
            ar.skillId = -1;
            ar.skillLevel = -1;
            ar.actor = fallen;
            game.actionQueue.addElement(ar);

            if (replacement != null) {
                ar.target = replacement;
                return true;
            }
            return false;
        }

        Fighter replacement = GameState.pickReplacement(game.enemyReserves, game.enemies, game.actionQueue);
        ar.kind = 7;
        ar.side = side;
        ar.skillId = -1;
        ar.skillLevel = -1;
        ar.actor = fallen;
        game.actionQueue.addElement(ar);

        if (replacement != null) {
            ar.target = replacement;
            return true;
        }
        return false;
    }

    /**
     * Confirm keys clear canvas.lastKey; other keys are ignored.
     */
    final void onKeyItem_x(int key) {
        switch (key) {
            case -6:
            case -5:
            case Canvas.KEY_NUM5:
                canvas.lastKey = 0;
                break;
            default:
                break;
        }
    }

    /** Adds damage dealt by a reserve fighter to the damage log. */
    private void recordDamage(Fighter source, int amount) {
        // Entries are {reserve index, total}. The key is the source's index in allyReserves, or -1
        // when it is not there, so fighters outside the reserves share one entry. Two hits of 40
        // by reserve 2 leave {2, 80}.
        int size = game.damageLog.size();
        int index = game.allyReserves.indexOf(source);
        for (int i = 0; i < size; i++) {
            int[] entry = (int[]) game.damageLog.elementAt(i);
            if (entry[0] == index) {
                // add to the existing entry
                entry[1] += amount;
                return;
            }
        }
        int[] entry = new int[2];
        entry[0] = index;
        entry[1] = amount;
        game.damageLog.addElement(entry);
    }

    /** Collects all present fighters on a side into a packed array. */
    private Fighter[] collectUnits(boolean enemySide) {
        // Slots are packed in order, and dead fighters still in a slot are kept. {A, null, C}
        // gives {A, C}, so a result index need not match the slot index.
        if (enemySide) {
            Vector tmp = new Vector();
            for (int i = 0; i < game.enemies.length; i++) {
                if (game.enemies[i] != null) {
                    tmp.addElement(game.enemies[i]);
                }
            }
            Fighter[] result = new Fighter[tmp.size()];
            for (int i = 0; i < result.length; i++) {
                result[i] = (Fighter) tmp.elementAt(i);
            }
            tmp.removeAllElements();
            return result;
        }
        Vector tmp = new Vector();
        for (int i = 0; i < game.allies.length; i++) {
            if (game.allies[i] != null) {
                tmp.addElement(game.allies[i]);
            }
        }
        Fighter[] result = new Fighter[tmp.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = (Fighter) tmp.elementAt(i);
        }
        tmp.removeAllElements();
        return result;
    }

    /** Marks every living fighter in the array as having acted this turn. */
    static void lockUnits(Fighter[] battleRow) {
        // Only living fighters change; dead ones keep their acted flag, which allActed skips
        // anyway.
        for (int i = 0; i < battleRow.length; i++) {
            if (battleRow[i] != null && battleRow[i].alive) {
                battleRow[i].acted = true;
            }
        }
    }

    /** Clears the acted flag for every living fighter in the array. */
    static void unlockUnits(Fighter[] battleRow) {
        for (int i = 0; i < battleRow.length; i++) {
            if (battleRow[i] != null && battleRow[i].alive) {
                battleRow[i].acted = false;
            }
        }
    }

    /** Handles key presses on the reserve list. */
    final void onKeyReserveList(int key) {
        // With no reserves, every key, -7 included, is ignored.
        int count;
        if ((count = game.allyReserves.size()) <= 0) {
            return;
        }

        switch (key) {
            case -7:
                GameState.closeScreen();
                return;

            case -6:
            case -5:
            case Canvas.KEY_NUM5:
                // 转入二级菜单
                GameState.screenStack.addElement(GameState.screenId + "@0");
                // Confirm opens sub-menu screen 18 at row 0. The swap row is listed first only
                // when canSwap accepts the highlighted reserve.
                GameState.screenId = 18;
                GameState.subMenuIndex = 0;
                if (game.canSwap((Fighter) game.allyReserves.elementAt(game.menuCursor))) {
                    game.subMenuItems = new String[3];
                    game.subMenuItems[0] = "\u66f4\u6362\u51fa\u6218";
                    game.subMenuItems[1] = "\u72b6\u6001\u5c5e\u6027";
                    game.subMenuItems[2] = "\u53d6\u6d88";
                    return;
                }
                game.subMenuItems = new String[2];
                game.subMenuItems[0] = "\u72b6\u6001\u5c5e\u6027";
                game.subMenuItems[1] = "\u53d6\u6d88";
                break;

            case -2:
            case Canvas.KEY_NUM8:
                // Up and down wrap the cursor over the reserve count.
                game.menuCursor++;
                if (game.menuCursor >= count) {
                    game.menuCursor = 0;
                    return;
                }
                break;

            case -1:
            case Canvas.KEY_NUM2:
                game.menuCursor--;
                if (game.menuCursor < 0) {
                    game.menuCursor = count - 1;
                    return;
                }
                break;

            default:
                break;
        }
    }

    /** Handles key presses in the reserve sub-menu (swap in, status, cancel). */
    final void onKeySwitchMenu(int key) {
        // Rows are matched by their text, the same strings that onKeyReserveList puts in
        // subMenuItems.
        switch (key) {
            case -7:
                GameState.closeScreen();
                game.subMenuItems = null;
                break;

            case -6:
            case -5:
            case Canvas.KEY_NUM5: {
                String choice;
                // Swapping in closes the sub-menu and the list, starts the fight phase, and queues
                // a side -1 swap record from the current actor to the chosen reserve, which is
                // also kept in nextActor.
                if ((choice = game.subMenuItems[GameState.subMenuIndex]).equals("\u66f4\u6362\u51fa\u6218")) {
                    GameState.closeScreen();
                    GameState.closeScreen();
                    enterFightPhase(2);
                    game.subMenuItems = null;
                    AttackRecord ar = new AttackRecord();
                    ar.kind = 7;
                    ar.side = -1;
                    ar.skillId = -1;
                    ar.skillLevel = -1;
                    game.nextActor = (Fighter) game.allyReserves.elementAt(game.menuCursor);
                    ar.actor = game.actor;
                    ar.target = game.nextActor;
                    game.actionQueue.addElement(ar);
                    break;
                }
                // The status row shows the reserve's details, and the last row closes the
                // sub-menu.
                if (choice.equals("\u72b6\u6001\u5c5e\u6027")) {
                    Fighter playerFighter = (Fighter) game.allyReserves.elementAt(game.menuCursor);
                    game.showStatus(playerFighter);
                    break;
                }
                if (choice.equals("\u53d6\u6d88")) {
                    GameState.closeScreen();
                    game.subMenuItems = null;
                }
                return;
            }

            case -2:
            case Canvas.KEY_NUM8:
                // Up and down wrap subMenuIndex over the rows.
                if (++GameState.subMenuIndex >= game.subMenuItems.length) {
                    GameState.subMenuIndex = 0;
                    return;
                }
                break;

            case -1:
            case Canvas.KEY_NUM2:
                if (--GameState.subMenuIndex < 0) {
                    GameState.subMenuIndex = game.subMenuItems.length - 1;
                    return;
                }
                break;

            default:
                break;
        }
    }

    /** Computes a skill's effect on every target and queues the resulting record. */
    private void computeAndQueue(int skillId, int skillLevel, Fighter actor, Fighter[] targetList) {
        // Builds one skill record with a result per target: results[j] holds the HP change
        // recorded for target j and effects[j] the full result.
        int attack = actor.attack;
        int magic = actor.magic;
        int[] results = new int[targetList.length];
        DamageResult[] effects = new DamageResult[targetList.length];

        // The skill record is queued before the loop, so swap records queued by queueSwap
        // for fallen targets play after it. results and effects go onto the same object at the
        // end, so the queued record still receives them.
        AttackRecord record = new AttackRecord();
        record.kind = 6;
        record.side = -1;
        record.results = results;
        record.skillId = skillId;
        record.skillLevel = skillLevel;
        record.actor = actor;
        game.actionQueue.addElement(record);

        for (int j = 0; j < targetList.length; j++) {
            Fighter defender = targetList[j];
            int hpBefore = defender.hp;
            int defense = defender.defense;
            int amount = 0;
            // The skill's damage type decides how each target is affected.
            int type = SkillInfo.damageType(skillId, game);
            DamageResult result = new DamageResult();

            switch (type) {
                // Type 0 deals computeDamage as a negative amount and queues a swap when that
                // would bring hp to 0 or less.
                case 0: {
                    amount = computeDamage(attack, magic, Fighter.elementOf(actor.typeId), defense, Fighter.elementOf(defender.typeId), skillId, skillLevel);
                    result.type = type;
                    result.amount = amount * -1;
                    result.delta = amount * -1;
                    if (hpBefore + result.amount <= 0) {
                        queueSwap(1, defender);
                    }
                    break;
                }

                case 1:
                    // Type 1 restores maxHp / 10 * power / 10 * level: maxHp 300, power 20 and
                    // level 2 give 30 * 20 / 10 * 2 = 120.
                    amount = defender.maxHp / 10 * SkillInfo.skillPower(skillId, game) / 10 * skillLevel;
                    result.type = type;
                    result.amount = amount;
                    result.delta = amount;
                    break;

                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 15:
                case 16:
                case 17:
                case 18:
                case 19:
                case 20:
                case 21:
                case 22:
                case 23:
                case 24:
                case 25: {
                    // Status types take their duration and value from SkillInfo. They land when
                    // randomInt(random, 100) is at most hitChance and canBeHit allows the type,
                    // and skills with positive power also deal damage on a hit.
                    result.type = type;
                    result.turns = SkillInfo.statusTurns(skillId, game);
                    result.amount = SkillInfo.skillValue(skillId, game);

                    // 判断状态是否生效
                    int probability = SkillInfo.hitChance(skillId, game);
                    if (ImageUtil.randomInt(GameState.random, 100) <= probability) {
                        result.hit = true;
                    } else {
                        result.hit = false;
                    }

                    if (result.hit && !Fighter.canBeHit(defender, type)) {
                        result.hit = false;
                    }

                    // 附加HP伤害值
                    if (result.hit && SkillInfo.skillPower(skillId, game) > 0) {
                        amount = -computeDamage(attack, magic, Fighter.elementOf(actor.typeId), defense, Fighter.elementOf(defender.typeId), skillId, skillLevel);
                        result.delta = amount;
                        if (hpBefore + amount <= 0) {
                            queueSwap(1, defender);
                        }
                    }
                    break;
                }

                // Other types leave amount at 0 and set nothing on result here.
                default:
                    break;
            }

            // The damage log and results use the signed amount, which is 0 for a missed status
            // skill.
            recordDamage(actor, GameState.computeHitAmount(actor, amount, defender));

            // 记录伤害
            results[j] = amount;
            effects[j] = result;
        }

        record.effects = effects;
        record.results = results;
    }

    /** Reduces a fighter's energy (spell cost). */
    private static void spendEnergy(Fighter actor, int amount) {
        // Energy stops at 0: energy 30 with a cost of 45 leaves 0.
        actor.energy -= amount;
        if (actor.energy < 0) {
            actor.energy = 0;
        }
    }

    /** Queues the selected skill against a whole side if the actor has enough energy. */
    private void queueSkillUse(boolean targetEnemies) {
        // Same flow as finishAction, but the action is marked multi so processNextAction hits the
        // whole side, and the skill list closes afterwards.
        if (SkillInfo.skillCost(game.actor.skills[game.menuCursor][0], game) <= game.actor.energy) {
            game.pendingAction.targetEnemies = targetEnemies;
            game.pendingAction.multi = true;
            game.pendingAction.actor = game.actor;
            game.actor.acted = true;
            game.pendingAction.skillIndex = game.menuCursor;
            game.target = null;
            game.pendingActions.addElement(game.pendingAction);
            game.pendingAction = new PendingAction();
            selectFirstAlly();
            processNextAction();
            GameState.closeScreen();
            return;
        }
        GameState.closeScreen();
        GameState.showDialog("\u6cd5\u529b\u4e0d\u591f!", null);
    }

    /** Handles key presses on the skill list. */
    final void onKeySkillList(int key) {
        // With no skills, keys are ignored.
        int count;
        if ((count = GameState.countSkills(game.actor)) <= 0) {
            return;
        }
        switch (key) {
            case -7:
                // -7 does nothing while an event runs.
                if (game.currentPacket != null) {
                    return;
                }
                GameState.closeScreen();
                return;

            case -6:
            case -5:
            case Canvas.KEY_NUM5: {
                // Skills 49 to 58 are passive and only show a dialog with the skill name.
                if (game.actor.skills[game.menuCursor][0] >= 49 && game.actor.skills[game.menuCursor][0] <= 58) { // 被动特技，不可主动发动
                    GameState.showDialog(new StringBuffer(String.valueOf(SkillInfo.skillName(game.actor.skills[game.menuCursor][0], game)))
                            .append("\u662f\u88ab\u52a8\u6280\u80fd\uff0c\u65e0\u6cd5\u76f4\u63a5\u4f7f\u7528\uff01").toString(), null);
                    return;
                }
                // actionKind 0 and 2 open the target picker on the enemy or ally side; 1 and 3
                // queue the skill against the whole enemy or ally side at once.
                switch (SkillInfo.actionKind(game.actor.skills[game.menuCursor][0], game)) {
                    case 0:
                        startCommand(1, true);
                        return;
                    case 1:
                        queueSkillUse(true);
                        return;
                    case 2:
                        startCommand(1, false);
                        return;
                    case 3:
                        queueSkillUse(false);
                        return;
                    default:
                        return;
                }
            }

            case -4:
            case Canvas.KEY_NUM6:
                // Left and right move MainMenuScreen.scrollPos through the wrapped text lines,
                // wrapping at both ends.
                if (++MainMenuScreen.scrollPos >= MainMenuScreen.wrappedLines.length) {
                    MainMenuScreen.scrollPos = 0;
                    return;
                }
                break;

            case -3:
            case Canvas.KEY_NUM4:
                if (--MainMenuScreen.scrollPos < 0) {
                    MainMenuScreen.scrollPos = MainMenuScreen.wrappedLines.length - 1;
                    return;
                }
                break;

            case -2:
            case Canvas.KEY_NUM8:
                // Moving the cursor clears MainMenuScreen.wrappedLines, and the cursor wraps over
                // the skill count.
                game.menuCursor++;
                MainMenuScreen.wrappedLines = null;
                if (game.menuCursor >= count) {
                    game.menuCursor = 0;
                    return;
                }
                break;

            case -1:
            case Canvas.KEY_NUM2:
                game.menuCursor--;
                MainMenuScreen.wrappedLines = null;
                if (game.menuCursor < 0) {
                    game.menuCursor = count - 1;
                    return;
                }
                break;

            default:
                break;
        }
    }

    /** Returns the living fighter with the lowest HP in this unit list. */
    private Fighter pickWeakest(Fighter[] battleUnits) {
        // Returns the living fighter with the lowest hp, with the earlier slot winning ties, or
        // null when no fighter is alive.
        Fighter selected = null;
        for (int i = 0; i < battleUnits.length; i++) {
            if (battleUnits[i] == null || !battleUnits[i].alive) {
                continue;
            }

            if (selected == null) {
                selected = battleUnits[i];
            } else {
                selected = (selected.hp > battleUnits[i].hp) ? battleUnits[i] : selected;
            }
        }
        return selected;
    }

    /**
     * Ends the current side's turn when all of its fighters have acted (ticking
     * buffs and ailments), otherwise lets one enemy choose and queue an action.
     */
    final boolean processTurnQueue() {
        // Returns false when the player should pick next, because the player turn is still open or
        // a new one has begun. Returns true after ending the player turn, after an enemy turn that
        // leaves the allies unable to act, or after queuing an enemy move.
        if (game.playerTurn) {
            // Ending the player turn clears acted on both rows and ticks the allies' buff and
            // ailment counters. A buff at 0 turns is removed, and an ailment applies its effect
            // before it can expire.
            if (allActed(game.allies)) {
                game.playerTurn = false;
                unlockUnits(game.allies);
                unlockUnits(game.enemies);
                for (int i = 0; i < game.allies.length; i++) {
                    if (game.allies[i] != null) {
                        if (game.allies[i].buff != null) {
                            game.allies[i].buff.turns--;
                            if (game.allies[i].buff.turns <= 0) {
                                game.allies[i].buff = null;
                                Fighter.clearBuff(game.allies[i]);
                            }
                        }

                        // 处理异常状态
                        if (game.allies[i].ailment != null) {
                            game.allies[i].ailment.turns--;
                            applyStatusEffect(game.allies[i], game.allies[i].ailment);
                            if (game.allies[i].ailment.turns <= 0) {
                                game.allies[i].ailment = null;
                            }
                        }
                    }
                }
                return true;
            }
            return false;
        }

        // Ending the enemy turn ticks the enemies the same way, then gives the turn back to the
        // player if an ally can act.
        if (allActed(game.enemies)) {
            unlockUnits(game.allies);
            unlockUnits(game.enemies);

            for (int i = 0; i < game.enemies.length; i++) {
                if (game.enemies[i] != null) {
                    if (game.enemies[i].buff != null) {
                        game.enemies[i].buff.turns--;
                        if (game.enemies[i].buff.turns <= 0) {
                            game.enemies[i].buff = null;
                            Fighter.clearBuff(game.enemies[i]);
                        }
                    }

                    // 处理异常状态
                    if (game.enemies[i].ailment != null) {
                        game.enemies[i].ailment.turns--;
                        applyStatusEffect(game.enemies[i], game.enemies[i].ailment);
                        if (game.enemies[i].ailment.turns <= 0) {
                            game.enemies[i].ailment = null;
                        }
                    }
                }
            }

            if (!allActed(game.allies)) {
                game.playerTurn = true;
                return false;
            }
            game.playerTurn = false;
            return true;
        }

        // 选择被攻击的我方角色：随机或体力最低
        Fighter victim = null;
        // A coin flip picks the victim: a random living ally or the weakest one. In enemy moves,
        // game.actor holds the ally being hit and game.target the enemy acting.
        if (ImageUtil.randomInt(GameState.random, 2) != 0) {
            for (; victim == null || !victim.alive; victim = game.allies[ImageUtil.randomInt(GameState.random, game.allies.length)]) {
            }
        } else {
            victim = pickWeakest(game.allies);
        }
        game.actor = victim;

        // 选择出手的怪物
        Fighter[] enemies = game.enemies;
        int selectUnit = -1;
        if (!allActed(enemies)) {
            // The attacker is the first enemy that has not acted, can act, is not in state 3 and
            // has hp above 0; failing that, it is the first present enemy.
            for (int i = 0; i < enemies.length; i++) {
                if (enemies[i] != null && !enemies[i].acted && canActNow(enemies[i]) && enemies[i].state != 3 && enemies[i].hp > 0) {
                    selectUnit = i;
                    break;
                }
            }
        }

        if (selectUnit == -1) {
            for (int i = 0; i < enemies.length; i++) {
                if (enemies[i] != null) {
                    selectUnit = i;
                    break;
                }
            }
        }

        Fighter attacker;
        game.target = attacker = enemies[selectUnit];

        int defense = game.actor.defense;
        int agility = game.actor.agility;
        int luck = game.actor.luck;
        int element = Fighter.elementOf(game.actor.typeId);
        int attack = attacker.attack;
        int enemyAgility = attacker.agility;
        int enemyLuck = attacker.luck;
        int enemyMagic = attacker.magic;

        AttackRecord ar = new AttackRecord();
        int amount = 0;

        // 普通攻击的几率在20%-75%之间
        int normalChance;
        // The normal attack chance is 50 plus a fifth of attack minus magic, held between 20 and
        // 75, so attack 100 with magic 150 gives 40. Enemies without skills always attack
        // normally.
        if ((normalChance = 50 + (attack - enemyMagic) / 5) < 20) {
            normalChance = 20;
        } else if (normalChance > 75) {
            normalChance = 75;
        }

        boolean normal;
        if (ImageUtil.randomInt(GameState.random, 100) + 1 < normalChance) {
            normal = true;
        } else {
            normal = false;
        }

        if (attacker.skillCount <= 0) {
            normal = true;
        }

        // 判断选择哪些特技
        int skillSlot = 0;
        // A random skill slot is chosen, and passive skills 49 to 58 fall back to a normal attack.
        if (!normal) {
            if (attacker.skillCount > 0) {
                skillSlot = ImageUtil.randomInt(GameState.random, attacker.skillCount);
                if (attacker.skills[skillSlot][0] >= 49 && attacker.skills[skillSlot][0] <= 58) { // 被动技能，不可主动发动
                    normal = true;
                }
            } else {
                normal = true;
            }
        }

        // 普通攻击
        if (normal) {
            // The enemy rolls against the ally's defense, agility and luck. Skill 49 on the ally
            // cuts the hit to 1 when randomInt(random, 100) is below 20; skill 50 does so each
            // time and shows its dialog when a second roll is below 70.
            int[] roll = computeRoll(attack, enemyAgility, enemyLuck, Fighter.elementOf(attacker.typeId), defense, agility, luck, Fighter.elementOf(game.actor.typeId));

            // 是否有虚实术特技
            if (Fighter.hasSkill(game.actor, 49) && ImageUtil.randomInt(GameState.random, 100) < 20) {
                roll[1] = 0;
                roll[0] = 1;
                game.showNotice(new StringBuffer(String.valueOf(game.nameOf(game.actor)))
                        .append("\u4f7f\u7528 \u865a\u5b9e\u672f \u65e0\u89c6\u7269\u7406\u653b\u51fb").toString());
            }

            // 是否有幻体术
            if (Fighter.hasSkill(game.actor, 50)) {
                roll[1] = 0;
                roll[0] = 1;
                if (ImageUtil.randomInt(GameState.random, 100) < 70) {
                    GameState.showDialog(new StringBuffer(String.valueOf(game.nameOf(game.actor)))
                            .append("\u4f7f\u7528 \u5e7b\u4f53\u672f \u65e0\u89c6\u7269\u7406\u653b\u51fb").toString(), null);
                }
            }

            int position;
            // position picks one of two attack forms and is stored in the record; for position 0,
            // a further roll sets victory.
            if ((position = ImageUtil.randomInt(GameState.random, 2)) == 0) {
                victory = ImageUtil.randomInt(GameState.random, 100) < 50;
            }

            int damage = roll[0];
            ar.critical = roll[1] != 0;
            ar.kind = EVENT_ATTACK;
            ar.position = (byte) position;
            ar.side = 1;
            // Side 1 records have the enemy as actor and a negative amount for damage.
            ar.amount = damage * -1;
            ar.skillId = -1;
            ar.skillLevel = -1;
            ar.actor = game.target;
            game.actionQueue.addElement(ar);

        } else {
            int skillId;
            int attackType = SkillInfo.actionKind(skillId = attacker.skills[skillSlot][0], game);
            int damageType;

            // 判断特技伤害类型，是HP伤害，还是状态附加
            switch (damageType = SkillInfo.damageType(skillId, game)) {
                // damageType 0 with attackType 0 hits the victim, and with attackType 1 every
                // present ally, each computed against its own defense and element.
                case 0:
                    switch (attackType) {
                        case 0: { // 攻击单体
                            int damage = computeDamage(attack, enemyMagic, Fighter.elementOf(attacker.typeId), defense, element, attacker.skills[skillSlot][0], attacker.skills[skillSlot][1]);
                            game.actingUnits = new Fighter[1];
                            game.actingUnits[0] = game.actor;
                            ar.kind = 6;
                            ar.side = 1;
                            ar.amount = damage;
                            int[] results = new int[1];
                            results[0] = damage * -1;
                            ar.results = results;
                            DamageResult[] effects = new DamageResult[1];
                            DamageResult result = new DamageResult();
                            result.delta = damage * -1;
                            result.amount = damage * -1;
                            result.type = damageType;
                            effects[0] = result;
                            ar.effects = effects;
                            ar.skillId = attacker.skills[skillSlot][0];
                            ar.skillLevel = attacker.skills[skillSlot][1];
                            ar.actor = game.target;
                            game.actionQueue.addElement(ar);
                            break;
                        }
                        case 1: { // 攻击群体
                            game.actingUnits = collectUnits(false);
                            int[] results = new int[game.actingUnits.length];
                            DamageResult[] effects = new DamageResult[game.actingUnits.length];
                            for (int i = 0; i < game.actingUnits.length; i++) {
                                int damage = computeDamage(attack, enemyMagic, Fighter.elementOf(attacker.typeId), game.actingUnits[i].defense, Fighter.elementOf(game.actingUnits[i].typeId),
                                        attacker.skills[skillSlot][0], attacker.skills[skillSlot][1]);
                                results[i] = damage * -1;
                                DamageResult result = new DamageResult();
                                result.type = damageType;
                                result.delta = damage * -1;
                                result.amount = damage * -1;
                                effects[i] = result;
                            }
                            ar.kind = 6;
                            ar.side = 1;
                            ar.results = results;
                            ar.effects = effects;
                            ar.skillId = attacker.skills[skillSlot][0];
                            ar.skillLevel = attacker.skills[skillSlot][1];
                            ar.actor = game.target;
                            game.actionQueue.addElement(ar);
                            break;
                        }
                        default:
                            break;
                    }
                    break;

                case 1:
                    switch (attackType) {
                        // Healing with attackType 2 targets the weakest living enemy for maxHp /
                        // 10 * value / 10 * level.
                        case 2: { // 治疗体力最低的怪物
                            game.actingUnits = new Fighter[1];
                            game.actingUnits[0] = pickWeakest(game.enemies);
                            DamageResult[] effects = new DamageResult[1];
                            DamageResult result = new DamageResult();
                            result.amount = game.actingUnits[0].maxHp / 10 * SkillInfo.skillValue(attacker.skills[skillSlot][0], game) / 10
                                    * attacker.skills[skillSlot][1];
                            result.delta = result.amount;
                            result.type = damageType;
                            effects[0] = result;
                            int[] results = new int[1];
                            results[0] = result.amount;
                            ar.results = results;
                            ar.effects = effects;
                            ar.kind = 6;
                            ar.side = 1;
                            ar.skillId = attacker.skills[skillSlot][0];
                            ar.skillLevel = attacker.skills[skillSlot][1];
                            ar.actor = game.target;
                            game.actionQueue.addElement(ar);
                            break;
                        }
                        // Healing with attackType 3 targets every present enemy. results stay 0,
                        // delta holds the computed heal, and amount is then set to 100.
                        case 3: { // 治疗全部怪物
                            game.actingUnits = collectUnits(true);
                            int[] results = new int[game.actingUnits.length];
                            DamageResult[] effects = new DamageResult[game.actingUnits.length];
                            for (int i = 0; i < game.actingUnits.length; i++) {
                                results[i] = 0;
                                DamageResult result = new DamageResult();
                                result.type = damageType;
                                result.amount = game.actingUnits[i].maxHp / 10 * SkillInfo.skillValue(attacker.skills[skillSlot][0], game) / 10
                                        * attacker.skills[skillSlot][1];
                                result.delta = result.amount;
                                effects[i] = result;
                                effects[i].amount = 100;
                            }
                            ar.kind = 6;
                            ar.side = 1;
                            ar.results = results;
                            ar.effects = effects;
                            ar.skillId = attacker.skills[skillSlot][0];
                            ar.skillLevel = attacker.skills[skillSlot][1];
                            ar.actor = game.target;
                            game.actionQueue.addElement(ar);
                            break;
                        }
                        default:
                            break;
                    }
                    break;

                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 15:
                case 16:
                case 17:
                case 18:
                case 19:
                case 20:
                case 21:
                case 22:
                case 23:
                case 24:
                case 25:
                    // Status skills on one ally or on every present ally add computeDamage when
                    // the skill has positive power, and each target rolls hitChance and canBeHit
                    // separately.
                    switch (attackType) {
                        case 0: { // 攻击单体
                            game.actingUnits = new Fighter[1];
                            game.actingUnits[0] = game.actor;
                            ar.kind = 6;
                            ar.side = 1;
                            if (SkillInfo.skillPower(attacker.skills[skillSlot][0], game) > 0) { // 附加HP伤害值
                                amount = computeDamage(attack, enemyMagic, Fighter.elementOf(attacker.typeId), defense, element, attacker.skills[skillSlot][0], attacker.skills[skillSlot][1]);
                            }
                            ar.amount = amount * -1;
                            int[] results = new int[1];
                            results[0] = amount * -1;
                            ar.results = results;
                            DamageResult[] effects = new DamageResult[1];
                            DamageResult result = new DamageResult();
                            result.delta = ar.amount;
                            result.amount = SkillInfo.skillValue(attacker.skills[skillSlot][0], game);
                            result.type = damageType;
                            result.turns = SkillInfo.statusTurns(attacker.skills[skillSlot][0], game);
                            int hit = SkillInfo.hitChance(attacker.skills[skillSlot][0], game);
                            if (ImageUtil.randomInt(GameState.random, 100) <= hit) {
                                result.hit = true;
                            } else {
                                result.hit = false;
                            }
                            if (result.hit && !Fighter.canBeHit(game.actingUnits[0], damageType)) {
                                result.hit = false;
                            }
                            effects[0] = result;
                            ar.effects = effects;
                            ar.skillId = attacker.skills[skillSlot][0];
                            ar.skillLevel = attacker.skills[skillSlot][1];
                            ar.actor = game.target;
                            game.actionQueue.addElement(ar);
                            break;
                        }
                        case 1: { // 攻击群体
                            game.actingUnits = collectUnits(false);
                            int[] results = new int[game.actingUnits.length];
                            DamageResult[] effects = new DamageResult[game.actingUnits.length];
                            for (int i = 0; i < game.actingUnits.length; i++) {
                                if (SkillInfo.skillPower(attacker.skills[skillSlot][0], game) > 0) { // 附加HP伤害值
                                    amount = computeDamage(attack, enemyMagic, Fighter.elementOf(attacker.typeId), game.actingUnits[i].defense, Fighter.elementOf(game.actingUnits[i].typeId),
                                            attacker.skills[skillSlot][0], attacker.skills[skillSlot][1]);
                                }
                                results[i] = amount * -1;
                                DamageResult result = new DamageResult();
                                result.delta = amount * -1;
                                result.amount = SkillInfo.skillValue(attacker.skills[skillSlot][0], game);
                                result.type = damageType;
                                result.turns = SkillInfo.statusTurns(attacker.skills[skillSlot][0], game);
                                int hit = SkillInfo.hitChance(attacker.skills[skillSlot][0], game);
                                if (ImageUtil.randomInt(GameState.random, 100) <= hit) {
                                    result.hit = true;
                                } else {
                                    result.hit = false;
                                }
                                if (result.hit && !Fighter.canBeHit(game.actingUnits[i], damageType)) {
                                    result.hit = false;
                                }
                                effects[i] = result;
                            }
                            ar.kind = 6;
                            ar.side = 1;
                            ar.results = results;
                            ar.effects = effects;
                            ar.skillId = attacker.skills[skillSlot][0];
                            ar.skillLevel = attacker.skills[skillSlot][1];
                            ar.actor = game.target;
                            game.actionQueue.addElement(ar);
                            break;
                        }
                        default:
                            break;
                    }
                    break;

                default:
                    break;
            }
        }

        // 死亡检测
        AttackRecord record = ar;
        // Records without results test the victim's hp plus amount; records with results test each
        // acting unit against its entry. A sum of 0 or below queues an ally-side swap.
        int n = 1;
        if (record.results != null && record.results.length > 0) {
            n = record.results.length;
        }

        for (int i = 0; i < n; i++) {
            if (record.results == null) {
                int hpAfter = game.actor.hp + record.amount;
                record = null;
                if (hpAfter <= 0) {
                    queueSwap(-1, game.actor);
                }
            } else {
                if (game.actingUnits[i].hp + record.results[i] <= 0) {
                    queueSwap(-1, game.actingUnits[i]);
                }
            }
        }
        return true;
    }

    /** Applies the per-turn effect of an ailment (sleep, poison, freeze, burn, regen) to a fighter. */
    private void applyStatusEffect(Fighter target, DamageResult status) {
        switch (status.type) {
            case 2:
                // Called after the turn counter has been lowered, so turns above 1 means more
                // turns remain; types 2 and 4 only show a notice then.
                if (status.turns > 1) {
                    game.showNotice(new StringBuffer(String.valueOf(game.nameOf(target))).append("\u7ee7\u7eed\u7761\u7720\u4e2d").toString());
                    return;
                }
                break;

            case 3: {
                // Type 3 takes maxHp / 10 * amount / 10 and leaves at least 1 hp: maxHp 400 with
                // amount 5 takes 20.
                int done = target.maxHp / 10 * status.amount / 10;
                target.hp -= done;
                if (target.hp <= 0) {
                    target.hp = 1;
                }
                game.showNotice(new StringBuffer(String.valueOf(game.nameOf(target)))
                        .append("\u4e2d\u6bd2\u4e2d\uff0c\u53d7\u5230\u4f24\u5bb3").append(done).toString());
                return;
            }

            case 4:
                if (status.turns > 1) {
                    game.showNotice(new StringBuffer(String.valueOf(game.nameOf(target))).append("\u7ee7\u7eed\u51b0\u51bb\u4e2d").toString());
                }
                break;

            case 5: {
                // Type 5 takes the same share, only from fighters with hp above 0, and also leaves
                // at least 1.
                int done = target.maxHp / 10 * status.amount / 10;
                if (target.hp > 0) {
                    target.hp -= done;
                    if (target.hp <= 0) {
                        target.hp = 1;
                    }
                }
                game.showNotice(new StringBuffer(String.valueOf(game.nameOf(target)))
                        .append("\u71c3\u70e7\u4e2d\uff0c\u53d7\u5230\u4f24\u5bb3").append(done).toString());
                return;
            }

            case 6: {
                // Type 6 restores the same share, capped at maxHp.
                int done = target.maxHp / 10 * status.amount / 10;
                target.hp += done;
                if (target.hp > target.maxHp) {
                    target.hp = target.maxHp;
                }
                game.showNotice(new StringBuffer(String.valueOf(game.nameOf(target))).append("\u6062\u590d\u4f53\u529b").append(done)
                        .toString());
                return;
            }

            default:
                break;
        }
    }

    /**
     * Paints the reserve fighter list: a scrolling text list with a cursor,
     * dark background, and up/down scroll indicators.
     */
    final void paintReserveList(Graphics g) {
        // The list sits in a centred dark panel 80 pixels high.
        int prevColor = g.getColor();
        g.setColor(255, 255, 255);
        int size = game.allyReserves.size();
        int w = canvas.getWidth() - 20;
        int x = (canvas.getWidth() - w) / 2;
        int y = (canvas.getHeight() - 80) / 2;
        GameState.drawDarkPanel(g, x, y, w, 80, true);

        if (size > 0) {
            int itemHeight = Ui.font.getHeight();
            // As many rows as fit in 80 pixels are shown, and once the cursor passes them the
            // window ends on the cursor. With 16-pixel rows, 5 are visible, and cursor 7 of 10
            // shows rows 3 to 7.
            int maxVisible = 80 / itemHeight;
            int from;
            int to;
            if (game.menuCursor < maxVisible) {
                from = 0;
                to = maxVisible + 0 < size ? maxVisible + 0 : size;
            } else {
                to = (from = game.menuCursor - (maxVisible - 1)) + maxVisible < size ? from + maxVisible : size;
            }

            int py = y + 3;
            for (int i = from; i < to; i++) {
                Fighter f = (Fighter) game.allyReserves.elementAt(i);
                if (game.menuCursor == i) {
                    // The cursor image bobs by 3 pixels every six frames beside the highlighted
                    // row.
                    g.drawImage(GameState.cursorImage, x + GameState.frameTick / 6 % 2 * 3, py + (itemHeight - GameState.cursorImage.getHeight()) / 2, 0);
                }
                String text = new StringBuffer(String.valueOf(game.nameOf(f))).append(" LV:").append(f.level).toString();
                // Reserves that canSwap rejects are drawn in grey.
                if (game.canSwap(f)) {
                    g.setColor(255, 255, 255);
                } else {
                    g.setColor(200, 200, 200);
                }
                g.drawString(text, x + 18, py, 0);
                py += itemHeight;
            }

            // Arrows above and below appear when rows are hidden in that direction, and (width -
            // 14) >> 1 centres the 14-pixel frame.
            if (from > 0) {
                ImageUtil.drawFrame(GameState.display, g, GameState.scrollArrowImage, canvas.getWidth() - 14 >> 1, y - 6 - (GameState.frameTick / 6 % 2 << 1), 14, 8, 0);
            }
            if (to < size) {
                ImageUtil.drawFrame(GameState.display, g, GameState.scrollArrowImage, canvas.getWidth() - 14 >> 1, y + 80 - (GameState.frameTick / 6 % 2 << 1), 14, 8, 1);
            }
        } else {
            // An empty list shows a single centred label.
            String text = "\u65e0";
            g.drawString(text, x + (w - Ui.font.stringWidth(text) >> 1), y + 20, 0);
        }

        g.setColor(prevColor);
        GameState.drawFrame(g, true, true);
    }

    /** Paints the reserve sub-menu centred on the screen. */
    final void paintSwitchMenu(Graphics g) {
        // The width comes from the swap row's text plus 40 and the height from the row count, and
        // the box is centred; shift binds looser than minus, so x is (width - w) / 2.
        int h = Ui.font.getHeight();
        int topTextW = Ui.font.stringWidth("\u66f4\u6362\u51fa\u6218");
        int w = topTextW + 40;
        int barH = h * game.subMenuItems.length + 10;
        int x = canvas.getWidth() - w >> 1;
        int y = canvas.getHeight() - barH >> 1;

        game.drawMenu(g, game.subMenuItems, x, y, w, barH, GameState.subMenuIndex);
        GameState.drawFrame(g, true, true);
    }
}
