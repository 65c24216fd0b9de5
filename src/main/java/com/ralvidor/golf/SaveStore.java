/*
 * Keeps one Persistable per RMS record store in a single record: an int id followed by the
 * object's own fields. saveRecord overwrites that record and empties the store on any failure.
 * loadRecord reads the record back and then empties the store, while hasRecord only compares the
 * id. An id of -1 makes every call return false.
 */
package com.ralvidor.golf;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

class SaveStore
{

	final static boolean saveRecord(Persistable persistable, String storeName, int id)
	{
		RecordStore rs = null;
		boolean success = false;
		if(id != -1)
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(baos);
			try
			{
				rs = RecordStore.openRecordStore(storeName, true);
				if(rs != null)
				{
					out.writeInt(id);
					persistable.write(out);
					byte[] data = baos.toByteArray();
					// An empty store gets a new record; otherwise the record the enumeration
					// yields first is overwritten.
					if(rs.getNumRecords() == 0)
						rs.addRecord(data, 0, data.length);
					else
						rs.setRecord(rs.enumerateRecords(null, null, false).nextRecordId(), data, 0, data.length);
					out.close();
					rs.closeRecordStore();
					success = true;
				}
			}
			catch(Throwable ex)
			{
				try
				{
					if(rs != null)
						rs.closeRecordStore();
				}
				catch(RecordStoreException ex0)
				{
				}
				// Any error, even a failed close, empties the store, so no partial save remains.
				clearRecords(storeName);
				success = false;
			}
		}
		return success;
	}

	final static boolean loadRecord(Persistable persistable, String storeName, int id)
	{
		return readRecord(persistable, storeName, id, false);
	}

	final static boolean hasRecord(String storeName, int id)
	{
		return readRecord(null, storeName, id, true);
	}

	/**
	 * With checkOnly set, only the stored id is compared. Otherwise the data is read and the
	 * store is cleared afterwards, even when reading fails. An empty or missing store gives false.
	 */
	private static boolean readRecord(Persistable persistable, String storeName, int id, boolean checkOnly)
	{
		int tries = 0;
		RecordStore rs = null;
		if(id == -1)
			return false;
		boolean success = false;
		try
		{
			rs = RecordStore.openRecordStore(storeName, false);
			// Only the first record the enumeration returns is read; an empty store makes
			// nextRecord throw, giving false.
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.enumerateRecords(null, null, false).nextRecord()));
			success = (in.readInt() == id);
			if(!checkOnly)
			{
				persistable.read(in);
				success = true;
			}
			in.close();
			rs.closeRecordStore();
		}
		catch(Exception ex)
		{
			success = false;
			try
			{
				if(rs != null)
					rs.closeRecordStore();
			}
			catch(RecordStoreException ex0)
			{
			}
			// finally still runs after this return, so a failed full load clears the store too.
			return success;
		}
		finally
		{
			// a full load consumes the stored record
			if(!checkOnly)
				clearRecords(storeName);
		}

		return success;
	}

	static final void clearRecords(String storeName)
	{
		RecordStore rs = null;
		try
		{
			rs = RecordStore.openRecordStore(storeName, false);
			RecordEnumeration enumeration = rs.enumerateRecords(null, null, false);
			// Every record is deleted, but the store itself remains.
			while(enumeration.hasNextElement())
				rs.deleteRecord(enumeration.nextRecordId());
			rs.closeRecordStore();
		}
		catch(Exception ex)
		{
			try
			{
				if(rs != null)
				{
					rs.closeRecordStore();
					// If enumerating or deleting fails on an opened store, the whole store is
					// removed instead; a store that could not be opened is left alone.
					RecordStore.deleteRecordStore(storeName);
				}
			}
			catch(Exception ex1)
			{
			}
		}
	}
}
