import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class Record {
	private static RecordStore rs;
	
	private static RecordEnumeration re;
	
	public Record(){}
	
	public Record(String recordName){openRecord(recordName);}
	
	protected static int maxSize = 6;

	protected static void openRecord(String recordName) {
		try {
			rs = RecordStore.openRecordStore(recordName, true);
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Both statics are cleared, so openRecord must run before further calls.
	 */
	protected static void closeRecord() {
		try {
			rs.closeRecordStore();
			rs = null;
			re = null;
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The score must be a decimal integer string because sortRecord parses it. Returns the id
	 * where the entry ends up, or 0 when it does not enter a full table.
	 */
	protected static int insertRecord(String score, String name) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		int n = 0;
		try {
			dos.writeUTF(score);
			dos.writeUTF(name);
			byte record[] = baos.toByteArray();
			baos.close();
			dos.close();

			n = rs.getNumRecords();
			// With six records, id 6 is overwritten instead of adding, so this method never grows
			// the store past six; a score not above id 6's stays out and 0 is returned.
			if (n < maxSize) {
				rs.addRecord(record, 0, record.length);
			} 
			else if (Integer.parseInt(score) > Integer.parseInt(getRecord(maxSize)[0])) {
				rs.setRecord(maxSize, record, 0, record.length);
			}
			else {
				return 0;
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		return sortRecord(new String[]{score, name});
	}

	/**
	 * Reads the records by id into a fixed 6 by 2 array: row i holds record id i + 1, the ranking
	 * that sortRecord keeps, and unused rows stay null.
	 */
	protected static String[][] getAllRecord() {
		String[][] records = new String[maxSize][2];
		try {
			int n = rs.getNumRecords();
			for (int i = 0; i < n; i++) {
				records[i] = getRecord(i + 1);
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		return records;
	}
	
	private static void setRecord(int recordId, String score, String name) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		try {
			dos.writeUTF(score);
			dos.writeUTF(name);
			byte record[] = baos.toByteArray();
			baos.close();
			dos.close();
			
			rs.setRecord(recordId, record, 0, record.length);
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * This is one insertion pass. The new entry sits at the last id and is swapped upward past
	 * each lower score. It stops at the first score that is not lower and returns the final id.
	 * For example, with 50, 30, 20 at ids 2 to 4 and 40 added at id 5, 40 passes 20 and 30, stops
	 * at 50, and 3 is returned.
	 */
	private static int sortRecord(String[] newRecord) {
		int len = 0;
		try {
			len = rs.getNumRecords();
		}catch (Exception e) {
			e.printStackTrace();
		}
		// If counting failed, len is 0, the loop is skipped and 0 is returned.
		int index = len;
		int score = Integer.parseInt(newRecord[0]);
		// Equal scores do not swap, so the older entry stays above a tie.
		for (int i=len-1;i>0;i--) {
			String[] preRecord = getRecord(i);
			if (score > Integer.parseInt(preRecord[0])) {
				setRecord(i + 1, preRecord[0], preRecord[1]);
				setRecord(i, newRecord[0], newRecord[1]);
				index = i;
			}else {
				break;
			}
		}
		return index;
	}
	
	/**
	 * If the read fails, the missing fields stay null.
	 */
	private static String[] getRecord(int recordId) {
		String[] record = new String[2];
		try {
			ByteArrayInputStream bais = new ByteArrayInputStream(rs.getRecord(recordId));
			DataInputStream dis = new DataInputStream(bais);
			String score = dis.readUTF();
			String name = dis.readUTF();
			record[0] = score;
			record[1] = name;
			
		}catch (Exception e) {

			e.printStackTrace();
		}
		return record;
	}

	/**
	 * Reads only the first UTF string of record 1.
	 */
	protected static String getPlayerName() {
		String name = "";
		try {
			if (rs.getNumRecords() > 0) {
				ByteArrayInputStream bais = new ByteArrayInputStream(rs.getRecord(1));
				DataInputStream dis = new DataInputStream(bais);
				name = dis.readUTF();
				bais.close();
				dis.close();
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		return name;
	}

	/**
	 * Overwrites record 1 when any record exists; otherwise the first add creates it.
	 */
	protected static void insertPlayerName(String name) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		try {
			dos.writeUTF(name);
			byte record[] = baos.toByteArray();
			baos.close();
			dos.close();
			
			if (rs.getNumRecords() > 0) {
				rs.setRecord(1, record, 0, record.length);
			}else {
				rs.addRecord(record, 0, record.length);
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
}
