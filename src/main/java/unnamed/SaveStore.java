/*
 * Saves and restores game progress through MIDP record stores, where the store name picks one of
 * several byte layouts. saveRecord serializes live state from CGame, MenuController and HeroScene
 * into a byte array, and writeRecord stores it at record 1. loadRecord fetches record 1 and
 * readState parses it back. For each name, serializeState and readState must write and read the
 * same fields in the same order, because the data carries no tags beyond the counts they write
 * themselves. Loading fills the shared gameData and the static fields of other classes, not
 * CGame.player.
 */
package unnamed;

import game.CGame;
import game.Equipment;
import game.IoUtil;
import game.MenuController;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordStore;

public final class SaveStore {
	/**
	 * Holds the first 16 bytes of the last CL_GAME_RL save, one row per slot; serializeState fills
	 * row slot - 1.
	 */
	private static byte[][] recordPrefixes = new byte[2][16];
	public static HeroScene gameData = new HeroScene();

	public static boolean hasSaveRecord() {
		boolean recordExists = false;
		try {
			// Opens without creating, so a missing store throws and the catch leaves the result
			// false. A true result needs at least one record.
			RecordStore store = RecordStore.openRecordStore("CL_GAME_TL", false);
			if (store == null || store.getNumRecords() <= 0) {
				store.closeRecordStore();
			} else {
				store.closeRecordStore();
				recordExists = true;
			}
		} catch (Exception e) {
		}
		return recordExists;
	}

	public static boolean saveRecord(String name, int slot) {
		boolean ok = true;
		try {
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			// The record index is always 1. Serialization failures and storage failures both end
			// as false, either from writeRecord or from the catch.
			ok = writeRecord(name, 1, serializeState(name, 1, stream, new DataOutputStream(stream)));
			stream.close();
		} catch (Exception e) {
			e.printStackTrace();
			ok = false;
		}
		return ok;
	}

	private static boolean writeRecord(String name, int index, byte[] data) {
		boolean written = false;
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(name, true);
			if (store == null) {
				store.closeRecordStore();
			} else {
				// Record IDs start at 1 and setRecord needs the ID to exist, so one-byte
				// placeholder records are added first. On an empty store with index 1, one record
				// is added and then overwritten.
				while (store.getNumRecords() < index) {
					store.addRecord(new byte[] { 0 }, 0, 1);
				}
				store.setRecord(index, data, 0, data.length);
				store.closeRecordStore();
				written = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Closing is tried after a failure. If opening failed, store is still null and the
			// resulting exception is swallowed.
			try {
				store.closeRecordStore();
			} catch (Exception closeError) {
			}
		}
		return written;
	}

