/*
 * Runs a full-screen payment flow on a MIDP canvas and blocks the caller until the user leaves it.
 * runPayment stores the product settings in static fields, builds the canvas (whose constructor
 * picks a start state and starts a thread), and loads a stored SMS counter. It then sleeps and
 * repaints in 50 ms steps until running is false, and returns resultFlag. Each frame, the canvas
 * thread draws the current state, applies the pending keyAction set by keyPressed or
 * pointerPressed, and does that state's work. Most of that work is delegated to PaymentScreen,
 * which reads and writes the same static fields.
 */
import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class PaymentCanvas extends Canvas implements Runnable {
	private static Display display;
	private Thread thread;
	/**
	 * Cleared by run's handlers to end both the canvas thread's loop and the wait loop in
	 * runPayment; the constructor sets it back to true.
	 */
	public static boolean running = true;
	public static int screenWidth;
	public static int screenHeight;
	/**
	 * Selects what paint draws and what run does each frame; -1 and 8 draw the same dialog, and
	 * PaymentScreen also assigns it.
	 */
	public static int state = -1;
	private static int frameDelay = 30;
	/**
	 * Pending input for the next frame, -99 meaning none: 100 up, 101 down, 102 left, 103 right,
	 * 104 fire, 105 and 106 from the extra key codes or the bottom corner taps.
	 */
	private int keyAction = -99;
	public static Font plainFont;
	public static Font boldFont;
	public static int accentColor = 2661079;
	public static int borderColor = 6734061;
	public static int textColor = 0;
	public static int backgroundColor = 16777215;
	/**
	 * Value runPayment returns: set true only when any of 104, 105 or 106 arrives in state 3, and
	 * false on the exits from states 0, 6 and 9.
	 */
	public static boolean resultFlag = false;
	/**
	 * Counts up to 1000 and wraps to 0 in runPayment's loop; state 2 uses tick % 6 to shift its
	 * dash strip.
	 */
	public static int tick = 0;
	public static String appCode;
	public static String[] buttonLabels = { "\u652f\u4ed8\u4fe1\u606f",
			"\u652f\u4ed8\u65b9\u5f0f", "\u77ed\u4fe1\u652f\u4ed8", "\u786e\u5b9a",
			"\u8fd4\u56de", "\u70b9\u64ad" };
	public static String[] statusMessages = {
			"\u53d1\u9001\u4e2d",
			"\u53d1\u9001\u9519\u8bef,\u662f\u5426\u91cd\u8bd5\uff1f&&\u6309\u201c\u786e\u5b9a\u201d\u952e\u7ee7\u7eed\u3002",
			"\u611f\u8c22\u60a8\u5bf9\u6e38\u620f\u7684\u652f\u6301,\u8bf7\u6ce8\u610f\u53ca\u65f6\u5b58\u6863\u3002&&\u6309\u201c\u786e\u5b9a\u201d\u952e\u8fd4\u56de\u6e38\u620f\u3002" };
	public static String loadingText = "\u521d\u59cb\u5316\u4e2d";
	public static String productId;
	public static int price;
	public static String[] adLines;
	public static String[] smsPromptLines;
	public static String[] pendingLines;
	/**
	 * Prepended to the record names "SMS" and "DATE".
	 */
	public static String keyPrefix = "";
	/**
	 * Loaded with smsIndex from the "<prefix>SMS" record written as "index#count", or 0 when that
	 * record is null or empty.
	 */
	public static int smsCount;
	public static int smsIndex = 0;
	public static int channelType = 2;
	public static int unusedZ;
	/**
	 * Largest scrollOffset allowed; run clamps scrollOffset to 0..maxScroll on up and down
	 * actions.
	 */
	public static int maxScroll;
	public static int scrollOffset;
	public static int stage = 0;
	/**
	 * Set to 1 to map raw key codes directly; any other value goes through getGameAction.
	 * runPayment sets it to 0.
	 */
	public static byte keyMode;
	public static boolean smsEnabled = false;
	public static boolean retryEnabled = false;
	public static boolean adLoaded = false;
	public static boolean dateCheckEnabled = true;
	public static String appId = "";
	public static String channelId = "";
	public static String agentId = "";
	public static String sessionId = "";
	public static String userKey = "";
	public static boolean paused = false;
	public static String serviceName = "";
	public static long lastTime;
	public static long lastFrameTime;
	public static PaymentCanvas current = null;

	/**
	 * Must run on the caller's thread before the flow starts: it creates fonts, shows this canvas
	 * full screen, records its size, picks the first state, then starts the frame thread.
	 */
	private PaymentCanvas(final MIDlet midlet) {
		plainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
		running = true;
		display = Display.getDisplay(midlet);
		setFullScreenMode(true);
		display.setCurrent(this);
		screenWidth = getWidth();
		screenHeight = getHeight();
		// With both ids set, PaymentScreen.showFeePrompt chooses the start state; otherwise state
		// 8 runs the date and ad check on the first frame.
		if (appId != "" && channelId != "") {
			PaymentScreen.showFeePrompt();
		} else {
			state = 8;
		}
		// Started last so fonts, size and state are ready before the first frame.
		thread = new Thread(this);
		thread.start();
	}

	/**
	 * Clears to white, then draws the screen for the current state; state values with no case
	 * leave only the white fill.
	 */
	protected final void paint(final Graphics graphics) {
		screenWidth = getWidth();
		screenHeight = getHeight();
		graphics.setColor(16777215);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		switch (state) {
		case -1:
		case 8: {
			PaymentScreen.drawDialog(graphics);
			break;
		}
		case 0: {
			// Lays out rows of bold height + 10 starting at -scrollOffset * rowHeight, so each
			// scroll step moves one row; e.g. rowHeight 22 and scrollOffset 2 put the header at
			// -44 and the second ad line at 0.
			final int rowHeight = PaymentCanvas.boldFont.getHeight() + 10;
			final int barWidth = PaymentCanvas.screenWidth - 2;
			int rowY;
			// A row is drawn only if it fits wholly between 0 and screenHeight - rowHeight, so
			// partly visible rows are skipped.
			if ((rowY = -PaymentCanvas.scrollOffset * rowHeight) >= 0
					&& rowY <= PaymentCanvas.screenHeight - rowHeight) {
				graphics.setColor(PaymentCanvas.accentColor);
				graphics.fillRect(1, rowY, barWidth, rowHeight);
				graphics.setColor(PaymentCanvas.backgroundColor);
				graphics.setFont(PaymentCanvas.boldFont);
				graphics.drawString(PaymentCanvas.buttonLabels[0], 5, rowY + 5, 0);
			}
			int y = rowY + rowHeight;
			graphics.setColor(PaymentCanvas.textColor);
			graphics.setFont(PaymentCanvas.plainFont);
			if (PaymentCanvas.adLines != null) {
				for (byte idx = 0; idx < PaymentCanvas.adLines.length; ++idx) {
					if (y >= 0 && y <= PaymentCanvas.screenHeight - rowHeight) {
						graphics.drawString(PaymentCanvas.adLines[idx], 10, y + 5, 0);
					}
					y += rowHeight;
				}
			}
			if (y >= 0 && y <= PaymentCanvas.screenHeight - rowHeight) {
				graphics.setColor(PaymentCanvas.accentColor);
				graphics.fillRect(0, y, barWidth, rowHeight);
				graphics.setColor(PaymentCanvas.backgroundColor);
				graphics.setFont(PaymentCanvas.boldFont);
				graphics.drawString(PaymentCanvas.buttonLabels[1], 5, y + 5, 0);
			}
			graphics.setColor(PaymentCanvas.textColor);
			// Leaves one empty row between the second bar and the third label.
			final int blankRowY = y + rowHeight;
			final int smsRowY = blankRowY + rowHeight;
			graphics.setFont(PaymentCanvas.boldFont);
			if (smsRowY >= 0 && smsRowY <= PaymentCanvas.screenHeight - rowHeight) {
				// Centers as (screenWidth - textWidth) >> 1, since subtraction binds before the
				// shift; e.g. 176 wide and 48 text gives x = 64.
				graphics.drawString(PaymentCanvas.buttonLabels[2],
						PaymentCanvas.screenWidth
								- PaymentCanvas.plainFont
										.stringWidth(PaymentCanvas.buttonLabels[2]) >> 1,
						smsRowY + 5, 0);
			}
			PaymentScreen.drawBottomBar(graphics, 0);
			PaymentScreen.drawScrollArrows(graphics, PaymentCanvas.scrollOffset,
					PaymentCanvas.maxScroll);
			break;
		}
		case 1: {
			PaymentScreen.drawSmsPrompt(graphics);
			break;
		}
		case 2: {
			PaymentScreen.drawSmsPrompt(graphics);
			// Sending dialog: box is text width + 20 wide and two bold lines + 20 tall, centered
			// the same way.
			final int dialogWidth = PaymentCanvas.boldFont
					.stringWidth(PaymentCanvas.statusMessages[0]) + 20;
			final int dialogHeight = (PaymentCanvas.boldFont.getHeight() << 1) + 20;
			final int dialogX = PaymentCanvas.screenWidth - dialogWidth >> 1;
			final int dialogY = PaymentCanvas.screenHeight - dialogHeight >> 1;
			PaymentScreen.drawBox(graphics, dialogX, dialogY, dialogWidth, dialogHeight);
			graphics.setFont(PaymentCanvas.boldFont);
			graphics.setColor(PaymentCanvas.textColor);
			graphics.drawString(PaymentCanvas.statusMessages[0], dialogX + 10,
					dialogY + 10, 0);
			graphics.setColor(PaymentCanvas.accentColor);
			// Clips to a 5 px strip under the text so the shifted dashes cannot spill out of the
			// box.
			graphics.setClip(dialogX, dialogY + 15 + PaymentCanvas.boldFont.getHeight(),
					dialogWidth, 5);
			// Draws a 3 px dash every 6 px, moved right by tick % 6; the extra step fills the
			// right end once the dashes shift.
			for (int dashIndex = 0; dashIndex <= dialogWidth / 3 + 1; dashIndex++) {
				if (dashIndex % 2 == 0) {
					graphics.fillRect(dialogX + dashIndex * 3 + PaymentCanvas.tick % 6,
							dialogY + 15 + PaymentCanvas.boldFont.getHeight(), 3, 5);
				}
			}
			// Restores the full-screen clip so later drawing is not cut off.
			graphics.setClip(0, 0, PaymentCanvas.screenWidth, PaymentCanvas.screenHeight);
			break;
		}
		case 3: {
			PaymentScreen.drawSmsPrompt(graphics);
			PaymentScreen.drawInfoPanel(graphics);
			break;
		}
		case 4: {
			PaymentScreen.drawSmsPrompt(graphics);
			PaymentScreen.drawInfoPanel(graphics);
			break;
		}
		case 5: {
			PaymentScreen.drawAd(graphics);
			// Bottom banner is one plain line + 10 tall, with its label centered and drawn 5 px
			// below the banner top.
			final int bannerHeight = PaymentCanvas.plainFont.getHeight() + 10;
			graphics.setColor(PaymentCanvas.borderColor);
			graphics.fillRect(0, PaymentCanvas.screenHeight - bannerHeight,
					PaymentCanvas.screenWidth, bannerHeight);
			graphics.setColor(PaymentCanvas.backgroundColor);
			graphics.setFont(PaymentCanvas.boldFont);
			graphics.drawString("\u8bf7\u7a0d\u5019",
					PaymentCanvas.screenWidth
							- PaymentCanvas.plainFont.stringWidth("\u8bf7\u7a0d\u5019") >> 1,
					PaymentCanvas.screenHeight - bannerHeight + 5, 0);
			PaymentScreen.drawDialog(graphics);
			break;
		}
		case 6: {
			PaymentScreen.drawAd(graphics);
			PaymentScreen.drawInfoPanel(graphics);
			break;
		}
		case 9: {
			PaymentScreen.drawAd(graphics);
			break;
		}
		}
	}

	@Override
	public final void run() {
		long frameStartTime = 0L;
		int frameMillis = PaymentCanvas.frameDelay;
		while (running) {
			frameStartTime = System.currentTimeMillis();
			// Draws the state before input is handled, so a change made this frame shows on the
			// next one.
			repaint();
			serviceRepaints();
			switch (state) {
			case 0: {
				switch (keyAction) {
				case 100: {
					// Up and down clamp scrollOffset to 0..maxScroll; actions a state does not
					// list are dropped.
					if (PaymentCanvas.scrollOffset > 0) {
						PaymentCanvas.scrollOffset--;
					}
					break;
				}
				case 101: {
					if (PaymentCanvas.scrollOffset < PaymentCanvas.maxScroll) {
						PaymentCanvas.scrollOffset++;
					}
					break;
				}
				case 104:
				case 105: {
					PaymentScreen.showSmsPrompt();
					break;
				}
				case 106: {
					running = false;
					PaymentCanvas.resultFlag = false;
					break;
				}
				}
				break;
			}
			case 1: {
				switch (keyAction) {
				case 100: {
					if (PaymentCanvas.scrollOffset > 0) {
						PaymentCanvas.scrollOffset--;
					}
					break;
				}
				case 101: {
					if (PaymentCanvas.scrollOffset < PaymentCanvas.maxScroll) {
						PaymentCanvas.scrollOffset++;
					}
					break;
				}
				case 105: {
					// Confirm moves to state 2, whose work (PaymentScreen.runPayment) runs in the
					// second switch of this same frame.
					PaymentCanvas.state = 2;
					break;
				}
				case 106: {
					PaymentScreen.showFeePrompt();
					break;
				}
				}
				break;
			}
			case 3: {
				switch (keyAction) {
				case 105:
				case 106:
				case 104: {
					PaymentCanvas.resultFlag = true;
					running = false;
					break;
				}
				}
				break;
			}
			case 4: {
				switch (keyAction) {
				case 105:
				case 106:
				case 104: {
					PaymentScreen.showSmsPrompt();
					break;
				}
				}
				break;
			}
			case 6: {
				switch (keyAction) {
				case 104:
				case 105:
				case 106: {
					// On stage 2 this sets adLoaded and state 8, so the state 8 branch below shows
					// the ad screen in this same frame if date checking is on.
					PaymentCanvas.pendingLines = null;
					if (PaymentCanvas.stage == 2) {
						PaymentCanvas.adLoaded = true;
						PaymentCanvas.state = 8;
						break;
					}
					PaymentCanvas.resultFlag = false;
					running = false;
					break;
				}
				}
				break;
			}
			case 9: {
				switch (keyAction) {
				case 100: {
					if (PaymentCanvas.scrollOffset > 0) {
						PaymentCanvas.scrollOffset--;
					}
					break;
				}
				case 101: {
					if (PaymentCanvas.scrollOffset < PaymentCanvas.maxScroll) {
						PaymentCanvas.scrollOffset++;
					}
					break;
				}
				case 104:
				case 105: {
					PaymentScreen.startWaiting();
					break;
				}
				case 106: {
					running = false;
					PaymentCanvas.resultFlag = false;
					break;
				}
				}
				break;
			}
			}
			// Each action is used once; several presses within one frame overwrite each other, so
			// only the last one counts.
			keyAction = -99;
			// Per-frame work for states that act without input; it repeats every frame until the
			// state changes.
			switch (state) {
			case 2: {
				PaymentScreen.runPayment();
				break;
			}
			case 5: {
				PaymentScreen.initialize();
				break;
			}
			case 8: {
				if (PaymentCanvas.dateCheckEnabled) {
					final Calendar calendar;
					(calendar = Calendar.getInstance()).setTime(new Date());
					final int year = calendar.get(Calendar.YEAR);
					final int month = calendar.get(Calendar.MONTH) + 1;
					final int day = calendar.get(Calendar.DAY_OF_MONTH);
					String dateRecord;
					// The "<prefix>DATE" record holds year#month#day split at its two '#' signs; a
					// null, empty or "null"-ended record falls back to the "/ad" resource.
					if ((dateRecord = ImageUtil.readRecord(String
							.valueOf(String.valueOf(PaymentCanvas.keyPrefix)).concat(
									"DATE"))) != null
							&& !dateRecord.equals("")
							&& !dateRecord.endsWith("null")) {
						final int hashIndex = dateRecord.indexOf("#", 0);
						final int recYear = Integer.parseInt(dateRecord.substring(0,
								hashIndex));
						final int secondHash = dateRecord.indexOf("#", hashIndex + 1);
						// adLoaded is set only when PaymentScreen.isNear accepts today's year,
						// month and day against the stored ones.
						if (PaymentScreen.isNear(year, month, day, recYear,
								Integer.parseInt(dateRecord.substring(hashIndex + 1,
										secondHash)),
								Integer.parseInt(dateRecord.substring(secondHash + 1,
										dateRecord.length())))) {
							PaymentCanvas.adLoaded = true;
						}
					} else {
						String adText;
						// The fallback date is on the second line of "/ad", written year-month-day
						// and ending at the next CRLF or end of text.
						final int lineEnd = (adText = Ui.readText("/ad")).indexOf("\r\n", 0);
						final int dashA = adText.indexOf("-", lineEnd);
						final int adYear = Integer.parseInt(adText.substring(lineEnd + 2,
								dashA));
						final int dashB = adText.indexOf("-", dashA + 1);
						final int adMonth = Integer.parseInt(adText.substring(
								dashA + 1, dashB));
						int end;
						if (adText.indexOf("\r\n", dashB) == -1) {
							end = adText.length();
						} else {
							end = adText.indexOf("\r\n", dashB);
						}
						if (PaymentScreen.isNear(year, month, day, adYear, adMonth,
								Integer.parseInt(adText.substring(dashB + 1, end)))) {
							PaymentCanvas.adLoaded = true;
						}
					}
					if (PaymentCanvas.adLoaded) {
						String adText;
						// The ad body is the third line: end is the second CRLF, and the body runs
						// from end + 2 to the next CRLF or end of text.
						final int lineEnd = (adText = Ui.readText("/ad")).indexOf("\r\n", 0) + 1;
						final int end = adText.indexOf("\r\n", lineEnd);
						int bodyEnd;
						if (adText.indexOf("\r\n", end + 1) == -1) {
							bodyEnd = adText.length();
						} else {
							bodyEnd = adText.indexOf("\r\n", end + 1);
						}
						PaymentCanvas.adLines = ImageUtil.wrapText(
								adText.substring(end + 2, bodyEnd),
								PaymentCanvas.screenWidth - 20);
						final int lineHeight = PaymentCanvas.boldFont.getHeight() + 10;
						// maxScroll is total rows (5 + ad lines) minus visible rows minus 1; e.g.
						// height 208, rows of 22 give 8 visible, and 6 ad lines give 11 - 8 - 1 =
						// 2.
						PaymentCanvas.maxScroll = (PaymentCanvas.screenHeight - lineHeight)
								/ lineHeight;
						final int minRows = 5 + PaymentCanvas.adLines.length;
						if (PaymentCanvas.maxScroll < minRows) {
							PaymentCanvas.maxScroll = minRows
									- PaymentCanvas.maxScroll - 1;
						} else {
							PaymentCanvas.maxScroll = 0;
						}
						PaymentCanvas.scrollOffset = 0;
						PaymentCanvas.state = 9;
						break;
					}
				}
				// Reached when date checking is off or no ad was chosen;
				// PaymentScreen.startWaiting runs every frame while state stays 8.
				PaymentScreen.startWaiting();
				break;
			}
			}
			// Paces frames to frameDelay (30 ms); a frame that took longer runs the next one
			// without sleeping.
			final long elapsed = System.currentTimeMillis() - frameStartTime;
			if (elapsed < frameMillis) {
				try {
					Thread.sleep(frameMillis - elapsed);
				} catch (InterruptedException ex) {
				}
			}
		}
	}

	@Override
	protected final void keyPressed(final int keyCode) {
		// In mode 1 only codes -1 to -4 and 5 are mapped, so other codes leave the previous
		// keyAction in place.
		if (keyMode == 1) {
			switch (keyCode) {
			case -4: {
				keyAction = 104;
				break;
			}
			case -3: {
				keyAction = 102;
				break;
			}
			case -2: {
				keyAction = 101;
				break;
			}
			case -1: {
				keyAction = 100;
				break;
			}
			case 5: {
				keyAction = 103;
				break;
			}
			}
		} else {
			// Game actions with no case keep their own value, which run matches with no case and
			// so ignores.
			keyAction = getGameAction(keyCode);
			switch (keyAction) {
			case Canvas.LEFT: {
				keyAction = 102;
				break;
			}
			case Canvas.UP: {
				keyAction = 100;
				break;
			}
			case Canvas.DOWN: {
				keyAction = 101;
				break;
			}
			case Canvas.FIRE: {
				keyAction = 104;
				break;
			}
			case Canvas.RIGHT: {
				keyAction = 103;
				break;
			}
			}
		}
		// Checked after either mapping, so these codes always win; the return keeps the 106 check
		// from running.
		if (keyCode == 21 || keyCode == -21 || keyCode == -6) {
			keyAction = 105;
			return;
		}
		if (keyCode == 22 || keyCode == -22 || keyCode == -7) {
			keyAction = 106;
		}
	}

	@Override
	protected final void pointerPressed(final int x, final int y) {
		// Taps in the 40 by 30 px bottom corners give 105 or 106; other taps scroll by half
		// screen, and a tap exactly on the midline does nothing.
		if (x > 0 && x < 40 && y < getHeight() && y > getHeight() - 30) {
			keyAction = 105;
			return;
		}
		if (x > getWidth() - 40 && x < getWidth() && y < getHeight()
				&& y > getHeight() - 30) {
			keyAction = 106;
			return;
		}
		if (x > 0 && x < getWidth() && y < getHeight() / 2 && y > 0) {
			keyAction = 100;
			return;
		}
		if (x > 0 && x < getWidth() && y > getHeight() / 2 && y < getHeight()) {
			keyAction = 101;
		}
	}

	@Override
	protected final void pointerReleased(final int x, final int y) {
		// Clears the pending action, so a tap released before the next frame reads it has no
		// effect.
		keyAction = -99;
	}

	public static boolean runPayment(final MIDlet midlet,
			final Displayable returnTo, final String productCode, final int price,
			final int channel, final boolean dateCheck, final String prefixParam,
			final String appCodeParam) {
		// Forced to true whatever dateCheck holds.
		PaymentCanvas.dateCheckEnabled = true;
		PaymentCanvas.appCode = appCodeParam;
		PaymentCanvas.keyMode = 0;
		PaymentCanvas.productId = productCode;
		PaymentCanvas.price = price;
		// The constructor shows the canvas and starts its thread before the fields below are set.
		PaymentCanvas.current = new PaymentCanvas(midlet);
		final String prefix = prefixParam;
		PaymentCanvas.keyPrefix = prefixParam;
		// The record text is "index#count"; a record without '#' would make substring throw.
		final String smsInfo = ImageUtil.readRecord(String.valueOf(String
				.valueOf(prefix)).concat("SMS"));
		int smsBase = 0;
		if (smsInfo != null && !smsInfo.equals("")) {
			final int hashIdx = smsInfo.indexOf("#", smsBase);
			PaymentCanvas.smsIndex = Integer.parseInt(smsInfo.substring(smsBase,
					hashIdx));
			PaymentCanvas.smsCount = Integer.parseInt(smsInfo.substring(hashIdx + 1,
					smsInfo.length()));
		} else {
			PaymentCanvas.smsCount = 0;
			PaymentCanvas.smsIndex = 0;
		}
		PaymentCanvas.resultFlag = false;
		// Blocks the calling thread until running is false, repainting every 50 ms.
		while (running) {
			try {
				Thread.sleep(50L);
			} catch (InterruptedException ex) {
			}
			if (PaymentCanvas.tick < 1000) {
				++PaymentCanvas.tick;
			} else {
				tick = 0;
			}
			PaymentCanvas.current.repaint();
			PaymentCanvas.current.serviceRepaints();
		}
		// Drops the canvas, shows returnTo again, and hands back the result.
		PaymentCanvas.current = null;
		display.setCurrent(returnTo);
		return PaymentCanvas.resultFlag;
	}
}
