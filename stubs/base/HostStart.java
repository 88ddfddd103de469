// Start program (stands in for the host client application): starts the Licode stand-in and the
// chat server stand-in in-process and opens one window per nick in one channel, each with the
// video chat module. Settings: licode.port, licode.httpPort, licode.p2p, channel (and those the
// stand-ins and the module read).
package base;

import chatserver.ChatServer;

import java.awt.BorderLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Hashtable;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import licode.LicodeServer;
import videochat.view.VideoChatModuleImpl;

public class HostStart {

    public static void main(String[] args) {
        String[] nicks = args.length > 0 ? args : new String[] {"alice", "bob"};
        LicodeServer licode = new LicodeServer(Integer.getInteger("licode.port", 3001),
                Integer.getInteger("licode.httpPort", 3000), Boolean.getBoolean("licode.p2p"));
        licode.start();
        ChatServer chatServer = new ChatServer(licode);
        String channel = System.getProperty("channel", "lobby");
        AtomicInteger open = new AtomicInteger(nicks.length);
        for (int i = 0; i < nicks.length; i++) {
            int index = i;
            SwingUtilities.invokeLater(() -> openWindow(chatServer, channel, nicks[index], index, () -> {
                if (open.decrementAndGet() == 0) {
                    licode.stop();
                    System.exit(0);
                }
            }));
        }
    }

    private static void openWindow(ChatServer chatServer, String channel, String nick, int index, Runnable onClosed) {
        GroupChat chat = new GroupChat(chatServer, nick, index + 1);
        GroupFrameStage stage = new GroupFrameStage(channel);

        JLabel line = new JLabel(" ");
        chat.addWindowListener(text -> SwingUtilities.invokeLater(() -> line.setText(text)));
        JCheckBox sound = new JCheckBox("sound", true);
        sound.addActionListener(e -> GroupChat.propertySupport.firePropertyChange("GLOBAL_SOUND",
                !sound.isSelected(), sound.isSelected()));
        // The switch is process-wide: every window shows its state.
        GroupChat.propertySupport.addPropertyChangeListener("GLOBAL_SOUND",
                e -> SwingUtilities.invokeLater(() -> sound.setSelected((Boolean) e.getNewValue())));
        JPanel bottom = new JPanel(new BorderLayout());
        bottom.add(line, BorderLayout.CENTER);
        bottom.add(sound, BorderLayout.EAST);

        JFrame frame = new JFrame(nick + " - " + channel);
        frame.add(stage.stage, BorderLayout.CENTER);
        frame.add(bottom, BorderLayout.SOUTH);
        frame.setSize(900, 520);
        frame.setLocation(40 + 920 * index, 40);
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        frame.setVisible(true);

        VideoChatModuleImpl module = new VideoChatModuleImpl();
        chat.join(channel);
        // Registered and initialized on the user's event thread, so no event reaches the module
        // before its init is done.
        chat.runOnEventThread(() -> {
            chat.addEventObserver(channel, module);
            module.init("videochat", chat, stage, null, new Hashtable<>());
        });
        frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
                module.kill();
                chat.leave(channel);
                onClosed.run();
            }
        });
    }
}
