/*
 * Runs the game's pay-by-SMS store: a boost menu, a two-row VIP menu and a gift-pack menu, plus
 * one-off offers such as revive, lockpick, flight and coin exchange. Single-message purchases call
 * PaymentCanvas.runPayment and, on success, change GameState and usually save through
 * AutoSaveScreen. Multi-message purchases (random item, unlock, level cap, skill slots,
 * no-encounter) share repeatCount, sentCount and savedState: a notice method computes repeatCount
 * and posts a cost notice, and each later confirmation calls a finish method that counts one
 * message until sentCount reaches repeatCount. Key handlers move the shared menuIndex and push a
 * "screenId@0" entry onto GameState.screenStack before changing screenId, and the draw methods
 * render those menus from the same static fields.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class PaidPromoMenu {

  /**
   * Multiplied by message counts for the cost text and by purchaseCount for the spending total;
   * with baseRepeat 2 it makes repeatCount 2 / 2 = 1.
   */
  static int pricePerSms = 2;

  /**
   * Set to true each time this class posts a cost notice; the level-up purchase reads it to decide
   * whether to show its own result notice.
   */
  static boolean noticeShown = false;

  /**
   * Appended after an "&" to every cost text built by buildCostText.
   */
  static String smsNotice = "需支付信息费1元，需发送1条，1元/条（不含通信费），是否确定？";

  /**
   * Screen id captured when a cost notice is posted; it is copied into GameState.savedScreen and
   * used as the screen to return to once a multi-message flow ends.
   */
  private static int savedState;

  static boolean confirmed = false;

  /**
   * Cleared at the start of finishUnlockStep and set again only when more messages are still
   * needed.
   */
  static boolean inProgress = false;

  /**
   * Fighter handled by the current offerRevive call, kept so both the success and failure branches
   * act on it.
   */
  static Fighter reviveTarget = null;

  /**
   * Cursor shared by the boost, VIP and gift-pack menus; each handler wraps it within its own
   * array length and resets it to 0 on -7, and the gift-pack claim and status code read it to pick
   * the pack.
   */
  static int menuIndex = 0;

  static int noneIndex = -1;

  /**
   * Set by showLevelCapNotice and dereferenced by clearLevelCap, so the notice must come before
   * the finish step.
   */
  static Fighter levelCapTarget = null;

  static boolean busy = false;

  /**
   * Row order matches giftPackDescriptions and the spending thresholds 6, 12, 22 and 32 in
   * handleGiftPackClaim.
   */
  private static String[] giftPackNames = new String[] {
      "6元大礼包", "12元大礼包", "22元大礼包", "32元大礼包"
  };

  private static String[] giftPackDescriptions = new String[] {
      "送#2000/金币，#虎破剑/，#玄铁石/X5/，#木材/X5",
      "送#5000/金币，#龟寿剑/，#奔月/，#飞雪/，#玄铁石/X10，#鱼灵石/X10，#精钢石/X5，#龙喉/X10",
      "送#15000/金币，#霸天头巾/，#天启靴/，#虎翼袍/，#鱼雀石/X10，#蛇鳞石/X10，#鲲鳞石/X10",
      "送#30000/金币，#玄龟之壳/X5，#雪龙鳞爪/X5，#天麟/X3，#青龙/，#雀玲珑/，#龙行剑/"
  };

  /**
   * Row 0 opens screen 84 and row 1 screen 113 in handleVipMenuKey.
   */
  private static String[] vipNames = new String[] {
      "超級秘籍", "领取大礼包"
  };

  /**
   * The row index is passed unchanged as the item number to handlePromoPurchase, so rows 0 to 5
   * map to its cases 0 to 5.
   */
  private static String[] menuItems = new String[] {
      "兑换金币", "经验翻倍", "等级提升", "购买声望（1000点）", "金钱翻倍", "角色飞行"
  };

  static boolean lockpickLearned = false;

  /**
   * Counts purchases recorded by the multi-message flows; times pricePerSms it gives the spending
   * total shown in the gift-pack list and checked before a pack is claimed.
   */
  static int purchaseCount = 0;

  /**
   * Messages the current multi-message purchase needs, recomputed as baseRepeat / pricePerSms and
   * raised to 1 when that division gives 0.
   */
  private static int repeatCount = 1;

  /**
   * Messages confirmed so far in the current multi-message purchase; each finish step subtracts
   * repeatCount once the purchase is complete and clamps the result at 0.
   */
  static int sentCount = 0;

  private static int baseRepeat = 2;

  /**
   * One flag per pack, set when the pack is claimed; a set flag blocks a second claim and shows
   * the claimed marker on the status screen.
   */
  static boolean gift1Claimed = false;

  static boolean gift2Claimed = false;

  static boolean gift3Claimed = false;

  static boolean gift4Claimed = false;

  /**
   * Appended after a "##NN" prefix to build the pay code passed to runPayment, where NN differs
   * per product.
   */
  private static String payCodeSuffix = "01";

  /**
   * Placed before the cost text in the repeat notice posted by finishUnlockStep.
   */
  private static String noticePrefix = "";

  /**
   * Suffix of the record name appId + "jqid" + keyIndex; finishUnlockStep writes "true" under the
   * current name and then advances it.
   */
  static int keyIndex = 0;

  static boolean warned = false;

  /**
   * Wrapped lines of the selected pack description, filled by handleGiftPackSelect and read by
   * drawGiftPackStatus, which needs it to be non-null.
   */
  private static String[] giftLines;

  /**
   * Set by showSkillFullNotice and cleared when finishSkillLearning completes.
   */
  static boolean skillLearning = false;

  static boolean ringOffered = false;

  static boolean tutorialDone = false;

  static boolean noEncounterStarted = false;

  /**
   * Skips payment when the record for the current keyIndex already holds "true" and reopens the
   * return screen as unlocked; otherwise it pays once and passes the payment result as the last
   * openScreen argument.
   */
  static void sendPermanentUnlock(GameState game, int price) {
    String stored;
    if ((stored = ImageUtil.readRecord(new StringBuffer(String.valueOf(Ui.appId)).append("jqid").append(keyIndex).toString()))
        != null && stored.equals("true")) {
      game.openScreen(game.returnScreen, game.returnArg, GameState.returnMode, true);
    } else {
      int previousScreen = GameState.screenId;
      // Screen 83 is held only while the payment runs, then replaced.
      GameState.screenId = 83;
      boolean paid = PaymentCanvas.runPayment(GameState.display.midlet, GameState.display, "发送信息永久激活游戏，", price, 0, true, Ui.appId, new StringBuffer("##01").append(payCodeSuffix).toString());
      GameState.screenId = previousScreen;
      // This second assignment wins, so after payment the screen is the one captured in savedState
      // by the last cost notice, not previousScreen.
      GameState.screenId = savedState;
      if (paid) {
        // Storing "true" makes the next call for the same keyIndex take the first branch without
        // paying.
        ImageUtil.writeRecord(new StringBuffer(String.valueOf(Ui.appId)).append("jqid").append(keyIndex).toString(), "true");
        game.openScreen(game.returnScreen, game.returnArg, GameState.returnMode, true);
      } else {
        game.openScreen(game.returnScreen, game.returnArg, GameState.returnMode, false);
      }

    }
  }

  static void drawWaitingHint(Graphics g) {
    // The box is half the screen wide and 30 pixels high, centred on both axes.
    int boxWidth = GameState.display.getWidth() / 2;
    GameState.fillPanel(g, (GameState.display.getWidth() - boxWidth) / 2, (GameState.display.getHeight() - 30) / 2, boxWidth, 30);
    int oldColor = g.getColor();
    g.setColor(0, 0, 0);
    int fontHeight = Ui.font.getHeight();
    // Subtraction binds tighter than the shift, so x is (screenWidth - textWidth) / 2 and y is
    // (screenHeight - fontHeight) / 2.
    g.drawString("请稍等..", GameState.display.getWidth() - Ui.font.stringWidth("请稍等..") >> 1, GameState.display.getHeight() - fontHeight >> 1, 0);
    // Restores the caller's colour so later drawing is unaffected.
    g.setColor(oldColor);
  }

  /**
   * Items 0 to 4 each send one 2-unit payment and, on success, apply the reward, save with
   * save(false) and show a result notice, or show a resend notice on failure; item 5 delegates to
   * offerFlight, item 30 does nothing, and item 40 is the multi-message random item.
   */
  static void handlePromoPurchase(int item, GameState game) {
    int previousScreen = 0;
    boolean paid;
    switch (item) {
      case 0:
        if (paid = PaymentCanvas.runPayment(GameState.display.midlet, GameState.display, "兑换4000金币，", 2, 0, true, Ui.appId, new StringBuffer("##06").append(payCodeSuffix).toString())) {
          GameState.gold += 4000L;
          AutoSaveScreen goldSaver;
          (goldSaver = new AutoSaveScreen(game, GameState.display)).save(false);
          GameState.showNotice("增加4000金币！自动保存完毕", (MenuScreen) null);
        } else {
          GameState.showNotice("信息发送失败，请重新发送。", (MenuScreen) null);
        }
        break;
      case 1:
        // The prompt shows the multiplier the purchase will give: with expMultiplier 1 it says 2,
        // then the increment makes it 2 and the notice repeats 2.
        if (paid = PaymentCanvas.runPayment(GameState.display.midlet, GameState.display, new StringBuffer("开启经验翻").append(GameState.expMultiplier + 1).append("倍，").toString(), 2, 0, true, Ui.appId, new StringBuffer("##13").append(payCodeSuffix).toString())) {
          ++GameState.expMultiplier;
          AutoSaveScreen expSaver;
          (expSaver = new AutoSaveScreen(game, GameState.display)).save(false);
          GameState.showNotice(new StringBuffer("已经开启经验翻").append(GameState.expMultiplier).append("倍！自动保存完毕").toString(), (MenuScreen) null);
        } else {
          GameState.showNotice("信息发送失败，请重新发送。", (MenuScreen) null);
        }
        break;
      case 2:
        if (paid = PaymentCanvas.runPayment(GameState.display.midlet, GameState.display, "队伍中人物连升3级，", 2, 0, true, Ui.appId, new StringBuffer("##15").append(payCodeSuffix).toString())) {
          // Three calls raise the party three levels, after which every unit in game.units is
          // marked alive.
          game.levelUp();
          game.levelUp();
          game.levelUp();
          int unitCount = game.units.size();

          for (int i = 0; i < unitCount; ++i) {
            Fighter unit;
            (unit = (Fighter) game.units.elementAt(i)).alive = true;
          }

          AutoSaveScreen levelSaver;
          (levelSaver = new AutoSaveScreen(game, GameState.display)).save(false);
          // A level cap reached on the way keeps its cost notice up (noticeShown) in place of this one.
          if (!noticeShown) {
            GameState.showNotice("等级已经全部提升！自动保存完毕", (MenuScreen) null);
          }
        } else {
          GameState.showNotice("信息发送失败，请重新发送。", (MenuScreen) null);
        }
        break;
      case 3:
        if (paid = PaymentCanvas.runPayment(GameState.display.midlet, GameState.display, "购买声望 1000点，", 2, 0, true, Ui.appId, new StringBuffer("##03").append(payCodeSuffix).toString())) {
          GameState.reputation += 1000;
          AutoSaveScreen reputationSaver;
          (reputationSaver = new AutoSaveScreen(game, GameState.display)).save(false);
          GameState.showNotice("获得声望 1000点！自动保存完毕", (MenuScreen) null);
        } else {
          GameState.showNotice("信息发送失败，请重新发送。", (MenuScreen) null);
        }
        break;
      case 4:
        // Like the experience case, the prompt uses coinMultiplier + 1, which the increment then
        // makes current.
        if (paid = PaymentCanvas.runPayment(GameState.display.midlet, GameState.display, new StringBuffer("开启战斗胜利后获得的金币翻").append(GameState.coinMultiplier + 1).append("倍，").toString(), 2, 0, true, Ui.appId, new StringBuffer("##14").append(payCodeSuffix).toString())) {
          ++GameState.coinMultiplier;
          AutoSaveScreen coinSaver;
          (coinSaver = new AutoSaveScreen(game, GameState.display)).save(false);
          GameState.showNotice(new StringBuffer("已经开启金币翻").append(GameState.coinMultiplier).append("倍！自动保存完毕").toString(), (MenuScreen) null);
        } else {
          GameState.showNotice("信息发送失败，请重新发送。", (MenuScreen) null);
        }
        break;
      case 5:
        // Once flight is unlocked, a second purchase is refused here and offerFlight is not
        // called.
        if (GameState.flyUnlocked) {
          GameState.showNotice("已经学会千里云飞行！无需重复学习,按9键使用！", (MenuScreen) null);
        } else {
          offerFlight();
        }
        break;
      case 30:
        return;
      case 40:
        // Item 40 runs in two passes keyed on GameState.rolling. The first pass only shows the
        // cost notice. A later pass with rolling set counts the message, and once enough are
        // counted it grants the item.
        if (!GameState.rolling) {
          // With baseRepeat 2 and pricePerSms 2 this gives 1 message.
          if ((repeatCount = baseRepeat / pricePerSms) <= 0) {
            repeatCount = 1;
          }

          noticeShown = true;
          GameState.showNotice(new StringBuffer("#随机获得极品装备一件/，").append(buildCostText(repeatCount)).toString());
        } else {
          GameState.rolling = false;
          // Screen 83 is shown for one forced repaint before the count is taken.
          previousScreen = GameState.screenId;
          GameState.screenId = 83;
          GameState.display.repaint();
          GameState.display.serviceRepaints();
          // With repeatCount 1, sentCount goes from 0 to 1 and falls through to the grant; with
          // repeatCount 3, the first two confirmations only re-post the notice and record a
          // purchase.
          if (++sentCount < repeatCount) {
            game.encounterOn = false;
            GameState.screenId = GameState.savedScreen;
            noticeShown = true;
            GameState.showNotice(new StringBuffer("#随机获得极品装备一件/，").append(buildCostText(repeatCount)).toString());
            new AutoSaveScreen(game, GameState.display);
            purchaseCount++;
            AutoSaveScreen.notifyChanged();
            AutoSaveScreen.notifyUpdated();
            return;
          }

          // Subtracting rather than zeroing keeps any surplus count, but the clamp stops it going
          // negative.
          if ((sentCount -= repeatCount) < 0) {
            sentCount = 0;
          }

          GameState.screenId = previousScreen;
          GameState.screenId = GameState.savedScreen;
          SpawnEvent reward;
          // The reward is an item worth at least 3500 gold; its id is applied to the game and the
          // event is also added to the game's list before saving.
          SpawnEvent.applyEvent((reward = pickRandomItem(game, 1)).id, game);
          game.addEvent(reward);
          AutoSaveScreen rewardSaver;
          (rewardSaver = new AutoSaveScreen(game, GameState.display)).save(false);
          purchaseCount++;
          AutoSaveScreen.notifyChanged();
          AutoSaveScreen.notifyUpdated();
          GameState.showNotice(new StringBuffer("获得了").append(SpawnEvent.describe(reward, reward.id, game)).append(" 价值 ").append(SpawnEvent.priceOf(reward.id, game)).append(" 金币! 自动保存完毕").toString(), (MenuScreen) null);
        }
    }

  }

  static void handleGiftPackClaim(int keyCode, GameState game) {
    switch (keyCode) {
      // KEY_NUM5, -6 and -5 all act as confirm: the pack at menuIndex is claimed only when
      // spending reaches its threshold and its flag is unset.
      case Canvas.KEY_NUM5:
      case -6:
      case -5:
        GameState state = game;
        int index = menuIndex;
        switch (index) {
          case 0:
            // With pricePerSms 2 the total is twice purchaseCount, so 3 counted purchases give 6
            // and unlock only this pack.
            if (pricePerSms * purchaseCount >= 6) {
              if (!gift1Claimed) {
                GameState.gold += 2000L;
                // Ids passed with SpawnEvent.rollValue get a rolled value; the others get a fixed
                // count such as 5.
                state.addEvent(new SpawnEvent(state, 4, SpawnEvent.rollValue(4, state)));
                state.addEvent(new SpawnEvent(state, 100, 5));
                state.addEvent(new SpawnEvent(state, 101, 5));
                gift1Claimed = true;
                GameState.showNotice("成功领取！", (MenuScreen) null);
                // The claim saves by constructing an AutoSaveScreen and calling notifyDone rather
                // than save(false).
                new AutoSaveScreen(state, GameState.display);
                AutoSaveScreen.notifyDone();
              } else {
                GameState.showNotice("#6元大礼包/已经领取：）", (MenuScreen) null);
              }
            } else {
              GameState.showNotice("您的消费总额不足#6/元！", (MenuScreen) null);
            }
            break;
          case 1:
            if (pricePerSms * purchaseCount >= 12) {
              if (!gift2Claimed) {
                GameState.gold += 5000L;
                state.addEvent(new SpawnEvent(state, 6, SpawnEvent.rollValue(6, state)));
                state.addEvent(new SpawnEvent(state, 206, SpawnEvent.rollValue(206, state)));
                state.addEvent(new SpawnEvent(state, 306, SpawnEvent.rollValue(306, state)));
                state.addEvent(new SpawnEvent(state, 100, 10));
                state.addEvent(new SpawnEvent(state, 102, 10));
                state.addEvent(new SpawnEvent(state, 103, 5));
                state.addEvent(new SpawnEvent(state, 104, 5));
                gift2Claimed = true;
                GameState.showNotice("成功领取！", (MenuScreen) null);
                new AutoSaveScreen(state, GameState.display);
                AutoSaveScreen.notifyDone();
              } else {
                GameState.showNotice("#12元大礼包/已经领取：）", (MenuScreen) null);
              }
            } else {
              GameState.showNotice("您的消费总额不足#12/元！", (MenuScreen) null);
            }
            break;
          case 2:
            if (pricePerSms * purchaseCount >= 22) {
              if (!gift3Claimed) {
                GameState.gold += 15000L;
                state.addEvent(new SpawnEvent(state, 510, SpawnEvent.rollValue(510, state)));
                state.addEvent(new SpawnEvent(state, 610, SpawnEvent.rollValue(610, state)));
                state.addEvent(new SpawnEvent(state, 710, SpawnEvent.rollValue(710, state)));
                state.addEvent(new SpawnEvent(state, 113, 10));
                state.addEvent(new SpawnEvent(state, 114, 10));
                state.addEvent(new SpawnEvent(state, 115, 10));
                gift3Claimed = true;
                GameState.showNotice("成功领取！", (MenuScreen) null);
                new AutoSaveScreen(state, GameState.display);
                AutoSaveScreen.notifyDone();
              } else {
                GameState.showNotice("#22元大礼包/已经领取：）", (MenuScreen) null);
              }
            } else {
              GameState.showNotice("您的消费总额不足#22/元！", (MenuScreen) null);
            }
            break;
          case 3:
            if (pricePerSms * purchaseCount >= 32) {
              if (!gift4Claimed) {
                GameState.gold += 30000L;
                state.addEvent(new SpawnEvent(state, 119, 5));
                state.addEvent(new SpawnEvent(state, 118, 5));
                state.addEvent(new SpawnEvent(state, 120, 3));
                state.addEvent(new SpawnEvent(state, 218, SpawnEvent.rollValue(218, state)));
                state.addEvent(new SpawnEvent(state, 314, SpawnEvent.rollValue(314, state)));
                state.addEvent(new SpawnEvent(state, 16, SpawnEvent.rollValue(16, state)));
                gift4Claimed = true;
                GameState.showNotice("成功领取！", (MenuScreen) null);
                new AutoSaveScreen(state, GameState.display);
                AutoSaveScreen.notifyDone();
              } else {
                GameState.showNotice("#32元大礼包/已经领取：）", (MenuScreen) null);
              }
            } else {
              GameState.showNotice("您的消费总额不足#32/元！", (MenuScreen) null);
            }
            break;
        }
        break;
      default:
        break;
      case -7:
        // -7 closes the screen and resets the shared cursor so the next menu opens at row 0.
        GameState.closeScreen();
        menuIndex = 0;
    }

  }

  static void handleGiftPackSelect(int keyCode, GameState game) {
    switch (keyCode) {
      case Canvas.KEY_NUM5:
      case -6:
      case -5:
        // Pushes the current screen before leaving so it can be restored from
        // GameState.screenStack.
        String entry = new StringBuffer().append(GameState.screenId).append("@0").toString();
        GameState.screenStack.addElement(entry);
        // The description and a confirm prompt are wrapped to the screen width minus 60 pixels
        // into giftLines, which the status screen then draws.
        giftLines = ImageUtil.wrapText(new StringBuffer(String.valueOf(giftPackDescriptions[menuIndex])).append("按#确定/键领取！").toString(), GameState.display.getWidth() - 60);
        GameState.screenId = 114;
        break;
      default:
        break;
      case -1:
      case Canvas.KEY_NUM2:
        // Moving up from row 0 wraps to the last pack, row 3; moving down from row 3 wraps to row
        // 0.
        --menuIndex;
        if (menuIndex < 0) {
          menuIndex = giftPackNames.length - 1;
        }
        break;
      case -2:
      case Canvas.KEY_NUM8:
        ++menuIndex;
        if (menuIndex >= giftPackNames.length) {
          menuIndex = 0;
        }
        break;
      case -7:
        GameState.closeScreen();
        menuIndex = 0;
    }

  }

  static void handleVipMenuKey(int keyCode, GameState game) {
    String entry;
    switch (keyCode) {
      case Canvas.KEY_NUM5:
      case -6:
      case -5:
        // The entry is pushed before the branch, so it is added even if menuIndex matches neither
        // row.
        entry = new StringBuffer().append(GameState.screenId).append("@0").toString();
        GameState.screenStack.addElement(entry);
        switch (menuIndex) {
          case 0:
            GameState.screenId = 84;
            break;
          case 1:
            GameState.screenId = 113;
        }
        break;
      default:
        break;
      case -1:
      case Canvas.KEY_NUM2:
        --menuIndex;
        if (menuIndex < 0) {
          menuIndex = vipNames.length - 1;
        }
        break;
      case -2:
      case Canvas.KEY_NUM8:
        ++menuIndex;
        if (menuIndex >= vipNames.length) {
          menuIndex = 0;
        }
        break;
      case -7:
        GameState.closeScreen();
        menuIndex = 0;
    }

  }

  static void handleBoostMenuKey(int keyCode, GameState game) {
    switch (keyCode) {
      case Canvas.KEY_NUM5:
      case -6:
      case -5:
        // The cursor row becomes the item number, so this menu reaches only items 0 to 5 of
        // handlePromoPurchase.
        handlePromoPurchase(menuIndex, game);
        break;
      default:
        break;
      case -1:
      case Canvas.KEY_NUM2:
        --menuIndex;
        if (menuIndex < 0) {
          menuIndex = menuItems.length - 1;
        }
        break;
      case -2:
      case Canvas.KEY_NUM8:
        ++menuIndex;
        if (menuIndex >= menuItems.length) {
          menuIndex = 0;
        }
        break;
      case -7:
        GameState.closeScreen();
        menuIndex = 0;
    }

  }

  /**
   * Picks one of eight categories at random, takes that category's pool from SpawnEvent.pool, and
   * draws ids from it until one is priced at 3500 gold or more, then builds the event for that id.
   */
  private static SpawnEvent pickRandomItem(GameState game, int count) {
    int[] categories;
    (categories = new int[8])[0] = 1;
    categories[1] = 2;
    categories[2] = 3;
    categories[3] = 4;
    categories[4] = 5;
    categories[5] = 6;
    categories[6] = 7;
    categories[7] = 8;
    int[] pool = SpawnEvent.pool(categories[ImageUtil.randomInt(GameState.random, categories.length)]);
    int itemId;

    // Reroll until the item is worth at least 3500 gold.
    for (itemId = pool[ImageUtil.randomInt(GameState.random, pool.length - 1)]; SpawnEvent.priceOf(itemId, game) < 3500; itemId = pool[ImageUtil.randomInt(GameState.random, pool.length - 1)]) {
      ;
    }

    return game.spawnById(itemId);
  }

  static void drawGiftPackStatus(Graphics g, GameState game) {
    // The overlay is drawn first so the panel appears on top of it.
    if (game.overlay != null) {
      game.drawOverlay(g);
    }

    // The panel leaves a 10-pixel margin on each side and lines are spaced font height plus 2.
    int panelWidth = GameState.display.getWidth() - 20;
    int panelHeight = GameState.display.getHeight() - 20;
    int panelX = GameState.display.getWidth() - panelWidth >> 1;
    int panelY = GameState.display.getHeight() - panelHeight >> 1;
    GameState.drawPanel(g, panelX, panelY, panelWidth, panelHeight, true);
    g.setColor(0);

    for (int line = 0; line < giftLines.length; ++line) {
      ImageUtil.drawText(g, giftLines[line], panelX + 18, panelY + 10 + line * (Ui.font.getHeight() + 2));
    }

    boolean claimed = false;
    switch (menuIndex) {
      case 0:
        if (gift1Claimed) {
          claimed = true;
        }
        break;
      case 1:
        if (gift2Claimed) {
          claimed = true;
        }
        break;
      case 2:
        if (gift3Claimed) {
          claimed = true;
        }
        break;
      case 3:
        if (gift4Claimed) {
          claimed = true;
        }
    }

    if (claimed) {
      // Red text anchored with 40, which is Graphics.RIGHT | Graphics.BOTTOM, so it sits at the
      // panel's bottom-right corner.
      g.setColor(16711680);
      g.drawString("已领取", panelX + panelWidth - 30, panelY + panelHeight - Ui.font.getHeight(), 40);
    }
  }

  static void drawGiftPackList(Graphics g, GameState game) {
    if (game.overlay != null) {
      game.drawOverlay(g);
    }

    // The width comes from the first name plus 50, so the first name sets the width for every row;
    // height is rows times (font height + 1) plus 20.
    int menuWidth = Ui.font.stringWidth(giftPackNames[0]) + 50;
    int menuHeight = (Ui.font.getHeight() + 1) * giftPackNames.length + 20;
    int menuX = GameState.display.getWidth() - menuWidth >> 1;
    int menuY = GameState.display.getHeight() - menuHeight >> 1;
    game.drawMenu(g, giftPackNames, menuX, menuY, menuWidth, menuHeight, menuIndex);
    // The total shown is purchaseCount * pricePerSms, the same value the claim checks compare
    // against.
    String totalText = new StringBuffer("您总计消费金额为#").append(purchaseCount * pricePerSms).append("/元").toString();
    menuHeight = Ui.font.getHeight() + 20;
    // menuWidth is reused here as the x position that centres the total text in the top bar.
    menuWidth = GameState.display.getWidth() - Ui.font.stringWidth(totalText) >> 1;
    GameState.drawPanel(g, 0, 0, GameState.display.getWidth(), menuHeight, true);
    g.setColor(0);
    ImageUtil.drawText(g, totalText, menuWidth, 10);
  }

  static void drawVipList(Graphics g, GameState game) {
    if (game.overlay != null) {
      game.drawOverlay(g);
    }

    // The width is taken from row 1, "领取大礼包", plus 40.
    int menuWidth = Ui.font.stringWidth(vipNames[1]) + 40;
    int menuHeight = (Ui.font.getHeight() + 1) * vipNames.length + 20;
    int menuX = GameState.display.getWidth() - menuWidth >> 1;
    int menuY = GameState.display.getHeight() - menuHeight >> 1;
    game.drawMenu(g, vipNames, menuX, menuY, menuWidth, menuHeight, menuIndex);
  }

  static void drawBoostMenu(Graphics g, GameState game) {
    if (game.overlay != null) {
      game.drawOverlay(g);
    }

    int fontHeight = Ui.font.getHeight();
    int menuWidth = GameState.display.getWidth() - 10;
    int menuHeight;
    // The height is capped at two thirds of the screen: 6 rows of 16-pixel font give 111, and on a
    // 160-pixel screen the cap 160 / 3 << 1 = 106 is used.
    if ((menuHeight = menuItems.length * fontHeight + 15) > GameState.display.getHeight() / 3 << 1) {
      menuHeight = GameState.display.getHeight() / 3 << 1;
    }

    int menuX = GameState.display.getWidth() - menuWidth >> 1;
    int menuY = GameState.display.getHeight() - menuHeight >> 1;
    game.drawMenu(g, menuItems, menuX, menuY, menuWidth - 10, menuHeight, menuIndex);
    // A fixed 85 by 17 box at the top left shows the coin icon and the current gold.
    GameState.fillPanel(g, 0, 0, 85, 17);
    g.drawImage(GameState.coinIcon, 5, 4, 0);
    GameState.drawNumber(g, GameState.gold, 12, 4);
    GameState.drawFrame(g, true, true);
  }

  /**
   * Counts one confirmed unlock message: while more are needed it re-posts the cost notice and
   * records a purchase; on the last one it stores "true" for the current keyIndex, advances
   * keyIndex and reopens the return screen as unlocked.
   */
  static void finishUnlockStep(GameState game) {
    GameState.rolling = false;
    inProgress = false;
    int previousScreen = GameState.screenId;
    GameState.screenId = 83;
    GameState.display.repaint();
    GameState.display.serviceRepaints();
    if (++sentCount < repeatCount) {
      game.encounterOn = false;
      GameState.screenId = GameState.savedScreen;
      inProgress = true;
      String costText = buildCostText(repeatCount);
      noticeShown = true;
      GameState.showNotice(new StringBuffer(String.valueOf(noticePrefix)).append(costText).toString());
      // Restores the screen captured by the last cost notice so the next confirmation returns
      // there.
      GameState.savedScreen = savedState;
      new AutoSaveScreen(game, GameState.display);
      purchaseCount++;
      AutoSaveScreen.notifyChanged();
      AutoSaveScreen.notifyUpdated();
    } else {
      if ((sentCount -= repeatCount) < 0) {
        sentCount = 0;
      }

      GameState.screenId = previousScreen;
      GameState.screenId = savedState;
      GameState.screenId = GameState.savedScreen;
      GameState.needsRefresh = true;
      // After keyIndex advances, the record checked by sendPermanentUnlock is a different name
      // that has not yet been written here.
      ImageUtil.writeRecord(new StringBuffer(String.valueOf(Ui.appId)).append("jqid").append(keyIndex).toString(), "true");
      ++keyIndex;
      new AutoSaveScreen(game, GameState.display);
      purchaseCount++;
      AutoSaveScreen.notifyChanged();
      AutoSaveScreen.notifyUpdated();
      game.openScreen(game.returnScreen, game.returnArg, GameState.returnMode, true);
    }
  }

  /**
   * Counts one no-encounter message; the incomplete branch recomputes repeatCount and re-captures
   * savedState before re-posting the notice, and the final branch sets game.noEncounter, saves
   * with save(false) and clears levelCapTarget.
   */
  public static void enableNoEncounter(GameState game) {
    GameState.rolling = false;
    noEncounterStarted = false;
    int previousScreen = GameState.screenId;
    GameState.screenId = 83;
    GameState.display.repaint();
    GameState.display.serviceRepaints();
    if (++sentCount < repeatCount) {
      game.encounterOn = false;
      GameState.screenId = GameState.savedScreen;
      noEncounterStarted = true;
      savedState = GameState.screenId;
      if ((repeatCount = baseRepeat / pricePerSms) <= 0) {
        repeatCount = 1;
      }

      noticeShown = true;
      String noticeText;
      GameState.showNotice(noticeText = new StringBuffer("*永久开启不遇敌/，可随意控制是否遇敌，").append(buildCostText(repeatCount)).toString());
      GameState.savedScreen = savedState;
      new AutoSaveScreen(game, GameState.display);
      purchaseCount++;
      AutoSaveScreen.notifyChanged();
      AutoSaveScreen.notifyUpdated();
    } else {
      if ((sentCount -= repeatCount) < 0) {
        sentCount = 0;
      }

      GameState.screenId = previousScreen;
      GameState.screenId = GameState.savedScreen;
      game.noEncounter = true;
      AutoSaveScreen saver;
      (saver = new AutoSaveScreen(game, GameState.display)).save(false);
      purchaseCount++;
      AutoSaveScreen.notifyChanged();
      AutoSaveScreen.notifyUpdated();
      GameState.showNotice("已经成功开启不遇敌功能！自动保存完毕", (MenuScreen) null);
      GameState.needsRefresh = true;
      levelCapTarget = null;
    }
  }

  /**
   * Counts one message for the level-cap purchase; unlike the other finish methods, the incomplete
   * branch posts no new notice, and the final branch seals levelCapTarget, names the fighter in a
   * notice and clears the target.
   */
  public static void clearLevelCap(GameState game) {
    GameState.rolling = false;
    int previousScreen = GameState.screenId;
    GameState.screenId = 83;
    GameState.display.repaint();
    GameState.display.serviceRepaints();
    if (++sentCount < repeatCount) {
      game.encounterOn = false;
      GameState.screenId = GameState.savedScreen;
      new AutoSaveScreen(game, GameState.display);
      purchaseCount++;
      AutoSaveScreen.notifyChanged();
      AutoSaveScreen.notifyUpdated();
    } else {
      if ((sentCount -= repeatCount) < 0) {
        sentCount = 0;
      }

      GameState.screenId = previousScreen;
      GameState.screenId = GameState.savedScreen;
      levelCapTarget.sealed = true;
      new AutoSaveScreen(game, GameState.display);
      purchaseCount++;
      AutoSaveScreen.notifyChanged();
      GameState.showNotice(new StringBuffer(String.valueOf(game.nameOf(levelCapTarget))).append("的等级上限已经解除！").toString(), (MenuScreen) null);
      GameState.needsRefresh = true;
      levelCapTarget = null;
    }
  }

  /**
   * Prepares the level-cap purchase: stores the fighter for clearLevelCap, sets repeatCount,
   * captures the current screen and posts the cost notice naming the fighter.
   */
  public static void showLevelCapNotice(GameState game, Fighter fighter) {
    levelCapTarget = fighter;
    if ((repeatCount = baseRepeat / pricePerSms) <= 0) {
      repeatCount = 1;
    }

    savedState = GameState.screenId;
    String noticeText = new StringBuffer("您的战士《").append(game.nameOf(levelCapTarget)).append("》已经达到等级上限，需要购买神秘药水*永远解除等级上限/，不然无法继续升级！(经验累加)").append(buildCostText(repeatCount)).toString();
    noticeShown = true;
    GameState.showNotice(noticeText);
    // Writing savedScreen after showNotice keeps the captured id as the screen the finish step
    // returns to.
    GameState.savedScreen = savedState;
  }

  /**
   * A single 2-unit payment; on success it marks the game instance fresh and calls
   * triggerMercyKill on its skill set, and on failure nothing happens.
   */
  static void offerMysteryRing() {
    boolean paid;
    if (paid = PaymentCanvas.runPayment(GameState.display.midlet, GameState.display, "敌人太难对付了？试试看【主角光环】，瞬间消灭所有敌人，还能额外获得1500金币的奖励，让你有天下无敌的快感！", 2, 0, true, Ui.appId, new StringBuffer("##20").append(payCodeSuffix).toString()))
     {
      GameState.instance.fresh = true;
      GameState.instance.skillSet().triggerMercyKill();
    }

  }

  public static void offerLockpickSkill(GameState game) {
    boolean paid;
    // On success the unlock is saved with save(false); on failure the resend notice is shown.
    if (paid = PaymentCanvas.runPayment(GameState.display.midlet, GameState.display, "你没有钥匙，无法开启宝箱。但是你可以学习开锁技能，以后无须钥匙，就能直接打开宝箱！", 2, 0, true, Ui.appId, new StringBuffer("##18").append(payCodeSuffix).toString())) {
      GameState.lockpickUnlocked = true;
      AutoSaveScreen saver;
      (saver = new AutoSaveScreen(game, GameState.display)).save(false);
      GameState.showNotice("学会开锁技能，现在您已经能随意打开宝箱", (MenuScreen) null);
    } else {
      GameState.showNotice("信息发送失败，请重新发送。", (MenuScreen) null);
    }

  }

  public static void openBoostMenu() {
    // Pushes the current screen before opening the boost menu and resets the shared cursor to the
    // first row.
    String entry = new StringBuffer().append(GameState.screenId).append("@0").toString();
    GameState.screenStack.addElement(entry);
    GameState.screenId = 84;
    menuIndex = 0;
  }

  /**
   * Counts one skill-slot message and returns false while more are needed, re-posting the notice
   * through showSkillFullNotice, or true on the last one, after clearing skillLearning and
   * restoring the saved screen.
   */
  public static boolean finishSkillLearning(GameState game) {
    GameState.rolling = false;
    int previousScreen = GameState.screenId;
    GameState.screenId = 83;
    GameState.display.repaint();
    GameState.display.serviceRepaints();
    if (++sentCount < repeatCount) {
      game.encounterOn = false;
      GameState.screenId = GameState.savedScreen;
      showSkillFullNotice();
      new AutoSaveScreen(game, GameState.display);
      purchaseCount++;
      AutoSaveScreen.notifyChanged();
      AutoSaveScreen.notifyUpdated();
      return false;
    } else {
      if ((sentCount -= repeatCount) < 0) {
        sentCount = 0;
      }

      GameState.screenId = previousScreen;
      skillLearning = false;
      GameState.screenId = GameState.savedScreen;
      new AutoSaveScreen(game, GameState.display);
      purchaseCount++;
      AutoSaveScreen.notifyChanged();
      AutoSaveScreen.notifyUpdated();
      return true;
    }
  }

  /**
   * Sets skillLearning, captures the current screen into savedState, computes repeatCount and
   * posts the slot-unlock cost notice, then copies savedState back into GameState.savedScreen.
   */
  public static void showSkillFullNotice() {
    skillLearning = true;
    savedState = GameState.screenId;
    if ((repeatCount = baseRepeat / pricePerSms) <= 0) {
      repeatCount = 1;
    }

    String noticeText = new StringBuffer("当前战士的特技学习格已满，*开启所有技能格/，额外获得金币1000，").append(buildCostText(repeatCount)).toString();
    noticeShown = true;
    GameState.showNotice(noticeText);
    GameState.savedScreen = savedState;
  }

  public static void offerFlight() {
    boolean paid;
    // Flight is persisted as "1" in the appId + "fly" record rather than through AutoSaveScreen;
    // loadFlyState reads the same record back.
    if (paid = PaymentCanvas.runPayment(GameState.display.midlet, GameState.display, "开启飞行功能，避免遇到暗怪袭击，驰骋沙场！", 2, 0, true, Ui.appId, new StringBuffer("##19").append(payCodeSuffix).toString())) {
      GameState.flyUnlocked = true;
      ImageUtil.writeRecord(new StringBuffer(String.valueOf(Ui.appId)).append("fly").toString(), "1");
      GameState.showNotice("已经成功开启千里飞行功能，按9键可以使用！自动保存完毕", (MenuScreen) null);
    } else {
      GameState.showNotice("信息发送失败，请重新发送。", (MenuScreen) null);
    }

  }

  public static void offerCoinExchange() {
    boolean paid;
    // Uses the same pay code prefix and reward as item 0 of handlePromoPurchase, but shows no
    // notice when payment fails and requests a refresh on success.
    if (paid = PaymentCanvas.runPayment(GameState.display.midlet, GameState.display, "金币不够，兑换4000金币，", 2, 0, true, Ui.appId, new StringBuffer("##06").append(payCodeSuffix).toString())) {
      GameState.gold += 4000L;
      AutoSaveScreen saver;
      (saver = new AutoSaveScreen(GameState.instance, GameState.display)).save(false);
      GameState.showNotice("金币已经增加，谢谢！自动保存完毕", (MenuScreen) null);
      GameState.needsRefresh = true;
    }

  }

  /**
   * Completes the current multi-message purchase without counting a new message: it subtracts
   * repeatCount from sentCount, clamps at 0, returns to the saved screen, records one purchase and
   * always returns true.
   */
  public static boolean skipStep(GameState game) {
    GameState.rolling = false;
    int previousScreen = GameState.screenId;
    GameState.screenId = 83;
    GameState.display.repaint();
    GameState.display.serviceRepaints();
    if ((sentCount -= repeatCount) < 0) {
      sentCount = 0;
    }

    GameState.screenId = previousScreen;
    GameState.screenId = GameState.savedScreen;
    new AutoSaveScreen(game, GameState.display);
    purchaseCount++;
    AutoSaveScreen.notifyChanged();
    AutoSaveScreen.notifyUpdated();
    return true;
  }

  public static void offerRevive(GameState game, Fighter fighter) {
    reviveTarget = fighter;
    boolean paid;
    // The prompt names the fallen fighter; on success the fighter is fully restored, and on
    // failure it is passed to Fighter.markDown.
    if (paid = PaymentCanvas.runPayment(GameState.display.midlet, GameState.display, new StringBuffer(String.valueOf(game.nameOf(fighter))).append("已经阵亡，原地复活生命全满，").toString(), 2, 0, true, Ui.appId, new StringBuffer("##02").append(payCodeSuffix).toString())) {
      reviveTarget.alive = true;
      // Health and energy are set to their maximums and the buff, debuff and rage are cleared
      // before Fighter.refill runs.
      reviveTarget.hp = reviveTarget.maxHp;
      reviveTarget.energy = reviveTarget.maxMp;
      reviveTarget.buff = null;
      reviveTarget.debuff = null;
      reviveTarget.rage = 0;
      Fighter.refill(reviveTarget);
      reviveTarget.visible = true;
      GameState.instance.combo = 0;
      GameState.showNotice(new StringBuffer(String.valueOf(game.nameOf(reviveTarget))).append("已经复活").toString(), (MenuScreen) null);
    } else {
      Fighter.markDown(reviveTarget);
    }
  }

  // Builds the SMS cost text shown before each paid message, followed by the fixed notice.
  private static String buildCostText(int count) {
    // For count 1 and sentCount 0 the text is "资费2元。需发送1条扣费短信。请点击确认第1条。" followed by "&" and
    // smsNotice; the total is pricePerSms * count.
    int totalCost = pricePerSms * count;
    int sent = sentCount;
    int needed = count;
    String text = new StringBuffer("资费").append(totalCost).append("元。").toString();
    if (needed > 0) {
      text = new StringBuffer(String.valueOf(text)).append("需发送").append(needed).append("条扣费短信。").toString();
    }

    // Progress is added only for multi-message purchases already under way: count 3 with sentCount
    // 1 adds "您已发送1条，还需2条。" and then asks to confirm message 2.
    if (sent > 0 && needed > 1) {
      text = new StringBuffer(String.valueOf(text)).append("您已发送").append(sent).append("条，还需").append(needed - sent).append("条。").toString();
    }

    if (needed == 1) {
      text = new StringBuffer(String.valueOf(text)).append("请点击确认第1条。").toString();
    } else {
      text = new StringBuffer(String.valueOf(text)).append("请点击确认第").append(sent + 1).append("条。").toString();
    }

    String result = new StringBuffer(String.valueOf(text)).append("&").append(smsNotice).toString();
    return result;
  }

  static void loadFlyState() {
    String value;
    // A missing or empty record leaves flight locked; otherwise flight is unlocked only when the
    // stored value is "1".
    if ((value = ImageUtil.readRecord(new StringBuffer(String.valueOf(Ui.appId)).append("fly").toString())) != null && !value.equals("")) {
      GameState.flyUnlocked = value.equals("1");
    } else {
      GameState.flyUnlocked = false;
    }
  }
}
