/*
 * Searches the context class loader's root directory and, optionally, every existing
 * java.class.path entry, which may be a directory or a jar, for relative paths that match a
 * pattern. Each match goes to a ClassHandler callback. scanClasses turns matched .class paths into
 * dotted class names. scanResources wraps each match in a ClassResource that holds an open input
 * stream. Both public methods read the location prefix, create a new handler, run the shared scan,
 * and return the list that handler filled.
 */
package v.server.helper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.util.LinkedList;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.regex.Pattern;

import v.common.helper.FileUtil;
import v.common.helper.IOHelper;
import v.common.io.BytesOutputStream;

public final class ClassHelper {

	public static final List<String> scanClasses(String location) throws IOException{
		boolean scanResourceFile = true;
		if(location.startsWith("classpath*:")){
			location = location.substring(11);
		} else if(location.startsWith("classpath:")){
			scanResourceFile = false;
			location = location.substring(10);
		}
		String path = location.replace('.', '/');
		char lastChar = path.charAt(path.length()-1);
		if(lastChar == '*'){
			location = path + ".class";
		} else {
			location = path + "*.class";
		}
		ClassScanHandler scanHandler = new ClassScanHandler();
		scan(location,scanResourceFile,scanHandler);
		return scanHandler.clazzes;
	}
	
	/**
	 * Unlike scanClasses, a location with no prefix returns an empty list, and only "classpath*:"
	 * adds the classpath entries and jars. The location is not changed into a path, so it must
	 * already use slashes and give its own file suffix.
	 */
	public static final List<ClassResource> scanResources(String location) throws IOException{
		boolean scanResourceFile = false;
		if(location.startsWith("classpath*:")){
			scanResourceFile = true;
			location = location.substring(11);
		} else if(location.startsWith("classpath:")){
			location = location.substring(10);
		} else {
			return new LinkedList<>();
		}
		ResourceScanHandler scanHandler = new ResourceScanHandler();
		scan(location,scanResourceFile,scanHandler);
		return scanHandler.resources;
	}


	private static final void scan(String location,boolean scanResourceFile,ClassHandler handler) throws IOException{
		if(location.length() > 0 && location.charAt(0) == '/'){
			location = location.substring(1);
		}
		if(location.isEmpty()){
			return;
		}
		Pattern pattern = Pattern.compile(FileUtil.starStrToRegex(location));
		List<File> files = new LinkedList<>();
		File contextClassFlie = null;
		ClassLoader localLoader = Thread.currentThread().getContextClassLoader();
		URL localURL = localLoader.getResource("");
		if(localURL != null){
			// Taking the scheme-specific part of the URI turns the file: URL from getResource("")
			// into a local path.
			contextClassFlie = new File(URI.create(localURL.toString()).getSchemeSpecificPart());
			files.add(contextClassFlie);
		}
		if(scanResourceFile){
			String[] allPath = System.getProperty("java.class.path").split(System.getProperty("path.separator"));
			for(String str : allPath){
				File nodefile = new File(str);
				// Skipping the context root here stops it from being scanned a second time when it
				// also appears on java.class.path.
				if(!nodefile.exists() || nodefile.equals(contextClassFlie) ){
					continue;
				}
				files.add(nodefile);
			}
		}
		for(File file : files){
			if(file.isDirectory()){
				scanFolder("", file, pattern, handler);
			} else if(file.isFile() && scanResourceFile){
				scanJar(file, pattern, handler);
			}
		}
	}

	/**
	 * Relative paths are always joined with '/' whatever the OS separator, so one pattern matches
	 * both folder files and jar entry names. Every subdirectory is entered, and only file paths
	 * are tested. listFiles returns null for an unreadable directory, which is then skipped.
	 */
	private static final void scanFolder(String parent, File folder, Pattern pattern, ClassHandler handler)
			throws IOException {
		File[] allFiles = folder.listFiles();
		if (allFiles == null) {
			return;
		}
		String relativePath;
		for (File file : allFiles) {
			relativePath = parent + file.getName();
			if (file.isDirectory()) {
				scanFolder(relativePath + '/', file, pattern, handler);
			} else if(pattern.matcher(relativePath).matches()){
				handler.handleFile(relativePath, file);
			}
		}
	}

