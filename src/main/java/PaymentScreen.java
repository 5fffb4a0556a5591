import javax.microedition.lcdui.Graphics;

/**
 * Helpers of the SMS payment screen (PaymentCanvas).
 */
public final class PaymentScreen {
	static void showFeePrompt() {
	}

	static void showSmsPrompt() {
	}

	static void startWaiting() {
	}

	static void initialize() {
	}

	static void runPayment() {
	}

	static void drawDialog(final Graphics g) {
	}

	static void drawMenuScreen(final Graphics g) {
	}

	static void drawInfoPanel(final Graphics g) {
	}

	static void drawPromptList(final Graphics g) {
	}

	static void drawBottomBar(final Graphics g, final int mode) {
	}

	static void drawScrollArrows(final Graphics g, final int offset, final int max) {
	}

	static boolean isNear(final int year, final int month, final int day, final int year2,
			final int month2, final int day2) {
		return false;
	}
}
