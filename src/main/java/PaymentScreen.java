import javax.microedition.lcdui.Graphics;

/**
 * Helpers of the SMS payment screen (PaymentCanvas): they move the flow between its states and
 * draw its screens from PaymentCanvas's static fields. A row is the bold font's height plus 10
 * pixels, and the bottom row holds the soft-key labels.
 */
public final class PaymentScreen {
	/** Line one of /ad, the ad's title, read when the ad is first drawn. */
	private static String adTitle;

	/** State 0, the fee screen: adLines holds the fee text; scrolled to the top. */
	static void showFeePrompt() {
		final String[] lines = PaymentCanvas.adLines;
		// Header, fee lines, the 支付方式 bar, an empty row and the 短信支付 row.
		PaymentCanvas.maxScroll = scrollRange((lines == null ? 0 : lines.length) + 4);
		PaymentCanvas.scrollOffset = 0;
		PaymentCanvas.state = 0;
	}

	/** State 1, the SMS confirmation: "将发送1条短信，资费N元。" and which key sends. */
	static void showSmsPrompt() {
		PaymentCanvas.smsPromptLines = ImageUtil.wrapText(new StringBuffer(
				"\u5c06\u53d1\u90011\u6761\u77ed\u4fe1\uff0c\u8d44\u8d39")
				.append(PaymentCanvas.price)
				.append("\u5143\u3002&&\u6309\u201c\u786e\u5b9a\u201d\u952e\u53d1\u9001\uff0c\u6309\u201c\u8fd4\u56de\u201d\u952e\u8fd4\u56de\u3002")
				.toString(), PaymentCanvas.screenWidth - 20);
		PaymentCanvas.pendingLines = null;
		PaymentCanvas.maxScroll = scrollRange(PaymentCanvas.smsPromptLines.length + 1);
		PaymentCanvas.scrollOffset = 0;
		PaymentCanvas.state = 1;
	}

	/**
	 * State 5, 请稍候, until initialize runs on the next frame. The ad, when it was shown, stays
	 * behind it; from the 初始化中 dialog nothing does.
	 */
	static void startWaiting() {
		if (PaymentCanvas.state != 9) {
			PaymentCanvas.adLines = null;
		}
		PaymentCanvas.state = 5;
	}

	/** Puts the fee text, the product text then "资费N元。", in adLines and shows the fee screen. */
	static void initialize() {
		PaymentCanvas.adLines = ImageUtil.wrapText(new StringBuffer(
				String.valueOf(PaymentCanvas.productId)).append("\u8d44\u8d39")
				.append(PaymentCanvas.price).append("\u5143\u3002").toString(),
				PaymentCanvas.screenWidth - 20);
		showFeePrompt();
	}

	/**
	 * State 2: hands the pay code and the product text to the billing. When it answers paid, the
	 * SMS record "index#count" counts one more message and the thanks screen (3) follows;
	 * otherwise the send error (4), whose confirm offers the SMS again.
	 */
	static void runPayment() {
		if (SmsBilling.send(PaymentCanvas.appCode, PaymentCanvas.productId)) {
			PaymentCanvas.smsCount++;
			ImageUtil.writeRecord(String.valueOf(PaymentCanvas.keyPrefix).concat("SMS"),
					new StringBuffer().append(PaymentCanvas.smsIndex).append('#')
							.append(PaymentCanvas.smsCount).toString());
			PaymentCanvas.pendingLines = ImageUtil.wrapText(PaymentCanvas.statusMessages[2],
					PaymentCanvas.screenWidth - 30);
			PaymentCanvas.state = 3;
		} else {
			PaymentCanvas.pendingLines = ImageUtil.wrapText(PaymentCanvas.statusMessages[1],
					PaymentCanvas.screenWidth - 30);
			PaymentCanvas.state = 4;
		}
	}

	/** The centred 初始化中 dialog, dashes crawling under the text as tick grows. */
	static void drawDialog(final Graphics g) {
		final int dialogWidth = PaymentCanvas.boldFont.stringWidth(PaymentCanvas.loadingText) + 20;
		final int dialogHeight = (PaymentCanvas.boldFont.getHeight() << 1) + 20;
		final int dialogX = PaymentCanvas.screenWidth - dialogWidth >> 1;
		final int dialogY = PaymentCanvas.screenHeight - dialogHeight >> 1;
		drawBox(g, dialogX, dialogY, dialogWidth, dialogHeight);
		g.setFont(PaymentCanvas.boldFont);
		g.setColor(PaymentCanvas.textColor);
		g.drawString(PaymentCanvas.loadingText, dialogX + 10, dialogY + 10, 0);
		final int dashY = dialogY + 15 + PaymentCanvas.boldFont.getHeight();
		g.setColor(PaymentCanvas.accentColor);
		g.setClip(dialogX, dashY, dialogWidth, 5);
		for (int dashIndex = 0; dashIndex <= dialogWidth / 3 + 1; dashIndex += 2) {
			g.fillRect(dialogX + dashIndex * 3 + PaymentCanvas.tick % 6, dashY, 3, 5);
		}
		g.setClip(0, 0, PaymentCanvas.screenWidth, PaymentCanvas.screenHeight);
	}

	/** The SMS confirmation (state 1, and behind states 2, 3 and 4): 短信支付 and smsPromptLines. */
	static void drawSmsPrompt(final Graphics g) {
		drawRows(g, PaymentCanvas.buttonLabels[2], PaymentCanvas.smsPromptLines);
		drawBottomBar(g, 0);
		drawScrollArrows(g, PaymentCanvas.scrollOffset, PaymentCanvas.maxScroll);
	}

