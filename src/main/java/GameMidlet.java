import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The game's MIDlet: it creates the one Ui and shows it.
 */
public final class GameMidlet extends MIDlet {
    private Ui ui;

    protected void startApp() {
        if (ui == null) {
            ui = new Ui(this);
        }
        Display.getDisplay(this).setCurrent(ui);
        ui.start();
    }

    protected void pauseApp() {
        ui.gameState.onPause();
    }

    protected void destroyApp(boolean unconditional) {
        if (ui != null) {
            ui.stop();
        }
    }
}