	@SuppressWarnings("resource")
	private static boolean readState(String name, DataInputStream stream) throws IOException {
		int index = 0;
		if (name.equals("CL_GAME_RL")) {
			HeroScene.itemSerial = stream.readInt();
			int equippedCount = stream.readInt();
			// Both item tables are replaced with fresh ones, so items from earlier loads are not
			// merged in.
			gameData.equippedItems = new Hashtable();
			for (int k = 0; k < equippedCount; k++) {
				// Each equipped item was written as five shorts. The first two build it, and the
				// third, written from info[4], goes to setLevel.
				Equipment equipment = Equipment.create(stream.readShort(), stream.readShort());
				equipment.setLevel(stream.readShort());
				equipment.recalculateStats();
				// These two are assigned after recalculateStats, so the saved values win over
				// anything it computes for them.
				equipment.info[2] = stream.readShort();
				equipment.info[3] = stream.readShort();
				// Items are keyed by their id as a string, so two items with the same id leave
				// only the later one.
				gameData.equippedItems.put(new StringBuffer().append(equipment.getId()).append("").toString(),
						equipment);
			}
			int bagCount = stream.readInt();
			gameData.bagItems = new Hashtable();
			for (int k = 0; k < bagCount; k++) {
				Equipment equipment = new Equipment();
				equipment.info = IoUtil.readShorts(stream);
				gameData.bagItems
						.put(new StringBuffer().append(equipment.getId()).append("").toString(), equipment);
			}
			gameData.stats = IoUtil.readShorts(stream);
			gameData.gold = stream.readLong();
			gameData.statsBase = IoUtil.readShorts(stream);
			gameData.statsAlt = IoUtil.readShorts(stream);
			// The stored spell count is skipped; the loop uses the saved hero's own spell array
			// length.
			stream.readInt();
			while (index < gameData.spells.length) {
				gameData.spells[index] = new Equipment();
				gameData.spellsBackup[index] = new Equipment();
				gameData.spellsLocked[index] = new Equipment();
				gameData.spells[index].info = IoUtil.readShorts(stream);
				gameData.spells[index].stats = IoUtil.readShorts(stream);
				gameData.spellsBackup[index].info = IoUtil.readShorts(stream);
				gameData.spellsBackup[index].stats = IoUtil.readShorts(stream);
				gameData.spellsLocked[index].info = IoUtil.readShorts(stream);
				gameData.spellsLocked[index].stats = IoUtil.readShorts(stream);
				index++;
			}
		} else if (name.equals("CL_GAME_TL")) {
			System.out.println("-------read DB_NAME_GAME--------");
			CGame.sceneId = stream.readInt();
			CGame.savedStates.clear();
			short stateCount = stream.readShort();
			for (int k = 0; k < stateCount; k++) {
				CGame.savedStates.put(stream.readUTF(), IoUtil.readShorts(stream));
			}
			Script.variables = IoUtil.readShorts(stream);
			int len = stream.readInt();
			// Only non-null entries of DataRecord.records consume a short, matching the write
			// side, so the same entries must be null at save time and at load time. A stored
			// length beyond the current array throws, and loadRecord then returns false.
			for (int i = 0; i < len; index = i++) {
				if (DataRecord.records[i] != null) {
					DataRecord.records[i].status = stream.readShort();
				}
			}
			// Positions go into gameData, not CGame.player, even though the write side takes them
			// from CGame.player.
			gameData.posXFixed = stream.readInt();
			gameData.posYFixed = stream.readInt();
			System.out.println("-------read rms end--------");
		} else if (name.equals("CL_GAME_CF")) {
			CGame.gameCleared = stream.readBoolean();
			MenuController.gemCount = stream.readInt();
			MenuController.alreadyBought = stream.readBoolean();
			// The flag counts 2 and 7 are fixed and must equal the counts serializeState writes.
			for (int k = 0; k < 2; k++) {
				MenuController.unlocked[k] = stream.readBoolean();
			}
			for (int k = 0; k < 7; k++) {
				MenuController.characterOwned[k] = stream.readBoolean();
			}
			gameData.gold = stream.readLong();
			HeroScene.itemSerial = stream.readInt();
			int equippedCount = stream.readInt();
			gameData.equippedItems = new Hashtable();
			for (int k = 0; k < equippedCount; k++) {
				Equipment equipment = Equipment.create(stream.readShort(), stream.readShort());
				equipment.setLevel(stream.readShort());
				equipment.recalculateStats();
				equipment.info[2] = stream.readShort();
				equipment.info[3] = stream.readShort();
				gameData.equippedItems.put(new StringBuffer().append(equipment.getId()).append("").toString(),
						equipment);
			}
			int len = stream.readInt();
			gameData.bagItems = new Hashtable();
			for (int i = 0; i < len; index = i++) {
				Equipment equipment = new Equipment();
				equipment.info = IoUtil.readShorts(stream);
				gameData.bagItems
						.put(new StringBuffer().append(equipment.getId()).append("").toString(), equipment);
			}
		} else if (name.equals("CL_GAME_CLEAR")) {
			MenuController.gemCount = stream.readInt();
		}
		// Always returns true; any read failure reaches loadRecord as an IOException or runtime
		// exception instead.
		return true;
	}

	private static byte[] readRecord(String name, int index) {
		byte[] record;
		try {
			// Opening with create set to true means a missing store is created empty, and it then
			// yields null because it has too few records.
			RecordStore store = RecordStore.openRecordStore(name, true);
			if (store == null || store.getNumRecords() < index) {
				store.closeRecordStore();
				record = null;
			} else {
				record = store.getRecord(index);
				store.closeRecordStore();
			}
		} catch (Exception e) {
			e.printStackTrace();
			record = null;
		}
		return record;
	}

