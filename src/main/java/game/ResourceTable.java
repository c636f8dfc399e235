/*
 * Indexes named data blobs packed into class-path files /resource.1, /resource.2 and so on, and
 * returns their bytes or decoded images by name. getInstance builds the index on first use: each
 * file begins with records of a UTF name and two unsigned 16-bit values, offset and length, ended
 * by the name *EOF*. A lookup scans the names linearly, then reopens the owning file, skips to the
 * offset and reads the length. The index arrays are sized for 200 entries.
 */
package game;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class ResourceTable {
   private static ResourceTable instance;
   private int count;
   public String[] names;
   private short[] resourceIds;
   private char[] offsets;
   private char[] lengths;
   /**
    * Per-entry byte arrays that readData consults before reading the file.
    */
   private byte[][] cache;

   public static ResourceTable getInstance() {
      if(instance == null) {
         instance = new ResourceTable();
         instance.load();
      }

      return instance;
   }

   /**
    * Files are opened in numbering order until getResourceAsStream returns null, so a gap in the
    * numbering ends the scan. The id, offset and length arrays are then cut to the counted names.
    */
   private void load() {
      this.count = 0;
      this.names = new String[200];
      this.resourceIds = new short[200];
      this.offsets = new char[200];
      this.lengths = new char[200];
      this.cache = new byte[200][];
      short resourceId = 1;
      InputStream in = this.getClass().getResourceAsStream("/resource." + resourceId);

      // read the index of every numbered resource file until one is missing
      DataInputStream din;
      while(in != null) {
         din = new DataInputStream(in);

         while(this.readEntry(resourceId, din)) {
            ;
         }

         try {
            din.close();
         } catch (IOException ex) {
            ;
         }

         ++resourceId;
         in = this.getClass().getResourceAsStream("/resource." + resourceId);
      }

      int size = 0;

      for(size = 0; size < this.names.length && this.names[size] != null; ++size) {
         ;
      }

      short[] ids = new short[size];
      char[] offs = new char[size];
      char[] lens = new char[size];

      int i;
      for(i = 0; i < ids.length; ++i) {
         ids[i] = this.resourceIds[i];
         offs[i] = this.offsets[i];
         lens[i] = this.lengths[i];
      }

      this.resourceIds = ids;
      this.offsets = offs;
      this.lengths = lens;
   }

   /**
    * Returns false at the *EOF* marker or on a read error, which ends that file; the marker is not
    * counted, so the next record overwrites its slot.
    */
   private boolean readEntry(short resourceId, DataInputStream din) {
      try {
         this.resourceIds[this.count] = resourceId;
         this.names[this.count] = din.readUTF();
         if(this.names[this.count].equals("*EOF*")) {
            return false;
         }

         this.offsets[this.count] = din.readChar();
         this.lengths[this.count] = din.readChar();
         ++this.count;
         return true;
      } catch (IOException ex) {
         ex.printStackTrace();
         return false;
      }
   }

   private byte[] loadBytes(String name) {
      int index = this.indexOf(name);
      return index == -1?null:this.readData(index);
   }

   private int indexOf(String name) {
      for(int i = 0; i < this.count; ++i) {
         if(this.names[i] == null) {
            return -1;
         }

         if(name.equals(this.names[i])) {
            return i;
         }
      }

      return -1;
   }

   /**
    * A single read may return fewer bytes than asked, so it loops until the whole length is in
    * data.
    */
   private byte[] readData(int index) {
      if(this.cache[index] != null) {
         return this.cache[index];
      } else {
         DataInputStream din = new DataInputStream(this.getClass().getResourceAsStream("/resource." + this.resourceIds[index]));
         byte[] data = new byte[this.lengths[index]];

         try {
            din.skipBytes(this.offsets[index]);
            int read = din.read(data);

            while(read < this.lengths[index]) {
               read += din.read(data, read, this.lengths[index] - read);
            }

            return data;
         } catch (IOException ex) {
            ex.printStackTrace();
            return null;
         } finally {
            try {
               din.close();
            } catch (IOException ex) {
               ;
            }
         }
      }
   }

   public final Image getImage(String name) {
      byte[] data = this.loadBytes(name);
      // The blob bytes are decoded as an image with Image.createImage.
      return Image.createImage(data, 0, data.length);
   }

   public final byte[] getBytes(String name) {
      return this.loadBytes(name);
   }
}
