package pexit;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.Vector;

/*
  A class loader & data supplier that can be specified dynamically.
  The source can be a directory with '.class' files or a 'jar' file.  When
  reading resource files this loader looks first in its collection and second
  in the local resource directory, then in the system resources.  Class names
  containing a '.' are first looked up with the parent and system loaders,
  then in the cache and the path.
*/
public class Loader extends ClassLoader {

  /**
   * Every loader that is constructed registers itself here; the static lookups search this list in
   * order.
   */
  private static Vector loaders = new Vector();

  private String path;             // a directory path with '.class' files

  private boolean keepData;        // keep class bytes under '<name>.+' keys

  private Hashtable data;          // caches all read classes and resources

  private static JarHandler jarHandler=new JarHandler();

  private String loadingName;

  private String localResourceDirectory; // directory of local resource files

  private URL resourceURL;

  public static final String urlPrefix = "//";

  /*
    Constructs a loader from a jar file and the included resources.
  */
  public Loader(String jarFile,Hashtable resources)  {
    init(jarFile);
    data = resources;
    // The jar's resources are registered under the last two path parts, joined with '/'.
    jarHandler.addResources(jarPath(jarFile),resources);
    loaders.addElement(this);
  }

  /*
    Constructs an empty loader.  Can then change path.
  */
  public Loader()  {
    // Gives the loader an empty cache.
    flushCache();
    loaders.addElement(this);
  }

  /*
    Constructs a loader with a directory path.
  */
  public Loader(String path) {
    this(path, false);
  }

  /*
    Constructs a loader with a directory path.  If
    jar is true the bytes of loaded classes are kept.
  */
  public Loader(String path, boolean jar) {
    this();
    keepData = jar;
    init(path);
  }

  private static String jarPath(String path) {
    int i = path.lastIndexOf(File.separatorChar);
    // Keeps only the last directory and the file name. For example, "/x/lib/a.jar" becomes
    // "lib/a.jar".
    if (i > 0) {
      int j = path.lastIndexOf(File.separatorChar, i-1);
      if (j > 0) {
	path = path.substring(j+1);
      }
    }
    return path.replace(File.separatorChar,'/');
  }

 /*
  * Sets the given path.  If its a directory it must be terminated
  * with separatorChar
  */
  public void init(String path) {
    this.path = path;
    setLocalResourceDirectory(path);
  }

  /*
    Returns an existing loader if it's on the path <b>but</b> leaves
    it active.  Otherwise create a new Loader.
  */
  public static Loader newLoader(String path) {
    return newLoader(path,false,false);
  }

  /*
    Returns the existing loader for the path, or a new loader if there is none.
    If reload is true the existing loader is removed from the list and
    replaced by a new loader sharing its cached data without the loaded classes.
  */
  public static Loader newLoader(String path, boolean reload, boolean shareData) {
    Loader loader = getLoader(path,reload);
    Loader t;
    if (loader != null) {
      if (reload) {
	t = new Loader(path);
	// The reloaded loader shares the old cache but drops the defined classes, so the classes are
	// defined again on first use.
	t.data = loader.data;
	t.resetClasses();
	return t;
      }
      return loader;
    }
    return new Loader(path);
  }

  /**
   * Returns a matching loader or null.
   * If remove is true, the loader is removed from the list.
   */
  public static Loader getLoader(String path,boolean remove) {
    Loader loader;
    for (int i=0, n=loaders.size(); i<n; i++) {
      loader = (Loader) loaders.elementAt(i);
      if (path == null ? loader.path==null : path.equals(loader.path)) {
	if (remove) {
	  loaders.removeElementAt(i);
	}
	return loader;
      }
    }
    return null;
  }

  /*
   * Removes cached classes.  If keepData is set, the class bytes
   * kept under the '<name>.+' key replace them.
   */
  private void resetClasses() {
    Enumeration keys = data.keys();
    Object key;
    while(keys.hasMoreElements()) {
      key = keys.nextElement();
      if (data.get(key) instanceof Class) {
	data.remove(key);
	if (keepData) {
	  String skey = (String) key;
	  // Cached classes are keyed "<name>.class". Removing the five characters of ".class" and
	  // adding "+" gives the "<name>.+" key of the kept bytes.
	  String cname = skey.substring(0, skey.length()-5);
	  String dkey = cname + "+";
	  Object data2 = data.get(dkey);
	  if (data2 != null) {
	    data.put(key, data2);
	  }
	}
      }
    }
  }

  /*
    Flush loaders list so getLoaders() returns empty.
  */
  public static void clear() {
    loaders.setSize(0);
  }

  /*
    Returns active loaders.
  */
  public static Vector getLoaders() {
    return loaders;
  }

  /*
    Flush the cached data.
  */
  public final void flushCache() {
    data = new Hashtable();
  }

  /*
    Adds the given data to the cached data.
    If newData is null delete existing key.
  */
  public void updateDataClass(String key,byte[] newData) {
    if (newData == null) {
      data.remove(key);
    } else {
      data.put(key,newData);
    }
  }

  /*
    Loads a class using any loaders that can find it.
  */
  public static Class classForName(String name) throws ClassNotFoundException {
    Loader loader;
    for (int i=0, n=loaders.size(); i<n; i++) {
      try {
	loader = (Loader) loaders.elementAt(i);
	// A loader is used only if its cache holds "<name>.class". Failures are ignored and the next
	// loader is tried.
	if (loader.data.get(name+".class") != null) {
	  return loader.loadClass(name,false);
	}
      } catch (Exception ex) { }
    }
    // try loading with the first loader anyway
    if (loaders.size()>0) {
      try {
	loader = (Loader) loaders.elementAt(0);
	return loader.loadClass(name,false);
      } catch (Exception ex) { }
    }
    throw new ClassNotFoundException(name);
  }

