/*
 * Writes and reads single records of named RMS record stores, ignoring store errors on write and
 * reporting them as false on read.
 */
package unnamed;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * 存档存储：每个存档槽是一个记录库，记录1为游戏时间，2为内存，3为CPU状态
 */
public class SaveStore {

	public static void writeRecord(String store, int recordId, byte[] data, int offset, int length) {
		try {
			RecordStore recordStore = RecordStore.openRecordStore(store, true);
			try {
				// 记录不存在时先补齐到该编号
				while (recordStore.getNextRecordID() <= recordId) {
					recordStore.addRecord(null, 0, 0);
				}
				recordStore.setRecord(recordId, data, offset, length);
			} finally {
				recordStore.closeRecordStore();
			}
		} catch (RecordStoreException e) {
		}
	}

	public static boolean readRecord(String store, int recordId, byte[] buffer, int offset) {
		try {
			// A missing store is not created here, so reading it fails with false.
			RecordStore recordStore = RecordStore.openRecordStore(store, false);
			try {
				recordStore.getRecord(recordId, buffer, offset);
				return true;
			} finally {
				recordStore.closeRecordStore();
			}
		} catch (RecordStoreException e) {
			return false;
		}
	}
}
