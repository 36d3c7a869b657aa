/*
 * Tests ClassHelper's scanning of classes and resources, and NetUtil's address and port helpers.
 * The scanning tests build throwaway class folders and a jar in a temporary directory. They point
 * either the context class loader or the java.class.path property at them. Each restores the old
 * value in a finally block, so later tests see the normal class path.
 */
package v.server.helper;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class ServerHelperTest {

	@Test
	public void scansTheLibraryClasses() throws Exception {
		// A bare package and the same package with ".*" must both list that package's classes and
		// no class from another package.
		for (String location : new String[] { "v.common.coder", "v.common.coder.*" }) {
			List<String> classes = ClassHelper.scanClasses(location);
			assertTrue(classes.containsAll(List.of("v.common.coder.Aes128Coder", "v.common.coder.RSACoder",
					"v.common.coder.Base64Coder", "v.common.coder.CipherThreadLocal")), location);
			assertFalse(classes.contains("v.common.buf.VBuf"), location);
		}
	}

	@Test
	public void scansAContextFolderWithASpaceInItsPath(@TempDir File tmp) throws Exception {
		File dir = new File(tmp, "my classes");
		new File(dir, "vscan").mkdirs();
		// The class file is empty, so the scan is expected to report it by its path without
		// loading it.
		Files.writeString(new File(dir, "vscan/Found.class").toPath(), "");
		ClassLoader old = Thread.currentThread().getContextClassLoader();
		// With a null parent the loader sees only this folder; the URL holds the space as %20,
		// which the scan must turn back into a usable path.
		try (URLClassLoader loader = new URLClassLoader(new URL[] { dir.toURI().toURL() }, null)) {
			Thread.currentThread().setContextClassLoader(loader);
			assertEquals(List.of("vscan.Found"), ClassHelper.scanClasses("classpath:vscan.*"));
		} finally {
			Thread.currentThread().setContextClassLoader(old);
		}
	}

	@Test
	public void scansResourcesInDirectoriesAndJars(@TempDir File tmp) throws Exception {
		File dir = new File(tmp, "classes");
		new File(dir, "vscan").mkdirs();
		Files.writeString(new File(dir, "vscan/a.vtest").toPath(), "in dir");
		File jar = new File(tmp, "lib.jar");
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
			out.putNextEntry(new JarEntry("vscan/b.vtest"));
			out.write("in jar".getBytes(StandardCharsets.UTF_8));
			// The .other entry must not match the *.vtest pattern.
			out.putNextEntry(new JarEntry("vscan/c.other"));
			out.write(1);
		}
		String classPath = System.getProperty("java.class.path");
		System.setProperty("java.class.path", classPath + File.pathSeparator + dir + File.pathSeparator + jar);
		try {
			// The classpath*: prefix makes the scan walk the java.class.path entries, including
			// the folder and jar added above.
			List<ClassHelper.ClassResource> found = ClassHelper.scanResources("classpath*:vscan/*.vtest");
			assertEquals(2, found.size());
			for (ClassHelper.ClassResource r : found) {
				String text = new String(r.getIn().readAllBytes(), StandardCharsets.UTF_8);
				if (r.getFileName().equals("a.vtest")) {
					assertEquals(new File(dir, "vscan/a.vtest").getPath(), r.getFilePath());
					assertEquals("in dir", text);
				} else {
					assertEquals("b.vtest", r.getFileName());
					// A hit inside a jar is reported as the jar path, then "!", then the entry
					// name.
					assertEquals(jar.getPath() + "!vscan/b.vtest", r.getFilePath());
					assertEquals("in jar", text);
				}
			}
			// Without the prefix, the same pattern finds none of these files.
			assertTrue(ClassHelper.scanResources("vscan/*.vtest").isEmpty());
		} finally {
			System.setProperty("java.class.path", classPath);
		}
	}

	@Test
	public void resolvesLocalAddressesAndPorts() throws Exception {
		assertNotNull(NetUtil.getAddrByName("localHost"));
		assertTrue(NetUtil.getAddrByName("127.0.0.1").isLoopbackAddress());
		// An unclosed bracket fails to resolve and is reported as a RuntimeException carrying the
		// host text.
		RuntimeException e = assertThrows(RuntimeException.class, () -> NetUtil.getAddrByName("[::1"));
		assertEquals("Unknown Host:[::1", e.getMessage());
		// getEnablePort must return a port that can still be bound on the loopback address.
		try (ServerSocket socket = new ServerSocket(NetUtil.getEnablePort(), 1, InetAddress.getLoopbackAddress())) {
			assertTrue(socket.isBound());
		}
		assertNotNull(NetUtil.getHostAddrs());
		// Link-local addresses, in both IPv6 and IPv4, are not output addresses; the ordinary
		// routable one is.
		assertFalse(NetUtil.isOutputAddr(InetAddress.getByName("fe80::1")));
		assertFalse(NetUtil.isOutputAddr(InetAddress.getByName("169.254.1.1")));
		assertTrue(NetUtil.isOutputAddr(InetAddress.getByName("203.0.113.1")));
		assertNotNull(NetUtil.getInsideAddr());
		assertNotNull(NetUtil.getOutsideAddr());
	}
}
