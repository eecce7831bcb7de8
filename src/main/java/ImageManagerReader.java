/*
 * Downloads one image over HTTP on its own thread and stores it in ImageManager's shared table
 * under the key it was given. It refuses to start when three readers are already counted. A
 * Location header hands the work to a new reader for the redirect target with the same key, so the
 * image is still stored under the first URL. On completion or on a caught failure, the key leaves
 * the loading list, so ImageManager can start a new download on a later request.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;

class ImageManagerReader implements Runnable {

	private String url;
	private String key;
	private final ImageManager manager;

	public ImageManagerReader(ImageManager manager, String url, String key) {
		this.manager = manager;
		this.url = url;
		this.key = key;
	}

	public void run() {

		// no more than three downloads at a time; a refused id leaves loading, so a later getImage asks again
		if(ImageManager.getReaderCount()>2){
			ImageManager.getLoading().removeElement(this.key);
			return;
		}

		DataInputStream is = null;
		ByteArrayOutputStream byteStream = null;
		HttpConnection c = null;

		byte[] raw;
		try {
			// This count is shared by all readers and caps concurrent downloads at three.
			ImageManager.incrementReaders();
			
			
			System.out.println(this.url);

			// READ mode with timeouts requested; how long a timeout lasts depends on the platform.
			c = (HttpConnection) Connector.open(this.url,Connector.READ,true);

			is = c.openDataInputStream();

			String redirect = c.getHeaderField("Location");
			if (redirect != null) {
				// Before the early return, this reader gives up its slot. The finally block still
				// closes the stream and connection, and the key stays in loading until the new
				// reader removes it.
				ImageManager.decrementReaders();
				new Thread(new ImageManagerReader(manager,redirect,this.key)).start();
				return;
			}

			int ch;

			byteStream = new ByteArrayOutputStream();

			// Reads one byte at a time until end of stream, so the whole body is buffered in
			// memory before decoding.
			while ((ch = is.read()) != -1) {
				byteStream.write(ch);
			}

			raw = byteStream.toByteArray();
			byteStream.close();

			// Bytes that cannot be decoded as an image raise IllegalArgumentException, which is
			// caught below, and nothing is cached.
			Image img = Image.createImage(raw, 0, raw.length);
			ImageManager.getImages().put(this.key, img);

		} catch (IllegalArgumentException e) {
			System.out.println(e.getMessage());
		} catch (SecurityException e) {
			System.out.println(e.getMessage());
		} catch (IOException e) {
			System.out.println(e.getMessage());
		} finally {
			if (is != null)
				try {
					is.close();
				} catch (IOException e) {}
			if (c != null)
				try {
					c.close();
				} catch (IOException e) {}
			if (byteStream != null)
				try {
					byteStream.close();
				} catch (IOException e) {}
		}

		// Also reached after a caught exception, so a failed id can be requested again.
		ImageManager.getLoading().removeElement(this.key);
		ImageManager.decrementReaders();

	}
}