  /*
    Returns a class or its byte array.
  */
  private synchronized Object readClassData(String name,String path) {
    String key=name + ".class";
    Object obj=data.get(key);
    // load from cache
    if (obj != null) return obj;
    // read source data
    if (this.path==null) return null;
    try {
      FileInputStream ifile = new FileInputStream(path + ".class");
      // available() gives the size of the array, and a single read() fills it.
      byte[] bytes = new byte[ifile.available()];
      ifile.read(bytes);
      updateDataClass(key,bytes);
      return bytes;
    } catch (Exception ex) { }
    return null;
  }


  /* Loads a class and optionally resolves it.
     <p>Class names containing a '.' are first looked up with the parent
     and system loaders before trying the cache and the path.
     Subclasses may override this method to change this behavior.
     */
  public Class loadClass(String name,boolean resolve) throws ClassNotFoundException {
    return loadClass(name,resolve,null);
  }
  public Class loadClass(String name,boolean resolve,byte[] classData) throws ClassNotFoundException {
    // Check if it's already loaded
    if (name.indexOf('.') >= 0) {
      try {
	Class result = findLoaderClass(name);
	if (result == null) {
	  result = findSystemClass(name);
	}
	if (result != null) return result;
      } catch (ClassNotFoundException ex) {
      }
    }
    // load class data
    if (classData == null) {
      // The path is expected to end with a separator, so the dots of the class name become the
      // file path below it.
      Object dat = readClassData(name,path + name.replace('.',File.separatorChar));
      if (dat instanceof Class) {
	return (Class) dat;
      }
      classData = (byte[]) dat; 
    }
    Class result;
    if (classData==null) {
      synchronized (this) {
	// The names are compared with ==, so only the same String object counts as recursion.
	if (loadingName==name) { // avoid recursion that fills stack
	  throw new ClassNotFoundException(name + " class data not found.");
	}
	loadingName=name;
	try {
	  return classForName(name);
	} catch (StackOverflowError e) {
	}
      }
      return null;
    }
    // define class
    try {
      // Any failure while defining the class returns null instead of throwing.
      result = defineClass(name,classData,0,classData.length);
    } catch (Throwable th) {
      return null;
    }
    // Resolve if necessary
    if (resolve)  resolveClass(result);
    // save source data
    if (keepData) {
      // The bytes are kept so that resetClasses can restore them after a reload.
      data.put(name+".+",classData);
    }
    data.put(name+".class",result);  // cache class
    return result;
  }

  public URL getResource(String name) {
    URL url = findURL(name);
    if (url != null) return url;
    return getSystemResource(name);
  }

  /**
   * Sets the directory preceeding local resource file names.
   * May be null.
   */
  public void setLocalResourceDirectory(String s) {
    localResourceDirectory = s;
  }

  /**
   * Turns a file path into a url for the local filesystem.
   */
  public static String fileToURL(String os) {
    if (File.separatorChar=='/') {
      return os;
    }
    return "///" + os.replace(File.separatorChar,'/');
  }

  /*
   * Finds a resource with a given name.
   * Returns null if the resource is not found.
   */
  private URL findURL(String name) {
    int i = name.indexOf('!');
    // Anything up to and including '!' is dropped, so both jar-style and plain names are looked up
    // in the cache.
    if (i>=0) name=name.substring(i+1);
    // first look in resources
    if (data.get(name) != null) {
      try {
	return new URL("jarres:" + jarPath(path) + "!" + name);
      } catch (Exception ex) {
      }
    }
    if (localResourceDirectory != null) {
      if (new File(localResourceDirectory,name).exists()) {
	try {
	  return new URL("file","","///" + localResourceDirectory + "/" + name);
	} catch (Exception ex) {
	  return null;
	}
      }
    }
    return null;
  }

  public InputStream getResourceAsStream(String name) {
    Object ret = data.get(name);
    // Cached byte arrays are served; a name not cached is looked up in the local resource
    // directory, then in the system resources; cached Class objects return null.
    if (ret == null) return super.getResourceAsStream(name);
    if (!(ret instanceof byte[])) return null;
    return new ByteArrayInputStream((byte[]) ret);
  }

  /*
   * Returns an enumeration holding at most the one URL
   * found by getResource.
   */
  protected Enumeration findResources(String name) throws IOException {
    // The one URL is stored in a field, so two overlapping calls share it.
    resourceURL = getResource(name);
    return new Enumeration() {
	public Object nextElement() {
	  if (resourceURL == null) {
	    throw new NoSuchElementException();
	  } else {
	    URL result = resourceURL;
	    resourceURL = null;
	    return result;
	  }
	}
	public boolean hasMoreElements() {
	  return resourceURL != null;
	}
      };
  }

  /**
   * Find the resource with the given name.
   * <p>
   * Return a URL for reading the resource, or <code>null</code> if
   * the resource could not be found.
   *
   * @param  name of the desired resource
   * @return A  URL object or <code>null</code> if no
   *         resource with this name is found
   */
  protected URL findResource(String name) {
    return getResource(name);
  }


  /**
   * Loads the class with the loader that loaded this class,
   * or returns null if there is no such loader.
   */
  final protected Class findLoaderClass(String name) throws ClassNotFoundException
  {
    ClassLoader parentLoader = getClass().getClassLoader();
    // A null loader means this class came from the bootstrap loader, and null is returned.
    if ( parentLoader == null) { return null; }
    return parentLoader.loadClass(name);
  }
}
