/*
 * A tray-resident Swing dialog that starts a websocket Server on the port from args[0] (17999 by
 * default). It manages login autostart through an ini file in the user's home and a registry Run
 * entry. It also sets up a shared Ehcache string cache in a "cache" folder next to the
 * application. The constructor builds the UI, installs the tray icon, queues the server start on
 * the event thread, applies the autostart defaults, wipes and recreates the cache, and finally
 * schedules the dialog to hide itself. The static cache, jf and homePath are assigned during
 * startup for use elsewhere.
 */
package main;

import java.awt.AWTException;
import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.ehcache.Cache;
import org.ehcache.PersistentCacheManager;
import org.ehcache.config.builders.CacheConfigurationBuilder;
import org.ehcache.config.builders.CacheManagerBuilder;
import org.ehcache.config.builders.ResourcePoolsBuilder;
import org.ehcache.config.units.EntryUnit;
import org.ehcache.config.units.MemoryUnit;
import org.ehcache.expiry.Duration;
import org.ehcache.expiry.Expirations;

import util.DelayRun;
import util.FF;
import util.INIFile;
import util.Tools;

import websocket.Server;

public class MainForm extends JDialog {
	/**
	 * Null until the MainForm constructor has built the cache manager.
	 */
	public static Cache<String, String> cache;

	/**
	 * Set in main and used by alert as the dialog parent.
	 */
	public static MainForm jf;

	public static String homeURL = "";

	/**
	 * Directory holding the classes or the jar, with the leading slash before a drive letter
	 * removed.
	 */
	public static String homePath;

	/**
	 * Assigned later on the event thread, so exit wraps its use in a catch.
	 */
	Server server;

	public static void main(String[] args) {
		jf = new MainForm(args);
		jf.setVisible(true);
	}