	/**
	 * The handler receives the shared JarInputStream positioned at the current entry, so any
	 * reading of the entry must happen inside the handler call, before getNextJarEntry moves past
	 * it.
	 */
	private static final void scanJar(File file, Pattern pattern, ClassHandler handler) throws IOException {
		try (JarInputStream jarInputStream = new JarInputStream(new FileInputStream(file))) {
			JarEntry jarEntry;
			String entryName;
			while ((jarEntry = jarInputStream.getNextJarEntry()) != null) {
				if (jarEntry.isDirectory()) {
					continue;
				}
				entryName = jarEntry.getName();
				if (pattern.matcher(entryName).matches()) {
					handler.handleJarFile(file, entryName,jarInputStream,jarEntry);
				}
			}
		}
	}

	private static final class ClassScanHandler implements ClassHandler{
		protected final List<String> clazzes = new LinkedList<>();
		public ClassScanHandler(){
		}
		
		@Override
		public void handleFile(String path, File file) {
			// Drops the six characters of ".class", which the suffix added by scanClasses
			// guarantees. For example, "com/x/Foo.class" becomes "com.x.Foo".
			path = path.substring(0, path.length()-6).replace('/', '.');
			addName(path);
		}

		@Override
		public void handleJarFile(File file, String entryName,JarInputStream jarInputStream,JarEntry jarEntry) {
			entryName = entryName.substring(0, entryName.length()-6).replace('/', '.');
			addName(entryName);
		}
		
		/**
		 * Names under JDK and runtime package prefixes are dropped, so scans with wide patterns
		 * return only application and library classes.
		 */
		private void addName(String name){
			if(name.startsWith("java.")){
				return;
			}
			if(name.startsWith("javax.")){
				return;
			}
			if(name.startsWith("sun.")){
				return;
			}
			if(name.startsWith("com.sun.")){
				return;
			}
			if(name.startsWith("org.relaxng.datatype.")){
				return;
			}
			clazzes.add(name);
		}

	}

	private static final class ResourceScanHandler implements ClassHandler{
		protected final List<ClassResource> resources = new LinkedList<>();

		public ResourceScanHandler(){
		}
		
		@Override
		public void handleFile(String path, File file) throws IOException {
			// The stream stays open and goes to the caller through ClassResource, so the caller
			// must close it.
			ClassResource resource = new ClassResource(file.getPath(), file.getName(), new FileInputStream(file));
			resources.add(resource);
		}

		@Override
		public void handleJarFile(File file, String entryName,JarInputStream jarInputStream,JarEntry jarEntry) throws IOException {
			// getSize returns -1 when the size is unknown, in which case the buffer starts at 1024
			// bytes. The entry is copied into memory because the jar stream moves on to the next
			// entry once this method returns.
			int vsize = (int)jarEntry.getSize();
			BytesOutputStream out = new BytesOutputStream(vsize > 0 ? vsize : 1024);
			IOHelper.rw(jarInputStream, out);
			// The path takes the form "jarPath!entryName", and the name is the part after the last
			// '/'.
			String filePath = file.getPath()+'!'+entryName;
			int index = entryName.lastIndexOf('/');
			String fileName = (index == -1 ? entryName : entryName.substring(index+1));
			ClassResource resource = new ClassResource(filePath, fileName, out.toInput());
			resources.add(resource);
		}

	}
	
	/**
	 * Holds one matched resource: its path, its file name and a stream the caller is responsible
	 * for closing.
	 */
	public static final class ClassResource{
		protected final String filePath;
		protected final String fileName;
		protected final InputStream in;
		
		public ClassResource(String filePath,String fileName,InputStream in){
			super();
			this.filePath = filePath;
			this.fileName = fileName;
			this.in = in;
		}

		public String getFilePath() {
			return filePath;
		}

		public String getFileName() {
			return fileName;
		}

		public InputStream getIn() {
			return in;
		}

		@Override
		public String toString() {
			return fileName;
		}

	}
	
	/**
	 * Receives matches from scanFolder, as relative path and file, and from scanJar, as jar, entry
	 * name and the stream positioned at that entry.
	 */
	private static interface ClassHandler {

		public void handleFile(String path, File file) throws IOException ;

		public void handleJarFile(File file, String entryName,JarInputStream jarInputStream,JarEntry jarEntry) throws IOException;
		
	}
}
