/*
 * Keeps a fixed-length int array in memory and persists it as one record in a named record store.
 * getValue and setValue never throw: out-of-range indexes read as 0 and are ignored on write.
 * setValue marks the array dirty only when a value changes, load replaces every value from the
 * store's first record, and save writes that record back, or adds one, only when dirty.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class RecordIntArray
{

    /**
     * The caller's array is used as is, so its initial contents serve as defaults until load
     * succeeds. It stays null when the store cannot be opened, and then every read returns 0.
     */
    private int values[];
    private boolean dirty;
    private RecordStore store;

    public final int size()
    {
        return values.length;
    }

    public final int getValue(int i)
    {
        if(values == null || i < 0 || i >= values.length)
            return 0;
        else
            return values[i];
    }

    public final void setValue(int i, int j)
    {
        if(values != null && i >= 0 && i < values.length && values[i] != j)
        {
            values[i] = j;
            dirty = true;
        }
    }

    public final boolean load()
    {
        try
        {
            RecordEnumeration recordenumeration = store.enumerateRecords(null, null, false);
            // Uses the first record the enumeration yields; with no record, nextRecordId throws
            // and load returns false, leaving the defaults.
            ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(store.getRecord(recordenumeration.nextRecordId()));
            DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
            for(int i = 0; i < values.length; i++)
                values[i] = datainputstream.readInt();

            dirty = false;
            return true;
        }
        catch(Exception exception)
        { 
            System.out.println("Record read failed");
            // Any failure, including a record shorter than size() * 4 bytes, returns false.
            return false; 
        }
    }

    public final boolean save()
    {
        if(!dirty)
            return true;
        try
        {
            RecordEnumeration recordenumeration = store.enumerateRecords(null, null, false);
            int i = 0;
            try
            {
                i = recordenumeration.nextRecordId();
            }
            catch(RecordStoreException recordstoreexception)
            {
                // -1 marks that no record exists yet, which makes the write below add one.
                i = -1;
            }
            recordenumeration.destroy();
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
            for(int j = 0; j < values.length; j++)
                dataoutputstream.writeInt(values[j]);

            if(i >= 0)
                store.setRecord(i, bytearrayoutputstream.toByteArray(), 0, bytearrayoutputstream.size());
            else
                store.addRecord(bytearrayoutputstream.toByteArray(), 0, bytearrayoutputstream.size());
            // Cleared only after a successful write, so a failed save is retried on the next call.
            dirty = false;
            return true;
        }
        catch(Exception exception)
        {
            System.out.println("Record write failed");
        }
        return false;
    }

    public RecordIntArray(int initial[], String name)
    {
        try
        {
            store = RecordStore.openRecordStore(name, true);
            values = initial;
        }
        catch(Exception exception)
        {
            System.out.println("DataStore create failed");
        }
    }
}