	public MainForm(String[] args) {
		// A null owner and modeless mode make this a standalone top-level dialog.
		super((JFrame) null, false);
		setTitle("打印助手");
		Tools.initAllFontSon9();
		setSize(300, 320);
		// Closing the window only hides it, and the process keeps running until exit().
		setDefaultCloseOperation(HIDE_ON_CLOSE);
		setLocationRelativeTo(null);
		Container cc = this.getContentPane();
		JPanel jp1 = new JPanel();
		jp1.setLayout(new BorderLayout());
		cc.add(jp1, BorderLayout.CENTER);
		try {
			ImageIcon img = new ImageIcon(ImageIO.read(getClass()
					.getClassLoader().getResource("res/timg.png")));
			JLabel label = new JLabel(img);
			jp1.add(label, BorderLayout.CENTER);
		} catch (Exception e) {

		}
		final JCheckBox chk_autoStart = new JCheckBox("系统启动后自动运行");
		jp1.add(chk_autoStart, BorderLayout.PAGE_END);
		chk_autoStart.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				boolean autoRun = chk_autoStart.isSelected();
				setAutoRun(autoRun);
			}
		});

		JPanel jp2 = new JPanel();
		jp2.setLayout(new BorderLayout(10, 10));
		cc.add(jp2, BorderLayout.SOUTH);
		jp2.add(new JLabel("     "), BorderLayout.WEST);
		JButton btn_toTray = new JButton("缩小到托盘区");
		jp2.add(btn_toTray, BorderLayout.CENTER);
		btn_toTray.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				hideToTray();
			}
		});
		JButton btn_exit = new JButton("退出打印助手");
		jp2.add(btn_exit, BorderLayout.EAST);
		btn_exit.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				exit();
			}
		});

		initTrayIcon();
		this.setAlwaysOnTop(false);
		this.setResizable(false);
		int port = 17999;
		try {
			// A missing or non-numeric argument keeps the default port.
			port = Integer.parseInt(args[0]);
		} catch (Exception e1) {
		}
		final int finalPort = port;
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				try {
					server = new Server(finalPort);
					server.start();
				} catch (UnknownHostException e) {
					Tools.ShowInfo(null, "端口17999已被占用，请稍后再试");
					System.exit(0);
				}
			}
		});
		String userPath = System.getProperty("user.home");
		String file = userPath + "/paintAgent.ini";
		// On the first run there is no ini file yet, so autostart is switched on, which writes the
		// ini and the registry entry before they are read below.
		if (!FF.fileExists(file)) {
			setAutoRun(true);
		}
		final INIFile ini = new INIFile(file);
		if (ini.getBooleanProperty("printAgent", "autoRun", true)) {
			chk_autoStart.setSelected(true);
		}
		String path = getAppPath(MainForm.class);
		// Class locations on Windows come back as "/D:/...", and dropping the first slash gives
		// "D:/...".
		if (path.matches("/[A-Za-z]:.*")) {
			path = path.substring(1);
		}
		homePath = path;
		String cacheName = "printAgent";
		long maxElementsInMemory = 300;
		long offHeapSize = 256;
		long diskSpoolBufferSizeMB = 1014;
		String cachePath = path + "/cache";
		String cacheFileName = "printContent";
		long timeToIdleSeconds = 600;
		long timeToLiveSeconds = 600;
		boolean persistent = false;
		FF.log("磁盘缓存目录：" + cachePath);
		FF.log("创建目录：" + cachePath);
		// The cache folder is deleted and recreated on every start, and with persistent false, no
		// entries survive a restart.
		FF.DelTree(cachePath);
		FF.MkDirs(cachePath);
		// Tiers are 300 heap entries, 256 MB off-heap and 1014 MB on disk. Both expiry settings
		// use 600 seconds, and build(true) initialises the manager so getCache works immediately.
		final PersistentCacheManager persistentCacheManager = CacheManagerBuilder
				.newCacheManagerBuilder()
				.with(CacheManagerBuilder.persistence(cachePath
						+ File.separatorChar + cacheFileName))
				.withCache(
						cacheName,
						CacheConfigurationBuilder
								.newCacheConfigurationBuilder(
										String.class,
										String.class,
										ResourcePoolsBuilder.newResourcePoolsBuilder()
												.heap(maxElementsInMemory,
														EntryUnit.ENTRIES)
												.offheap(offHeapSize,
														MemoryUnit.MB)
												.disk(diskSpoolBufferSizeMB,
														MemoryUnit.MB,
														persistent))
								.withExpiry(
										Expirations
												.timeToIdleExpiration(Duration
														.of(timeToIdleSeconds,
																TimeUnit.SECONDS)))
								.withExpiry(
										Expirations
												.timeToLiveExpiration(Duration
														.of(timeToLiveSeconds,
																TimeUnit.SECONDS))))
				.build(true);
		cache = persistentCacheManager
				.getCache(cacheName, String.class, String.class);

		FF.log("缓存开启成功");

		// Hands hideToTray to DelayRun under the key "main" with 10000 ms, so the window leaves
		// the screen shortly after startup.
		DelayRun.delayRun("main", new TimerTask() {
			public void run() {
				hideToTray();
			}
		}, 10000);

	}

	/**
	 * 设置开机自动启动
	 * 
	 * @param autoRun
	 */
	public void setAutoRun(boolean autoRun) {
		// The choice is saved to the ini first, then the registry Run entry is added or removed.
		String userPath = System.getProperty("user.home");
		String file = userPath + "/paintAgent.ini";
		INIFile ini = new INIFile(file);
		ini.setBooleanProperty("printAgent", "autoRun", autoRun, "自动启动");
		ini.save();
		String path = getAppPath(MainForm.class);
		if (path.startsWith("/")) {
			path = path.substring(1);
		}
		// The path becomes Windows form, and its first character is the drive letter. For example
		// "/D:/tools/agent" becomes "D:\tools\agent", which gives the value
		// "D:\tools\agent\run.bat  D   D:\tools\agent" in quotes.
		path = FF.replaceAll(path, "/", "\\");
		String driver = path.substring(0, 1);
		try {
			ChangeStart("printAgent", "\"" + path + "\\run.bat  " + driver
					+ "   " + path + "\"", autoRun);
		} catch (Exception e) {
			Tools.ShowInfo(null, e.getMessage());
		}
	}

	public static void ChangeStart(String appName, String execPath,
			boolean isStartAtLogon) throws IOException {
		String regkey = "HKEY_CURRENT_USER\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Run";
		// add writes a REG_SZ value and delete removes it. /f suppresses the confirmation prompt.
		// The process is started but not waited on, and its result is not checked.
		String cmd = "reg " + (isStartAtLogon ? "add " : "delete ") + regkey
				+ " /v " + appName
				+ (isStartAtLogon ? " /f /t reg_sz /d " + execPath : " /f");
		System.out.println(cmd);
		Runtime.getRuntime().exec(cmd);
	}

	/** 获取类所在的根目录路径，类在jar中时为jar所在的目录
	 * @param cls
	 * @return
	 */
	public static String getAppPath(Class cls) {
		// The class file's URL is cut back to its folder. For the jar path
		// "file:/D:/app/agent.jar!/main/MainForm.class", this first strips "file:", then cuts
		// before "main/MainForm.class", then drops "/agent.jar!", leaving "/D:/app". A class
		// directory such as "/D:/app/classes/main/MainForm.class" gives "/D:/app/classes".
		if (cls == null) {
			throw new IllegalArgumentException("参数不能为空！");
		}
		ClassLoader loader = cls.getClassLoader();
		String clsName = cls.getName() + ".class";
		Package pack = cls.getPackage();
		String path = "";
		if (pack != null) {
			String packName = pack.getName();

			if (packName.startsWith("java.") || packName.startsWith("javax.")) {
				throw new IllegalArgumentException("不要传送系统类！");
			}

			// This keeps only the simple file name, such as "MainForm.class".
			clsName = clsName.substring(packName.length() + 1);

			if (packName.indexOf(".") < 0) {
				path = packName + "/";
			} else {
				int start = 0, end = 0;
				end = packName.indexOf(".");
				// Dots become slashes, so "a.b.c" turns into "a/b/c/".
				while (end != -1) {
					path = path + packName.substring(start, end) + "/";
					start = end + 1;
					end = packName.indexOf(".", start);
				}
				path = path + packName.substring(start) + "/";
			}
		}
		URL url = loader.getResource(path + clsName);
		String realPath = url.getPath();
		int pos = realPath.indexOf("file:");
		if (pos > -1) {
			realPath = realPath.substring(pos + 5);
		}
		pos = realPath.indexOf(path + clsName);
		// The extra minus one also removes the slash before the package path.
		realPath = realPath.substring(0, pos - 1);
		if (realPath.endsWith("!")) {
			realPath = realPath.substring(0, realPath.lastIndexOf("/"));
		}
		try {
			// URL decoding restores characters such as spaces that appear as %20 in the resource
			// URL.
			realPath = URLDecoder.decode(realPath, "utf-8");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return realPath;
	}

    /**
     * Nothing is installed when the platform has no system tray. Menu actions show or hide the
     * dialog through the event thread.
     */
    public void initTrayIcon() {
        if (SystemTray.isSupported()) {
            TrayIcon trayIcon = null;
            // 获取SystemTray对象
            SystemTray tray = SystemTray.getSystemTray();
            // 创建弹出菜单项：
            PopupMenu popupMenu = new PopupMenu();
            MenuItem openItem = new MenuItem("Open");
            MenuItem hideItem = new MenuItem("隐藏");
            MenuItem exitItem = new MenuItem("Close");
            openItem.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
		            SwingUtilities.invokeLater(new Runnable() {
		                public void run() {
		                    setVisible(true);
		                }

		            });
				}
			});
            hideItem.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					hideToTray();
				}
			});
            exitItem.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					exit();
				}
			});
            popupMenu.add(openItem);
            popupMenu.add(exitItem);

            // 设置tray icon
            try {
            	trayIcon = new TrayIcon(ImageIO.read(getClass().getClassLoader().getResource("res/icon.png")), "打印助手", popupMenu);
            } catch (IOException e) {
                System.out.println("图片加载失败！");
            }
            trayIcon.setImageAutoSize(true);
            // 将icon添加到tray:
            try {
                tray.add(trayIcon);
            } catch (AWTException e) {
            }
        } else {
            System.out.println("当前系统不支持系统托盘");
        }
    }

	/**
	 * Runs on the event thread because callers include the timer task and AWT menu listeners. The
	 * tray icon remains, so Open can bring the window back.
	 */
	public void hideToTray() {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
            	setVisible(false);
            }
        });
	}

	/**
	 * Stopping the server is best effort. System.exit then ends the JVM, including any threads the
	 * server left running.
	 */
	public void exit() {
		try{
			server.stop(1000);
		}catch(Exception e){
			
		}
		dispose();
		System.exit(0);
	}

	public static void alert(String info) {
		JOptionPane.showMessageDialog(jf, info);
	}

}