	@SuppressWarnings("boxing")
	private static byte[] serializeState(String name, int slot, ByteArrayOutputStream bytes, DataOutputStream out)
			throws IOException {
		int index = 0;
		byte[] data;
		// Clears gameCleared before saving this store.
		if (name.equals("CL_GAME_RL")) {
			CGame.gameCleared = false;
			out.writeInt(HeroScene.itemSerial);
			Enumeration enumeration = CGame.player.equippedItems.keys();
			out.writeInt(CGame.player.equippedItems.size());
			while (enumeration.hasMoreElements()) {
				Equipment equipment = (Equipment) CGame.player.equippedItems.get(enumeration.nextElement());
				// Field order is info[0], info[1], info[4], info[2], info[3], and readState
				// depends on this exact order.
				out.writeShort(equipment.info[0]);
				out.writeShort(equipment.info[1]);
				out.writeShort(equipment.info[4]);
				out.writeShort(equipment.info[2]);
				out.writeShort(equipment.info[3]);
			}
			Enumeration bagKeys = CGame.player.bagItems.keys();
			out.writeInt(CGame.player.bagItems.size());
			while (bagKeys.hasMoreElements()) {
				Equipment equipment = (Equipment) CGame.player.bagItems.get(bagKeys.nextElement());
				IoUtil.writeShorts(equipment.info, out);
			}
			IoUtil.writeShorts(CGame.player.stats, out);
			out.writeLong(CGame.player.gold);
			IoUtil.writeShorts(CGame.player.statsBase, out);
			IoUtil.writeShorts(CGame.player.statsAlt, out);
			out.writeInt(CGame.player.spells.length);
			while (index < CGame.player.spells.length) {
				IoUtil.writeShorts(CGame.player.spells[index].info, out);
				IoUtil.writeShorts(CGame.player.spells[index].stats, out);
				IoUtil.writeShorts(CGame.player.spellsBackup[index].info, out);
				IoUtil.writeShorts(CGame.player.spellsBackup[index].stats, out);
				IoUtil.writeShorts(CGame.player.spellsLocked[index].info, out);
				IoUtil.writeShorts(CGame.player.spellsLocked[index].stats, out);
				index++;
			}
			data = bytes.toByteArray();
			// Copies the first 16 bytes of the payload. A payload shorter than that throws, which
			// saveRecord reports as false.
			System.arraycopy(data, 0, recordPrefixes[slot - 1], 0, recordPrefixes[slot - 1].length);
		} else if (name.equals("CL_GAME_TL")) {
			System.out.println("-------write DB_NAME_GAME--------");
			out.writeInt(CGame.sceneId);
			Enumeration enumeration = CGame.savedStates.keys();
			out.writeShort(CGame.savedStates.size());
			while (enumeration.hasMoreElements()) {
				String key = (String) enumeration.nextElement();
				short[] values = (short[]) CGame.savedStates.get(key);
				out.writeUTF(key);
				IoUtil.writeShorts(values, out);
			}
			IoUtil.writeShorts(Script.variables, out);
			// The full array length is written, but a status is written only for non-null entries.
			out.writeInt(DataRecord.records.length);
			for (int k = 0; k < DataRecord.records.length; k++) {
				if (DataRecord.records[k] != null) {
					out.writeShort(DataRecord.records[k].status);
				}
			}
			out.writeInt(CGame.player.posXFixed);
			out.writeInt(CGame.player.posYFixed);
			System.out.println("-------write rms end--------");
			data = bytes.toByteArray();
		} else if (name.equals("CL_GAME_CF")) {
			// This store always records gameCleared as true and also sets it in memory.
			CGame.gameCleared = true;
			out.writeBoolean(CGame.gameCleared);
			out.writeInt(MenuController.gemCount);
			out.writeBoolean(MenuController.alreadyBought);
			for (int k = 0; k < 2; k++) {
				out.writeBoolean(MenuController.unlocked[k]);
			}
			for (int k = 0; k < 7; k++) {
				out.writeBoolean(MenuController.characterOwned[k]);
			}
			out.writeLong(CGame.player.gold);
			out.writeInt(HeroScene.itemSerial);
			Enumeration enumeration = CGame.player.equippedItems.keys();
			out.writeInt(CGame.player.equippedItems.size());
			while (enumeration.hasMoreElements()) {
				Equipment equipment = (Equipment) CGame.player.equippedItems.get(enumeration.nextElement());
				out.writeShort(equipment.info[0]);
				out.writeShort(equipment.info[1]);
				out.writeShort(equipment.info[4]);
				out.writeShort(equipment.info[2]);
				out.writeShort(equipment.info[3]);
			}
			Enumeration bagKeys = CGame.player.bagItems.keys();
			out.writeInt(CGame.player.bagItems.size());
			while (bagKeys.hasMoreElements()) {
				Equipment equipment = (Equipment) CGame.player.bagItems.get(bagKeys.nextElement());
				IoUtil.writeShorts(equipment.info, out);
			}
			data = bytes.toByteArray();
		} else if (name.equals("CL_GAME_CLEAR")) {
			out.writeInt(MenuController.gemCount);
			data = bytes.toByteArray();
		} else if (name.equals("CL_GAME_JS")) {
			// Writes nothing, so this name stores an empty record. readState has no branch for it,
			// so loading it changes nothing.
			data = bytes.toByteArray();
		} else {
			// Any other name yields null; writeRecord then fails on data.length and returns false.
			data = null;
		}
		return data;
	}

	public static boolean loadRecord(String name, int index) {
		boolean ok = false;
		try {
			// Always reads record 1, the one saveRecord writes. A null result, from a missing
			// store or too few records, leaves ok false.
			byte[] data = readRecord(name, 1);
			if (data != null) {
				DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
				readState(name, stream);
				stream.close();
				ok = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ok;
	}
}
