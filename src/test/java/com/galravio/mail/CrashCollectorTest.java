package com.galravio.mail;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Environment;
import android.os.StrictMode;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CrashCollectorTest {

	@Test
	public void crashIsMailedAndRemovedOrKeptWhenNoServer() throws Exception {
		// Earlier tests' apps leave their provider's open database to the garbage collector (a device's
		// one process never does); their finalizers report it to StrictMode, whose VM policy as
		// MailSender sets it ends the JVM. So they are finalized first, and each send is followed by
		// the default policy again (see crash()).
		for (int i = 0; i < 3; i++) {
			// Runs pending finalizers now, while the default StrictMode policy still applies.
			System.gc();
			System.runFinalization();
		}
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Application app = RuntimeEnvironment.getApplication();
		// Crash reports are written to <external storage>/<package>/crash.
		File crashFolder = new File(Environment.getExternalStorageDirectory(), app.getPackageName() + "/crash");
		// SendMail's smtp.163.com:25 is this machine through the test JVM's hosts file
		Smtp smtp = new Smtp();
		try {
			crash("first crash");
			MimeMessage crashMail = smtp.mail(0);
			assertArrayEquals(new InternetAddress[] { new InternetAddress("feedback@mail.example") },
					crashMail.getAllRecipients());
			String body = (String) crashMail.getContent();
			assertTrue(body, body.contains("java.lang.IllegalStateException: first crash")
					&& body.contains("at " + CrashCollectorTest.class.getName()) && body.contains("/crash-"));
			// A crash report is deleted once it has been mailed.
			assertFalse(crashFolder.exists() && crashFolder.list().length > 0);

			boolean sent = new SendMail(app).sendFeed("the map stays blank", "driver@mail.example");
			StrictMode.setVmPolicy(StrictMode.VmPolicy.LAX);
			StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.LAX);
			assertTrue(sent);
			MimeMessage feed = smtp.mail(1);
			assertEquals("FeedBack_Android", feed.getSubject());
			assertTrue(((String) feed.getContent()).contains("正文:the map stays blank"));
		} finally {
			smtp.gm.getClass().getMethod("stop").invoke(smtp.gm);
		}

		// GreenMail has stopped, so the mail cannot be sent and the report stays as a single file.
		crash("second crash");
		File[] kept = crashFolder.listFiles();
		assertEquals(1, kept.length);
		assertTrue(new String(Files.readAllBytes(kept[0].toPath()), "UTF-8")
				.contains("java.lang.IllegalStateException: second crash"));
	}

	/** An uncaught exception on a thread of the app's process; its handler runs on that thread. */
	private static void crash(String message) throws InterruptedException {
		Thread t = new Thread(() -> {
			throw new IllegalStateException(message);
		}, "worker");
		t.start();
		// The uncaught-exception handler runs on that thread. Joining waits up to 30 s for it to
		// finish, and the assertFalse below checks that it did.
		t.join(30000);
		StrictMode.setVmPolicy(StrictMode.VmPolicy.LAX);
		assertFalse(t.isAlive());
	}

	/**
	 * GreenMail on 127.0.0.1:25 in a class loader of its own: its SMTP server parses mail through
	 * javax.mail's process-wide default session, which the app's MailSender holds with its own
	 * authenticator (a second user of it is refused), so it gets a javax.mail of its own.
	 */
	private static final class Smtp {
		final ClassLoader loader;
		final Object gm;

		Smtp() throws Exception {
			loader = new URLClassLoader(new URL[] { jar("com/icegreen/greenmail/util/GreenMail.class"),
					jar("javax/mail/Session.class"), jar("javax/activation/DataHandler.class"),
					jar("org/slf4j/LoggerFactory.class") }, ClassLoader.getPlatformClassLoader());
			Class<?> setup = loader.loadClass("com.icegreen.greenmail.util.ServerSetup");
			Class<?> config = loader.loadClass("com.icegreen.greenmail.configuration.GreenMailConfiguration");
			gm = loader.loadClass("com.icegreen.greenmail.util.GreenMail").getConstructor(setup)
					.newInstance(setup.getConstructor(int.class, String.class, String.class).newInstance(25, "127.0.0.1", "smtp"));
			gm.getClass().getMethod("withConfiguration", config).invoke(gm,
					config.getMethod("withDisabledAuthentication").invoke(config.getMethod("aConfig").invoke(null)));
			ClassLoader context = Thread.currentThread().getContextClassLoader();
			Thread.currentThread().setContextClassLoader(loader); // its server threads look up mail providers there
			try {
				gm.getClass().getMethod("start").invoke(gm);
			} finally {
				Thread.currentThread().setContextClassLoader(context);
			}
		}

		/** The n-th mail received (0 first), waited for, read back here. */
		MimeMessage mail(int n) throws Exception {
			// Waits up to 5 s until at least n + 1 mails have arrived.
			assertTrue((Boolean) gm.getClass().getMethod("waitForIncomingEmail", long.class, int.class).invoke(gm, 5000L, n + 1));
			Object m = ((Object[]) gm.getClass().getMethod("getReceivedMessages").invoke(gm))[n];
			String raw = (String) loader.loadClass("com.icegreen.greenmail.util.GreenMailUtil")
					.getMethod("getWholeMessage", loader.loadClass("javax.mail.Part")).invoke(null, m);
			return new MimeMessage(Session.getInstance(new Properties()),
					new ByteArrayInputStream(raw.getBytes(StandardCharsets.ISO_8859_1)));
		}

		private static URL jar(String resource) throws Exception {
			String u = ClassLoader.getSystemClassLoader().getResource(resource).toString();
			// "jar:file:/x/a.jar!/javax/mail/Session.class" becomes "file:/x/a.jar". This only
			// works if the resource is inside a jar.
			return new URL(u.substring("jar:".length(), u.indexOf("!/")));
		}
	}
}
