/*
 * Drives an ErrorDialog on screen and checks three things: its label, the stack trace that the
 * "More" button shows and hides, and closing it with "OK". It also checks the default texts used
 * when the exception and title are null, and that the dialog still builds when its icon resource
 * can't be found. Components are located by a recursive search of the container tree by type and
 * text. Each click runs on the event thread and then waits for the event queue to drain, so the
 * next assertion sees settled state.
 */
package org.wv.classloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Robot;
import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.Test;

/** Needs a display: run under Xvfb. */
public class ErrorDialogTest {
    /**
     * Used only for waitForIdle, which lets layout and repaint finish after events before state is
     * read.
     */
    private final Robot robot;

    public ErrorDialogTest() throws Exception {
        robot = new Robot();
    }

    @Test
    public void showsMessageAndTraceAndTogglesDetails() throws Exception {
        ErrorDialog dlg = new ErrorDialog(null, false, new IllegalStateException("broken"), "Start Error");
        dlg.setVisible(true);
        robot.waitForIdle();
        assertNotNull(find(dlg, JLabel.class, "Start Error"));
        // The trace area must not exist until details are expanded, so a search for any JTextArea
        // must find nothing.
        assertNull(find(dlg, JTextArea.class, null));

        // The collapsed height is recorded so that expanding must grow the dialog and collapsing
        // must restore this exact height.
        int height = dlg.getHeight();
        click(find(dlg, AbstractButton.class, "More"));
        JTextArea trace = find(dlg, JTextArea.class, null);
        assertTrue(trace.getText().startsWith("java.lang.IllegalStateException: broken"));
        assertTrue(trace.getText().contains("at org.wv.classloader.ErrorDialogTest"));
        assertTrue(dlg.getHeight() > height);
        click(find(dlg, AbstractButton.class, "More"));
        assertNull(find(dlg, JTextArea.class, null));
        assertEquals(height, dlg.getHeight());

        click(find(dlg, AbstractButton.class, "OK"));
        // A dialog that is no longer displayable has been disposed, not merely hidden.
        assertFalse(dlg.isDisplayable());
    }

    @Test
    public void fallsBackToDefaultTexts() throws Exception {
        // With a null exception and a null title, the dialog must show its default label text and
        // a fixed trace text.
        ErrorDialog dlg = new ErrorDialog(null, false, null, null);
        assertNotNull(find(dlg, JLabel.class, "信息"));
        click(find(dlg, AbstractButton.class, "More"));
        assertEquals("no more information", find(dlg, JTextArea.class, null).getText());
        dlg.dispose();
    }

    @Test
    public void opensWithoutTheIconResource() throws Exception {
        // The null parent makes this loader read ErrorDialog again from target/classes rather than
        // reuse the test's copy, and findResource hides any name ending in Error.gif, so the
        // dialog must cope with a missing icon.
        ClassLoader withoutIcon = new URLClassLoader(new URL[] {new File("target/classes").toURI().toURL()}, null) {
            @Override
            public URL findResource(String name) {
                return name.endsWith("Error.gif") ? null : super.findResource(name);
            }
        };
        // The class comes from a different loader, so it can't be cast to ErrorDialog; it is
        // created reflectively through the four-argument constructor and used as a JDialog.
        JDialog dlg = (JDialog) withoutIcon.loadClass(ErrorDialog.class.getName())
                .getConstructor(Component.class, boolean.class, Exception.class, String.class)
                .newInstance(null, false, null, "Start Error");
        assertNotNull(find(dlg, JLabel.class, "Start Error"));
        dlg.dispose();
    }

    private void click(AbstractButton button) throws Exception {
        // invokeAndWait returns only after the click's handlers have run on the event thread.
        SwingUtilities.invokeAndWait(button::doClick);
        robot.waitForIdle();
    }

    /** The first component of the type, anywhere below c, whose text contains the given text. */
    private static <T extends Component> T find(Container c, Class<T> type, String text) {
        // Depth-first: a child is tested before its descendants, so the first match in component
        // order wins, and null text matches any component of the type.
        for (Component child : c.getComponents()) {
            if (type.isInstance(child) && (text == null || text(child).contains(text))) {
                return type.cast(child);
            }
            T found = child instanceof Container ? find((Container) child, type, text) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static String text(Component c) {
        // Other component types yield "", so a search with non-empty text never matches them.
        return c instanceof JLabel ? ((JLabel) c).getText() : c instanceof AbstractButton ? ((AbstractButton) c).getText() : "";
    }
}
