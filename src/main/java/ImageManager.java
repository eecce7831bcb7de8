/*
 * Keeps a single shared cache of images keyed by id. An id starting with "http" is not loaded on
 * the calling thread. Instead, getImage starts an ImageManagerReader, which later puts the image
 * into the static table, and returns null until then, so callers poll. Any other id is loaded
 * straight away from the bundled resource "/id.png". The static tables and the reader counter are
 * shared with the reader threads through the package-level getters.
 */
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public class ImageManager {
	private static ImageManager instance = null;
	private static Hashtable images = null;
	private static Vector loading = null;
	private static int readerCount = 0;
	
	private ImageManager() {
		// Both tables are static and are created only when the single instance is first built.
		images = new Hashtable();
		loading = new Vector();
	}
	
	public static ImageManager getInstance() {
		if (instance == null) {
			instance = new ImageManager();
		}
		
		return instance;
	}
	
	public void remove(String id){
		images.remove(id);
	}
	
	public void clearMemory() {
		int x = 0;
		Enumeration e = images.keys();
		while(e.hasMoreElements()){
			String key = (String) e.nextElement();
			if(key.startsWith("http://")){
				images.remove(key);
			}
			if(x==3)
				break;
			x++;
		}
	}
	
	public Image getImage(String id){
		// An empty id returns null before any lookup.
		if (id.length() < 1)return null;
		
		Image loaded = null;

		try {
			loaded = (Image) images.get(id);
			
			// Image not cached?
			if (loaded == null) {
				
				if (id.startsWith("http")) {
					// Because the id is already in loading, repeated polls for it do not start
					// more download threads.
					if (!loading.contains(id)){
						loading.addElement(id);
						
						new Thread(new ImageManagerReader(this,id,id)).start();
					}
				} else {
					
					// For example, the id "logo" loads "/logo.png" and is cached under "logo".
					loaded = Image.createImage("/" + id + ".png");
					
					images.put(id, loaded);
				}
			}	
		} catch (IOException pe) {
			// A resource that cannot be read is not cached, so the next call tries again.
			loaded = null;
		}

		return loaded;
	}
	
	static int getReaderCount() {
		return ImageManager.readerCount;
	}
	
	static int incrementReaders() {
		// Post-increment, so this returns the count from before the change.
		return ImageManager.readerCount++;
	}
	
	static int decrementReaders() {
		return ImageManager.readerCount--;
	}
	
	static Hashtable getImages() {
		return images;
	}
	
	static Vector getLoading() {
		return loading;
	}
	
}
