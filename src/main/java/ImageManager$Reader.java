/*
 * Downloads one image on its own thread and stores the decoded result in the shared image table
 * under its key. A shared reader counter limits the work. The run quits when more than two readers
 * are counted, and otherwise counts itself for the length of the download. A redirect is followed
 * by handing the Location URL to a fresh reader with the same key.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;

class ImageManager$Reader implements Runnable {
    private String url;
    private String key;
    private final ImageManager owner;

    public ImageManager$Reader(ImageManager owner, String url, String key) {
        this.owner = owner;
        this.url = url;
        this.key = key;
    }

    public void run() {
        HttpConnection connection = null;
        DataInputStream in = null;
        ByteArrayOutputStream bout = null;
        // Returns before incrementing, so a skipped run leaves the counter unchanged and the key
        // still in the loading list.
        if (ImageManager.getReaderCount() > 2){
            return;
        }

        try {
            ImageManager.incrementReaders();
            connection = (HttpConnection)Connector.open(this.url, Connector.READ, true);
            in = connection.openDataInputStream();
            Image image = null;
            byte[] buf = null;

            int length = (int)connection.getLength();
            String location = connection.getHeaderField("Location");
            if (location != null) {
                // Follow the redirect in a new reader
                ImageManager.decrementReaders();
                // The decrement above frees this reader's slot for the new one. The return below
                // skips the cleanup at the end, so the key stays in the loading list for the new
                // reader to remove.
                new Thread(new ImageManager$Reader(this.owner, location, this.key)).start();
                return;
            }

            bout = new ByteArrayOutputStream();
            int read;
            // Bytes are copied one at a time until end of stream, so the reported content length
            // is not relied on.
            while ((read = in.read()) != -1) {
                bout.write(read);
            }
            length = bout.size();
            buf = null;
            buf = bout.toByteArray();
            bout.close();

            // createImage throws IllegalArgumentException for data it cannot decode. That
            // exception is caught below, and no table entry is made.
            image = Image.createImage(buf, 0, buf.length);
            ImageManager.getImages().put(this.key, image);
        } catch (IOException e) {
            System.out.println(e.getMessage());
        } catch (IllegalArgumentException e) {
            System.out.println(e.getMessage());
        } catch (SecurityException e) {
            System.out.println(e.getMessage());
        } finally {
            try {
                if (in != null) {
                    in.close();
                }

                if (connection != null) {
                    connection.close();
                }

                if (bout != null) {
                    bout.close();
                }
            } catch (IOException e) {
                System.out.println(e.getMessage());
            }
        }
        // Runs after success or after any caught failure, releasing the key and this reader's
        // slot.
        ImageManager.getLoading().removeElement(this.key);
        ImageManager.decrementReaders();
    }
}
