/*
 * Shows an exception in a dialog. A message label with an error icon sits at the top, OK and More
 * buttons sit at the bottom, and the full stack trace goes in a scrolling text area that More
 * toggles into the centre. Every constructor chains to the four-argument one. That one builds both
 * panels and the text area, then calls setException and setMessage, then pack. setException
 * renders the stack trace into info through setInfo. The static showDialog helpers build a new
 * dialog and show it at once.
 */
package org.wv.classloader;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * 异常信息显示对话框<br/>
 * @Swing
 * @AWT
 */
public class ErrorDialog extends JDialog {
    private static final long serialVersionUID = 8772671519316815542L;
    private JScrollPane scrollPane;
    /**
     * Holds the stack trace text; it lives in scrollPane, which is only on screen while details
     * are expanded.
     */
    private JTextArea txaException;
    private MessagePanel messagePanel;
    private Container contentPane;
    
    protected Exception exception;
    protected String message;
    protected String info;
    
    public ErrorDialog() {
        this(null);
    }
    public ErrorDialog(Exception e) {
        // The message defaults to the exception's own message; the null check lets a null
        // exception through without a NullPointerException.
        this(e, e == null ? null : e.getMessage());
    }
    public ErrorDialog(Component parentComponent, Exception e) {
        this(parentComponent, true, e, null);
    }
    public ErrorDialog(Exception e, String message) {
        this(null, true, e, message);
    }
    public ErrorDialog(Component parentComponent, Exception e, String message) {
        this(parentComponent, true, e, message);
    }
    public ErrorDialog(Component parentComponent, boolean modal, Exception e, String message) {
        setModal(modal);
        setMinimumSize(new Dimension(400, 200));
        setMaximumSize(Toolkit.getDefaultToolkit().getScreenSize());
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        setTitle("ERROR");
        setLocationRelativeTo(parentComponent);
        
        // init contentPane
        contentPane = getContentPane();
        contentPane.setLayout(new BorderLayout());
        
        // create MessagePanel
        messagePanel = new MessagePanel();
        contentPane.add(messagePanel, BorderLayout.NORTH);
        // create ButtonPanel
        ButtonPanel btnpnl = new ButtonPanel();
        contentPane.add(btnpnl, BorderLayout.SOUTH);
        // Enter triggers OK, which disposes the dialog.
        getRootPane().setDefaultButton(btnpnl.btnOk);
        
        txaException = new JTextArea();
        txaException.setEditable(false);
        scrollPane = new JScrollPane();
        scrollPane.setViewportView(txaException);

        // Must run after messagePanel and txaException exist, since both setters write into those
        // components.
        setException(e);
        setMessage(message);

        pack();
    }

    public void setException(Exception e) {
        exception = e;
        if(e != null) {
            // The stack trace is printed into an in-memory buffer and turned into a String with
            // the platform default charset.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            PrintStream ps = new PrintStream(out);
            e.printStackTrace(ps);
            ps.flush();
            ps.close();
            setInfo(out.toString());
        } else {
            setInfo(null);
        }
    }
    public Exception getException() {
        return exception;
    }
    
    public String getMessage() {
        return message;
    }
    public void setMessage(String message) {
        if(message == null) {
            // A null message is replaced by a fixed default label text.
            message = "信息";
        }
        this.message = message;
        // The text is padded with an ideographic space on each side so it does not touch the icon
        // or the dialog edge.
        messagePanel.lblMsg.setText("　" + message + "　");
    }
    
    public String getInfo() {
        return info;
    }
    public void setInfo(String info) {
        if(info == null) {
            // A null exception ends up here as well, so the details area is never blank.
            info = "no more information";
        }
        this.info = info;
        txaException.setText(info);
    }
    
    /**
     * Lets the inner ButtonPanel resize the outer dialog, since "this" inside the panel refers to
     * the panel.
     */
    private JDialog dlg = this;
    
    /**
     * 消息面板，可自定义，默认IMAGE在WEST，MSG在CENTER
     */
    protected class MessagePanel extends JPanel {
        private static final long serialVersionUID = -6796100454029996042L;
        private JLabel lblMsg = new JLabel();
        public MessagePanel() {
            setLayout(new BorderLayout());
            JLabel label = new JLabel();
            // The icon is looked up on the runtime classpath; without it the dialog shows no icon.
            URL icon = ErrorDialog.class.getResource("/com/sun/java/swing/plaf/windows/icons/Error.gif");
            if (icon != null) {
                label.setIcon(new ImageIcon(icon));
            }
            add(label, BorderLayout.WEST);
            lblMsg.setMinimumSize(new Dimension(300, 500));
            add(lblMsg, BorderLayout.CENTER);
        }
    }
    /**
     * 按钮区域面板，可自定义，默认FlowLayout.RIGHT<br/>
     * 此处只显示两个按钮(ok和detail)<br/>
     * 当点击detail时，自动向dialog中添加滚动文本框<br/>
     * 一定注意重写时，此panel必须setDefaultButton(okButton)
     */
    protected class ButtonPanel extends JPanel implements ActionListener {
        private static final long serialVersionUID = -2046447206268268507L;
        private JButton btnOk;
        private JButton btnDetails;
        private boolean detSelected;
        
        public ButtonPanel() {
            detSelected = false;
            FlowLayout flowLayout = new FlowLayout();
            flowLayout.setAlignment(FlowLayout.RIGHT);
            setLayout(flowLayout);
            btnOk = new JButton();
            btnOk.setText("OK");
            btnOk.setMnemonic('O');
            add(btnOk);
            btnOk.addActionListener(this);
            
            btnDetails = new JButton();
            btnDetails.setText("More");
            btnDetails.setMnemonic('M');
            add(btnDetails);
            btnDetails.addActionListener(this);
        }
        

        /**
         * Starts at 200. Collapsing overwrites it with the scroll pane's real height, so the next
         * expand adds back what was last shown.
         */
        private int detailsHeight = 200;
        public void actionPerformed(ActionEvent e) {
            if (btnOk == e.getSource()) {
                //这里可以insert别的callback
                dispose();
            } else {
                // Expanding grows the dialog by detailsHeight and adds the trace. Collapsing first
                // records the scroll pane's height and then shrinks by that amount. Example: a
                // 400x200 dialog becomes 400x400; if the user then stretches it so the pane is 300
                // tall, collapsing subtracts 300.
                detSelected = !detSelected;
                if (detSelected) {
                    dlg.setSize(dlg.getWidth(), dlg.getHeight() + detailsHeight);
                    contentPane.add(scrollPane, BorderLayout.CENTER);
                } else {
                    detailsHeight = scrollPane.getHeight();
                    contentPane.remove(scrollPane);
                    dlg.setSize(dlg.getWidth(), dlg.getHeight() - detailsHeight);
                }
            }
            
        }
    }
    
    /**
     * Modal is true in every helper except the last. For a modal dialog, setVisible blocks the
     * caller until the dialog is closed.
     */
    public static void showDialog(Exception e) {
        new ErrorDialog(e).setVisible(true);
    }
    public static void showDialog(Exception e, String msg) {
        new ErrorDialog(e, msg).setVisible(true);
    }
    public static void showDialog(Component parentComponent, Exception e) {
        new ErrorDialog(parentComponent, e).setVisible(true);
    }
    public static void showDialog(Component parentComponent, Exception e, String message) {
        new ErrorDialog(parentComponent, e, message).setVisible(true);
    }
    public static void showDialog(Component parentComponent, boolean modal, Exception e, String message) {
        new ErrorDialog(parentComponent, modal, e, message).setVisible(true);
    }
}
