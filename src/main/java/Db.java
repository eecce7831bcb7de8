/*
 * Stores strings as records in a named RMS record store that is opened or created on construction.
 * add writes each string as one record. get returns every record that can be read, and getArray
 * splits one record into three fields. clear deletes all records and close releases the store, so
 * calls after close fail inside the RMS calls. The enumeration and record fields hold the last
 * values used.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class Db {

	private RecordStore store;
	private RecordEnumeration enumeration;
	private String record;
	private String name;

	public Db(String name) {
		this.name = name;

		try {
			// If opening fails, the exception is swallowed and store stays null.
			store = RecordStore.openRecordStore(this.name, true);
		} catch (RecordStoreException e) {}

	}

	public void add(String str) {
		// writeUTF stores a two-byte length followed by the encoded text, so "abc" becomes a
		// five-byte record.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);

		try {
			dos.writeUTF(str);
			byte[] inputData = baos.toByteArray();
			dos.close();
			store.addRecord(inputData, 0, inputData.length);
		} catch (IOException ex) {
			// A string that cannot be encoded is not added, and the caller gets no signal.
			return;
		} catch (RecordStoreException ex) {
			// Failed adding record..
		}
	}

	public String[] get() {

		Vector v = new Vector();

		try {
			// With no filter and no comparator, RMS does not define the order of the records.
			enumeration = store.enumerateRecords(null, null, false);
			while (enumeration.hasNextElement()) {
				int id = enumeration.nextRecordId();
				ByteArrayInputStream bais = new ByteArrayInputStream(store.getRecord(id));
				DataInputStream dis = new DataInputStream(bais);

				try {
					// A record that cannot be read back as UTF is skipped, so the result can be
					// shorter than the record count.
					record = dis.readUTF();
					v.addElement(record);
				} catch (EOFException ex) {
				} catch (IOException ex) {
				}
			}

			String[] out = new String[v.size()];
			v.copyInto(out);

			return out;

		} catch (RecordStoreException ex) {
			// no records..
		}

		// This is reached only when the store throws, and it returns an empty array rather than
		// null.
		return new String[0];
	}

	public String[] getArray() {
				
		// With no records, the caller gets this two-element array of nulls, not a three-field
		// result.
		String[] output = new String[2];

		try {
			enumeration = store.enumerateRecords(null, null, false);
			while (enumeration.hasNextElement()) {
				int id = enumeration.nextRecordId();
				ByteArrayInputStream bais = new ByteArrayInputStream(store.getRecord(id));
				DataInputStream dis = new DataInputStream(bais);

				try {
					record = dis.readUTF();

					// split at the first and last ':'; the last record read wins
					int start = record.indexOf(":");
					String first = record.substring(0, start);

					int lastColon = record.lastIndexOf(':');
					// For example, "a:b:c:d" gives "a", "b:c" and "d". A record with exactly one
					// colon, such as "a:b", gives "a", "" and "b".
					String middle = record.substring(start + 1, lastColon);

					String[] parts = new String[3];
					parts[0] = first;
					parts[1] = middle;
					parts[2] = record.substring(lastColon + 1);

					output = parts;

				} catch (EOFException ex) {
				} catch (IOException ex) {
				}
			}

		} catch (RecordStoreException ex) {
			//// no records
		}

		return output;

	}

	/**
	 * Returns false on the first store error; records deleted before that error stay deleted.
	 */
	public boolean clear() {
		try {
			enumeration = store.enumerateRecords(null, null, false);
			while (enumeration.hasNextElement()) {
				int id = enumeration.nextRecordId();
				store.deleteRecord(id);
			}

		} catch (RecordStoreException ex) {
			// no records..
			return false;
		}

		return true;
	}

	public void close() {
		try {
			// Close the record store
			store.closeRecordStore();
		} catch (RecordStoreException e) {
		}
	}

}
