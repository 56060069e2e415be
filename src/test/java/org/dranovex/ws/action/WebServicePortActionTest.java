/*
 * Opens the WebServicePortAction dialog twice from a background thread and finds it among the open
 * windows. Each time it types a port, presses OK or Cancel, and checks both the value the dialog
 * first showed and the webservicePort setting in ASAFConfig. Afterwards the earlier setting is
 * restored, and the settings file and its folder are deleted when they did not exist before the
 * test.
 */
package org.dranovex.ws.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.dranovex.asaf.ASAFConfig;
import org.junit.jupiter.api.Test;

/**
 * The port dialog of WebServicePortAction, run as the host runs a menu action. It needs a
 * display (CI runs the build under xvfb-run).
 */
class WebServicePortActionTest {

    @Test
    void okStoresTheTypedPortAndCancelKeepsIt() throws Exception {
        Path settings = Path.of(System.getProperty("user.home"), ".asaf", "settings.properties");
        // Both existence checks are made before any setting is written, so the cleanup removes
        // only what this test created.
        boolean fileExisted = Files.exists(settings), dirExisted = Files.exists(settings.getParent());
        assertFalse(GraphicsEnvironment.isHeadless(), "the dialog needs a display: run under xvfb-run -a");
        String old = ASAFConfig.getSetting("webservicePort", null);
        // With the setting cleared, the first dialog shows its value for the no-setting case,
        // which the next line expects to be "1129".
        ASAFConfig.setSetting("webservicePort", null);
        try {
            // answer returns the value the dialog showed before typing, so this line checks the
            // initial value, and the following line checks that OK stored the typed 8089.
            assertEquals("1129", answer("8089", UIManager.getString("OptionPane.okButtonText")));
            assertEquals("8089", ASAFConfig.getSetting("webservicePort", null));
            // The second dialog shows the 8089 stored by OK, and Cancel discards the typed 9999.
            assertEquals("8089", answer("9999", UIManager.getString("OptionPane.cancelButtonText")));
            assertEquals("8089", ASAFConfig.getSetting("webservicePort", null));
        } finally {
            ASAFConfig.setSetting("webservicePort", old);
            if (!fileExisted)
                Files.deleteIfExists(settings);
            if (!dirExisted)
                Files.deleteIfExists(settings.getParent());
        }
    }

    /**
     * Opens the dialog through the action, types value, presses the button and returns the value
     * the dialog showed.
     */
    private static String answer(String value, String button) throws Exception {
        // The action runs on its own thread so the test can find and press the dialog while that
        // call waits for an answer; the event passed is null.
        Thread menu = new Thread(() -> new WebServicePortAction().actionPerformed(null));
        menu.start();
        JDialog dialog = null;
        // Polls up to 200 times at 50 ms. If no dialog shows, dialog stays null and getTitle below
        // throws a NullPointerException.
        for (int i = 0; i < 200 && dialog == null; i++) {
            Thread.sleep(50);
            for (Window window : Window.getWindows())
                if (window instanceof JDialog && window.isShowing())
                    dialog = (JDialog) window;
        }
        assertEquals("Web Service Port", dialog.getTitle());
        // find returns the first text field met in a depth-first walk of the dialog.
        JTextField field = find(dialog, JTextField.class, null);
        String shown = field.getText();
        AbstractButton press = find(dialog, AbstractButton.class, button);
        // Both steps run in one event-thread task, so the typed text is in the field before the
        // button's action reads it.
        SwingUtilities.invokeAndWait(() -> {
            field.setText(value);
            press.doClick();
        });
        // Waits up to ten seconds for the action to finish, so the setting is read afterwards and
        // not while the action is still running.
        menu.join(10000);
        return shown;
    }

    /**
     * Walks the component tree depth first and returns the first match, or null when there is
     * none.
     */
    private static <C extends Component> C find(Container container, Class<C> type, String text) {
        for (Component c : container.getComponents()) {
            // When text is given, the component is cast to AbstractButton, so text filtering is
            // meant only for button types.
            if (type.isInstance(c) && (text == null || text.equals(((AbstractButton) c).getText())))
                return type.cast(c);
            if (c instanceof Container) {
                C found = find((Container) c, type, text);
                if (found != null)
                    return found;
            }
        }
        return null;
    }
}