	/** The message in pendingLines in a centred panel; any of the keys confirms it. */
	static void drawInfoPanel(final Graphics g) {
		final String[] lines = PaymentCanvas.pendingLines;
		if (lines == null) {
			return;
		}
		final int lineHeight = PaymentCanvas.plainFont.getHeight() + 4;
		final int panelHeight = lines.length * lineHeight + 20;
		final int panelY = PaymentCanvas.screenHeight - panelHeight >> 1;
		drawBox(g, 5, panelY, PaymentCanvas.screenWidth - 10, panelHeight);
		g.setFont(PaymentCanvas.plainFont);
		g.setColor(PaymentCanvas.textColor);
		for (int idx = 0; idx < lines.length; idx++) {
			g.drawString(lines[idx], 15, panelY + 10 + idx * lineHeight, 0);
		}
		drawBottomBar(g, 1);
	}

	/** The ad (state 9, and behind states 5 and 6): its title and adLines; nothing when null. */
	static void drawAd(final Graphics g) {
		if (PaymentCanvas.adLines == null) {
			return;
		}
		if (adTitle == null) {
			final String adText = Ui.readText("/ad");
			final int end = adText.indexOf("\r\n");
			adTitle = end == -1 ? adText : adText.substring(0, end);
		}
		drawRows(g, adTitle, PaymentCanvas.adLines);
		drawBottomBar(g, 0);
		drawScrollArrows(g, PaymentCanvas.scrollOffset, PaymentCanvas.maxScroll);
	}

	/** The bottom row: 确定 over the left soft key and, in mode 0, 返回 over the right one. */
	static void drawBottomBar(final Graphics g, final int mode) {
		final int barHeight = PaymentCanvas.boldFont.getHeight() + 10;
		final int barY = PaymentCanvas.screenHeight - barHeight;
		g.setColor(PaymentCanvas.borderColor);
		g.fillRect(0, barY, PaymentCanvas.screenWidth, barHeight);
		g.setColor(PaymentCanvas.backgroundColor);
		g.setFont(PaymentCanvas.boldFont);
		g.drawString(PaymentCanvas.buttonLabels[3], 5, barY + 5, 0);
		if (mode == 0) {
			g.drawString(PaymentCanvas.buttonLabels[4], PaymentCanvas.screenWidth - 5
					- PaymentCanvas.boldFont.stringWidth(PaymentCanvas.buttonLabels[4]),
					barY + 5, 0);
		}
	}

	/** Up and down triangles in the middle of the bottom row, each while that way scrolls. */
	static void drawScrollArrows(final Graphics g, final int offset, final int max) {
		final int midX = PaymentCanvas.screenWidth >> 1;
		final int midY = PaymentCanvas.screenHeight
				- (PaymentCanvas.boldFont.getHeight() + 10 >> 1);
		g.setColor(PaymentCanvas.backgroundColor);
		if (offset > 0) {
			g.fillTriangle(midX - 14, midY + 4, midX - 4, midY + 4, midX - 9, midY - 4);
		}
		if (offset < max) {
			g.fillTriangle(midX + 4, midY - 4, midX + 14, midY - 4, midX + 9, midY + 4);
		}
	}

	/** Whether two dates lie three days apart or less. */
	static boolean isNear(final int year, final int month, final int day, final int year2,
			final int month2, final int day2) {
		final int days = dayNumber(year, month, day) - dayNumber(year2, month2, day2);
		return days >= -3 && days <= 3;
	}

	/** Days since a fixed start; years are counted from March, so a leap day ends its year. */
	private static int dayNumber(int year, int month, final int day) {
		if (month < 3) {
			year--;
			month += 12;
		}
		return 365 * year + year / 4 - year / 100 + year / 400 + (153 * (month - 3) + 2) / 5
				+ day;
	}

	/**
	 * A header bar and lines below it, scrollOffset rows up, as the fee screen draws them: a row
	 * is drawn only when it fits on screen.
	 */
	private static void drawRows(final Graphics g, final String header, final String[] lines) {
		final int rowHeight = PaymentCanvas.boldFont.getHeight() + 10;
		int y = -PaymentCanvas.scrollOffset * rowHeight;
		if (y >= 0) {
			g.setColor(PaymentCanvas.accentColor);
			g.fillRect(1, y, PaymentCanvas.screenWidth - 2, rowHeight);
			g.setColor(PaymentCanvas.backgroundColor);
			g.setFont(PaymentCanvas.boldFont);
			g.drawString(header, 5, y + 5, 0);
		}
		y += rowHeight;
		g.setColor(PaymentCanvas.textColor);
		g.setFont(PaymentCanvas.plainFont);
		for (int idx = 0; lines != null && idx < lines.length; idx++) {
			if (y >= 0 && y <= PaymentCanvas.screenHeight - rowHeight) {
				g.drawString(lines[idx], 10, y + 5, 0);
			}
			y += rowHeight;
		}
	}

	/** A white box with a border and an accent shadow (the 发送中 dialog and the payment screens). */
	static void drawBox(final Graphics g, final int x, final int y, final int width,
			final int height) {
		g.setColor(PaymentCanvas.accentColor);
		g.fillRect(x + 3, y + 3, width, height);
		g.setColor(16777215);
		g.fillRect(x, y, width, height);
		g.setColor(PaymentCanvas.borderColor);
		g.drawRect(x, y, width, height);
	}

	/** How many rows a screen of the given rows scrolls: those beyond the rows above the bar. */
	private static int scrollRange(final int rows) {
		final int rowHeight = PaymentCanvas.boldFont.getHeight() + 10;
		final int visible = (PaymentCanvas.screenHeight - rowHeight) / rowHeight;
		return rows > visible ? rows - visible : 0;
	}
}
