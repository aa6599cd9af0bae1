/*
 * Starts an FTP server and an SFTP server on the loopback interface, both rooted at one temporary
 * home folder, and writes images into two subfolders of it. It then plays a composite of two FTP
 * widgets, one per protocol, and waits until each has loaded its folder's images. Both servers
 * bind the protocols' standard ports 21 and 22, so the test needs those ports free and bindable on
 * the host. The servers and files are all set up in start, before any widget is played.
 */
package com.evbetia.player.model.widget.ftp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.graphics.Color;

import com.evbetia.player.app.PlayScreenTest;
import com.evbetia.player.model.widget.CompositePlayback;
import com.evbetia.player.model.widget.RootWidgetModel;
import com.evbetia.player.model.widget.base.WidgetModel;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The FTP widget plays the image files of an FTP folder and of an SFTP folder, served by real
 * servers (Apache FtpServer, Apache MINA SSHD) on 127.0.0.1. The player's clients use the
 * protocols' own ports (21, 22): there is no port setting.
 */
@RunWith(RobolectricTestRunner.class)
public class FtpWidgetTest {

    /**
     * Gives each test a fresh temporary folder that is removed afterwards; the servers' shared
     * home lives inside it.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final CompositePlayback playback = new CompositePlayback();
    /**
     * Kept as fields so stop can shut the servers down; each stays null if start failed before
     * creating it, which the null checks in stop allow for.
     */
    private FtpServer ftp;
    private SshServer sftp;

    @Before
    public void start() throws Exception {
        playback.start();
        // Both servers serve this one folder: it is the FTP user's home and the SFTP file system
        // root, so the dirId values offers and menu resolve inside it.
        File home = folder.newFolder("home");

        FtpServerFactory ftpFactory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(21);
        ftpFactory.addListener("default", listener.createListener());
        UserManager users = new PropertiesUserManagerFactory().createUserManager();
        BaseUser user = new BaseUser();
        user.setName("shop");
        user.setPassword("secret");
        user.setHomeDirectory(home.getAbsolutePath());
        // No WritePermission authority is granted, so this account can list and download but not
        // write.
        user.setAuthorities(new ArrayList<Authority>());
        users.save(user);
        ftpFactory.setUserManager(users);
        ftp = ftpFactory.createServer();
        ftp.start();

        sftp = SshServer.setUpDefaultServer();
        sftp.setHost("127.0.0.1");
        sftp.setPort(22);
        SimpleGeneratorHostKeyProvider hostKey = new SimpleGeneratorHostKeyProvider();
        // The host key pair is generated for the run with the EC algorithm; no key file path is
        // given.
        hostKey.setAlgorithm("EC");
        sftp.setKeyPairProvider(hostKey);
        // Accepts only the menu account, so the FTP account shop cannot log in here and each
        // widget reaches only its own server.
        sftp.setPasswordAuthenticator((name, password, session) -> "menu".equals(name) && "secret".equals(password));
        // Without the SFTP subsystem the SSH server offers no file channel, and the widget could
        // not list or download the folder.
        sftp.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
        // Roots every SFTP session at home, so the path menu resolves to home/menu.
        sftp.setFileSystemFactory(new VirtualFileSystemFactory(home.toPath()));
        sftp.start();

        File offers = new File(home, "offers");
        File menu = new File(home, "menu");
        offers.mkdirs();
        menu.mkdirs();
        Files.write(new File(offers, "a.png").toPath(), PlayScreenTest.png(Color.BLUE));
        Files.write(new File(offers, "b.png").toPath(), PlayScreenTest.png(Color.RED));
        // Matches the FTP widget's *.txt pattern but is not an image; the check for exactly two
        // items shows it is kept out of the media list.
        Files.write(new File(offers, "notes.txt").toPath(), "not media".getBytes());
        Files.write(new File(menu, "soup.png").toPath(), PlayScreenTest.png(Color.GREEN));
    }

    @After
    public void stop() throws Exception {
        // Playback stops first, then each server that was actually created.
        playback.stop();
        if (ftp != null) ftp.stop();
        if (sftp != null) sftp.stop();
    }

    @Test
    public void playsTheFilesOfAnFtpAndAnSftpFolder() throws Exception {
        // The FTP widget's pattern holds two globs joined by a semicolon, and the SFTP widget's *
        // matches the single file in menu; host and credentials come from hostId, userId and
        // pswdId, and there is no port field.
        RootWidgetModel root = playback.play("{\"objectType\":\"::FtpPlayerVO\",\"width\":320,\"height\":360,\"protocol\":\"ftp\",\"hostId\":\"127.0.0.1\","
                        + "\"userId\":\"shop\",\"pswdId\":\"secret\",\"dirId\":\"offers\",\"pattern\":\"*.png;*.txt\",\"elementDuration\":5}",
                "{\"objectType\":\"::FtpPlayerVO\",\"left\":320,\"width\":320,\"height\":360,\"protocol\":\"sftp\",\"hostId\":\"127.0.0.1\","
                        + "\"userId\":\"menu\",\"pswdId\":\"secret\",\"dirId\":\"menu\",\"pattern\":\"*\",\"elementDuration\":5}");

        List<WidgetModel<?>> children = root.getChildren();
        // Children are taken in the order the widget JSON strings were passed to play.
        FtpWidgetModel overFtp = (FtpWidgetModel) children.get(0);
        FtpWidgetModel overSftp = (FtpWidgetModel) children.get(1);
        // Polls for up to 30 seconds until the FTP widget holds a.png and b.png and reports that
        // loading has finished.
        assertNotNull("the FTP folder's images", CompositePlayback.waitFor(() -> overFtp.getMedia().copyItems().size() == 2
                && overFtp.isLoadingElementsFinished(), 30000));
        assertNotNull("the SFTP folder's image", CompositePlayback.waitFor(() -> overSftp.getMedia().copyItems().size() == 1
                && overSftp.isLoadingElementsFinished(), 30000));
        FtpMedia soup = (FtpMedia) overSftp.getMedia().copyItems().get(0);
        // The SFTP download of soup.png has the same byte length as the PNG written into menu, so
        // the whole file came across.
        assertEquals(PlayScreenTest.png(Color.GREEN).length, soup.getMedia().length());
    }
}
